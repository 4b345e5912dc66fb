/*
 * Shows a titled web page from the URL in the launching intent, and handles the device
 * controller's events while it is in front. The sync handlers form a chain: a sync request asks
 * whether a DCP exists, a positive answer asks for the device name, and the name reply requests
 * player status, presets and system status. When a sync finishes, the device name is saved to
 * preferences, the progress view is dismissed and webReloadNeeded is set, which makes a back press
 * return result code 3. Connection, emergency and SCP errors raise a single error dialog whose
 * buttons lead to the password or device search screens.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import app.scp.log.Logger;

public class ShowDocumentActivity extends DGActivity implements MessageDialogFragment.DialogContentListener {
	private static Logger LOG = new Logger("ShowDocumentActivity", true);

	/**
	 * Set only in onSyncFinished and read by onBackPressed; it starts false in onCreate.
	 */
	private boolean webReloadNeeded;
	
	/**
	 * Both come from the launching intent's extras and are null when those extras are absent.
	 */
	private String activityTitle = null;
	private String docUrl = null;

	/**
	 * Text from the last onScpError, used as the body of the dialog_error_scp_response dialog.
	 */
	private String errorMessage = null;
		
	//TRUE if dialog displayed
	private boolean dialogShown = false;
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showdoc); 

		webReloadNeeded = false;

		Intent intent = getIntent();
		activityTitle = intent.getStringExtra("ACTIVITYTITLE");
		docUrl = intent.getStringExtra("DOCFILEURL");
		TextView title = (TextView) this.findViewById(R.id.showdoctitle);
		title.setText(activityTitle);

		WebView webView = (WebView) this.findViewById(R.id.docWebView);
		webView.loadUrl(docUrl);
	}


	public void onBackPressed() {
		// Result code 3 is set only after a sync has finished on this screen; otherwise no result
		// is set here before the normal back handling.
		if ( webReloadNeeded ) {
			LOG.debug("webview reload set");
			this.setResult(3, this.getIntent());
		}
		super.onBackPressed();
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		// Clearing the flag on every resume lets a new error dialog appear once the screen is back
		// in front; until then showErrorDialog drops further requests.
		dialogShown = false;
	}

	/**
	 * Events with empty bodies in this class are ignored on this screen.
	 */
	@Override
	protected void onBackground() {
	}
	
	@Override
	public void onCurrentSongUpdated(boolean samePath) {
	}
	
	@Override
	public void onPlayModeUpdated() {
	}

	@Override
	public void onRunModeNormal() {
	}

	@Override
	public void onPresetRecallStarted() {
		// The device name is formatted into the syncing message shown under the preset-recall
		// title.
		showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall), String.format(this.getResources().getString(R.string.msg_SyncingWithDevice), DGActivity.controller.getEscapedDeviceName(true)));
	}

	@Override
	public void onSocketConnected() {
	}

	@Override
	public void onAlreadyLoggedInByUser() {
	}

	@Override
	public void onInvalidArgument() {
	}

	@Override
	public void onPresetsReceived() {
		// Receiving presets triggers one more system-status request.
		controller.requestSystemStatus();
	}

	@Override
	public void onSyncFinished() {
    	// Uses the same preferences file and device-name key that SplashActivity checks when it
    	// chooses its start screen.
    	SharedPreferences pref = this.getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("LoginScpDeviceName", controller.getEscapedDeviceName(false));
		// commit writes synchronously on the calling thread, before the progress view is
		// dismissed.
		editor.commit();

		waitForMinimumTime();
		
		// runOnUiThread runs the block at once when already on the UI thread and posts it there
		// otherwise, so the view and flag changes happen on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				
				webReloadNeeded = true;
			}
		});
	}

	
	@Override
	public void onSyncRequested() {
		updateProgressMessage(String.format(this.getResources().getString(R.string.msg_SyncingWithDevice), controller.getEscapedDeviceName(true)));
		// Starts the sync chain; the answer is handled in onDcpExistChecked.
		controller.requestDcpExist();
	}

	@Override
	public void onListRefreshed() {
	}

	@Override
	public void onAlreadyLoggedInByAdmin() {
	}

	@Override
	public void onSyncStatusInactive() {
	}

	@Override
	public void onConnectionLost() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showErrorDialog("dialog_error");
			}
		});
	}

	@Override
	public void onPlayStatusChanged() {
	}

	@Override
	public void onSyncPresetRecall() {
		// Unlike onPresetRecallStarted, this also requests system status after showing the
		// progress view.
		showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall), String.format(this.getResources().getString(R.string.msg_SyncingWithDevice), DGActivity.controller.getEscapedDeviceName(true)));
		DGActivity.controller.requestSystemStatus();
	}

	@Override
	public void onEditorSync() {
		showProgressWithTitle(null, getResources().getString(R.string.msg_EditorSyncing));
	}

	@Override
	public void onMediaStatusChanged() {
		// Only an SD card status of exactly 1 shows the warning.
		if (DGActivity.controller.getPlayerCache().getSdCardStatus() == 1) {
			showSdCardWarning();
		}
	}

	@Override
	public void onLoginFailed() {
	}

	@Override
	public void onEmergency() {
		// The controller logs out before the emergency dialog is shown; that dialog's only button
		// leads to device search.
		DGActivity.controller.logout();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				showErrorDialog("dialog_error_notify_emergency");
			}
		});
	}

	@Override
	public void onDeviceNameReceived(String loginUser) {
		// Issues the three requests in this order; the presets reply is handled in
		// onPresetsReceived.
		DGActivity.controller.requestPlayerStatus();
		DGActivity.controller.requestPresets();
		DGActivity.controller.requestSystemStatus();
	}

	@Override
	public void onDeviceTimeSet(boolean caught) {
	}

	@Override
	public void onDcpExistChecked(boolean exists) {
		if (exists) {
			DGActivity.controller.requestDeviceName();
		} else {
			// A missing DCP is handled like a lost connection and shows the dialog_error dialog.
			onConnectionLost();
		}
	}

	@Override
	public void onPasswordResetResult(boolean cleared) {
	}

	@Override
	public View onCreateContentView(String tag, LayoutInflater inflater, Bundle data) {
		return null;
	}

	@Override
	public void onDirNameReceived(int index, String name) {
		
	}


	@Override
	public void onPacketReceived(MtxCmdResponse response, String line) {
		
	}


	@Override
	public void onIllegalRunMode(String runMode) {
		
	}


	@Override
	public void onFileNameReceived(int index, String name) {
		
	}


	@Override
	public void onScpError(String errorMessage) {
		// The message must be stored before the dialog is built, because showErrorDialog reads it
		// for this tag.
		this.errorMessage = errorMessage;
		controller.logout();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				showErrorDialog("dialog_error_scp_response");
			}
		});
	}


	@Override
	public void onPasswordChanged(boolean isAdmin, boolean changed) {
		
	}


	@Override
	public void onNeutralClick(String tag, Bundle dlgFragCallerData) {
		
	}


	@Override
	public void onPositiveClick(String tag, Bundle dlgFragCallerData) {
		if (tag == null) {
			return;
		}
		
		// Both error dialogs use the positive (reconnect) button to open the password screen and
		// close this one.
		if (tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {
			Intent intent = new Intent(getApplicationContext(), EnterPasswordActivity.class);
			startActivity(intent);
			finish();
		} else if (tag.equals("dialog_error_notify_emergency")) {
			// The emergency dialog's button goes to device search with NEW_TASK and CLEAR_TOP,
			// which finishes any activities above an existing device search instance.
			Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		
	}


	@Override
	public void onNegativeClick(String tag, Bundle dlgFragCallerData) {
		if (tag == null) {
			return;
		}
		
		// The negative (select device) button of both error dialogs leads to device search; the
		// emergency dialog has no negative button.
		if (tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {
			Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

	}


	@Override
	public boolean onDialogKey(String tag, DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}


	@Override
	public void onDialogShown(String tag, DialogInterface dialog) {
		
	}
	
	
	@Override
	public View onCreateTitleView(String tag, Bundle data) {
		// A custom title is returned only for the three error tags; any other tag, or null, yields
		// null.
		if (tag == null) {
			return null;
		}
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup parent = (ViewGroup)findViewById(R.id.layout_root);
		View title_frame = inflater.inflate(R.layout.marquee_title, parent);

		String title = null;
		
		if (tag.equals("dialog_error")) {
			title = this.getResources().getString(R.string.popTitle_Error);
		}  else if (tag.equals("dialog_error_notify_emergency")) {
			title = this.getResources().getString(R.string.popTitle_UnderEmergency);
		} else if (tag.equals("dialog_error_scp_response")) {
			title = this.getResources().getString(R.string.popTitle_ScpError);
		}   else {
			return null;
		}

		TextView title_text = (TextView)title_frame.findViewById(R.id.alerttitle);
		title_text.setText(title);

		return title_frame;
	}


    /**
     * Shows at most one error dialog until the next onResume; an unknown tag returns before
     * anything is built and leaves dialogShown unset.
     */
    protected void showErrorDialog(String tag) {
    	if ( tag == null ) {
    		LOG.debug("tag null");
    		return;
    	}
    	
    	//dont show more than one
    	if ( dialogShown ) {
    		return;
    	}
  	
    	//set dialog shown flag
    	if ( tag.equals("dialog_error") || 
    		 tag.equals("dialog_error_notify_emergency") ||
    		 tag.equals("dialog_error_scp_response") ) {
    		dialogShown = true;
    	}

    	MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();

    	String msg = null;
    	LOG.debug("tag : " + tag);

    	if (tag.equals("dialog_error"))
    	{
    		builder.setPositiveText(this.getResources().getString(R.string.btn_Reconnect));
    		builder.setNegativeText(this.getResources().getString(R.string.btn_SelectDevice));
    		
    		msg = String.format(this.getResources().getString(R.string.msg_ConnectionLost, DGActivity.controller.getEscapedDeviceName(true)));
    	}
     	else if (tag.equals("dialog_error_scp_response")) {
    		builder.setPositiveText(this.getResources().getString(R.string.btn_Reconnect));
    		builder.setNegativeText(this.getResources().getString(R.string.btn_SelectDevice));
    		
    		// For SCP errors the body is the text stored by onScpError rather than a resource
    		// string.
    		msg = errorMessage;
    	}
     	else if (tag.equals("dialog_error_notify_emergency"))
    	{
    		builder.setPositiveText(this.getResources().getString(R.string.btn_SelectDevice));
    		msg = String.format(this.getResources().getString(R.string.msg_UnderEmergency, DGActivity.controller.getEscapedDeviceName(true)));
    	}
     	else {
    		return;
    	}

    	builder.setMessage(msg);
    	
    	builder.build().show(getSupportFragmentManager(), tag);
    }
    
}
