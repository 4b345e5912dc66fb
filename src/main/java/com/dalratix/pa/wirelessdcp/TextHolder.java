package com.dalratix.pa.wirelessdcp;

public class TextHolder {
	String value = null;
	
	TextHolder() {
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
}
