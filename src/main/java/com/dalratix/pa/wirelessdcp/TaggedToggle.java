package com.dalratix.pa.wirelessdcp;

class TaggedToggle {
	// tag string
	private String tag;
	// on/off state
	private boolean enabled;
	// hidden state
	private boolean hidden;

	TaggedToggle(boolean isEnabled, String controlTag, boolean isHidden) {
		this.hidden = isHidden;
		this.enabled = isEnabled;
		this.tag = controlTag;
	}

	public String getTag() {
		return tag;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isHidden() {
		return hidden;
	}	
}
