/*
 * Holds one mutable title string, null until setTitle is called.
 */
package com.dalratix.pa.wirelessdcp;

public class TextHolder {
	String title = null;
	
	TextHolder() {
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}
