/*
 * Shows the phone's current date and time, refreshed by a self-rescheduling timer, and on
 * confirmation sends that time to the connected device through the inherited controller. The apply
 * button opens the confirmation dialog, and its positive click sends the time; onDeviceTimeSet
 * then shows the result. The controller callbacks form a sync chain: onSyncRequested, then
 * onDcpExistChecked, then onDeviceNameReceived, and finally onSyncFinished, which stores the
 * device name and marks a reload for the caller. Connection loss, emergency and SCP errors show
 * one error dialog whose buttons leave for DeviceSearchActivity or EnterPasswordActivity.
 * clockTimer is shared between the timer threads and the lifecycle methods under the activity's
 * monitor.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.scp.log.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity is for "Adjust Device Date Time" menu.
 * 
 */
public class AdjustDeviceTimeActivity extends DGActivity implements
		MessageDialogFragment.DialogContentListener {

	private static Logger log = new Logger("AdjustDeviceTimeActivity", true);

	/**
	 * Cleared in onCreate, set on the UI thread once a sync finishes, and read by onBackPressed to
	 * choose the result.
	 */
	private boolean reloadRequired;
	/**
	 * Read from the ACCOUNTTYPE intent extra. The value 3 makes the adjust confirmation report
	 * success without sending anything to the device.
	 */
	private int accountType;
	/**
	 * Holds the text from onScpError so the dialog_error_scp_response dialog can show it.
	 */
	private String errorMessage = null;
	
	/**
	 * The single timer holding the next clock tick; null means the clock is stopped. ClockTask and
	 * onPause read and replace it only while holding the activity's lock.
	 */
	private Timer clockTimer = null;
	/**
	 * Set from a string resource in onCreate. It must be set before onResume schedules the first
	 * tick, because ClockTask dereferences it.
	 */
	private String locale = null;
	
	/**
	 * Each run posts one display update to the UI thread, then schedules its own successor on a
	 * new timer.
	 */
	class ClockTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
			    public void run() {
			    	Calendar calendar = GregorianCalendar.getInstance();
			    	
					
					int year = calendar.get(Calendar.YEAR);
					// Calendar months are zero-based, so month index 2 is printed as 03 in the
					// numeric format.
					int zeroBasedMonth = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					int second = calendar.get(Calendar.SECOND);
					
			    	// Locale.US fixes the month abbreviation to English whatever the device
			    	// language is.
			    	String strMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
			    	TextView textview;
			    	textview = (TextView)(findViewById(R.id.yeartext));
					// The "ja" locale gets year/month/day with a numeric month. Any other locale
					// gets short month name/day/year.
					textview.setText( locale.equals("ja") ?
												String.format("%04d/%02d/%02d", year, zeroBasedMonth+1, day) :
												String.format("%s/%02d/%04d", strMonth, day, year));
					textview = (TextView)(findViewById(R.id.clocktext));
					textview.setText(String.format("%02d:%02d:%02d", hour, minute, second));
					
			    }
			});
			
			// Each tick swaps in a fresh daemon Timer and runs the next task 500 ms later, so the
			// display updates about twice a second. Once onPause has cleared the timer, the chain
			// ends here.
			synchronized (AdjustDeviceTimeActivity.this) {
				if (clockTimer == null)
					return;
				// Cancelling from inside this timer's own task lets the current run finish, and no
				// further tasks run on that timer. Each tick therefore leaves no timer behind.
				clockTimer.cancel();
				ClockTask clockTask = new ClockTask();
				// A daemon timer thread does not keep the process alive on its own.
				clockTimer = new Timer(true);
				clockTimer.schedule(clockTask, 500);
			}
		}
	}


    @Override
    public void onBackPressed() {
    	// Result code 3 with the original intent is set only after onSyncFinished() has finished a sync.
    	if (reloadRequired) {
    		log.debug("webview reload set");
            setResult(3, getIntent());
    	}
    		
		super.onBackPressed();
    }
    
	@Override
	protected void onBackground() {
	}			
	
	@Override
	public View onCreateContentView (String tag, LayoutInflater inflater, Bundle bundle) { return null; }
	@Override
	public void onDirNameReceived(int index, String nameWithValue) { }
	@Override
	public void onPacketReceived(MtxCmdResponse response, String line)	{ }
	@Override
	public void onCurrentSongUpdated (boolean samePath) { }
	@Override
	public void onPasswordChanged(boolean isAdmin, boolean changed) { }
	@Override
	public void onIllegalRunMode(String runMode) { }

	@Override
	public void onDialogShown (String tag, DialogInterface dialog) { }
	@Override
	public boolean onDialogKey (String tag, DialogInterface dialog, int keycode, KeyEvent event) { return false; }
	
	/**
	 * Builds the custom title for each known dialog tag. A null or unknown tag returns null. The
	 * failed-adjust dialog reuses the generic error title.
	 */
	@Override
	public View onCreateTitleView (String tag, Bundle bundle) {
		
		if (tag == null)
			return null;
		
		View v = ((LayoutInflater) getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE))
		.inflate(R.layout.marquee_title,
				(ViewGroup) findViewById(R.id.layout_root));
		
		String title = "";
		if (tag.equals("dialog_error")) {
			title = getResources().getString(R.string.popTitle_Error);
		} else if (tag.equals("dialog_error_notify_emergency")) {
			title = getResources().getString(R.string.popTitle_UnderEmergency);
		} else if (tag.equals("dialog_error_scp_response")) {
			title = getResources().getString(R.string.popTitle_ScpError);	
		} else if (tag.equals("dialog_adjust_time")) {
			title = getResources().getString(R.string.popTitle_AdjustDateTime);
		} else if (tag.equals("dialog_date_time_failed")) {
			title = getResources().getString(R.string.popTitle_Error);;
		} else if (tag.equals("dialog_date_time_adjusted")) {
			title = getResources().getString(R.string.popTitle_DateTimeAdjusted);
		} else {
			return null;
		}

		TextView text = (TextView) v.findViewById(R.id.alerttitle);
		text.setText(title);
		
		return v;
	}
	
	/**
	 * The negative button of both connection-error dialogs selects another device. It opens
	 * DeviceSearchActivity, clearing anything above it, and closes this screen. Other tags ignore
	 * the click.
	 */
	@Override
	public void onNegativeClick (String tag, Bundle bundle) {
		if (tag == null) {return;}
		
		if (tag.equals("dialog_error")) {
			Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
		} else if (tag.equals("dialog_error_scp_response")) {
			Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
		}
	}
	
	@Override
	public void onNeutralClick (String tag, Bundle bundle) { }
	
	@Override
	public void onPositiveClick (String tag, Bundle bundle) {
		if (tag == null) {return;}
		
		if (tag.equals("dialog_error")) { //reconnect button
			Intent intent = new Intent(getApplicationContext(), EnterPasswordActivity.class);
            startActivity(intent);
            finish();
		} else if (tag.equals("dialog_error_scp_response")) { //reconnect button
			Intent intent = new Intent(getApplicationContext(), EnterPasswordActivity.class);
            startActivity(intent);
            finish();
		}  else if (tag.equals("dialog_error_notify_emergency")) { //select device
			Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        finish();
		}  else if (tag.equals("dialog_adjust_time")) {
			// For this account type the time is not sent; the success dialog appears at once.
			if (accountType == 3) {
				onDeviceTimeSet(true);
				return;
			}
			
			// With no controller the confirmation does nothing: no progress is shown and no
			// callback follows.
			if (controller != null) {

				int year;
				int month;	/// 0-based ( jan = 0 )
				int day;
				int hour;
				int minute;
				int second;
				Calendar cal = GregorianCalendar.getInstance();
				// shift back by the daylight saving offset
				int dstOffset = -1 * cal.get(Calendar.DST_OFFSET);
				// For example, a DST offset of 3,600,000 ms turns 14:30:00 local time into
				// 13:30:00 before it is formatted.
				cal.add(Calendar.MILLISECOND, dstOffset);
				
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				day = cal.get(Calendar.DAY_OF_MONTH);
				hour = cal.get(Calendar.HOUR_OF_DAY);
				minute = cal.get(Calendar.MINUTE);
				second = cal.get(Calendar.SECOND);

				// Sent as one string, "yyyy/MM/dd HH:mm:ss", with the zero-based month raised by
				// one.
				String date = String.format("%04d/%02d/%02d", year, month+1, day);
				String time = String.format("%02d:%02d:%02d", hour, minute, second);

				// This progress stays up until onDeviceTimeSet, onConnectionLost, onScpError or
				// onEmergency dismisses it.
				showProgressWithTitle(null,
						getResources().getString(
								R.string.msg_AdjustingDateTime));
				
				controller.setAbsoluteTime(date+" "+time);
			}
		}
	}
	
	@Override
	public void onRunModeNormal() { }
	
	@Override
	public void onPresetRecallStarted() {
		showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall),
									String.format(getResources().getString(R.string.msg_SyncingWithDevice), controller.getEscapedDeviceName(true)));
	}
	
	@Override
	public void onAlreadyLoggedInByUser() { }
	
	@Override
	public void onInvalidArgument() {
		// The device rejecting the time string is reported the same way as a failed adjustment.
		onDeviceTimeSet(false);
	}
	
	@Override
	public void onPresetsReceived() {
		// Once the presets arrive, system status is requested again.
		controller.requestSystemStatus();
	}
	
	@Override
	public void onSyncFinished() {
		
		SharedPreferences loginDeviceGroup
		= getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
		SharedPreferences.Editor editor = loginDeviceGroup.edit();
		editor.putString("LoginScpDeviceName", controller.getEscapedDeviceName(false));
		// Stores the name from getEscapedDeviceName(false), not the display form used in messages.
		editor.commit();
		
		// The wait runs on the calling thread, before the dismissal is posted to the UI thread.
		waitForMinimumTime();
		runOnUiThread( new Runnable() {
			public void run() {
				dismissProgress();
				// Set on the UI thread, where onBackPressed reads it.
				reloadRequired = true;
			}
		});
	}
	
	@Override
	public void onSyncRequested() {
		updateProgressMessage(String.format(getResources().getString(
				R.string.msg_SyncingWithDevice), controller.getEscapedDeviceName(true)));  	
		// Starts the sync chain: if the device exists, onDcpExistChecked requests its name, and
		// onDeviceNameReceived requests the rest.
		controller.requestDcpExist();	
	}
	
	@Override
	public void onListRefreshed() { }

	@Override
	public void onAlreadyLoggedInByAdmin() { }
	@Override
	public void onSyncStatusInactive() { }
	
	@Override
	public void onConnectionLost() {
		// Controller callbacks may arrive off the UI thread, so dismissing the progress and
		// showing the dialog are posted to it.
		runOnUiThread( new Runnable() {
			public void run() {
				dismissProgress();
				showDialog("dialog_error");
			}
		});
	}
	
	@Override
	public void onPlayStatusChanged() { }
	@Override
	public void onSyncPresetRecall() {
		showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall),
								String.format(getResources().getString(R.string.msg_SyncingWithDevice), controller.getEscapedDeviceName(true)));
		// Status is requested after the recall progress is shown.
		controller.requestSystemStatus();
	}
	
	@Override
	public void onDeviceTimeSet(final boolean success) {
		waitForMinimumTime();
		runOnUiThread( new Runnable() {
			public void run() {
				dismissProgress();
				if ( success ) {
					showDialog("dialog_date_time_adjusted");
				} else {
					showDialog("dialog_date_time_failed");
				}
			}
		});
	}
		
	@Override
	public void onScpError(String msg) {
		// Stored before the UI post so that showDialog finds the message when it builds the
		// dialog.
		errorMessage = msg;
		controller.logout();
		runOnUiThread( new Runnable() {
			public void run() {
				dismissProgress();
				showDialog("dialog_error_scp_response");
			}
		});
	}

	@Override
	public void onFileNameReceived(int index, String nameWithValue) { }

	@Override
	public void onPlayModeUpdated() { }
	@Override
	public void onDcpExistChecked (boolean exists) { 
		// A missing device is handled exactly like a lost connection.
		if ( exists ) {
			controller.requestDeviceName();
		} else {
			onConnectionLost();
		}
	}
	
	@Override
	public void onDeviceNameReceived(String loginUser) {
		// Requests player status, the presets and system status in this order.
		controller.requestPlayerStatus();
		controller.requestPresets();
		controller.requestSystemStatus();
	}
	@Override
	public void onPasswordResetResult(boolean cleared) { }
	@Override
	public void onSocketConnected () { }
	@Override
	public void onEditorSync() {
		showProgressWithTitle(null, getResources().getString(R.string.msg_EditorSyncing));
	}
	@Override
	public void onMediaStatusChanged() {
	    // The warning is shown only when the SD card status equals 1.
	    if(controller.getPlayerCache().getSdCardStatus()==1) {
	    	showSdCardWarning();
	    }
	}
	@Override
	public void onLoginFailed() { }
	@Override
	public void onEmergency() {
		controller.logout();
		runOnUiThread( new Runnable() {
			public void run() {
				dismissProgress();
				showDialog("dialog_error_notify_emergency");
			}
		});
	}
	
	/**
	 * Builds the buttons and message for a tag and shows the dialog under that tag. After an
	 * error-tag dialog has been shown, every later call returns early until onResume clears the
	 * flag. A null or unknown tag shows nothing.
	 */
	protected void showDialog(String tag) {
		
		if (tag == null) {
			log.debug("tag null");
			return;
		}
		
		if (errorDialogShown == true) {
			return;
		}
		// The flag is set before building, so a second error reported soon after is dropped rather
		// than stacked.
		if (tag.equals("dialog_error") || tag.equals("dialog_error_notify_emergency") || tag.equals("dialog_error_scp_response"))
			errorDialogShown = true;
		
		MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();
		
		log.debug("tag : " + tag);
		
		String msg = "";
		if (tag.equals("dialog_error")) {
			builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
			builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
			
			// getString substitutes the escaped device name into the message resource.
			msg = String.format(getResources().getString(R.string.msg_ConnectionLost, controller.getEscapedDeviceName(true)));
			builder.setMessage(msg);
		} else if (tag.equals("dialog_error_scp_response")) {
			builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
			builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
			
			builder.setMessage(errorMessage);
		}  else if (tag.equals("dialog_error_notify_emergency")) {
			builder.setPositiveText(getResources().getString(R.string.btn_SelectDevice));
			
			msg = String.format(getResources().getString(R.string.msg_UnderEmergency, controller.getEscapedDeviceName(true)));
			builder.setMessage(msg);
		} else if (tag.equals("dialog_adjust_time")) {
			builder.setPositiveText(getResources().getString(R.string.btn_Yes));
			builder.setNegativeText(getResources().getString(R.string.btn_No));
			
			msg = getResources().getString(R.string.msg_AreYouSureAdjust);
			builder.setMessage(msg);
		} else if (tag.equals("dialog_date_time_failed")) {
			builder.setPositiveText(getResources().getString(R.string.btn_Ok));
			
			msg = getResources().getString(R.string.msg_FailedToAdjust);
			builder.setMessage(msg);
		} else if (tag.equals("dialog_date_time_adjusted")) {
			// The success dialog has only an OK button and no message; its text comes from the
			// title built in onCreateTitleView.
			builder.setPositiveText(getResources().getString(R.string.btn_Ok));
		} else {
			return;
		}
		
        MessageDialogFragment dialog = builder.build();
        dialog.show(getSupportFragmentManager(), tag);
	}
	
	/**
	 * Set when an error dialog is shown and cleared on each resume. It suppresses all further
	 * dialogs meanwhile.
	 */
	private boolean errorDialogShown;
	@Override
	public void onDestroy () {
		// The dismissal is posted rather than called directly.
		runOnUiThread(new Runnable() {
			public void run() {
				dismissProgress();
			}
		});
    	
		super.onDestroy();
    }		
	
	@Override
	public void onCreate (Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adjusttime);
				   
		Intent intent = getIntent();
	    // Defaults to 2 when the extra is absent.
	    this.accountType = intent.getIntExtra("ACCOUNTTYPE", 2);

	    reloadRequired = false;

		locale = getString(R.string.current_locale);
    	Button applyButton = (Button) findViewById(R.id.adjusttimebutton);
    	applyButton.setOnClickListener(new View.OnClickListener() {

				/* (非 Javadoc)
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick (View v) {
					showDialog("dialog_adjust_time");
				}
    	});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Clearing the flag lets a new error dialog appear after the activity returns to the
		// foreground.
		errorDialogShown = false;
		
		// Any timer left from an earlier resume is cancelled, so only one tick chain runs. The
		// first tick comes 500 ms after resume.
		if (clockTimer != null)
			clockTimer.cancel();
		ClockTask clockTask = new ClockTask();
		clockTimer = new Timer(true);
		clockTimer.schedule(clockTask, 500);
	}
	
	@Override
	public void onPause() {
		// Nulling the timer ends the chain and lets onResume start it fresh.
		synchronized (this) {
			if (clockTimer != null) {
				clockTimer.cancel();
				clockTimer = null;
			}
		}
		super.onPause();
	}
}
