/*
 * Collects the password for the previously chosen device and drives the login handshake with it.
 * onResume reads the saved host, device details and any remembered password from shared
 * preferences, and wires up the password field and the reset button. On the first resume after
 * creation it logs in automatically when a password was saved and a network is connected.
 * startLogin encodes the password and opens a session through the controller, and the controller
 * callbacks then move the handshake forward, each issuing the next request, until onSyncFinished
 * opens the server screen. Failures dismiss the progress display and show a tagged dialog whose
 * title and message come from onCreateTitleView and showDialog.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import app.scp.log.Logger;

public class EnterPasswordActivity extends DGActivity implements MessageDialogFragment.DialogContentListener {
    /**
     * Set in onCreate and cleared at the end of the first onResume, so the automatic login with a
     * saved password runs once per creation and not on every return to this screen.
     */
    private boolean restorePending;
    private static Logger logger3 =
            new Logger("EnterPasswordActivity", true);
    private String hostIp = null;
    private String deviceName = null;
    private String label = null;
    private String password = null;
    /**
     * Produced by TimedPinEncoder.encode in startLogin, and sent to the device by
     * onDcpExistChecked once the device confirms that the setting exists.
     */
    private String encryptedPassword = null;
    private String productName = null;
    private String serialNumber = null;
    /**
     * Run mode reported by onIllegalRunMode; showDialog reads it for the illegal-run-mode message,
     * so it must be set before that dialog is shown.
     */
    private String illegalRunMode = null;
    /**
     * Reset in startLogin and set in onDeviceNameReceived; onSyncFinished compares it with
     * "Login=administrator" and "Login=user" to choose the account type, so it must be non-null by
     * then.
     */
    private String loginResult = null;
    /**
     * Used as the message text of the dialog_error_scp_response dialog.
     */
    private String scpErrorMessage = null;
    /**
     * Serializes the device-database lookup and insert in onDeviceNameReceived, so concurrent
     * callbacks cannot insert the same product and serial number twice.
     */
    private Object dbLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, because a window feature cannot be added once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard up whenever this screen has focus, since password entry is its
        // only input.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        );
        setContentView(R.layout.enterpass);
        restorePending = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Drops the in-memory password and detaches the listeners, so no login can start while the
        // screen is paused; onResume reloads the password from preferences and attaches the
        // listeners again.
        password = null;
        EditText editText = (EditText) findViewById(R.id.enter_pass_word_text);
        editText.setOnEditorActionListener(null);
        Button btn = (Button) findViewById(R.id.enter_pass_resetbtn);
        btn.setOnClickListener(null);
        // Posted through runOnUiThread so the progress display is dismissed on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
            }
        });
        super.onPause();
    }

    @Override
    public void onResume() {
        if (controller != null) {
            controller.clearNoActivity();
        }
        super.onResume();
        // getActiveNetwork and bindProcessToNetwork exist only from API 23, so older devices skip
        // the binding.
        if (Build.VERSION.SDK_INT >= 23) {
            ConnectivityManager connManager =
                    (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networkArrays = connManager.getAllNetworks();
            if (networkArrays != null && networkArrays.length > 0) {
                // Bind the process to the active network when it is Wi-Fi
                for (int i = 0; i < networkArrays.length; i++) {
                    Network activeNetwork = connManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        NetworkCapabilities networkCap = connManager.getNetworkCapabilities(activeNetwork);
                        if (networkCap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            connManager.bindProcessToNetwork(activeNetwork);
                        }
                    }
                }
            }
        }
        // Ends any session still open on the controller before a fresh login is started from this
        // screen.
        if (controller != null) {
            controller.logout();
        }
        // Loads the values stored for the chosen device, and any missing key yields null. A stored
        // password both ticks the auto-reconnect box and triggers the automatic login further
        // down.
        SharedPreferences settings = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
        this.deviceName = settings.getString("LoginScpDeviceName", null);
        this.label = settings.getString("LoginScpLabel", null);
        this.productName = settings.getString("LoginScpProductName", null);
        this.serialNumber = settings.getString("LoginScpSerialNo", null);
        this.hostIp = settings.getString("LoginScpHostIp", null);
        this.password = settings.getString("LoginScpPassword", null);
        logger3.debug("SCP HostIp  :" + this.hostIp);
        logger3.debug("DeviceName  :" + this.deviceName);
        logger3.debug("SCP Label   :" + this.label);
        logger3.debug("ProductName :" + this.productName);
        logger3.debug("SerialNo    :" + this.serialNumber);
        CheckBox checkBox = (CheckBox) findViewById(R.id.passSaveCheck);
        if(this.password != null){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
        checkBox.setText(getResources().getString(R.string.label_AutoReconnect));
        TextView tvDetails = (TextView) findViewById(R.id.enter_pass_label1);
        // The prompt resource is a format string that takes the device name.
        tvDetails.setText(
                String.format(
                        getResources().getString(R.string.msg_EnterYourPassword),
                        this.deviceName
                )
        );
        EditText editText = (EditText) findViewById(R.id.enter_pass_word_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(
                    TextView view,
                    int actionId,
                    KeyEvent event
            ) {
                // Only an IME send action or an Enter key-up submits the password. Any other
                // action is consumed without effect, because the listener returns true in both
                // branches.
                if(
                        actionId != EditorInfo.IME_ACTION_SEND &&
                                (event == null ||
                                        event.getKeyCode() != KeyEvent.KEYCODE_ENTER ||
                                        event.getAction() != KeyEvent.ACTION_UP)
                ){

                }else {
                    password = view.getText().toString();
                    // Accepts an empty password or exactly four characters. For example, "12"
                    // shows the invalid-password dialog without contacting the device, while
                    // "1234" starts the login.
                    if (password.length() == 0 || password.length() == 4) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startLogin();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                showDialog("dialog_password_failed");
                            }
                        });
                    }
                }
                return true;
            }
        });
        // The handler is created on the UI thread, so the runnable that forces the keyboard open
        // runs there 200 ms after this resume.
        android.os.Handler handler = new android.os.Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        };
        final int delay = 200;
        Message message = Message.obtain(handler, run);
        handler.sendMessageDelayed(message, delay);
        // Masks the typed characters, including text restored from preferences.
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        Button button = (Button) findViewById(R.id.enter_pass_resetbtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset screen is started on top of this one, so returning from it runs
                // onResume again.
                Intent resetPassword = new Intent(getApplicationContext(), ResetPasswordActivity.class);
                startActivity(resetPassword);
            }
        });
        // The automatic login runs only on the first resume after onCreate and only when a
        // password is saved. restorePending is cleared even when no password exists, so later
        // resumes wait for the user.
        if (this.restorePending){
            if (this.password != null) {
                editText.setText(this.password);
                // isWifiConnected only checks that some active network is connected; it does not
                // check the transport.
                boolean wifiConnected = isWifiConnected();
                if (wifiConnected){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLogin();
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            showDialog("dialog_wifi_failed");
                        }
                    });
                }
            }
            this.restorePending = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onEditorSync() {
    }

    @Override
    public void onPlayStatusChanged() {
    }

    @Override
    public void onSyncPresetRecall() {
    }

    /**
     * Returning false leaves dialog key events to the default handling.
     */
    @Override
    public boolean onDialogKey(
            String tag,
            DialogInterface intf,
            int keyCode,
            KeyEvent event
    ) {
        return false;
    }

    @Override
    public void onDialogShown(String tag, DialogInterface dialog) {
    }

    @Override
    public void onPositiveClick(
            String tag,
            Bundle extras
    ) {
        if (tag == null) {
            return;
        }
        // The six error tags only dismiss their dialog. Of the other tags, the emergency tag
        // returns to device search and the invalid-password tag empties the field for a new
        // attempt, while the logged-in tags do nothing further.
        if (
                !tag.equals(
                        "dialog_error"
                ) &&
                        !tag.equals(
                                "dialog_wifi_failed"
                        ) &&
                        !tag.equals(
                                "dialog_received_error_response"
                        ) &&
                        !tag.equals(
                                "dialog_illegal_runmode"
                        ) &&
                        !tag.equals(
                                "dialog_dcp_exist_error"
                        ) &&
                        !tag.equals(
                                "dialog_error_scp_response"
                        )
        ) {
            if (tag.equals("dialog_error_notify_emergency")) {
                final Intent deviceSearch = new Intent(getApplicationContext(), DeviceSearchActivity.class);
                // CLEAR_TOP removes any activities above an existing device-search instance, and
                // finish() also closes this screen, so it is not left on the back stack.
                deviceSearch.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                );
                startActivity(deviceSearch);
                finish();
            } else {
                if (tag.equals("dialog_password_failed")) {
                    EditText editText = (EditText) findViewById(R.id.enter_pass_word_text);
                    editText.setText("");
                }
            }
        }
    }

    @Override
    public void onNeutralClick(
            String tag,
            Bundle extras
    ) {
    }

    @Override
    public void onNegativeClick(
            String tag,
            Bundle extras
    ) {
    }

    @Override
    public View onCreateContentView(
            String tag,
            LayoutInflater inflater,
            Bundle extras
    ) {
        return null;
    }

    @Override
    public View onCreateTitleView(
            String tag,
            Bundle extras
    ) {
        // Returns null for a null tag or any tag not listed below; otherwise it inflates the
        // marquee title layout and sets the title text chosen by the tag.
        if (tag == null) {
            return null;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.marquee_title, (ViewGroup) findViewById(R.id.layout_root));
        String strTitle;
        if (tag.equals("dialog_error") ) {
            strTitle = getResources().getString(R.string.popTitle_Error);
        } else {
            if (tag.equals("dialog_wifi_failed") ) {
                strTitle = getResources().getString(R.string.popTitle_NoWiFiAvailable);
            } else {
                if (tag.equals("dialog_error_notify_emergency") ) {
                    strTitle = getResources().getString(R.string.popTitle_UnderEmergency);
                } else {
                    if (tag.equals("dialog_password_failed") ) {
                        strTitle = getResources().getString(R.string.popTitle_InvalidPassword);
                    } else {
                        // Both "already logged in" cases share the Login Failed title, while
                        // showDialog gives them different messages.
                        if (tag.equals("dialog_logged_in_admin") ||
                                        tag.equals("dialog_logged_in_user")) {
                            strTitle = getResources().getString(R.string.popTitle_LoginFailed);
                        } else {
                            if (tag.equals("dialog_received_error_response") ) {
                                strTitle = getResources().getString(R.string.popTitle_Error);
                            } else {
                                // Both the illegal run mode and a missing setting are presented as
                                // the device being unavailable.
                                if (tag.equals("dialog_illegal_runmode") ||
                                                tag.equals("dialog_dcp_exist_error")) {
                                    strTitle = getResources().getString(R.string.popTitle_DeviceNotAvailable);
                                } else {
                                    if (tag.equals("dialog_error_scp_response") ) {
                                        strTitle = getResources().getString(R.string.popTitle_ScpError);
                                    }else{
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        TextView alertTitle = (TextView) titleView.findViewById(R.id.alerttitle);
        alertTitle.setText(strTitle);
        return titleView;
    }

    @Override
    public void onPasswordChanged(
            boolean isAdmin,
            boolean changed
    ) {
    }

    @Override
    public void onInvalidArgument() {
    }

    @Override
    public void onPresetRecallStarted() {
    }

    @Override
    public void onPlayModeUpdated() {
    }

    @Override
    public void onSyncFinished() {
        // Saves the device name as the controller now reports it, escaped with false, so the
        // prompt on the next visit uses that name.
        SharedPreferences setting = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("LoginScpDeviceName", controller.getEscapedDeviceName(false));
        editor.commit();
        // Called before the progress display is dismissed and the next screen is started.
        waitForMinimumTime();
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
            }
        });
        Intent wsServer = new Intent(getApplicationContext(), WSServerActivity.class);
        // loginResult must already have been set by onDeviceNameReceived. ACCOUNTTYPE is 1 for
        // "Login=administrator" and 2 for "Login=user"; any other value starts the server screen
        // without the extra.
        if (loginResult.equals("Login=administrator")) {
            wsServer.putExtra("ACCOUNTTYPE", 1);
        } else {
            if (loginResult.equals("Login=user")) {
                wsServer.putExtra("ACCOUNTTYPE", 2);
            }
        }
        startActivity(wsServer);
        finish();
    }

    @Override
    public void onPasswordResetResult(boolean cleared) {
    }

    @Override
    public void onSyncRequested() {
    }

    @Override
    public void onListRefreshed() {
    }

    @Override
    public void onCurrentSongUpdated(boolean samePath) {
    }

    @Override
    public void onDcpExistChecked(boolean exists) {
        // A missing setting ends the handshake with a dialog; otherwise the encoded password from
        // startLogin is sent for login.
        if (!exists) {
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgress();
                    showDialog("dialog_dcp_exist_error");
                }
            });
        } else {
            DeviceClient deviceClient = controller;
            if (deviceClient != null) {
                deviceClient.login(this.encryptedPassword);
            }
        }
    }

    @Override
    public void onDeviceTimeSet(boolean caught) {
    }

    @Override
    public void onSocketConnected() {
        // Asks the device for its run mode; onIllegalRunMode or onRunModeNormal carries the
        // handshake on from there.
        if (controller != null) {
            controller.requestRunMode();
        }
    }

    @Override
    public void onPresetsReceived() {
        // Updates the progress text, then requests system status, which continues the sync toward
        // onSyncFinished.
        updateProgressMessage(String.format(getResources().getString(R.string.msg_SyncingWithDevice), this.deviceName));
        controller.requestSystemStatus();
    }

    @Override
    public void onDeviceNameReceived(String loginUser) {
        // Called with the login user string after a successful login, and kept for onSyncFinished.
        loginResult = loginUser;
        waitForMinimumTime();
        long rowId;
        // Adds a database row for this product and serial number the first time the device is
        // logged into, and leaves an existing row unchanged. A row id of -1 is logged as a failure
        // and does not stop the login.
        synchronized (dbLock) {
            DeviceDatabase deviceDatabase = new DeviceDatabase(this);
            DeviceInfo2 deviceInfo = deviceDatabase.findSetting(this.productName, this.serialNumber);
            if (deviceInfo == null) {
                DeviceInfo2 deviceDesc = new DeviceInfo2(this.productName, this.serialNumber);
                rowId = deviceDatabase.insertSetting(deviceDesc);
                if (rowId == -1) {
                    logger3.error("insertDB failed");
                } else {
                    logger3.debug("insertDB succeed:" + rowId);
                }
            }
            deviceDatabase.close();
        }
        // Without a controller or a password, the handshake stops here and only the progress
        // display is dismissed.
        if (controller == null || this.password == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgress();
                }
            });
        } else {
            SharedPreferences setting = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
            SharedPreferences.Editor editor = setting.edit();
            CheckBox passSaveCheck = (CheckBox) findViewById(R.id.passSaveCheck);
            String passwordToSave = null;
            // Stores the password only when the auto-reconnect box is ticked. Otherwise null is
            // written, which removes the key, so the next visit does not log in automatically.
            if (passSaveCheck.isChecked()){
                passwordToSave = this.password;
            }
            editor.putString("LoginScpPassword", passwordToSave);
            editor.commit();
            controller.requestPlayerStatus();
            // If requestPresets returns false, system status is requested straight away instead of
            // after onPresetsReceived.
            if (!controller.requestPresets()) {
                controller.requestSystemStatus();
            }
            updateProgressMessage(String.format(getResources().getString(R.string.msg_SyncingWithDevice), this.deviceName));
        }
    }

    @Override
    public void onAlreadyLoggedInByAdmin() {
        waitForMinimumTime();
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showDialog("dialog_logged_in_admin");
            }
        });
    }

    @Override
    public void onMediaStatusChanged() {
        // Only an SD card status of 1 triggers the warning.
        if (controller.getPlayerCache().getSdCardStatus() == 1) {
            showSdCardWarning();
        }
    }

    @Override
    public void onAlreadyLoggedInByUser() {
        waitForMinimumTime();
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showDialog("dialog_logged_in_user");
            }
        });
    }

    @Override
    public void onSyncStatusInactive() {
        // An inactive sync status leads to asking whether the device has the setting; the answer
        // arrives in onDcpExistChecked.
        controller.requestDcpExist();
    }

    @Override
    public void onEmergency() {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showDialog("dialog_error_notify_emergency");
            }
        });
        // Logs out right after queuing the dialog; the user is then sent back to device search
        // from onPositiveClick.
        controller.logout();
    }

    @Override
    public void onConnectionLost() {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showDialog("dialog_error");
            }
        });
    }

    @Override
    protected void onBackground() {
    }

    @Override
    public void onScpError(String errorMessage) {
        waitForMinimumTime();
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showDialog("dialog_received_error_response");
            }
        });
        // Closes the connection after an error response, so a new attempt goes through startLogin
        // again.
        controller.disconnect2();
    }

    @Override
    public void onPacketReceived(MtxCmdResponse param, String line) {
    }

    @Override
    public void onFileNameReceived(int index, String name) {
    }

    @Override
    public void onIllegalRunMode(String runMode) {
        // Stored before the dialog is queued, because showDialog formats the message from this
        // field.
        illegalRunMode = runMode;
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showDialog("dialog_illegal_runmode");
            }
        });
    }

    @Override
    public void onRunModeNormal() {
        // A normal run mode continues the handshake by requesting the parameter-set version.
        controller.requestParamSetVersion();
    }

    @Override
    public void onLoginFailed() {
        waitForMinimumTime();
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showDialog("dialog_password_failed");
            }
        });
    }

    @Override
    public void onDirNameReceived(int index, String name) {
    }

    @Override
    public void onBackPressed() {
        // Back always leaves for device search, clearing activities above it, instead of returning
        // to the previous screen.
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                Intent deviceSearch = new Intent(getApplicationContext(), DeviceSearchActivity.class);
                deviceSearch.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                );
                startActivity(deviceSearch);
                finish();
            }
        });
    }

    /**
     * Builds a message dialog for the tag with an OK button and shows it under that tag, so
     * onPositiveClick and onCreateTitleView can tell the dialogs apart. The emergency dialog gets
     * a Select Device button instead, and unknown tags show nothing.
     */
    protected void showDialog(String tag) {
        String strMessage;
        if (tag == null) {
            logger3.debug("tag null");
            return;
        }
        MessageDialogFragment.DialogBuilder dialogBuilder = new MessageDialogFragment.DialogBuilder();
        logger3.debug("tag : " + tag);
        if (tag.equals("dialog_error")) {
            // getString with arguments already formats the resource with the escaped device name;
            // the outer String.format then runs over that result.
            strMessage = String.format(
                    getResources().getString(R.string.msg_FailedEstablish,
                            controller.getEscapedDeviceName(true))
            );
        } else {
            if (tag.equals("dialog_wifi_failed")) {
                strMessage = String.format(
                        getResources().getString(R.string.msg_DemoModeOnly)
                );
            } else {
                if (tag.equals("dialog_password_failed")) {
                    strMessage = String.format(
                            getResources().getString(R.string.msg_EnterCorrectPassword)
                    );
                } else {
                    if (tag.equals("dialog_logged_in_admin")) {
                        strMessage = String.format(
                                getResources().getString(R.string.msg_EnterLoggedInAdmin)
                        );
                    } else {
                        if (tag.equals("dialog_logged_in_user")) {
                            strMessage = String.format(
                                    getResources().getString(R.string.msg_EnterLoggedInUser)
                            );
                        } else {
                            if (tag.equals("dialog_received_error_response")) {
                                strMessage = String.format(
                                        getResources().getString(R.string.msg_FailedEstablish,
                                                controller.getEscapedDeviceName(true))
                                );
                            } else {
                                if (tag.equals("dialog_illegal_runmode")) {
                                    // Percent signs in the run mode are doubled because the text
                                    // passes through String.format twice. For example, "A%B"
                                    // becomes "A%%B", and the outer format turns it back into
                                    // "A%B" instead of reading "%B" as a specifier.
                                    strMessage = String.format(
                                            getResources().getString(R.string.msg_IllegalRunmode,
                                                    controller.getEscapedDeviceName(true),
                                                    this.illegalRunMode.replace("%", "%%"))
                                    );
                                } else {
                                    if (tag.equals("dialog_dcp_exist_error")) {
                                        strMessage = String.format(
                                                getResources().getString(R.string.msg_NoFoundSetting,
                                                        controller.getEscapedDeviceName(true))
                                        );
                                    } else {
                                        if (tag.equals("dialog_error_scp_response")) {
                                            strMessage = this.scpErrorMessage;
                                        } else {
                                            if (tag.equals("dialog_error_notify_emergency")) {
                                                dialogBuilder.setPositiveText(
                                                        getResources().getString(R.string.btn_SelectDevice)
                                                );
                                                dialogBuilder.setMessage(
                                                        String.format(
                                                                getResources().getString(R.string.msg_UnderEmergency,
                                                                        controller.getEscapedDeviceName(true))
                                                        )
                                                );
                                                dialogBuilder.build().show(getSupportFragmentManager(), tag);
                                                return;
                                            }
                                            // Any tag not handled above returns without showing a
                                            // dialog.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        dialogBuilder.setMessage(strMessage);
        dialogBuilder.setPositiveText(getResources().getString(R.string.btn_Ok));
        dialogBuilder.build().show(
                getSupportFragmentManager(),
                tag
        );
    }

    /**
     * Returns true when the active network exists and reports itself connected.
     */
    private boolean isWifiConnected() {
        ConnectivityManager conMan =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMan.getActiveNetworkInfo();
        boolean isConnect;
        if(wifi != null && wifi.isConnected()){
            isConnect = true;
            logger3.debug("Wifi Connected");
        }else{
            isConnect = false;
            logger3.debug("Wifi not Connected");
        }
        return isConnect;
    }

    /**
     * Runs on the UI thread, either from the editor action or from the automatic login in
     * onResume. It clears the previous login result, encodes the current password, shows progress,
     * and opens the session; the replies come back through the controller callbacks above.
     */
    private void startLogin(){
        this.loginResult = null;
        this.encryptedPassword = TimedPinEncoder.encode(this.password);
        showProgress(
                String.format(
                        getResources().getString(R.string.msg_ConnetingToDevice),
                        this.deviceName
                )
        );
        controller.startSession(this.hostIp, this.deviceName);
    }
}
