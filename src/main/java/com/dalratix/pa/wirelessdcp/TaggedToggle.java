package com.dalratix.pa.wirelessdcp;

class TaggedToggle {
	// label string
	private String label;
	// true for a folder row
	private boolean folder;
	// true for the selected file row
	private boolean selected;

	TaggedToggle(boolean isFolder, String itemLabel, boolean isSelected) {
		this.selected = isSelected;
		this.folder = isFolder;
		this.label = itemLabel;
	}

	public String getLabel() {
		return label;
	}

	public boolean isFolder() {
		return folder;
	}
	
	public boolean isSelected() {
		return selected;
	}	
}
