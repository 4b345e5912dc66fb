package com.dalratix.pa.wirelessdcp;

/**
 * NamedFlag - representation of a string/boolean pair
 * String element is a label and Boolean element is a flag
 */
class NamedFlag {
	private String label;
	private boolean enabled;
	
	NamedFlag(String itemLabel, boolean itemFlag) {
		this.label = itemLabel;
		this.enabled = itemFlag;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
}
