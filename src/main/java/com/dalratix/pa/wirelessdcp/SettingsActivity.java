/*
 * Builds and runs the settings screen. onCreate reads the login device details from shared
 * preferences and the stored per-device setting, then fills the static menuItems list, whose rows
 * depend on the ACCOUNTTYPE extra; the static adapter draws that list as title rows and separator
 * rows. A click listener maps each row position back to an action, so the positions it tests must
 * match the order in which the rows were added. Actions open other activities or show tagged
 * MessageDialogFragment dialogs whose button callbacks are routed by tag. Controller callbacks
 * drive the device sync, rewrite row 0 afterwards and raise error dialogs, while webviewReload
 * picks the result code returned when the user goes back.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.scp.log.Logger;

/* -------------------------------------------------------
 * 設定画面
 * -------------------------------------------------------
 */
public class SettingsActivity
    extends	DGActivity
    implements	MessageDialogFragment.DialogContentListener
{
	private static Logger log = new Logger("SettingsActivity", true);

	/* ----------------------------------------
	 * アダプタ（設定画面用アダプタ）
	 * ----------------------------------------
	 */
	private static class SettingsListAdapter
	    extends BaseAdapter
	{
		/**
		 * Kept from construction and used for every row; getView inflates a fresh view each time
		 * instead of reusing convertView.
		 */
		private LayoutInflater	inflater;

		public SettingsListAdapter(LayoutInflater inflater){
			this.inflater = inflater;
		}

		/**
		 * Reads the static menuItems list directly, so the count changes as soon as onCreate
		 * replaces the list or onSyncFinished edits it.
		 */
		@Override
        public int getCount(){
			return menuItems.size();
		}

		@Override
        public Object getItem(int position){
			return menuItems.get(position);
		}

		/**
		 * The position doubles as the id, since rows carry no ids of their own.
		 */
		@Override
        public long getItemId(int position){
			return position;
		}

		/**
		 * Separator rows report disabled, so the ListView treats them as non-clickable, and
		 * getView uses the same test to pick the separator layout.
		 */
		@Override
        public boolean isEnabled(int position){
			if(((MenuItem2) getItem(position)).isSeparator()){
				log.debug("separate line");
				return false;
			}else{
				log.debug("no separate line");
				return true;
			}
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent)
		{
			View		view;
			MenuItem2	item;

			// Rows with a subtitle use the two-line layout and the rest use the one-line layout;
			// the subtitle is set only on the first.
			if(isEnabled(position)){
				log.debug("no sep line");
				item = (MenuItem2) getItem(position);
				if(item == null){
					// A null item yields whatever recycled view was passed in, which may itself be
					// null.
					return convertView;
				}
				if(item.getSubTitle() != null){
					view = inflater.inflate(R.layout.list_2item, null);
					((TextView)view.findViewById(R.id.mainTag)).setText(item.getTitle());
					((TextView)view.findViewById(R.id.subTag)).setText(item.getSubTitle());
				}else{
					view = inflater.inflate(R.layout.list_1item, null);
					((TextView)view.findViewById(R.id.mainTag)).setText(item.getTitle());
				}
			}else{
				log.debug("separate line");
				view = inflater.inflate(R.layout.list_sep, null);
				item = (MenuItem2) getItem(position);
				if(item == null){
					// The separator layout is already inflated here, so a null item still returns
					// a blank separator row.
					return view;
				}
				((TextView)view.findViewById(R.id.section_title)).setText(item.getTitle());
			}
			return view;
		}
	}

	/* ----------------------------------------
	 * インスタンス変数
	 * ----------------------------------------
	 */
	private SettingsListAdapter		adapter;

	/**
	 * Static, so it outlives this activity and is read by the static adapter. onCreate replaces
	 * it, and onSyncFinished() edits index 0 in place.
	 */
	private static ArrayList<MenuItem2> menuItems;

	/**
	 * Set once a child activity returns result 3 or a sync finishes; onBackPressed turns it into
	 * result 3 instead of 5 for this activity's caller.
	 */
	private boolean			webviewReload;
	/**
	 * Holds the text from onScpError until showDialog reads it for the dialog_error_scp_response
	 * message.
	 */
	private String			errorText = null;
	/**
	 * While true, showDialog shows nothing at all, including non-error dialogs; only onResume
	 * clears it.
	 */
	private boolean			errorDialogShown = false;
	/**
	 * Kept after onCreate because onSyncFinished rebuilds the row 0 subtitle from it.
	 */
	private String			loginLabel = null;
	private String			productName = null;
	private String			serialNumber = null;
	/**
	 * One lock object per activity instance, so the database block is serialized only against code
	 * that holds this same object.
	 */
	private Object			dbLock = new Object();

	/* ----------------------------------------
	 * Method
	 * ----------------------------------------
	 */
	/* --------------------------------------------
	 * onCreate
	 * --------------------------------------------
	 */
	@Override
    public void onCreate(Bundle savedInstanceState){
		// Order matters: the no-title feature must be requested before setContentView installs the
		// layout.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);

		webviewReload = false;

		/* 引数から権限を取得 */
		Intent intent = getIntent();
		// A missing extra is treated as account type 2.
		int accountType = intent.getIntExtra("ACCOUNTTYPE", 2);

        SharedPreferences preferences =
        getSharedPreferences("lOgiNDevICeiNfO", Context.MODE_PRIVATE);
		String loginDeviceName = preferences.getString("LoginScpDeviceName", null);
		SettingsActivity.this.loginLabel = preferences.getString("LoginScpLabel", null);
		SettingsActivity.this.productName = preferences.getString("LoginScpProductName", null);
		SettingsActivity.this.serialNumber = preferences.getString("LoginScpSerialNo", null);

		DeviceInfo2	deviceInfo;
		synchronized(dbLock){
			// The database is opened, queried and closed inside the lock. When no stored setting
			// matches the product name and serial number, a new DeviceInfo2 is built from the same
			// two values.
			DeviceDatabase deviceDB = new DeviceDatabase(SettingsActivity.this);
			deviceInfo = deviceDB.findSetting(SettingsActivity.this.productName, SettingsActivity.this.serialNumber);
			if(deviceInfo == null){
				deviceInfo = new DeviceInfo2(SettingsActivity.this.productName, SettingsActivity.this.serialNumber);
			}
			deviceDB.close();			
		}

		// Type 2 accounts get the time menu only when both the staff settings allow it and the
		// device supports it. Type 1 checks only the device, and type 3 always gets it.
		boolean staffTimeMenuAllowed = false;
		// Only the type 2 branch below reads this flag.
		if(deviceInfo.isAdjustDeviceTime() && SettingsActivity.controller.supportsDeviceControl()){
			/* 機器時刻合わせメニューを表示する */
			staffTimeMenuAllowed = true;
		}

		LayoutInflater	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter holds no list of its own; it reads menuItems, which is filled in just below
		// and before the adapter is attached.
		SettingsActivity.this.adapter = new SettingsListAdapter(inflater);

		// Row order here defines the positions the click handler switches on. For example, type 1
		// with device control gives 0 device, 1 password, 2 staff, 3 time, 4 style, 5 separator, 6
		// version, 7 legal, so 8 rows.
		menuItems = new ArrayList<MenuItem2>();
		/* デバイス選択 */
		menuItems.add(new MenuItem2(getResources().getString(R.string.label_SelectDevice), loginDeviceName + " " + SettingsActivity.this.loginLabel));
		if(accountType == 1){
			menuItems.add(new MenuItem2(getResources().getString(R.string.label_ChangePassword), null));
			menuItems.add(new MenuItem2(getResources().getString(R.string.label_StaffSettings), null));
			if(SettingsActivity.controller.supportsDeviceControl()){
				menuItems.add(new MenuItem2(getResources().getString(R.string.label_AdjustDeviceTime), null));
			}
			menuItems.add(new MenuItem2(getResources().getString(R.string.label_Style), null));
		}else if(accountType == 2){
			if(staffTimeMenuAllowed){
				menuItems.add(new MenuItem2(getResources().getString(R.string.label_AdjustDeviceTime), null));
			}
		}else if(accountType == 3){
			menuItems.add(new MenuItem2(getResources().getString(R.string.label_AdjustDeviceTime), null));
			menuItems.add(new MenuItem2(getResources().getString(R.string.label_Style), null));
		}
		// The third constructor argument marks this row as the separator, which isEnabled then
		// reports as disabled.
		menuItems.add(new MenuItem2(getResources().getString(R.string.label_About), null, true));			/* 区切り行 */	
		menuItems.add(new MenuItem2(getResources().getString(R.string.label_Version), null));				/* バージョン表示 */
		menuItems.add(new MenuItem2(getResources().getString(R.string.label_Legal), null));					/* 権利事項表示 */

		/* ListViewにAdapterを設定 */
		if(SettingsActivity.this.adapter == null){log.debug("adapter null");}
		ListView	listView = (ListView) findViewById(R.id.settinglist);
		if(listView == null){log.debug("listView null");}
		else{
			listView.setAdapter(SettingsActivity.this.adapter);
			// staffTimeMenuAllowed is assigned twice and so is not effectively final; the
			// anonymous listener can capture only this final copy, while accountType is assigned
			// once and is captured as is.
			final boolean finalStaffTimeMenuAllowed = staffTimeMenuAllowed;
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				/* ----------------------------------------
				 * クリック時実行メソッド
				 * ----------------------------------------
				 */
				@Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					Intent intent = null;
					// Each branch must make the same choice the menu-building code made. For type
					// 1 that is supportsDeviceControl() alone, not staffTimeMenuAllowed, so both places must
					// test the same condition.
					if(accountType == 1){
						// Without device control the time row is missing, so every later action
						// moves up by one position (style 3, separator 4, version 5, legal 6).
						if(SettingsActivity.controller.supportsDeviceControl()){
							/* 機器時刻合わせメニューあり */
							switch(pos){
								case 0:
									/* デバイス選択メニュー */
									showDialog("dialog_go_deviceselect");
									return;
								case 1:
                            		/* パスワード変更メニュー */
                            		intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                            		break;
								case 2:
									/* スタッフ設定メニュー */
									intent = new Intent(getApplicationContext(), EditPageListActivity.class);
									break;
								case 3:
									/* 機器時刻合わせメニュー */
									intent = new Intent(getApplicationContext(), AdjustDeviceTimeActivity.class);
									intent.putExtra("ACCOUNTTYPE", accountType);
									break;
								case 4:
									/* スタイル設定メニュー */
									intent = new Intent(getApplicationContext(), ChangeStyleActivity.class);
									break;
								case 5:
									/* 区切り行 */
									return;
								case 6:
									/* バージョンメニュー */
									showDialog("dialog_show_copyright");
									return;
								case 7:
									/* 権利事項メニュー */
									String docTitle = getResources().getString(R.string.actTitle_Legal);
									intent = new Intent(getApplicationContext(), ShowDocumentActivity.class);
									intent.putExtra("ACTIVITYTITLE", docTitle);
									intent.putExtra("DOCFILEURL", "file:///android_asset/legal.html");
									// The legal row starts its own activity and returns, which has
									// the same effect as breaking to the shared start call at the
									// end.
									startActivityForResult(intent, 0);
									return;
								default:
									return;
                            }
						}else{
							/* 機器時刻合わせメニューなし */
							switch(pos){
								case 0:
									/* デバイス選択メニュー */
									showDialog("dialog_go_deviceselect");
									return;
								case 1:
                            		/* パスワード変更メニュー */
                            		intent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                            		break;
								case 2:
									/* スタッフ設定メニュー */
									intent = new Intent(getApplicationContext(), EditPageListActivity.class);
									break;
								case 3:
									/* スタイル設定メニュー */
									intent = new Intent(getApplicationContext(), ChangeStyleActivity.class);
									break;
								case 4:
									/* 区切り行 */
									return;
								case 5:
									/* バージョンメニュー */
									showDialog("dialog_show_copyright");
									return;
								case 6:
									/* 権利事項メニュー */
									String docTitle = getResources().getString(R.string.actTitle_Legal);
									intent = new Intent(getApplicationContext(), ShowDocumentActivity.class);
									intent.putExtra("ACTIVITYTITLE", docTitle);
									intent.putExtra("DOCFILEURL", "file:///android_asset/legal.html");
									startActivityForResult(intent, 0);
									return;
								default:
									return;
                            }
						}
					}else if(accountType == 2){
						// Type 2 rows are device, optional time, separator, version and legal;
						// without the time row these become positions 0 to 3.
						if(finalStaffTimeMenuAllowed){
							/* 機器時刻合わせメニューあり */
							switch(pos){
                        		case 0:
									/* デバイス選択メニュー */
									showDialog("dialog_go_deviceselect");
                            		return;
								case 1:
									/* 機器時刻合わせメニュー */
									intent = new Intent(getApplicationContext(), AdjustDeviceTimeActivity.class);
									intent.putExtra("ACCOUNTTYPE", accountType);
									break;
								case 2:
									/* 区切り行 */
									return;
								case 3:
									/* バージョンメニュー */
									showDialog("dialog_show_copyright");
									return;
								case 4:
									/* 権利事項メニュー */
									String docTitle = getResources().getString(R.string.actTitle_Legal);
									intent = new Intent(getApplicationContext(), ShowDocumentActivity.class);
									intent.putExtra("ACTIVITYTITLE", docTitle);
									intent.putExtra("DOCFILEURL", "file:///android_asset/legal.html");
									startActivityForResult(intent, 0);
									return;
								default:
									return;
                            }
						}else{
							/* 機器時刻合わせメニューなし */
							switch(pos){
                        		case 0:
									/* デバイス選択メニュー */
									showDialog("dialog_go_deviceselect");
                            		return;
								case 1:
									/* 区切り行 */
									return;
								case 2:
									/* バージョンメニュー */
									showDialog("dialog_show_copyright");
									return;
								case 3:
									/* 権利事項メニュー */
									String docTitle = getResources().getString(R.string.actTitle_Legal);
									intent = new Intent(getApplicationContext(), ShowDocumentActivity.class);
									intent.putExtra("ACTIVITYTITLE", docTitle);
									intent.putExtra("DOCFILEURL", "file:///android_asset/legal.html");
									startActivityForResult(intent, 0);
									return;
								default:
									return;
                            }
						}
					}else if(accountType == 3){
						// Type 3 rows are always 0 device, 1 time, 2 style, 3 separator, 4
						// version, 5 legal.
						switch(pos){
                        	case 0:
								/* デバイス選択メニュー */
								returnToDeviceSearch();
                            	return;
							case 1:
								/* 機器時刻合わせメニュー */
								intent = new Intent(getApplicationContext(), AdjustDeviceTimeActivity.class);
								intent.putExtra("ACCOUNTTYPE", accountType);
								break;
							case 2:
								/* スタイル設定メニュー */
								intent = new Intent(getApplicationContext(), ChangeStyleActivity.class);
								break;
							case 3:
								/* 区切り行 */
								return;
							case 4:
								/* バージョンメニュー */
								showDialog("dialog_show_copyright");
								return;
							case 5:
								/* 権利事項メニュー */
								String docTitle = getResources().getString(R.string.actTitle_Legal);
								intent = new Intent(getApplicationContext(), ShowDocumentActivity.class);
								intent.putExtra("ACTIVITYTITLE", docTitle);
								intent.putExtra("DOCFILEURL", "file:///android_asset/legal.html");
								startActivityForResult(intent, 0);
								return;
							default:
								return;
                        }
					}else{
						// Any account type other than 1, 2 or 3 ends here, so none of its rows
						// start anything when tapped.
						return;
					}
					// Reached only from cases that broke out of a switch with an intent set;
					// request code 0 brings the result back to onActivityResult.
					startActivityForResult(intent, 0);
				}
			});
		}
	}

	/* --------------------------------------------
	 * onResume
	 * --------------------------------------------
	 */
	@Override
	public void onResume(){
		super.onResume();
		// Clearing the flag on each resume lets error dialogs appear again after the user returns
		// to this screen.
		errorDialogShown = false;
	}

	/* --------------------------------------------
	 * onPause
	 * --------------------------------------------
	 */
	@Override
	public void onPause(){
		super.onPause();
	}

	/* --------------------------------------------
	 * onDestroy
	 * --------------------------------------------
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	/* ----------------------------------------
	 * ビューオブジェクト生成
	 * ----------------------------------------
	 */
	@Override
    public View onCreateContentView(String dialogTag, LayoutInflater inflater, Bundle data){
		// Returns null for every tag, so dialogs get no custom content view from here; showDialog
		// supplies only a message.
		return null;
    }

	@Override
    protected void onBackground(){
    }

	/* ----------------------------------------
	 * 未使用
	 * ----------------------------------------
	 */
	@Override
	public void onInvalidArgument(){}

	/* ----------------------------------------
	 * OKボタン処理
	 * ----------------------------------------
	 */
	@Override
    public void onPositiveClick(String dialogTag, Bundle data){
		// Reconnect on either error dialog goes to the password entry screen. The emergency dialog
		// and device selection both lead back to device search, and the version dialog needs no
		// action.
		if(dialogTag == null){
			return;
		}else if(dialogTag.equals("dialog_error") || dialogTag.equals("dialog_error_scp_response")){
			Intent intent = new Intent(getApplicationContext(), EnterPasswordActivity.class);
			startActivity(intent);
			finish();
		}else if(dialogTag.equals("dialog_error_notify_emergency")){
			Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
			// CLEAR_TOP removes activities above an existing device search instance, and this
			// screen also finishes itself.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}else if(dialogTag.equals("dialog_go_deviceselect")){
			/* 接続デバイスから切断 */
			returnToDeviceSearch();
		}else if(dialogTag.equals("dialog_show_copyright")){
		}
	}

	/* ----------------------------------------
	 * 中止ボタン処理
	 * ----------------------------------------
	 */
	@Override
    public void onNegativeClick(String dialogTag, Bundle data){
		// The negative button on the error dialogs is labelled for device selection, so it clears
		// back to device search; on the disconnect question it does nothing.
		if(dialogTag == null){
			return;
		}else if(dialogTag.equals("dialog_error") || dialogTag.equals("dialog_error_scp_response")){
			Intent intent = new Intent(getApplicationContext(), DeviceSearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}else if(dialogTag.equals("dialog_go_deviceselect")){
		}
	}

	/* ----------------------------------------
	 * Cancelボタン処理
	 * ----------------------------------------
	 */
	@Override
    public void onNeutralClick(String dialogTag, Bundle data){
		if(dialogTag == null){
			return;
		}
	}

	/* ----------------------------------------
	 * ダイアログ表示後処理
	 * ----------------------------------------
	 */
	@Override
    public void onDialogShown(String dialogTag, DialogInterface dialog){
	}

	/* ----------------------------------------
	 * キーイベント処理
	 * ----------------------------------------
	 */
	@Override
    public boolean onDialogKey(String dialogTag, DialogInterface dialog, int keyCode, KeyEvent event){
		return false;
	}

	/* ---------------------------------------------------------
	 * Dynamic Activity UIs
	 * ---------------------------------------------------------
	 */
	protected void showDialog(String dialogTag){
		// Tags are handled in three steps: a null tag is ignored, a suppressed state skips
		// everything, and error tags set the suppression flag before the dialog is built.
		if(dialogTag == null){log.debug("tag null"); return;}

		/* エラー表示済みの場合は表示抑止 */
		if(errorDialogShown){
			return;
		}

		// Only these three error tags raise the flag, so after one error is shown no further
		// dialog of any tag appears until onResume.
		if(dialogTag.equals("dialog_error") || dialogTag.equals("dialog_error_notify_emergency") || dialogTag.equals("dialog_error_scp_response")){
			errorDialogShown = true;
		}

		String	message = null;

		MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();
		log.debug("tag : " + dialogTag);
		if(dialogTag.equals("dialog_error")){
			builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
			builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
			message = String.format(getResources().getString(R.string.msg_ConnectionLost, SettingsActivity.controller.getEscapedDeviceName(true)));
		}else if(dialogTag.equals("dialog_go_deviceselect")){
			builder.setPositiveText(getResources().getString(R.string.btn_Yes));
			builder.setNegativeText(getResources().getString(R.string.btn_No));
			message = String.format(getResources().getString(R.string.msg_AreYouSureDisconnectDevice));
		}else if(dialogTag.equals("dialog_show_copyright")){
			PackageInfo info;
			String		productVersion;
			try{
				// The version dialog reads versionName from this package; if the package cannot be
				// found, the version shows as an empty string.
				info = getPackageManager().getPackageInfo("com.dalratix.pa.wirelessdcp", PackageManager.GET_META_DATA);
				productVersion = info.versionName;
			}catch (PackageManager.NameNotFoundException e1){
				e1.printStackTrace();
				productVersion = "";
			}
			builder.setPositiveText(getResources().getString(R.string.btn_Ok));
			message = getResources().getString(R.string.msg_Version, productVersion) + "\n\n" + getResources().getString(R.string.msg_Copyright);
		}else if(dialogTag.equals("dialog_error_scp_response")){
			builder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
			builder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));
			// This uses the text saved by onScpError, which must be stored before this tag is shown.
			message = this.errorText;
		}else if(dialogTag.equals("dialog_error_notify_emergency")){
			builder.setPositiveText(getResources().getString(R.string.btn_SelectDevice));
			message = String.format(getResources().getString(R.string.msg_UnderEmergency, SettingsActivity.controller.getEscapedDeviceName(true)));
		}else{
			// An unknown tag returns before anything is shown, so the suppression flag is left
			// unchanged for such tags.
			return;
		}

		builder.setMessage(message);
		MessageDialogFragment	dialog = builder.build();
		dialog.show(getSupportFragmentManager(), dialogTag);
	}

	/* ----------------------------------------
	 * ダイアログタイトルビュー生成
	 * ----------------------------------------
	 */
	@Override
    public View onCreateTitleView(String dialogTag, Bundle data){
		// Gives the titles for the same five tags showDialog builds; any other tag gets a null
		// title view.
		if(dialogTag == null){
			return null;
		}

		LayoutInflater	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the title layout to that root and returns the
		// root; with a null root it returns the inflated title itself, and alerttitle is looked up
		// in whichever view comes back.
		View			layout = inflater.inflate(R.layout.marquee_title, (ViewGroup)findViewById(R.id.layout_root));

		String	titleText = null;
		if(dialogTag.equals("dialog_error")){
			titleText = getResources().getString(R.string.popTitle_Error);
		}else if(dialogTag.equals("dialog_error_notify_emergency")){
			titleText = getResources().getString(R.string.popTitle_UnderEmergency);
		}else if(dialogTag.equals("dialog_go_deviceselect")){
			titleText = getResources().getString(R.string.popTitle_DisconnectDevice);
		}else if(dialogTag.equals("dialog_show_copyright")){
			titleText = getResources().getString(R.string.app_name);
		}else if(dialogTag.equals("dialog_error_scp_response")){
			titleText = getResources().getString(R.string.popTitle_ScpError);
		}else{
			return null;
		}
		TextView	titleView = (TextView)layout.findViewById(R.id.alerttitle);
		titleView.setText(titleText);

		return layout;
	}

	/* --------------------------------------------
	 * onActivityResult
	 * --------------------------------------------
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A result without a data intent is ignored, so even result code 3 marks a reload only
		// when data comes back.
		super.onActivityResult(requestCode, resultCode, intent);

		if(intent == null){
			log.debug("intent null");
			return;
		}

		if(resultCode == 3){
			webviewReload = true;
		}
	}

	/* --------------------------------------------
	 * onBackPressed - overrided
	 * --------------------------------------------
	 */
	@Override
	public void onBackPressed(){

		// Both branches hand back the intent that started this screen as result data, and
		// setResult must run before super.onBackPressed finishes the activity.
		Intent intent;
		if(webviewReload){
			log.debug("webview reload set");
			intent = this.getIntent();
			setResult(3, intent);
		}else{
			intent = this.getIntent();
			setResult(5, intent);
		}
		super.onBackPressed();
	}
	
	/* ---------------------------------------------------------
	 * UI Controller
	 * ---------------------------------------------------------
	 */
	/* ----------------------------------------
	 * UIコントローラーインタフェース実装
	 * ----------------------------------------
	 */

	@Override
	public void onMediaStatusChanged(){
		// Only SD card status 1 triggers the warning; other values are ignored.
		if(SettingsActivity.controller.getPlayerCache().getSdCardStatus() == 1){
			showSdCardWarning();
		}
	}

	/**
	 * Once presets arrive, this screen asks for system status next.
	 */
	@Override
	public void onPresetsReceived(){
		DGActivity.controller.requestSystemStatus();
	}

	@Override
	public void onEditorSync(){
		showProgressWithTitle(null, getResources().getString(R.string.msg_EditorSyncing));
	}

	@Override
	public void onConnectionLost(){
		// The dialog is posted with runOnUiThread, which runs at once when already on the UI
		// thread and otherwise queues it there.
		runOnUiThread(new Runnable(){
			@Override
            public void run(){
				showDialog("dialog_error");
			}
		});
	}

	@Override
	public void onDeviceNameReceived(String loginUser){
		// Requests player status, the presets and system status in this order.
		SettingsActivity.controller.requestPlayerStatus();
		SettingsActivity.controller.requestPresets();
		SettingsActivity.controller.requestSystemStatus();
	}

	@Override
    public void onPlayModeUpdated(){}

	/**
	 * One step in the sync sequence: after the progress message is updated, the existence check
	 * answers through onDcpExistChecked, which then asks for the device name.
	 */
	@Override
    public void onSyncRequested(){
		updateProgressMessage(String.format(getResources().getString(R.string.msg_SyncingWithDevice), SettingsActivity.controller.getEscapedDeviceName(true)));
		SettingsActivity.controller.requestDcpExist();
	}

	@Override
    public void onScpError(String text){
		// The text is stored before the runnable is posted, so showDialog finds it when it builds
		// the message; the controller logs out first.
		this.errorText = text;
		SettingsActivity.controller.logout();
		runOnUiThread(new Runnable(){
			@Override
            public void run(){
				dismissProgress();
				showDialog("dialog_error_scp_response");
			}
		});
	}

	/**
	 * Same progress display as onPresetRecallStarted, plus a system status request.
	 */
	@Override
	public void onSyncPresetRecall(){
		showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall), String.format(getResources().getString(R.string.msg_SyncingWithDevice), SettingsActivity.controller.getEscapedDeviceName(true)));
		SettingsActivity.controller.requestSystemStatus();
	}

	@Override
	public void onSyncFinished(){
        /* デバイス名をプリファレンスに保存 */
        SharedPreferences preferences =
        getSharedPreferences("lOgiNDevICeiNfO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
		// The unescaped device name is saved, and commit writes it synchronously before the screen
		// update below is queued.
		editor.putString("LoginScpDeviceName", SettingsActivity.controller.getEscapedDeviceName(false));
		editor.commit();
		waitForMinimumTime();
		runOnUiThread(new Runnable(){
			public void run(){
				dismissProgress();
				// Marks a reload so that going back returns result 3 after a sync.
				SettingsActivity.this.webviewReload = true;
				MenuItem2 newItem = new MenuItem2(getResources().getString(R.string.label_SelectDevice), SettingsActivity.controller.getEscapedDeviceName(false) + " " + SettingsActivity.this.loginLabel);
				// Row 0 is replaced in place, so the other positions the click handler relies on
				// stay the same; setting the adapter again redraws the list with the new subtitle.
				SettingsActivity.menuItems.remove(0);
				SettingsActivity.menuItems.add(0, newItem);
				((ListView) findViewById(R.id.settinglist)).setAdapter(SettingsActivity.this.adapter);
			}
		});
	}

	@Override
	public void onEmergency(){
		// The controller logs out first, then the progress dialog is dismissed and the emergency
		// dialog shown on the UI thread.
		SettingsActivity.controller.logout();
		runOnUiThread(new Runnable(){
			@Override
            public void run(){
				dismissProgress();
				showDialog("dialog_error_notify_emergency");
			}
		});
	}

	@Override
	public void onListRefreshed(){}

	@Override
	public void onAlreadyLoggedInByAdmin(){}

	@Override
	public void onSyncStatusInactive(){}

	@Override
	public void onPresetRecallStarted(){
		showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall), String.format(getResources().getString(R.string.msg_SyncingWithDevice), SettingsActivity.controller.getEscapedDeviceName(true)));
	}

	@Override
	public void onDcpExistChecked(boolean exists){
		// When the check succeeds, the device name is requested, which leads to
		// onDeviceNameReceived and its status requests.
		if(exists){
			SettingsActivity.controller.requestDeviceName();
		}else{
			// A false value is handled the same way as a lost connection.
			onConnectionLost();
		}
	}

	@Override
	public void onCurrentSongUpdated(boolean samePath){}

	@Override
	public void onAlreadyLoggedInByUser(){}

	@Override
	public void onLoginFailed(){}

	@Override
    public void onPacketReceived(MtxCmdResponse param, String line){}

	@Override
    public void onDirNameReceived(int index, String name){}

	@Override
    public void onPasswordResetResult(boolean cleared){}

	@Override
	public void onFileNameReceived(int index, String name){}

	@Override
	public void onRunModeNormal(){}

	@Override
    public void onPlayStatusChanged(){}

	@Override
    public void onIllegalRunMode(String runMode){}

	@Override
	public void onDeviceTimeSet(boolean caught){}

	@Override
	public void onPasswordChanged(boolean isAdmin, boolean changed){}

	@Override
	public void onSocketConnected(){}
}
