/*
 * Lets the user change the four-digit admin or staff password of the connected device. Three
 * masked fields are chained by keyboard actions, and the send action on the last field checks the
 * input, encodes the current and new values with TimedPinEncoder and passes them to
 * controller.changePassword. The controller reports back through listener callbacks such as
 * onPasswordChanged, onInvalidArgument, onScpError, onEmergency and onConnectionLost, which post
 * their UI work through runOnUiThread. Every dialog is built by showDialog from a string tag, and
 * onCreateTitleView, onPositiveClick and onNegativeClick branch on those same tags, so a new tag
 * needs handling in all four. The state shared across callbacks is accountType, which picks admin
 * or staff, and errorDialogShown, which blocks further dialogs once an error dialog has appeared.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;
import app.scp.log.Logger;

public class ChangePasswordActivity extends DGActivity implements MessageDialogFragment.DialogContentListener {
    
    private static Logger log = new Logger("ChangePasswordActivity", true);
    
    // 1 = admin, 2 = staff
    private int accountType = 1;
    /**
     * Reset to false in onCreate and set to true only on the main thread by onSyncFinished;
     * onBackPressed reads it to decide whether to return result code 3.
     */
    private boolean reloadNeeded;
    /**
     * Holds the text from the last onScpError call, and showDialog uses it as the body of
     * dialog_error_scp_response, so it must be assigned before that dialog is requested.
     */
    private String errorMessage = null;
    /**
     * Once one of the three error tags is shown, showDialog returns early for every tag, including
     * the OK dialogs, until onResume clears this flag.
     */
    private boolean errorDialogShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView below, because Android rejects window feature requests
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
       
        setContentView(R.layout.changepass);
        
        reloadNeeded = false;
        
        final EditText currentPassword = (EditText) findViewById(R.id.enter_current_pass_word_text);
        final EditText newPassword =     (EditText) findViewById(R.id.enter_your_new_pass_word_text);
        final EditText confirmPassword = (EditText) findViewById(R.id.reenter_your_new_pass_word_text);
        
        // Masks all three fields so typed digits are not displayed.
        currentPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        final ToggleButton adminButton = (ToggleButton)findViewById(R.id.adminTglButton);
        final ToggleButton staffButton = (ToggleButton)findViewById(R.id.staffTglButton);

        // Keeps the two toggles mutually exclusive. The fields are cleared only when the account
        // really changes, so clicking the already selected button keeps what was typed.
        adminButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adminButton.setChecked(true);
                staffButton.setChecked(false);
                if (accountType != 1) {
                    currentPassword.setText("");
                    newPassword.setText("");
                    confirmPassword.setText("");
                    currentPassword.requestFocus();
                    accountType = 1;
                }
            }
        });
        
        staffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adminButton.setChecked(false);
                staffButton.setChecked(true);
                if (accountType != 2) {
                    currentPassword.setText("");
                    newPassword.setText("");
                    confirmPassword.setText("");
                    currentPassword.requestFocus();
                    accountType = 2;
                }
            }
        });
        
        // The initial toggle state matches the default accountType of 1.
        adminButton.setChecked(true);
        staffButton.setChecked(false);
        
        // Moves to the next field on the Next action or on Enter key-up. Returning true consumes
        // every action, including the Enter key-down, so the default editor behaviour never runs.
        currentPassword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                if( actionId==EditorInfo.IME_ACTION_NEXT 
                        || (event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_UP))
                {                   
                    newPassword.requestFocus();
                }
                return true;
            }
        });
        
        newPassword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                if( actionId==EditorInfo.IME_ACTION_NEXT 
                        || (event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_UP))
                {                   
                    confirmPassword.requestFocus();
                }
                return true;
            }
        });

        // Send or Enter key-up submits the form; nothing happens on other actions.
        confirmPassword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
                if( actionId==EditorInfo.IME_ACTION_SEND 
                        || (event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_UP))
                {                   
                    String currPass = currentPassword.getText().toString();
                    String strNew = newPassword.getText().toString();
                    String confirm = confirmPassword.getText().toString();

                    // valid check
                    if (strNew == null || (strNew!=null && strNew.length() != 4)) {
                        // Only the new password's length is checked: "123" or "12345" shows this
                        // dialog, while "1234" with a matching confirmation goes on. The current
                        // password is sent whatever its length.
                        showDialog("dialog_4digi");
                    } else if (strNew.equals(confirm)) {
                        // Passwords matches
                        showProgressWithTitle(null, String.format(getResources().getString(R.string.msg_ConnetingToDevice), controller.getEscapedDeviceName(true)));
                        
                        String encodedNew;
                        // Both the current and new passwords are encoded before sending, while the
                        // confirmation is only compared in plain form above.
                        currPass = TimedPinEncoder.encode(currPass);
                        encodedNew = TimedPinEncoder.encode(strNew);
                        // The boolean passed to changePassword is true for the admin account and
                        // false for staff, matching the isAdmin flag that onPasswordChanged later receives.
                        if (accountType == 1) {
                            controller.changePassword(currPass, encodedNew, true);
                        } else {
                            controller.changePassword(currPass, encodedNew, false);
                        }
                    } else {
                        // Passwords does not matches
                        showDialog("dialog_nomatch");
                    }
                }
                return true;
            }
        });

        // The Handler is created on the main thread, so the Runnable set as the message callback
        // runs there about 200 ms later and forces the keyboard open on the current-password
        // field.
        Handler handler = new Handler();
        handler.sendMessageDelayed(Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(currentPassword, InputMethodManager.SHOW_FORCED);
            }
        }), 200);
        
    }    

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allows error dialogs to appear again after the activity returns to the foreground.
        errorDialogShown = false;
    }

    @Override
    public void onBackPressed() {
        // Result code 3 is set only after onSyncFinished() has run; otherwise the default result stands.
        if (reloadNeeded) {
            log.debug("webview reload set");
            // Returns the launching intent with result code 3 to the caller.
            setResult(3, getIntent());
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
       // onDestroy runs on the main thread, so runOnUiThread runs the dismissal immediately,
       // before super.onDestroy.
       runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                }); 
        super.onDestroy();
    }

    @Override
    protected void onBackground() {}

    @Override
    public void onScpError(String message) {
        // Stored before the dialog is posted because showDialog reads this field for the message
        // of dialog_error_scp_response.
        errorMessage = message;
        // The session is ended before the dialog appears. Its Reconnect button leads to
        // EnterPasswordActivity and Select device leads to DeviceSearchActivity.
        controller.logout();
        runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        showDialog("dialog_error_scp_response");
                    }
                }); 
    }
    
    /**
     * Builds the buttons and message for a known tag and shows it as a MessageDialogFragment under
     * that tag. A null tag, an active error dialog or an unknown tag return without showing
     * anything.
     */
    protected void showDialog(String tag)
    {
        if (tag==null) {
            log.debug("tag null");
            return;
        }
        
        if (errorDialogShown)
            return;
        
        // The flag is set before the dialog is built, so any later showDialog call is ignored
        // while it is set, even for non-error tags.
        if (tag.equals("dialog_error") || tag.equals("dialog_error_notify_emergency") || tag.equals("dialog_error_scp_response")) {
            errorDialogShown = true;
        }

        MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();
        String message = null;
        
        log.debug("tag : " + tag);
        
        if(tag.equals("dialog_error")) 
        {
            builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
            builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
            // The device name is escaped by the controller before being put into the message.
            message =String.format(getResources().getString(R.string.msg_ConnectionLost, controller.getEscapedDeviceName( true)));
            builder.setMessage(message);
        } else if ( tag.equals("dialog_error_scp_response") ) {
            builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
            builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
            message = errorMessage;
            builder.setMessage(message);
        } else if( tag.equals("dialog_error_notify_emergency")) {
            builder.setPositiveText(getResources().getString(R.string.btn_SelectDevice));
            message = String.format(getResources().getString(R.string.msg_UnderEmergency, controller.getEscapedDeviceName( true)));
            builder.setMessage(message);
        } else if (tag.equals("dialog_4digi") ) {
            builder.setPositiveText(getResources().getString(R.string.btn_Ok));
            message = getResources().getString(R.string.msg_Enter4DigiPass);
            builder.setMessage(message);
        } else if (tag.equals("dialog_nomatch") ) {
            builder.setPositiveText(getResources().getString(R.string.btn_Ok));
            message = getResources().getString(R.string.msg_NewPassNotMatch);
            builder.setMessage(message);
        } else if (tag.equals("dialog_adminchanged")) {
            builder.setPositiveText(getResources().getString(R.string.btn_Ok));
        } else if (tag.equals("dialog_userchanged")) {
            builder.setPositiveText(getResources().getString(R.string.btn_Ok));
        } else if (tag.equals("dialog_adminfailed")) {
            builder.setPositiveText(getResources().getString(R.string.btn_Ok));
            message = getResources().getString(R.string.msg_EnterCorrectAdminPassword);
            builder.setMessage(message);
        } else if (tag.equals("dialog_userfailed")) {
            builder.setPositiveText(getResources().getString(R.string.btn_Ok));
            message = getResources().getString(R.string.msg_EnterCorrectUserPassword);
            builder.setMessage(message);
        }
        else
        {
            return;
        }
        MessageDialogFragment dialog = builder.build();
        // The fragment tag is handed back to onCreateTitleView and the click callbacks, which
        // branch on it.
        dialog.show(getSupportFragmentManager(), tag);
    }
    
    /**
     * Only the two connection-error tags act here. They open DeviceSearchActivity with NEW_TASK
     * and CLEAR_TOP, which removes activities above it when it is already in the stack, then close
     * this screen.
     */
    @Override
    public void onNegativeClick(String tag, Bundle param) 
    {
        if (tag==null) {
            return;
        }
        if( tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {
            Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        }
    }

    @Override
    public void onPositiveClick(String tag, Bundle param) 
    {
        Intent intent;
        if (tag==null) {
            return;
        }
        // The fields are looked up again because the locals in onCreate are only reachable from
        // the listeners created there.
        final EditText currentPassword = (EditText) findViewById(R.id.enter_current_pass_word_text);
        final EditText newPassword =     (EditText) findViewById(R.id.enter_your_new_pass_word_text);
        final EditText confirmPassword = (EditText) findViewById(R.id.reenter_your_new_pass_word_text);


        // Reconnect sends the user back to the password entry screen and closes this one.
        if( tag.equals("dialog_error") || tag.equals("dialog_error_scp_response")) {
            intent = new Intent(getApplicationContext(), EnterPasswordActivity.class);
            startActivity(intent);
            finish();
        }
        else if (tag.equals("dialog_error_notify_emergency"))
        {
            intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else if (tag.equals("dialog_4digi") || tag.equals("dialog_nomatch"))
        {
            // For a bad length or a mismatch, the current password is kept and only the new and
            // confirmation fields are cleared.
            newPassword.setText("");
            confirmPassword.setText("");
            newPassword.requestFocus();
        }
        else if (tag.equals("dialog_adminfailed") || tag.equals("dialog_userfailed"))
        {
            // For a rejected current password, the new values are kept and only the current field
            // is cleared.
            currentPassword.setText("");
            currentPassword.requestFocus();
        }
        else if (tag.equals("dialog_adminchanged") || tag.equals("dialog_userchanged"))
        {
            // After a successful change, all three fields are emptied so another change starts
            // from scratch.
            currentPassword.setText("");
            newPassword.setText("");
            confirmPassword.setText("");
            currentPassword.requestFocus();
        }
    }
    
    @Override
    public void onPlayModeUpdated() {

    }

    @Override
    public boolean onDialogKey(String tag, DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false leaves every dialog key event to default handling.
        return false;
    }

    @Override
    public void onDialogShown(String arg0, DialogInterface arg1) {

    }

    @Override
    public void onNeutralClick(String arg0, Bundle arg1) {
    }

    /**
     * The last step of the sync chain: onSyncRequested calls requestDcpExist, onDcpExistChecked
     * calls requestDeviceName, and this callback follows.
     */
    @Override
    public void onDeviceNameReceived(String loginUser) 
    {
        // Requests player status, the presets and system status in this order.
        controller.requestPlayerStatus();
        controller.requestPresets();
        controller.requestSystemStatus();
    }

    @Override
    public void onSocketConnected() {

    }

    @Override
    public void onEditorSync() {
        // Shows a progress message while the device reports an editor sync.
        showProgressWithTitle(null, getResources().getString(R.string.msg_EditorSyncing));
    }

    /**
     * isAdmin is true for admin and false for staff. The UI part is posted with runOnUiThread so it
     * runs on the main thread from whatever thread calls this.
     */
    @Override
    public void onPasswordChanged(boolean isAdmin, boolean ok) {

        if (ok)
        {
            // Only on success is the stored LoginScpPassword entry set to null. commit writes it
            // synchronously before the UI update is posted.
            SharedPreferences preferences = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
            Editor editor = preferences.edit();
            editor.putString("LoginScpPassword", null);
            editor.commit();
        }
        
        waitForMinimumTime();
        
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();

                // Picks one of four dialogs. For example, isAdmin false and ok false gives
                // dialog_userfailed, whose OK clears only the current-password field.
                if (isAdmin) { // Admin
                    if (ok) {   // Admin Success
                        showDialog("dialog_adminchanged");
                    }
                    else
                    {   // Admin Failed 
                        showDialog("dialog_adminfailed");
                    }
                } else {     // User
                    if (ok) {
                        showDialog("dialog_userchanged");   // User Success
                    }
                    else
                    {
                        showDialog("dialog_userfailed");    // User Failed
                    }
                }
            }
        });
    }

    @Override
    public View onCreateContentView(String arg0, LayoutInflater arg1, Bundle arg2) {
        // No custom dialog body, so the builder's message text is used.
        return null;
    }

    /**
     * Inflates the title layout and sets the title text chosen for the tag. Tags it does not list
     * return null.
     */
    @Override
    public View onCreateTitleView(String tag, Bundle arg1) 
    {
        if (tag==null) {
            return null;
        }
        
        String title = null;
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = (ViewGroup)findViewById(R.id.layout_root);
        View view = inflater.inflate(R.layout.marquee_title, parent);
        
        if (tag.equals("dialog_error"))
        {
            title = getResources().getString(R.string.popTitle_Error);
        }
        else if (tag.equals("dialog_error_notify_emergency"))
        {
            title = getResources().getString(R.string.popTitle_UnderEmergency);
        }
        else if( tag.equals("dialog_error_scp_response")) {
            title = getResources().getString(R.string.popTitle_ScpError);
        } 
        else if (tag.equals("dialog_4digi") || tag.equals("dialog_nomatch"))
        {   // 4digit wrong
            title = getResources().getString(R.string.popTitle_Error);
        } 
        else if (tag.equals("dialog_adminchanged"))
        {
            title = getResources().getString(R.string.popTitle_AdminPassChanged);
        }
        else if (tag.equals("dialog_userchanged"))
        {
            title = getResources().getString(R.string.popTitle_StaffPassChanged);
        }
        else if (tag.equals("dialog_adminfailed") || tag.equals("dialog_userfailed"))
        {   // Password Wrong 
            title = getResources().getString(R.string.popTitle_Error);
        } else {
            return null;
        }
        TextView alerttitle = (TextView)view.findViewById(R.id.alerttitle);
        alerttitle.setText(title);
        
        return view;
    }

    @Override
    public void onPlayStatusChanged() {

    }

    @Override
    public void onPresetRecallStarted() {
        // Shows the preset recall progress with the escaped device name in the message.
        showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall), String.format(getResources().getString(R.string.msg_SyncingWithDevice), controller.getEscapedDeviceName(true)));
    }

    @Override
    public void onSyncPresetRecall() 
    {
        showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall), String.format(getResources().getString(R.string.msg_SyncingWithDevice),controller.getEscapedDeviceName( true)));
        // After showing the progress, asks for system status again.
        controller.requestSystemStatus();                 
    }

    @Override
    public void onSyncRequested() {
        // Changes the current progress text and starts the existence check, which continues in
        // onDcpExistChecked.
        this.updateProgressMessage(String.format(getResources().getString(R.string.msg_SyncingWithDevice), controller.getEscapedDeviceName( true)));
        controller.requestDcpExist();
    }

    @Override
    public void onPresetsReceived() {
        // Receiving presets is followed by a system status request.
        controller.requestSystemStatus();
    }

    @Override
    public void onMediaStatusChanged() 
    {
        // Only an SD card status of exactly 1 shows the warning; any other value does nothing.
        if (controller.getPlayerCache().getSdCardStatus() == 1)
            showSdCardWarning();
    }

    @Override
    public void onLoginFailed() {}

    /**
     * Logs out first, then shows the emergency dialog whose only button goes to device search.
     */
    @Override
    public void onEmergency() 
    {
        controller.logout();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress is dismissed before the emergency dialog so both are never on
                // screen together.
                dismissProgress();
                showDialog("dialog_error_notify_emergency");
            }
        });
    }

    @Override
    public void onRunModeNormal() {

    }

    @Override
    public void onListRefreshed() {

    }

    @Override
    public void onSyncStatusInactive() {

    }

    @Override
    public void onAlreadyLoggedInByAdmin() {

    }

    @Override
    public void onConnectionLost() 
    {
        // Posted to the main thread; shows the Reconnect and Select device dialog unless an error
        // dialog is already shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showDialog("dialog_error");
            }
        });
    }

    @Override
    public void onPasswordResetResult(boolean cleared) {

    }

    @Override
    public void onIllegalRunMode(String runMode) {
    }

    @Override
    public void onAlreadyLoggedInByUser() {

    }

    /**
     * Reuses the failure path for the current account: accountType 2 calls
     * onPasswordChanged(false, false), which shows dialog_userfailed. Because ok is false, the
     * stored password entry is left unchanged.
     */
    @Override
    public void onInvalidArgument() {
        if (accountType == 1)
            onPasswordChanged(true, false);
        else
            onPasswordChanged(false, false);
    }

    @Override
    public void onSyncFinished() {
        // Saves the unescaped device name (argument false) under LoginScpDeviceName with a
        // synchronous commit.
        SharedPreferences preferences = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putString("LoginScpDeviceName", controller.getEscapedDeviceName(false));
        editor.commit();
        
        waitForMinimumTime();
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // Set on the main thread, the same thread on which onBackPressed reads it.
                reloadNeeded = true;
            }
        });
    }

    @Override
    public void onDeviceTimeSet(boolean caught) {

    }

    @Override
    public void onCurrentSongUpdated(boolean samePath) {

    }

    @Override
    public void onFileNameReceived(int index, String name) {

    }

    @Override
    public void onPacketReceived(MtxCmdResponse response, String line) {

    }

    /**
     * true asks for the device name. false is handled exactly like a lost connection.
     */
    @Override
    public void onDcpExistChecked(boolean exists) {
        if (exists)
        {
            controller.requestDeviceName();
        }
        else
        {
            onConnectionLost();
        }
    }

    @Override
    public void onDirNameReceived(int index, String name) {

    }

}
