package com.dalratix.pa.wirelessdcp;

/**
 * NamedFlag - representation of a string/boolean pair
 * String element is a label and Boolean element is a flag
 */
class NamedFlag {
	private String label;
	private boolean selected;
	
	NamedFlag(String itemLabel, boolean itemSelected) {
		this.label = itemLabel;
		this.selected = itemSelected;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
}
