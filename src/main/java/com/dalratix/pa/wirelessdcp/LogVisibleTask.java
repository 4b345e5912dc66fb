/*
 * Logs the list's visible positions and reports them through the fragment's static callbacks as a
 * start index and an inclusive count. Nothing is reported while callbacks is null.
 */
package com.dalratix.pa.wirelessdcp;

class LogVisibleTask implements Runnable {
	final RestoreSelectionTask task;

	LogVisibleTask(RestoreSelectionTask task) {
		this.task = task;
	}

	public void run() {
		PlayerNowFragment.log.debug( "getLastVisiblePosition  : " + task.listView.getLastVisiblePosition());
		PlayerNowFragment.log.debug( "getFirstVisiblePosition : " + task.listView.getFirstVisiblePosition());
		
		// Inclusive count: first 3 and last 7 give 7 - 2 = 5.
		int count = task.listView.getLastVisiblePosition() - (task.listView.getFirstVisiblePosition() - 1);
		PlayerNowFragment.log.debug( "gettest count           : " + count);
		if(PlayerNowFragment.callbacks != null)
			PlayerNowFragment.callbacks.onVisibleRange(task.listView.getFirstVisiblePosition(),task.listView.getLastVisiblePosition() - (task.listView.getFirstVisiblePosition() - 1));
	}
}
