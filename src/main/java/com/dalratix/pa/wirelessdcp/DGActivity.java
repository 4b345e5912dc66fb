/*
 * Gives each screen a shared base. The static DeviceClient is shared by all subclasses. Each
 * screen has one progress dialog that it rebuilds on every dismiss, and a local broadcast receiver
 * that finishes the screen when the app-finish action arrives. onResume attaches the screen as the
 * client's listener and replays a pending emergency, and onPause detaches it, so only the resumed
 * screen gets ParamListener callbacks. The progress methods post to the UI thread, so client
 * callbacks may call them from any thread. dismissProgress does not post, so its callers run it
 * inside UI-thread runnables.
 */
package com.dalratix.pa.wirelessdcp;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import app.scp.log.Logger;

/**
 * Base for screens sharing one DeviceClient. It holds wake and Wi-Fi locks between onStart and
 * onStop, logs out when the app leaves the foreground, and routes the return through the splash
 * screen.
 */
public abstract class DGActivity extends FragmentActivity implements
		ParamListener {

	private static Logger logger = new Logger("DGActivity", true);
	/**
	 * Set each time showProgress or showProgressWithTitle runs. Before any progress it stays 0, so
	 * waitForMinimumTime sees a huge elapsed time and never sleeps.
	 */
	private long progressStartTime = 0;
	/**
	 * Static, so every DGActivity subclass reads the same client. Each onCreate reassigns it from
	 * DeviceClient.getInstance().
	 */
	protected static DeviceClient controller;
	/**
	 * Set true only in onResume when the screen redirects to the splash screen. Subclasses read it
	 * through isSplashPending.
	 */
	private boolean splashPending = false;
	private Globals app;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Replaced by a new, unshown instance on every dismissProgress, so settings such as a title do
	 * not carry over to the next show.
	 */
	private ProgressDialog progressDialog;
	private BroadcastReceiver finishReceiver;

	/**
	 * The toast appears only while the client reports online. Otherwise the call does nothing.
	 */
	private void showNoSdCardToast() {
		if (controller.isOnline()) {
			String noSdCardMsg = getResources().getString(
					R.string.msg_NoSdCard);
			Toast.makeText(this, noSdCardMsg, Toast.LENGTH_SHORT).show();
		}
	}

	private String getForegroundPackage() {

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// getRunningTasks(1) returns only the topmost task. The package of its top activity is
		// taken as the foreground app.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		return cn.getPackageName();
	}

	private boolean isInForeground() {
		String packageName = getForegroundPackage();
		if (getPackageName().equals(packageName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sleeps the calling thread until 700 ms have passed since the progress was shown. Example:
	 * shown at t=1000 and called at t=1300 gives diffTime 300-700 = -400, so it sleeps 400 ms.
	 * Called at t=2000 gives diffTime 300, so it returns at once. An interrupt ends the wait early
	 * and prints the stack trace.
	 */
	protected void waitForMinimumTime() {
		long minimumTime = 700; // 0.7 seconds
		long diffTime = (System.currentTimeMillis() - progressStartTime)
				- minimumTime;
		logger.debug("diffTime:" + diffTime);
		if (diffTime < 0) {
			try {
				logger.debug("wait time:" + (diffTime * -1));
				Thread.sleep(diffTime * -1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Warn if console has no SD card
	 */
	protected void showSdCardWarning() {
		// Toast has to be made on the UI thread, so the work is posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				showNoSdCardToast();
			}
		});

	}

	/**
	 * Return to device search activity
	 */
	protected void returnToDeviceSearch() {
		// The dialog is dismissed before the screen finishes, so it is not left attached to a
		// closing window.
		dismissProgress();

		if (controller != null) {
			controller.clearListener();
			controller.logout();
		}
		Intent intent = new Intent(getApplicationContext(),
				DeviceSearchActivity.class);
		// With CLEAR_TOP, an existing DeviceSearchActivity in the stack is brought forward and the
		// screens above it are removed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Called from onStop only when another app is in the foreground. It runs after any logout and
	 * before the backgrounded flag is set.
	 */
	protected abstract void onBackground();

	protected boolean isSplashPending() {
		return splashPending;
	}

	/**
	 * Must run on the UI thread. Swapping in a fresh instance means a later showProgress builds a
	 * new dialog, with no Cancel button or title left over from earlier.
	 */
	protected void dismissProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
			logger.debug("progressDlgDelete dismiss");
		}
		progressDialog = null;
		progressDialog = new ProgressDialog(this);
	}

	/**
	 * Posts to the UI thread. The dialog cannot be closed with back, and its Cancel button cancels
	 * the client's connection and dismisses it. show runs only when the dialog is not already
	 * visible, so a second call just changes the message of the dialog on screen.
	 */
	protected void showProgress(final String message) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				progressStartTime = System.currentTimeMillis();
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL,
						getResources().getString(R.string.btn_Cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// The click is posted again to the UI thread, so dismissProgress
								// runs where the dialog lives.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										logger.debug("click cancel!!");
										controller.cancelConnection();
										dismissProgress();
									}
								});
							}
						});

				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		});
	}

	/**
	 * Changes only the text of the current instance. After a dismiss, that is the fresh hidden
	 * dialog, so nothing visible changes.
	 */
	protected void updateProgressMessage(final String message) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog.setMessage(message);
			}
		});
	}

	/**
	 * Unlike showProgress, this adds no Cancel button. A null title leaves the title unset, and a
	 * fresh instance has none.
	 */
	protected void showProgressWithTitle(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressStartTime = System.currentTimeMillis();

				if (title != null) {
					progressDialog.setTitle(title);
				}
				progressDialog.setCancelable(false);
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		logger.debug("onCreate");
		super.onCreate(savedInstanceState);

		app = (Globals) getApplication();
		controller = DeviceClient.getInstance();
		// Created before any show call can arrive. Later, only dismissProgress replaces it.
		progressDialog = new ProgressDialog(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalratix.pa.wirelessdcp.app_finish");

		// On the finish broadcast the receiver unregisters itself and then finishes this screen.
		finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
						.unregisterReceiver(finishReceiver);

				finish();
			}
		};

		// LocalBroadcastManager delivers only broadcasts sent inside this process.
		android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				finishReceiver, filter);
	}

	@Override
	public void onDestroy() {
		logger.debug("onDestroy");

		if (finishReceiver != null) {
			android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}

		if (progressDialog != null) {
			progressDialog = null;
		}

		// Locks still held are released here as well as in onStop.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (wifiLock.isHeld()) {
			wifiLock.release();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		logger.debug("onPause");

		if (controller != null) {
			// A null listener stops callbacks to this paused screen until onResume attaches it
			// again.
			controller.attachListener(null);
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Each part of the check avoids a null focus or window token before the soft keyboard is
		// hidden.
		if ((imm != null) && (getCurrentFocus() != null)
				&& (getCurrentFocus().getWindowToken() != null)) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		super.onPause();
	}

	/**
	 * Dont create menus
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The backgrounded flag is set by onStop on going to background. Coming back then restarts at
		// the splash screen, and the flag is cleared so this happens once.
		if (app.isBackgrounded() || controller.isNoActivity()) {
			if (controller != null) {
				controller.clearNoActivity();
			}
			Intent intent = new Intent(getApplicationContext(),
					SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// The rest of onResume still runs after this redirect. The flag lets subclasses see
			// that this screen is finishing toward the splash screen.
			splashPending = true;
			app.setBackgrounded(false);
			finish();
		}
		// Each resume starts with a fresh, hidden progress dialog.
		dismissProgress();
		if (controller != null) {
			controller.attachListener(this);
			// An emergency that came while no screen listened is handled through onEmergency().
			if (controller.takePendingEmergency()) {
				onEmergency();
			}
		}
	}

	@Override
	public void onStart() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// New lock objects are made on every start, so the isHeld checks see unheld locks and
		// acquire runs each time. PARTIAL_WAKE_LOCK keeps the CPU running, and WIFI_MODE_FULL
		// keeps Wi-Fi active.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		logger.debug("onStop");

		// When another screen of this app is now on top, this stop is only a change between
		// screens, so the session is kept.
		if (isInForeground()) {
			logger.debug("Still ForeGround");
		} else {
			logger.debug("Go BackGround");

			// Logout runs only on the first background stop. setBackgrounded(true) below makes later
			// stops skip it until onResume clears the flag.
			if (!app.isBackgrounded() && (controller != null)) {
				controller.logout();
			}

			onBackground();
			app.setBackgrounded(true);
		}

		// Both locks are released on every stop, whether the app stays in the foreground or not.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		super.onStop();
	}
}
