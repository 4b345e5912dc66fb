/*
 * Lets the user pick one of two slider styles (slider or knob) and one of two rotate styles
 * (rotate or cross) for the logged-in device. The pair is loaded from DeviceDatabase in onCreate
 * and written back on every onPause, both keyed by product name and serial number from the login
 * preferences. Back press returns result code 3 when either style differs from what was loaded or
 * a sync has finished, so the caller can reload its web view. The controller callbacks run a sync
 * chain: an existence check, then the device name, then status and preset requests. SCP errors,
 * emergencies and lost connections become one error dialog whose buttons lead to password entry or
 * device search.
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
import android.widget.ImageView;
import android.widget.TextView;
import app.scp.log.Logger;

public class ChangeStyleActivity extends DGActivity implements MessageDialogFragment.DialogContentListener {
	
	private static Logger log = new Logger("ChangeStyleActivity", true);
    /**
     * Set when either style changed or a sync finished; read only in onBackPressed to pick the
     * result code.
     */
    private boolean reloadWebView;
	private String scpErrorMessage = null;
	/**
	 * Current choices, where 1 means slider or rotate and 2 means knob or cross; the click
	 * listeners set them and onPause saves them.
	 */
	private int sliderStyle = 1;
	private int rotateStyle = 1;
	/**
	 * Values loaded in onCreate, kept only for the change check in onBackPressed.
	 */
	private int savedSliderStyle = 1;
	private int savedRotateStyle = 1;
	/**
	 * Blocks a second error dialog until onResume clears it, so repeated failures raise a single
	 * dialog.
	 */
	private boolean dialogShown = false;
	/**
	 * Per-instance lock held while DeviceDatabase is opened, used and closed in onCreate and
	 * onPause.
	 */
	private Object dbLock = new Object();

	
	@Override
	protected void onBackground() {
		
	}

	@Override
	public View onCreateContentView(String tag, LayoutInflater inflater,
			Bundle data) {
		return null;
	}

	@Override
	public void onDirNameReceived(int index, String value) {
		
	}

	@Override
	public void onPacketReceived(MtxCmdResponse response, String line) {
		
	}

	@Override
	public void onIllegalRunMode(String runMode) {
		
	}

	@Override
	public void onDialogShown(String tag, DialogInterface dialog) {
		
	}

	@Override
	public void onNegativeClick(String tag, Bundle args) {
		
        if (tag == null) {
            return;
        }

        // Only the connection and SCP error dialogs have a negative button. NEW_TASK with
        // CLEAR_TOP brings device search forward and removes the activities above it, and finish
        // closes this screen.
        if (tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {
            Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        
	}

	@Override
	public void onCurrentSongUpdated(boolean samePath) {
		
	}

	@Override
	public void onPasswordChanged(boolean isAdmin, boolean changed) {
		
	}

	@Override
	public boolean onDialogKey(String tag, DialogInterface dialog,
			int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public View onCreateTitleView(String tag, Bundle args) {
		
        if (tag == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) ChangeStyleActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.marquee_title, (ViewGroup) ChangeStyleActivity.this.findViewById(R.id.layout_root));

        String stringTitle;

        // Each of the three dialog tags gets its own title text; any other tag returns null.
        if (tag.equals("dialog_error")) {
            stringTitle = getResources().getString(R.string.popTitle_Error);
        } else if (tag.equals("dialog_error_notify_emergency")) {
            stringTitle = getResources().getString(R.string.popTitle_UnderEmergency);
        } else if (tag.equals("dialog_error_scp_response")) {
            stringTitle = getResources().getString(R.string.popTitle_ScpError);
        } else {
            return null;
        }

        TextView textTitle = (TextView) titleView.findViewById(R.id.alerttitle);
        textTitle.setText(stringTitle);

        return titleView;
        
	}

	@Override
	public void onPlayModeUpdated() {
		
	}

	@Override
	public void onFileNameReceived(int index, String name) {
		
	}

	@Override
	public void onDeviceNameReceived(String loginUser) {
		
        // Third step of the sync chain, after onSyncRequested and onDcpExistChecked.
        controller.requestPlayerStatus();

        controller.requestPresets();

        controller.requestSystemStatus();
        
	}

	@Override
	public void onPasswordResetResult(boolean cleared) {
		
	}

	@Override
	public void onRunModeNormal() {
		
	}

	@Override
	public void onScpError(String message) {
		
        // Stored before logout and before the dialog is posted, because showErrorDialog reads it
        // as the message text.
        scpErrorMessage = message;

        controller.logout();

        // The progress and the dialog are views, so they are handled on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		
        		dismissProgress();

                showErrorDialog("dialog_error_scp_response");
            }
        });
        
	}

	@Override
	public void onPositiveClick(String tag, Bundle args) {
		
        if (tag == null) {
            return;
        }
        Intent intent;
        // Reconnect on the connection or SCP error dialog opens password entry. The emergency
        // dialog's only button opens device search with the stack cleared. Any other tag does
        // nothing.
        if (tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {
            intent = new Intent(getApplicationContext(), EnterPasswordActivity.class);
        }
        else if (tag.equals("dialog_error_notify_emergency")) {
            intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            return;
        }

        startActivity(intent);
        finish();
        
	}

	@Override
	public void onDcpExistChecked(boolean exists) {
		
        // When the check reports no DCP, the sync ends through onConnectionLost and its error
        // dialog.
        if (exists) {
            controller.requestDeviceName();
        } else {
            onConnectionLost();
        }
        
	}

	@Override
	public void onPresetRecallStarted() {
		
        showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall),
        		String.format(getResources().getString(R.string.msg_SyncingWithDevice), controller.getEscapedDeviceName(true)));
        
	}

	@Override
	public void onNeutralClick(String tag, Bundle args) {
		
	}

	@Override
	public void onDeviceTimeSet(boolean caught) {
		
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
		
        // A preset reply triggers one more system status request.
        controller.requestSystemStatus();
        
	}

	@Override
	public void onSyncFinished() {
		
        // Saves the escaped device name with false passed, unlike the true used for messages.
        // commit writes synchronously, before the progress is closed.
        final SharedPreferences savedValues = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
        SharedPreferences.Editor editor = savedValues.edit();
        editor.putString("LoginScpDeviceName", controller.getEscapedDeviceName(false));
        editor.commit();

        // Runs on the callback's own thread, before the UI work is posted.
        waitForMinimumTime();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
                // Makes back press return result 3 even when no style changed.
                reloadWebView = true;
			}
		});
        
	}

	@Override
	public void onSyncRequested() {
		
        // First sync step: update the progress text, then check the DCP; the chain continues in
        // onDcpExistChecked.
        String msg = String.format(getResources().getString(R.string.msg_SyncingWithDevice), controller.getEscapedDeviceName(true));
        updateProgressMessage(msg);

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
        // Posted to the UI thread; showErrorDialog drops it if an error dialog is already up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorDialog("dialog_error");
            }
        });
        
	}

	@Override
	public void onBackPressed() {
        // The slider test is asymmetric. With saved 1, only a current 2 counts as a change; with
        // any other saved value, only a current 1 does. Saved 1 and current 2 gives true; saved 2
        // and current 2 gives false. Rotate uses plain inequality.
        boolean isSliderChanged = savedSliderStyle == 1 ? sliderStyle == 2 : sliderStyle == 1;
        boolean isRotateChanged = savedRotateStyle != rotateStyle;

        if (isSliderChanged || isRotateChanged) {
            reloadWebView = true;
        }
    	if ( reloadWebView == true ) {
            log.debug("webview reload set");
            // Result code 3, sent with this activity's own intent, tells the caller to reload. It
            // must be set before super.onBackPressed finishes the activity.
            setResult(3, getIntent());
    	}

        super.onBackPressed();
        
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, as Android rejects window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.changestyle);

        reloadWebView = false;

        SharedPreferences savedLoginInfo = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
        // These defaults apply when no login has been saved, so the lookup still has a key.
        String productName = savedLoginInfo.getString("LoginScpProductName", "DEMO_MODE_WDCP");
        String serialNo = savedLoginInfo.getString("LoginScpSerialNo", "0123456789ABCDEF");

        DeviceInfo2 deviceInfo;
        synchronized (dbLock) {
            DeviceDatabase DD = new DeviceDatabase(this);
            deviceInfo = DD.findSetting(productName, serialNo);
            // With no stored row, a new DeviceInfo2 for the same key supplies the starting styles;
            // nothing is written here, only in onPause.
            if (deviceInfo == null) {
            	deviceInfo = new DeviceInfo2(productName, serialNo);
            }
            DD.close();
        }

    	final ImageView sliderImageOn = (ImageView) findViewById(R.id.sliderImageOn);
    	final ImageView sliderImageOff = (ImageView) findViewById(R.id.sliderImageOff);
    	final ImageView knobImageOn = (ImageView) findViewById(R.id.knobImageOn);
    	final ImageView knobImageOff = (ImageView) findViewById(R.id.knobImageOff);
    	final ImageView rotateImageOn = (ImageView) findViewById(R.id.rotateImageOn);
    	final ImageView rotateImageOff = (ImageView) findViewById(R.id.rotateImageOff);
    	final ImageView crossImageOn = (ImageView) findViewById(R.id.crossImageOn);
    	final ImageView crossImageOff = (ImageView) findViewById(R.id.crossImageOff);

        // Saved and current values start equal, so backing out without a tap reports no change.
        savedSliderStyle = deviceInfo.getStyleMode();
        savedRotateStyle = deviceInfo.getStyleAction();
        sliderStyle = deviceInfo.getStyleMode();
        rotateStyle = deviceInfo.getStyleAction();

        // Each option has an on and an off image, and one image of each pair is visible. Any value
        // other than 1 shows knob, or cross, as chosen.
        if (sliderStyle == 1) {
    		sliderImageOn.setVisibility(View.VISIBLE);
    		sliderImageOff.setVisibility(View.INVISIBLE);
    		knobImageOn.setVisibility(View.INVISIBLE);
    		knobImageOff.setVisibility(View.VISIBLE);
        } else {
    		sliderImageOn.setVisibility(View.INVISIBLE);
    		sliderImageOff.setVisibility(View.VISIBLE);
    		knobImageOn.setVisibility(View.VISIBLE);
    		knobImageOff.setVisibility(View.INVISIBLE);
        }
        if (rotateStyle == 1) {
    		rotateImageOn.setVisibility(View.VISIBLE);
    		rotateImageOff.setVisibility(View.INVISIBLE);
    		crossImageOn.setVisibility(View.INVISIBLE);
    		crossImageOff.setVisibility(View.VISIBLE);
        } else {
    		rotateImageOn.setVisibility(View.INVISIBLE);
    		rotateImageOff.setVisibility(View.VISIBLE);
    		crossImageOn.setVisibility(View.VISIBLE);
    		crossImageOff.setVisibility(View.INVISIBLE);
        }
        	
        // Only the off images take clicks, so tapping the unchosen option selects it and flips all
        // four images of that group.
        sliderImageOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		sliderImageOn.setVisibility(View.VISIBLE);
	    		sliderImageOff.setVisibility(View.INVISIBLE);
	    		knobImageOn.setVisibility(View.INVISIBLE);
	    		knobImageOff.setVisibility(View.VISIBLE);
	    		sliderStyle = 1;
			}
		});
        knobImageOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		sliderImageOn.setVisibility(View.INVISIBLE);
	    		sliderImageOff.setVisibility(View.VISIBLE);
	    		knobImageOn.setVisibility(View.VISIBLE);
	    		knobImageOff.setVisibility(View.INVISIBLE);
	    		sliderStyle = 2;
			}
		});
        rotateImageOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		rotateImageOn.setVisibility(View.VISIBLE);
	    		rotateImageOff.setVisibility(View.INVISIBLE);
	    		crossImageOn.setVisibility(View.INVISIBLE);
	    		crossImageOff.setVisibility(View.VISIBLE);
	    		rotateStyle = 1;
			}
		});
        crossImageOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		rotateImageOn.setVisibility(View.INVISIBLE);
	    		rotateImageOff.setVisibility(View.VISIBLE);
	    		crossImageOn.setVisibility(View.VISIBLE);
	    		crossImageOff.setVisibility(View.INVISIBLE);
	    		rotateStyle = 2;
			}
		});
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
        
	}

	@Override
	protected void onPause() {
        // Same key lookup as onCreate. The current styles are saved on every pause, whether or not
        // they changed.
        SharedPreferences savedValues = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
        String productName = savedValues.getString("LoginScpProductName", "DEMO_MODE_WDCP");
        String serialNo = savedValues.getString("LoginScpSerialNo", "0123456789ABCDEF");
        synchronized (dbLock) {
            DeviceDatabase DD = new DeviceDatabase(this);
            DD.updateStyle(sliderStyle, rotateStyle, productName, serialNo);
            DD.close();
        }

        super.onPause();
        
	}

	@Override
	public void onResume() {
        super.onResume();

        // Lets a new error dialog appear once the screen is back.
        dialogShown = false;
        
	}

	@Override
	public void onPlayStatusChanged() {
		
	}

	@Override
	public void onSyncPresetRecall() {
		
        // Shows the progress, then continues the chain with a system status request.
        showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall),
        		String.format(getResources().getString(R.string.msg_SyncingWithDevice), controller.getEscapedDeviceName(true)));

        controller.requestSystemStatus();
        
	}

	@Override
	public void onEditorSync() {
		
        String msg = getResources().getString(R.string.msg_EditorSyncing);
        showProgressWithTitle(null, msg);
        
	}

	@Override
	public void onMediaStatusChanged() {
		
        DeviceState tempPlayerCache = controller.getPlayerCache();
        int sdCardStatus = tempPlayerCache.getSdCardStatus();
        // Only status 1 shows the warning; other values do nothing.
        if (sdCardStatus == 1) {
            showSdCardWarning();
        }
        
	}

	@Override
	public void onLoginFailed() {
		
	}

	@Override
	public void onEmergency() {
		
        // Logs out first, then closes any progress and shows the emergency dialog on the UI
        // thread.
        controller.logout();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		
        		dismissProgress();

                showErrorDialog("dialog_error_notify_emergency");
            }
        });
        
	}

    protected void showErrorDialog(String tag) {
        if (tag == null) {
            log.debug("tag null");
            return;
        }

        if (dialogShown == true) {
            return;
        }

        // The flag is set before the dialog is built, so a second call during building returns
        // early.
        if (tag.equals("dialog_error") ||
        		tag.equals("dialog_error_notify_emergency") ||
                tag.equals("dialog_error_scp_response")) {
            dialogShown = true;
        }

        String stringMessage;

        MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();

        log.debug("tag : " + tag);
        // Connection loss and SCP errors offer Reconnect and Select device; the emergency dialog
        // offers only Select device. Any other tag returns without a dialog.
        if (tag.equals("dialog_error")) {
            builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
            builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
            stringMessage = String.format(getResources().getString(R.string.msg_ConnectionLost), controller.getEscapedDeviceName(true));
        } else if (tag.equals("dialog_error_scp_response")) {
            builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
            builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
            // The text comes from the last onScpError call and is null if none happened.
            stringMessage = scpErrorMessage;
        } else if (tag.equals("dialog_error_notify_emergency")) {
            builder.setPositiveText(getResources().getString(R.string.btn_SelectDevice));
            stringMessage = String.format(getResources().getString(R.string.msg_UnderEmergency), controller.getEscapedDeviceName(true));
        } else {
            return;
        }

        builder.setMessage(stringMessage);
        MessageDialogFragment md = builder.build();
        // The tag is passed to show so the click and title callbacks can tell the dialogs apart.
        md.show(getSupportFragmentManager(), tag);
    }
}
