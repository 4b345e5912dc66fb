package com.dalratix.pa.wirelessdcp;

/**
 * Thumb pressed, moved and released notifications, each delivered as a separate call.
 */
public interface ActionCallback {
	public void onThumbMoved();

	public void onThumbReleased();

	public void onThumbPressed();
}
