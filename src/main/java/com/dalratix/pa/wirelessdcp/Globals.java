package com.dalratix.pa.wirelessdcp;

import android.app.Application;

/**
 * Application-wide flag. reset() returns it to its initial false value.
 */
public class Globals extends Application {
	private boolean active = false;

	public Globals() {
		super();
	}

	public void reset() {
		this.active = false;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}
}
