package com.dalratix.pa.wirelessdcp;

class ItemState {
	// Title of the item
	private String title;
	// true if item is selected
	private boolean selected;
	// true if item has a lock indicator
	private boolean locked;
	// true if item displays text (false if it is only for a divider)
	private boolean visible;

	ItemState(String title, boolean locked, boolean visible) {
		this.title = title;
		this.selected = false;
		this.locked = locked;
		this.visible = visible;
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

	public boolean isLocked() {
		return locked;
	}

	public boolean isVisible() {
		return visible;
	}
}
