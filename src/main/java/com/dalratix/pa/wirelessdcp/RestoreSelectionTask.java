/*
 * Posted by the list adapter after new data arrives. It optionally scrolls the given position to
 * the list's top edge, then posts LogVisibleTask to report what is visible afterwards.
 */
package com.dalratix.pa.wirelessdcp;

import android.widget.ListView;

class RestoreSelectionTask implements Runnable {
	final int position;
	final ListView listView;
	final boolean select;

	RestoreSelectionTask(PlayerNowFragment.PlayerListAdapter adapter, boolean select, ListView listView, int position) {
		this.select = select;
		this.listView = listView;
		this.position = position;
	}

	public void run() {
		if(select) {
			listView.setSelectionFromTop(position, 0);
		}
		listView.post(new LogVisibleTask(this));
	}
}
