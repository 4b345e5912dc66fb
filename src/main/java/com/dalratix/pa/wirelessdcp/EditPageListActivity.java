/*
 * Lets the user choose which of four pages and three functions (preset, player, adjust device
 * time) are enabled for the logged-in device. The device's product name and serial number, read
 * from shared preferences, select a DeviceDatabase row. onCreate loads that row into checkboxes
 * and toggles, and onPause writes them back. As the client's listener it runs a resync:
 * onSyncRequested checks that the device exists, onDcpExistChecked asks for its name, and
 * onDeviceNameReceived requests status and presets. onSyncFinished then stores the name and
 * reloads the settings. Connection, response and emergency errors show one dialog, whose buttons
 * lead to the password screen or the device search screen.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.scp.log.Logger;

/**
 * The error dialogs report back through the DialogContentListener methods, keyed by the same tag
 * strings that showErrorDialog uses.
 */
public class EditPageListActivity extends DGActivity implements
        MessageDialogFragment.DialogContentListener {

    private static Logger logger2 = new Logger("EditPageListActivity", true);

    /**
     * False after onCreate and set true once onSyncFinished has reloaded the settings.
     * onBackPressed reads it to choose the result.
     */
    private boolean reloadRequired;
    /**
     * Set by onScpError and used as the message of the "dialog_error_scp_response" dialog.
     */
    private String lastErrorMessage = null;
    /**
     * While true, showErrorDialog drops any further errors. onResume clears it.
     */
    private boolean errorDialogShowing = false;
    /**
     * Per-instance lock that keeps the database read in loadPageSettings and the write in onPause
     * from overlapping.
     */
    private Object settingsLock = new Object();

    private void loadPageSettings() {
        if (controller == null) {
            return;
        }

        // Five names are copied, but only the first four are shown. A null name becomes the
        // label_None string. Example: names {"A", null, ...} label page 2 with label_None.
        String labelName[] = new String[5];
        for (int i = 0; i < 5; i++) {
            if (controller.getPlayerCache().getAllPageNames()[i] != null) {
                labelName[i] = controller.getPlayerCache().getAllPageNames()[i];
            } else {
                labelName[i] = getResources().getString(R.string.label_None);
            }
        }

        // Set checkbox value
        DeviceInfo2 pageSetting = null;
        // Product name and serial number are the key for the stored row. Either is null when
        // missing from preferences and is passed on as null.
        SharedPreferences pref = getSharedPreferences(
                "lOgiNDevICeiNfO", MODE_PRIVATE);
        String scpProductName = pref
                .getString("LoginScpProductName", null);
        String scpSerialNo = pref.getString(
                "LoginScpSerialNo", null);

        // Get array of settings
        synchronized (settingsLock) {
            DeviceDatabase dbHelper = new DeviceDatabase(this);
            pageSetting = dbHelper
                    .findSetting(scpProductName, scpSerialNo);

            // With no stored row, the defaults of a new DeviceInfo2 are shown.
            if (pageSetting == null) {
                pageSetting = new DeviceInfo2(scpProductName, scpSerialNo);
            }

            dbHelper.close();
        }


        TextView page1label = (TextView) findViewById(R.id.staff_settings_page1text);
        TextView page2label = (TextView) findViewById(R.id.staff_settings_page2text);
        TextView page3label = (TextView) findViewById(R.id.staff_settings_page3text);
        TextView page4label = (TextView) findViewById(R.id.staff_settings_page4text);

        CheckBox page1 = (CheckBox) findViewById(R.id.staff_settings_page1checkBox);
        CheckBox page2 = (CheckBox) findViewById(R.id.staff_settings_page2checkBox);
        CheckBox page3 = (CheckBox) findViewById(R.id.staff_settings_page3checkBox);
        CheckBox page4 = (CheckBox) findViewById(R.id.staff_settings_page4checkBox);

        ToggleButton presetTgl = (ToggleButton) findViewById(R.id.staff_settings_presettglbtn);
        ToggleButton playerTgl = (ToggleButton) findViewById(R.id.staff_settings_playertglbtn);
        ToggleButton adjustTgl = (ToggleButton) findViewById(R.id.staff_settings_adjusttglbtn);

        page1label.setText(labelName[0]);
        page2label.setText(labelName[1]);
        page3label.setText(labelName[2]);
        page4label.setText(labelName[3]);

        // Page indexes 0 to 3 map to the checkboxes for pages 1 to 4.
        page1.setChecked(pageSetting.isPageEnabled(0));
        page2.setChecked(pageSetting.isPageEnabled(1));
        page3.setChecked(pageSetting.isPageEnabled(2));
        page4.setChecked(pageSetting.isPageEnabled(3));

        presetTgl.setChecked(pageSetting.isPresetEnabled());
        playerTgl.setChecked(pageSetting.isPlayer());
        adjustTgl.setChecked(pageSetting.isAdjustDeviceTime());

        LinearLayout functionLayout = (LinearLayout) findViewById(R.id.staff_settings_functions);

        // INVISIBLE hides the function toggles but keeps their space in the layout.
        if (controller.supportsDeviceControl()) {
            functionLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            functionLayout.setVisibility(LinearLayout.INVISIBLE);
        }


    }

    @Override
    protected void onBackground() {
        // Do nothing
    }

    @Override
    public View onCreateContentView(String tag, LayoutInflater inflater,
                                    Bundle data) {
        return null;
    }

    /**
     * Builds a title only for the three error tags. A null or unknown tag returns null.
     */
    @Override
    public View onCreateTitleView(String tag, Bundle data) {

        if (tag == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String titleString = "";

        View view = inflater.inflate(R.layout.marquee_title,
                (ViewGroup) findViewById(R.id.layout_root));

        if (tag.equals("dialog_error")) {
            titleString = getResources().getString(R.string.popTitle_Error);
        } else if (tag.equals("dialog_error_notify_emergency")) {
            titleString = getResources().getString(
                    R.string.popTitle_UnderEmergency);
        } else if (tag.equals("dialog_error_scp_response")) {
            titleString = getResources().getString(
                    R.string.popTitle_ScpError);
        } else {
            return null;
        }

        TextView title = (TextView) view.findViewById(R.id.alerttitle);
        title.setText(titleString);
        return view;
    }

    @Override
    public void onDialogShown(String tag, DialogInterface dialog) {
    }

    /**
     * The negative button, "Select device", exists only on the connection and response error
     * dialogs. It clears the stack back to device search.
     */
    @Override
    public void onNegativeClick(String tag, Bundle data) {

        if (tag == null) {
            return;
        }

        if (tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {

            Intent intent = new Intent(getApplicationContext(),
                    DeviceSearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reconnect, on the connection and response errors, opens the password screen with no flags,
     * on top of the stack. The emergency dialog's only button goes to device search with the stack
     * cleared. Unknown tags leave the screen open.
     */
    @Override
    public void onPositiveClick(String tag, Bundle data) {

        if (tag == null) {
            return;
        }

        Intent intent;
        if (tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {
            intent = new Intent(getApplicationContext(),
                    EnterPasswordActivity.class);
        } else if (tag.equals("dialog_error_notify_emergency")) {
            intent = new Intent(getApplicationContext(),
                    DeviceSearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            return;
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void onNeutralClick(String tag, Bundle data) {
    }

    @Override
    public void onPlayModeUpdated() {
    }

    @Override
    public void onPlayStatusChanged() {


    }

    @Override
    public void onAlreadyLoggedInByAdmin() {
    }

    @Override
    public void onSyncStatusInactive() {
    }

    @Override
    public void onAlreadyLoggedInByUser() {
    }

    @Override
    public void onMediaStatusChanged() {

        // Warn if console has no SD card
        if (controller.getPlayerCache().getSdCardStatus() == 1) {
            showSdCardWarning();
        }

    }

    /**
     * Logs out first, then dismisses progress and shows the emergency dialog on the UI thread.
     * DGActivity.onResume also calls this for an emergency that came in while no screen was
     * listening.
     */
    @Override
    public void onEmergency() {
        controller.logout();
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showErrorDialog("dialog_error_notify_emergency");
            }
        });
    }

    @Override
    public void onPresetsReceived() {
        // Follows the preset reply with a system status request.
        controller.requestSystemStatus();

    }

    @Override
    public void onSocketConnected() {
    }

    /**
     * Shows the progress dialog only. onSyncPresetRecall shows the same dialog and also requests
     * system status.
     */
    @Override
    public void onPresetRecallStarted() {
        showProgressWithTitle(
                getResources().getString(R.string.popTitle_PresetRecall),
                String.format(getResources()
                        .getString(
                                R.string.msg_SyncingWithDevice), controller
                        .getEscapedDeviceName(true)));

    }

    @Override
    public void onEditorSync() {
        showProgressWithTitle(
                null,
                getResources().getString(
                        R.string.msg_EditorSyncing));

    }

    @Override
    public void onInvalidArgument() {
    }

    @Override
    public void onPasswordChanged(boolean isAdmin, boolean changed) {
    }

    @Override
    public void onScpError(String msg) {
        // Stored before posting, so the dialog built later on the UI thread reads this message.
        lastErrorMessage = msg;
        controller.logout();

        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showErrorDialog("dialog_error_scp_response");
            }
        });
    }

    @Override
    public void onConnectionLost() {

        // Unlike the response and emergency paths, this does not log out or dismiss progress. It
        // only shows the dialog.
        runOnUiThread(new Runnable() {
            public void run() {
                showErrorDialog("dialog_error");
            }
        });
    }

    @Override
    public void onRunModeNormal() {

    }

    @Override
    public void onIllegalRunMode(String runMode) {
    }

    @Override
    public void onDeviceTimeSet(boolean caught) {
    }

    @Override
    public void onDeviceNameReceived(String loginUser) {

        // Requests player status, the presets and system status in this order.
        controller.requestPlayerStatus();
        controller.requestPresets();
        controller.requestSystemStatus();

    }

    @Override
    public void onSyncRequested() {

        // Changes only the text of a progress dialog already shown, then starts the existence
        // check that begins the resync chain.
        updateProgressMessage(String.format(
                getResources().getString(R.string.msg_SyncingWithDevice),
                controller.getEscapedDeviceName(true)));
        controller.requestDcpExist();

    }

    @Override
    public void onListRefreshed() {
    }

    @Override
    public void onLoginFailed() {
    }

    @Override
    public void onPacketReceived(MtxCmdResponse mtxCmdResponse, String line) {
    }

    @Override
    public void onFileNameReceived(int index, String name) {
    }

    @Override
    public void onDirNameReceived(int index, String value) {
    }

    @Override
    public void onPasswordResetResult(boolean cleared) {
    }

    @Override
    public void onDcpExistChecked(boolean exists) {
        // True asks for the device name. False is handled as a lost connection.
        if (exists) {
            controller.requestDeviceName();
        } else {
            onConnectionLost();
        }
    }

    @Override
    public void onCurrentSongUpdated(boolean samePath) {
    }

    @Override
    public boolean onDialogKey(String tag, DialogInterface dialog, int keyCode,
                               KeyEvent event) {
        return false;
    }

    @Override
    public void onSyncPresetRecall() {

        showProgressWithTitle(
                getResources().getString(R.string.popTitle_PresetRecall),
                String.format(getResources()
                        .getString(
                                R.string.msg_SyncingWithDevice), controller
                        .getEscapedDeviceName(true)));

        controller.requestSystemStatus();

    }

    @Override
    public void onSyncFinished() {

        // commit writes the device name synchronously, before the reload below.
        SharedPreferences pref = getSharedPreferences(
                "lOgiNDevICeiNfO", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("LoginScpDeviceName",
                controller.getEscapedDeviceName(false));
        editor.commit();

        // Blocks this callback's thread so the spinner stays up at least 700 ms in total, and only
        // then is the reload posted to the UI thread.
        waitForMinimumTime();
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                loadPageSettings();
                reloadRequired = true;

            }
        });
    }

    /**
     * Must run on the UI thread. Each caller in this class posts it there.
     */
    protected void showErrorDialog(String tag) {
        if (tag == null) {
            logger2.debug("tag null");
            return;
        }

        // Only the first error is shown. For example, an response error followed by a lost
        // connection shows just the response dialog until onResume resets the flag.
        if (errorDialogShowing) {
            return;
        }

        if (tag.equals("dialog_error")
                || tag.equals("dialog_error_notify_emergency")
                || tag.equals("dialog_error_scp_response")) {
            errorDialogShowing = true;
        }

        String message = "";
        MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();

        logger2.debug("tag : " + tag);
        if (tag.equals("dialog_error")) {
            builder.setPositiveText(getResources().getString(
                    R.string.btn_Reconnect));
            builder.setNegativeText(getResources().getString(
                    R.string.btn_SelectDevice));
            message = String.format(getResources().getString(
                    R.string.msg_ConnectionLost, controller
                    .getEscapedDeviceName(true)));
        } else if (tag.equals("dialog_error_scp_response")) {
            builder.setPositiveText(getResources().getString(
                    R.string.btn_Reconnect));
            builder.setNegativeText(getResources().getString(
                    R.string.btn_SelectDevice));
            message = lastErrorMessage;
        } else if (tag.equals("dialog_error_notify_emergency")) {
            builder.setPositiveText(getResources().getString(
                    R.string.btn_SelectDevice));
            message = String.format(getResources().getString(
                    R.string.msg_UnderEmergency, controller
                    .getEscapedDeviceName(true)));
        } else {
            return;
        }

        builder.setMessage(message);
        // The tag names the fragment. The same strings are matched in onCreateTitleView and the
        // click callbacks.
        builder.build().show(getSupportFragmentManager(), tag);
    }

    @Override
    public void onBackPressed() {
        if (reloadRequired) {
            logger2.debug("webview reload set");
            // Result 3 with the original intent tells the caller that settings were reloaded after
            // onSyncFinished().
            setResult(3, getIntent());
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window feature cannot be
        // applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_page);
        reloadRequired = false;
        // The first load runs before onResume attaches this screen as the client's listener.
        loadPageSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the controls before super.onPause detaches the listener. The row is chosen by the same
     * preference key as in loadPageSettings.
     */
    @Override
    protected void onPause() {

        CheckBox page1 = (CheckBox) findViewById(R.id.staff_settings_page1checkBox);
        CheckBox page2 = (CheckBox) findViewById(R.id.staff_settings_page2checkBox);
        CheckBox page3 = (CheckBox) findViewById(R.id.staff_settings_page3checkBox);
        CheckBox page4 = (CheckBox) findViewById(R.id.staff_settings_page4checkBox);

        ToggleButton presetTgl = (ToggleButton) findViewById(R.id.staff_settings_presettglbtn);
        ToggleButton playerTgl = (ToggleButton) findViewById(R.id.staff_settings_playertglbtn);
        ToggleButton adjustTgl = (ToggleButton) findViewById(R.id.staff_settings_adjusttglbtn);

        // Save checkbox values
        SharedPreferences pref = getSharedPreferences(
                "lOgiNDevICeiNfO", MODE_PRIVATE);
        String scpProductName = pref
                .getString("LoginScpProductName", null);
        String scpSerialNo = pref.getString(
                "LoginScpSerialNo", null);

        synchronized (settingsLock) {
            DeviceDatabase dbHelper = new DeviceDatabase(this);

            dbHelper.updateUserFlags(page1.isChecked(), page2.isChecked(),
                    page3.isChecked(), page4.isChecked(), presetTgl.isChecked(),
                    playerTgl.isChecked(), adjustTgl.isChecked(),
                    scpProductName, scpSerialNo);
            dbHelper.close();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets a new error dialog appear after returning, for example from the
        // password screen.
        errorDialogShowing = false;
    }

}
