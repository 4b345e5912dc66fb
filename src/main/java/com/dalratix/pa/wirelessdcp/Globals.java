package com.dalratix.pa.wirelessdcp;

import android.app.Application;

/**
 * Application-wide backgrounded flag. reset() returns it to its initial false value.
 */
public class Globals extends Application {
	private boolean backgrounded = false;

	public Globals() {
		super();
	}

	public void reset() {
		this.backgrounded = false;
	}

	public void setBackgrounded(boolean backgrounded) {
		this.backgrounded = backgrounded;
	}

	public boolean isBackgrounded() {
		return this.backgrounded;
	}
}
