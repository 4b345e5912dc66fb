/*
 * Lets the user reset the passwords of a device by typing its MAC address into six two-character
 * fields. Pressing send on the sixth field opens a confirmation dialog. Its Yes button reads the
 * address, then connectDevice starts a session with the device name and IP stored in shared
 * preferences. The controller callbacks then go in order: onSocketConnected asks for the run mode,
 * onRunModeNormal asks the controller to clear passwords, and onPasswordResetResult shows either
 * the cleared dialog, whose OK closes the activity, or the failed dialog. The error callbacks
 * dismiss the progress and show a dialog named by a tag, whose title comes from onCreateTitleView.
 * MacFieldWatcher moves focus forward as the fields fill, and onKeyDown moves it back on delete,
 * the two sharing macModified.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.scp.log.Logger;

public class ResetPasswordActivity extends DGActivity implements MessageDialogFragment.DialogContentListener {

	private static Logger log = new Logger("ResetPasswordActivity", true);
	/**
	 * The six fields hold the address in order, two characters each.
	 */
	private EditText mac1, mac2, mac3, mac4, mac5, mac6;
	/**
	 * Set by onPositiveClick before connecting, and read later by onRunModeNormal.
	 */
	private String macAddress = null;

	/**
	 * Set by a watcher when a delete leaves a field holding something other than two characters,
	 * which stops the next delete key from jumping back a field; onKeyDown resets it after every
	 * key.
	 */
	private boolean macModified = false;

	private void closeActivity() {
		// call base class's method.
		super.onBackPressed();	
	}
	
	private String readMacAddress() {
		String buff = null;
		// 編集ボックスから文字列を読み出す。
		// 長さが合わなければnullを返す。
		if (mac1.getText().length() == 2 &&
			mac2.getText().length() == 2 &&
			mac3.getText().length() == 2 &&
			mac4.getText().length() == 2 &&
			mac5.getText().length() == 2 &&
			mac6.getText().length() == 2)
			buff = mac1.getText().toString() + 
						mac2.getText().toString() + 
						mac3.getText().toString() + 
						mac4.getText().toString() +
						mac5.getText().toString() +
						mac6.getText().toString();
		
		return buff;
	}
	
	private void connectDevice() {
		String escapedName = null;
		String hostIp = null;
		// The name and IP are read from these keys, and a missing
		// key comes back as null.
		SharedPreferences settings = getSharedPreferences("lOgiNDevICeiNfO", MODE_PRIVATE);
		escapedName = settings.getString("LoginScpDeviceName", null);
		hostIp = settings.getString("LoginScpHostIp", null);
		
		// The progress message shows the device name; startSession reports back through
		// onSocketConnected or the error callbacks.
		showProgressWithTitle(null, String.format(getResources().getString(R.string.msg_ConnetingToDevice), escapedName));
		controller.startSession(hostIp, escapedName);
	}

	@Override
	public void onConnectionLost() {
		// Controller callbacks may arrive off the UI thread, so dialog and progress work is posted
		// to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				ResetPasswordActivity.this.showMessageDialog("dialog_error");
			}
		});
	}

	/**
	 * Controller events that this screen does not use are left empty.
	 */
	@Override
	public void onCurrentSongUpdated(boolean samePath) {
		
	}

	@Override
	public void onPresetRecallStarted() {
		
	}

	@Override
	public void onAlreadyLoggedInByUser() {
		
	}

	@Override
	public void onSyncStatusInactive() {
		
	}

	@Override
	public View onCreateContentView(String tag, LayoutInflater inflater, Bundle data) {
		return null;
	}

	@Override
	public void onPasswordChanged(boolean isAdmin, boolean changed) {
		
	}

	@Override
	public void onDcpExistChecked(boolean exists) {
		
	}

	@Override
	public void onDeviceTimeSet(boolean caught) {
		
	}

	@Override
	public void onAlreadyLoggedInByAdmin() {
		
	}

	@Override
	public void onSyncRequested() {
		
	}

	@Override
	public void onListRefreshed() {
		
	}

	@Override
	public void onDirNameReceived(int index, String name) {
		
	}

	@Override
	public void onPasswordResetResult(boolean isPwdClear) {
		// Called on the callback's thread, before the UI work is posted.
		waitForMinimumTime();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				// On success, the cleared dialog's OK closes the activity; on failure, the user is
				// asked for a correct address and may try again.
				if (isPwdClear)
					showMessageDialog("dialog_cleared_password");
				else
					showMessageDialog("dialog_macaddress_failed");
			}
		});
	}

	@Override
	public void onFileNameReceived(int index, String name) {
		
	}

	@Override
	public void onSyncPresetRecall() {
		
	}

	@Override
	public void onEditorSync() {
		
	}

	@Override
	public void onPacketReceived(MtxCmdResponse response, String line) {
		
	}

	@Override
	public void onInvalidArgument() {
		// An invalid argument is shown as a failed reset, and the session is then closed.
		onPasswordResetResult(false);	// treat as fail response
		controller.disconnect2();
	}
	
	private String scpErrorMessage = null;
	@Override
	public void onScpError(String errMessage) {
		// Kept so that showMessageDialog can use it as the dialog text.
		scpErrorMessage = errMessage;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				ResetPasswordActivity.this.showMessageDialog("dialog_error_scp_response");
			}
		});

		// 接続を断つ
		controller.disconnect2();
	}

	private String runMode = null;
	@Override
	public void onIllegalRunMode(String runMode) {
		// Kept for the message of the illegal run mode dialog.
		this.runMode = runMode;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				ResetPasswordActivity.this.showMessageDialog("dialog_illegal_runmode");
			}
		});
	}

	@Override
	public void onPresetsReceived() {
		
	}

	@Override
	public void onEmergency() {
		
	}

	@Override
	public void onSyncFinished() {
		
	}

	@Override
	public void onDeviceNameReceived(String loginUser) {
		
	}

	@Override
	public void onPlayStatusChanged() {
		
	}

	@Override
	public void onMediaStatusChanged() {
		
	}

	@Override
	public void onPlayModeUpdated() {
		
	}

	@Override
	public void onLoginFailed() {
		
	}

	@Override
	public void onRunModeNormal() {
		if (controller != null) {
			// macAddress is set in onPositiveClick just before connectDevice.
			controller.clearPasswords(macAddress);
		}
	}
	
	@Override
	public void onSocketConnected() {
		if (controller != null) {
			// Connection succeeded, so the next step is the run mode check, whose normal result
			// arrives in onRunModeNormal.
			updateProgressMessage(getResources().getString(R.string.msg_ResettingPasswords));
			controller.requestRunMode();
		}
	}
	
	@Override
	protected void onBackground() {
		
	}
	
	/**
	 * Tags must match those in onCreateTitleView and onPositiveClick. An unknown tag shows
	 * nothing.
	 */
	protected void showMessageDialog(String tag) {
		if(tag == null) {
			log.debug("tag null");
			return;
		}
		MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();
		log.debug("tag : "+tag);
		if(tag.equals("dialog_error")) {
			builder.setPositiveText(getResources().getString(R.string.btn_Ok));
			String msg = String.format(getResources().getString(R.string.msg_ConnectionLost, controller.getEscapedDeviceName(true)));
			builder.setMessage(msg);
		} else if(tag.equals("dialog_macaddress_failed")) {
			builder.setPositiveText(getResources().getString(R.string.btn_Ok));
			String msg = String.format(getResources().getString(R.string.msg_EnterCorrectMacAddress));
			builder.setMessage(msg);
		} else if(tag.equals("dialog_cleared_password")) {
			// This dialog has only a title and an OK button.
			builder.setPositiveText(getResources().getString(R.string.btn_Ok));
		} else if(tag.equals("dialog_macaddress_inquiry")) {
			builder.setPositiveText(getResources().getString(R.string.btn_Yes));
			builder.setNegativeText(getResources().getString(R.string.btn_No));
			String msg = String.format(getResources().getString(R.string.msg_AreYouSureResetPassword));
			builder.setMessage(msg);
		} else if(tag.equals("dialog_illegal_runmode")) {
			// Each '%' in runMode is doubled so that the outer String.format turns it back into a
			// single one; "50%" becomes "50%%" in the formatted resource, then "50%" in the
			// message.
			String msg = String.format(getResources().getString(R.string.msg_IllegalRunmode, controller.getEscapedDeviceName(true), runMode.replace("%", "%%")));
			builder.setMessage(msg);
			builder.setPositiveText(getResources().getString(R.string.btn_Ok));
		} else if(tag.equals("dialog_error_scp_response")) {
			builder.setPositiveText(getResources().getString(R.string.btn_Ok));
			builder.setMessage(scpErrorMessage);
		} else {
			return;
		}
		// The tag is also the fragment tag, which is passed back to onCreateTitleView and
		// onPositiveClick.
		builder.build().show(ResetPasswordActivity.this.getSupportFragmentManager(), tag);
	}
	
	@Override
	public View onCreateTitleView(String tag, Bundle data) {
		View view = null;
		if(tag == null) return null;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.marquee_title, (ViewGroup) findViewById(R.id.layout_root));
		String title = null;
		
		if(tag.equals("dialog_error"))	
			title = getResources().getString(R.string.popTitle_Error);
		else if(tag.equals("dialog_macaddress_failed"))	
			title = getResources().getString(R.string.popTitle_InvalidMacAddress);
		else if(tag.equals("dialog_cleared_password")) 	
			title = getResources().getString(R.string.popTitle_HaveBeenResetPassword);
		else if(tag.equals("dialog_macaddress_inquiry"))	
			title = getResources().getString(R.string.popTitle_ResetPassword);
		else if(tag.equals("dialog_illegal_runmode"))
			title = getResources().getString(R.string.popTitle_DeviceNotAvailable);
		else if(tag.equals("dialog_error_scp_response"))
			title = getResources().getString(R.string.popTitle_ScpError);
		else {
			return null;
		}
		
		TextView textView = (TextView) view.findViewById(R.id.alerttitle);
		textView.setText(title);
		
		return view;
	}
	
	@Override
	public void onPositiveClick(String tag, Bundle b) {
		if(tag == null) return;
		
		// These dialogs only close; the user stays on this screen.
		if (tag.equals("dialog_error") ||
			tag.equals("dialog_illegal_runmode") ||
			tag.equals("dialog_error_scp_response")) {
			// なにもせずに閉じる
		} else if(tag.equals("dialog_macaddress_inquiry")) {
			// The address is read only after confirmation, so edits made while the dialog was open
			// are included.
			macAddress = readMacAddress();
			if (macAddress == null) {
				// 正しくない文字列
				showMessageDialog("dialog_macaddress_failed");
			} else {
				connectDevice();	// 接続要求
			}				
		} else if(tag.equals("dialog_cleared_password")) {
			// 終了
			closeActivity();
		} else if(tag.equals("dialog_macaddress_failed")) {
		}
	}
	
	@Override
	public void onDialogShown(String tag, DialogInterface dialog) {
	}

	@Override
	public boolean onDialogKey(String tag, DialogInterface dialog, int id, KeyEvent event) {
		return false;
	}

	@Override
	public void onNegativeClick(String tag, Bundle arguments) {

	}

	@Override
	public void onNeutralClick(String tag, Bundle arguments) {

	}

	public class MacFieldWatcher implements TextWatcher {
		
		/**
		 * Position of the watched field, 0 for mac1 through 5 for mac6.
		 */
		private int _index;
		/**
		 * Length of the field just before the change, captured in beforeTextChanged.
		 */
		private int _length;
		
		MacFieldWatcher(int index){
			_index = index;
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			switch(_index) {
				case 0:
					// Focus moves only when the field goes from fewer than two characters to
					// exactly two; typing into a full field does not move it.
					if ((_length < 2) && mac1.getText().length() == 2)
						mac2.requestFocus();
					break;
				case 1:
					// For example, deleting from "AB" gives _length 2 and a new length of 1, which
					// sets the flag; typing a first character starts from _length 0 and does not.
					if (_length > 0 && mac2.getText().length() != 2) { macModified = true; log.debug("bMacFieldModified TRUE 1 bLen:"+_length); }
					if ((_length < 2) && mac2.getText().length() == 2) mac3.requestFocus();
					break;
				case 2:
					if (_length > 0 && mac3.getText().length() != 2) { macModified = true; log.debug("bMacFieldModified TRUE 2 bLen:"+_length); }
					if ((_length < 2) && mac3.getText().length() == 2) mac4.requestFocus();
					break;
				case 3:
					if (_length > 0 && mac4.getText().length() != 2) { macModified = true; log.debug("bMacFieldModified TRUE 3 bLen:"+_length); }
					if ((_length < 2) && mac4.getText().length() == 2) mac5.requestFocus();
					break;
				case 4:
					if (_length > 0 && mac5.getText().length() != 2) { macModified = true; log.debug("bMacFieldModified TRUE 4 bLen:"+_length); }
					if ((_length < 2) && mac5.getText().length() == 2) mac6.requestFocus();
					break;
				case 5:
					if (_length > 0 && mac6.getText().length() != 2) { macModified = true; log.debug("bMacFieldModified TRUE 5 bLen:"+_length); }
					break;
					
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Runs before each edit, so afterTextChanged can compare the old length with the new
			// one.
			_length = s.length();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the soft keyboard showing while the fields are edited.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		setContentView(R.layout.resetpass);
		
		mac1 = (EditText) findViewById(R.id.reset_pass_mac1);
		mac2 = (EditText) findViewById(R.id.reset_pass_mac2);
		mac3 = (EditText) findViewById(R.id.reset_pass_mac3);
		mac4 = (EditText) findViewById(R.id.reset_pass_mac4);
		mac5 = (EditText) findViewById(R.id.reset_pass_mac5);
		mac6 = (EditText) findViewById(R.id.reset_pass_mac6);
		mac1.addTextChangedListener(new MacFieldWatcher(0));
		mac2.addTextChangedListener(new MacFieldWatcher(1));
		mac3.addTextChangedListener(new MacFieldWatcher(2));
		mac4.addTextChangedListener(new MacFieldWatcher(3));
		mac5.addTextChangedListener(new MacFieldWatcher(4));
		mac6.addTextChangedListener(new MacFieldWatcher(5));
		
		mac1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next or Enter moves to the following field with the cursor at the end; returning
				// true consumes every action, including the ones not matched.
				if (actionId == EditorInfo.IME_ACTION_NEXT ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
					mac2.requestFocus();
					mac2.setSelection(mac2.getText().length());
				}
				return true;
			}
		});

		mac2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
					mac3.requestFocus();
					mac3.setSelection(mac3.getText().length());
				}
				return true;
			}
		});

		mac3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
					mac4.requestFocus();
					mac4.setSelection(mac4.getText().length());
				}
				return true;
			}
		});
		mac4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
					mac5.requestFocus();
					mac5.setSelection(mac5.getText().length());
				}
				return true;
			}
		});
		mac5.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
					mac6.requestFocus();
					mac6.setSelection(mac6.getText().length());
				}
				return true;
			}
		});
		mac6.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The last field opens the confirmation dialog on send or Enter instead of moving
				// focus.
				if (actionId == EditorInfo.IME_ACTION_SEND ||
						(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
					// call from UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							showMessageDialog("dialog_macaddress_inquiry");
						}
					});
				}
				return true;
			}
		});
		
		Handler handler = new Handler();
		Message msg = Message.obtain(handler, new Runnable(){
			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(findViewById(R.id.reset_pass_mac1), InputMethodManager.SHOW_FORCED);
			}});

		// The keyboard is forced open for mac1 200 ms after creation, once the layout exists.
		handler.sendMessageDelayed(msg, 200);
	}
	
	@Override
	public void onDestroy() {
		// The progress is dismissed before teardown in case a session was still in progress.
		runOnUiThread(new Runnable() {
			public void run() {
				dismissProgress();
			}
		});
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back space key
		log.debug("KeyCode="+keyCode);
		
		// On delete, focus moves back one field with the cursor at the end, unless a watcher has
		// just marked the current field as shortened.
		if ((keyCode == KeyEvent.KEYCODE_DEL) && (macModified == false)) {
			if (mac2 == getCurrentFocus()) {
				mac1.requestFocus();
				mac1.setSelection(mac1.getText().length());
			} else if (mac3 == getCurrentFocus()) {
				mac2.requestFocus();
				mac2.setSelection(mac2.getText().length());
			} else if (mac4 == getCurrentFocus()) {
				mac3.requestFocus();
				mac3.setSelection(mac3.getText().length());
			} else if (mac5 == getCurrentFocus()) {
				mac4.requestFocus();
				mac4.setSelection(mac4.getText().length());
			} else if (mac6 == getCurrentFocus()) {
				mac5.requestFocus();
				mac5.setSelection(mac5.getText().length());
			}
		}
		// Cleared after every key, so the flag only ever applies to the key press that follows its
		// edit.
		macModified = false;
		log.debug("bMacFieldModified FALSE");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}

}
