package com.dalratix.pa.wirelessdcp;

/**
 * Start, stop and reset notifications, each delivered as a separate call.
 */
public interface ActionCallback {
	public void onStart();

	public void onStop();

	public void onReset();
}
