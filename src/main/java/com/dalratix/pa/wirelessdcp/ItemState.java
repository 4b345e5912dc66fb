package com.dalratix.pa.wirelessdcp;

class ItemState {
	// Title of the item
	private String title;
	// true if item is selected
	private boolean selected;
	// true for a preinstalled or user preset (clickable, shows a check)
	private boolean recallable;
	// true for a reserved preset (shown with the reserve layout)
	private boolean reserved;

	ItemState(String title, boolean recallable, boolean reserved) {
		this.title = title;
		this.selected = false;
		this.recallable = recallable;
		this.reserved = reserved;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean value) {
		this.selected = value;
	}

	public boolean isRecallable() {
		return recallable;
	}

	public boolean isReserved() {
		return reserved;
	}
}
