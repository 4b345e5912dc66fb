/*
 * Shows a splash screen for about one second, then opens the password screen when all six saved
 * login values are present, or device search otherwise. onCreate resets the shared Globals state.
 * onResume either schedules LaunchRunnable or, if the app was marked as backgrounded, restarts
 * this activity fresh. onPause cancels a pending launch, and onStop marks the app as backgrounded
 * when another package is on top.
 */
package com.dalratix.pa.wirelessdcp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;

import app.scp.log.Logger;

public class SplashActivity extends Activity 
{
	private static Logger LOG = new Logger("SplashActivity", true);

	/**
	 * The Application object cast to Globals; it holds the backgrounded flag shared by onResume,
	 * onStop and LaunchRunnable.
	 */
	private Globals globals;

	private final Handler handler = new Handler();
	/**
	 * A single Runnable instance, so removeCallbacks in onPause cancels exactly what onResume
	 * posted.
	 */
	private final Runnable launchTask = new LaunchRunnable();
	
	class LaunchRunnable implements Runnable {
		@Override
		public void run() {
			DisplayMetrics disp_metrics = new DisplayMetrics();
			SplashActivity.this.getWindowManager().getDefaultDisplay().getMetrics(disp_metrics);
			
			Intent intent = null;
			
			SharedPreferences pref = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
			String host_pass = pref.getString("LoginScpPassword", null);
			String host_ip  = pref.getString("LoginScpHostIp", null);
			String dev_name = pref.getString("LoginScpDeviceName", null);
			String label    = pref.getString("LoginScpLabel", null);
			String prod_name = pref.getString("LoginScpProductName", null);
			String serial_no = pref.getString("LoginScpSerialNo", null);

			// All six values must exist; one missing key sends the user to device search instead.
			if ( (host_pass!=null) && (host_ip!=null) && (dev_name!=null) && (label!=null)
				 && (prod_name!=null) && (serial_no!=null)
			) {
				LOG.debug("enterpass start");

				intent = new Intent(getApplicationContext(), EnterPasswordActivity.class);
			} else {
				LOG.debug("device start");

				intent = new Intent(getApplication(), DeviceSearchActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			//clear app backgrounded flag
			globals.setBackgrounded(false);
			
			startActivity(intent);
			finish();
			// Applies the fade animations to this finish-and-start transition.
			SplashActivity.this.overridePendingTransition(R.anim.activity_close_enter_fade, R.anim.activity_close_exit_fade);
		}
	}
	
	
	private String getTopPackageName() {
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Reads only the top task and returns the package of its top activity.
		return activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
	}


	private boolean isOwnAppOnTop() {
		String top_package_name = getTopPackageName();
		if ( ((this.getPackageName()) == top_package_name) ||
			 ((this.getPackageName()).equals(top_package_name))
		   ) {
			return true;
		} else {
			return false;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.splash);

		//init app status
		globals = (Globals)getApplication();
		globals.reset();
	}


	@Override
	public void onBackPressed() {
		// Disable back functionality
	}
	

	@Override
	public void onResume() {
		super.onResume();

		// The flag is set by onStop when another app came to the front; the restart launches a new
		// SplashActivity, whose onCreate resets Globals.
		if ( globals.isBackgrounded() ) {
			//Restart splash activity
			Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			//Clear app backgrounded flag
			globals.setBackgrounded(false);

			//Finish self activity
			this.finish();
		} else {
			/*
			 * showing splash with a timer
			 */
			handler.postDelayed(launchTask, 1000); /*1000 = 1 sec*/
		}
	}

	@Override
	protected void onPause() {
		// The launch waits for the next resume, which posts it again.
		handler.removeCallbacks(launchTask);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Moving to one of this app's own screens keeps this package on top, so only leaving for
		// another app sets the flag.
		if ( this.isOwnAppOnTop() != true ) {
			globals.setBackgrounded(true);
		}
		super.onStop();
	}
}
