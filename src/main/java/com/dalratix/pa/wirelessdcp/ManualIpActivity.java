/*
 * Lets the user keep a list of up to 16 device IP addresses by hand, stored in DeviceDatabase2,
 * and checks each address against the device when it is saved. The list shows a fixed "register"
 * row first, then one row per stored entry, with row n mapped to database entry n-1. Taps open
 * MessageDialogFragment dialogs whose tags route the fragment's callbacks back here: a
 * select-action dialog leads to edit or delete, and the register and edit dialogs build a four-box
 * address editor. A positive click in either dialog starts an IpCheckTask, whose outcome callbacks
 * store the address and refresh the list, while dbLock serializes every database open, read and
 * write. The activity also finishes on a local app_finish broadcast, and restarts from
 * SplashActivity when it returns after another app came to the front.
 */
package com.dalratix.pa.wirelessdcp;

import java.util.List;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.scp.log.Logger;

public class ManualIpActivity extends FragmentActivity implements MessageDialogFragment.DialogContentListener {

	private static Logger LOG = new Logger("ManualIpListActivity", true);

	private IpListAdapter adapter;
	private ListView listView;
	/**
	 * Time the progress dialog was last shown, from System.currentTimeMillis; waitMinimumDelay
	 * measures the elapsed time from it.
	 */
	private long lastDialogTime = 0;
	private ProgressDialog progressDialog;
	private BroadcastReceiver finishReceiver;
	/**
	 * The register or edit dialog currently shown, set in onDialogShown; the field watchers enable
	 * or disable its positive button, and leave it alone while this is null.
	 */
	private AlertDialog ipDialog = null;
	/**
	 * The four octet boxes are reassigned each time onCreateContentView builds an address editor,
	 * so they refer to the views of the latest dialog built.
	 */
	private EditText ipBox1;
	private EditText ipBox2;
	private EditText ipBox3;
	private EditText ipBox4;
	/**
	 * Set by the watchers of boxes two to four when a box that had text ends up other than three
	 * characters long, and cleared after every key event in onDialogKey; while false, a delete key
	 * moves focus back one box.
	 */
	private boolean bIpBoxFieldModified = false;
	private Globals globals;
	/**
	 * Shared with the adapter so the list, the tap handler, deletes and the check task's saves
	 * never use DeviceDatabase2 at the same time; each use opens a fresh database and closes it
	 * inside the lock.
	 */
	private Object dbLock = new Object();

	private String getIpString() {
		return ipBox1.getText().toString() + "." + ipBox2.getText().toString() + "." + ipBox3.getText().toString() + "." + ipBox4.getText().toString();
	}

	/**
	 * Asks ActivityManager for the single most recent task and returns the package of that task's
	 * top activity.
	 */
	private String getTopActivityPackage() {
		ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;

		return componentInfo.getPackageName();
	}

    /**
     * True only when that top activity belongs to this app's own package; onStop uses it to tell
     * whether the app has left the foreground.
     */
    private boolean isAppOnTop() {
    	String topPkgName;
    	boolean bForground = false;

    	topPkgName = getTopActivityPackage();

        if(this.getPackageName().equals(topPkgName)) {
        	bForground = true;
        }

    	return bForground;
    }

	/**
	 * Removes the stored entry with this address; a null address, as a register dialog supplies,
	 * does nothing and opens no database.
	 */
	private void deleteEntry(String ip_addr) {
		if(ip_addr != null) {
			synchronized (dbLock) {
				DeviceDatabase2 db = new DeviceDatabase2(getApplicationContext());
				db.deleteByIp(ip_addr);
				db.close();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.manualiplist);

        globals = (Globals)getApplication();

        // Any local broadcast with the app_finish action closes this activity; the receiver is
        // removed both when it fires and again in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalratix.pa.wirelessdcp.app_finish");
        finishReceiver = new BroadcastReceiver() {
        	@Override
            public void onReceive(Context context, Intent intent) {
        		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
        		finish();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, intentFilter);

        // One ProgressDialog is reused for every check; showProgress reconfigures it each time it
        // is shown.
        progressDialog = new ProgressDialog(this);

        LayoutInflater lf = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        adapter = new IpListAdapter(lf, getResources(), getApplicationContext(), dbLock);
        listView = (ListView) findViewById(R.id.manualiplist);
    	listView.setAdapter(adapter);
    	// Row 0 opens the register dialog unless 16 entries are already stored, in which case only
    	// a toast appears; any other row loads its entry and offers edit, delete or cancel for it.
    	listView.setOnItemClickListener(new OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

    			final MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();
   				if (position == 0) {
   					builder.setMessage(null);
					builder.setPositiveText(getResources().getString(R.string.btn_Register));
					builder.setNeutralText(getResources().getString(R.string.btn_Cancel));

					synchronized (dbLock) {
						DeviceDatabase2 db = new DeviceDatabase2(getApplicationContext());

				    	// Counted inside the lock so no save from a running check can change the
				    	// count while it is read.
				    	if (db.countEntries() >= 16) {
				    		LOG.info("count max");
				    		runOnUiThread(new Runnable() {
				    			@Override
				    			public void run() {
				    				Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_UpTo16Devices), Toast.LENGTH_SHORT).show();
				    			}
				    		});
				    	} else {
				    		builder.build().show(getSupportFragmentManager(), "dialog_regist_ip");
				    	}

						db.close();
					}
   		    	} else {
   		    		DeviceRecord r;
   		    		synchronized (dbLock) {
	   		    		DeviceDatabase2 db = new DeviceDatabase2(getApplicationContext());
	    		    	// Positions are shifted by one because row 0 is the register row, so
	    		    	// tapping row 3 reads entry 2.
	    		    	r = db.getEntry(position - 1);
	    		    	db.close();
   		    		}

					// The address travels in the dialog's params under bundle_src_ip;
					// onPositiveClick hands it on to the edit dialog and onNegativeClick uses it
					// to delete.
					Bundle bundle = new Bundle();
					bundle.putString("bundle_src_ip", r.getAddress());
					builder.setParams(bundle);
					builder.setMessage(r.getAddress());
					builder.setPositiveText(getResources().getString(R.string.btn_Edit));
					builder.setNegativeText(getResources().getString(R.string.btn_Delete));
					builder.setNeutralText(getResources().getString(R.string.btn_Cancel));
					builder.build().show(getSupportFragmentManager(), "dialog_select_action");
   		    	}
    		}
    	});
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	@Override
	public void onResume() {

		super.onResume();

		// Set by onStop when another package was on top; the app then restarts from SplashActivity
		// in a new, cleared task, and the flag is reset so this happens once per return.
		if (globals.isBackgrounded()) {
			Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			globals.setBackgrounded(false);
			finish();
		}

	}

	@Override
	public void onStop() {

		// Another app is in front: restart from the splash screen on return
		if(!isAppOnTop()) {
			globals.setBackgrounded(true);
		}

		super.onStop();

	}

	@Override
	public void onDestroy() {

		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
		super.onDestroy();

	}

	@Override
	public void onPause() {

		// Hides the soft keyboard from whichever view holds focus so it does not stay up after the
		// activity leaves; with no focused view there is nothing to hide.
		InputMethodManager inputManager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);

		View view = this.getCurrentFocus();
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		super.onPause();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Returning false keeps the options menu from being displayed.
		return false;

	}

	/**
	 * Reads straight from DeviceDatabase2 on every call instead of caching rows, so calling
	 * notifyDataSetChanged after a save or delete is enough to show the change.
	 */
	private static class IpListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Resources resources;
		private Context context;
		private Object dbLock;

		public IpListAdapter(LayoutInflater li, Resources resources, Context context, Object dbLock) {
			super();
			this.inflater = li;
			this.resources = resources;
			this.context = context;
			this.dbLock = dbLock;
		}

		@Override
		public int getCount() {
			int sz;

			synchronized (dbLock) {
				DeviceDatabase2 db = new DeviceDatabase2(context);
				sz = db.countEntries();
				db.close();
			}

			// First row is the "register new address" entry
			return sz + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each call inflates a new row and ignores convertView; row 0 is a one-line register
			// label, other rows show the address over a second status line.
			View view = null;
			TextView textView = null;

	    	if (position == 0) {
	    		view = inflater.inflate(R.layout.device_list_1item, null);
				textView = (TextView)view.findViewById(R.id.mainTag);
				textView.setText(resources.getString(R.string.label_RegisterNewIpAddress));
	    	} else {
	    		DeviceRecord r;
	    		synchronized (dbLock) {
		    		DeviceDatabase2 db = new DeviceDatabase2(context);
					// Same one-row shift as the tap handler: row 1 shows entry 0.
					r = db.getEntry(position - 1);
					db.close();
	    		}

	    		view = inflater.inflate(R.layout.device_list_2item, null);
	    		textView = (TextView)view.findViewById(R.id.mainTag);
	    		textView.setText(r.getAddress());

				textView = (TextView)view.findViewById(R.id.subTag);
				// Available entries show device name, unit ID and product name; others show the not-connected
				// label.
				textView.setText(
					r.isAvailable() ?
						r.getDeviceName() + " ID:" + r.getUnitId() + " " + r.getProductName() :
						resources.getString(R.string.label_NotConnected));
	    	}

			return view;
		}
	}


	@Override
	public View onCreateTitleView(String tag, Bundle extras) {
		// Gives the three known dialog tags the same marquee title layout with their own text; any
		// other tag, or null, gets no custom title.
		if (tag == null) return null;

		View titleView = null;
		String msg = null;

		if (tag.equals("dialog_regist_ip")) {
			LayoutInflater lf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			titleView = lf.inflate(
				R.layout.marquee_title,
				(ViewGroup)findViewById(R.id.layout_root));
			msg = getResources().getString(R.string.popTitle_RegisterNewIpAddress);
		} else if (tag.equals("dialog_edit_ip")) {
			LayoutInflater lf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			titleView = lf.inflate(
				R.layout.marquee_title,
				(ViewGroup)findViewById(R.id.layout_root));
			msg = getResources().getString(R.string.popTitle_EditIpAddress);
		} else if (tag.equals("dialog_select_action")) {
			LayoutInflater lf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			titleView = lf.inflate(
				R.layout.marquee_title,
				(ViewGroup)findViewById(R.id.layout_root));
			msg = getResources().getString(R.string.popTitle_IpAddress);
		}

		if (titleView != null && msg != null) {
			TextView title = (TextView)titleView.findViewById(R.id.alerttitle);
			title.setText(msg);
		}

		return titleView;
	}

	@Override
	public View onCreateContentView(String tag, LayoutInflater lf, Bundle savedInstanceState) {
		if (tag == null) return null;

		View view = null;
		String srcIp = null;

		// The register and edit dialogs share one four-box editor; other tags get no content view.
		if (tag.equals("dialog_regist_ip") || tag.equals("dialog_edit_ip")) {
			view = lf.inflate(R.layout.ipbox, null);

			// The source address comes from the given bundle under bundle_src_ip; a register
			// dialog carries none, so its boxes start empty.
			if (savedInstanceState != null) {
				srcIp = savedInstanceState.getString("bundle_src_ip");
			}

			ipBox1 = (EditText)view.findViewById(R.id.manualipbox1);
			ipBox2 = (EditText)view.findViewById(R.id.manualipbox2);
			ipBox3 = (EditText)view.findViewById(R.id.manualipbox3);
			ipBox4 = (EditText)view.findViewById(R.id.manualipbox4);

			if (srcIp != null) {
				// split takes a regular expression, hence the escaped dot; an address that does
				// not split into exactly four parts leaves every box empty, and a prefilled editor
				// puts the caret at the end of box four.
				String[] parts = srcIp.split("\\.");
				if (parts.length == 4) {
					ipBox1.setText(parts[0]);
					ipBox2.setText(parts[1]);
					ipBox3.setText(parts[2]);
					ipBox4.setText(parts[3]);

					ipBox4.requestFocus();
					ipBox4.setSelection(ipBox4.getText().length());
				}
			}

			// Watchers are attached after prefilling so the setText calls above do not run their
			// logic; each index from 0 to 3 selects its box's branch in afterTextChanged.
			ipBox1.addTextChangedListener(new IpFieldWatcher(0));
			ipBox2.addTextChangedListener(new IpFieldWatcher(1));
			ipBox3.addTextChangedListener(new IpFieldWatcher(2));
			ipBox4.addTextChangedListener(new IpFieldWatcher(3));

			// On the Next action or an Enter key release, an empty box becomes "0" and focus moves
			// to the next box with the caret at its end; returning true consumes every editor
			// action, including ones that change nothing.
			ipBox1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_ACTION_NEXT
					|| (event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP)) {
						if (ipBox1.getText().length() == 0)
						ipBox1.setText("0");
						ipBox2.requestFocus();
						ipBox2.setSelection(ipBox2.getText().length());
					}

					return true;
				}
			});

			// Same handling as box one, moving on to box three.
			ipBox2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_ACTION_NEXT
					|| (event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP)) {
						if (ipBox2.getText().length() == 0)
						ipBox2.setText("0");
						ipBox3.requestFocus();
						ipBox3.setSelection(ipBox3.getText().length());
					}

					return true;
				}
			});

			// Same handling, moving on to box four.
			ipBox3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_ACTION_NEXT
					|| (event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP)) {
						if (ipBox3.getText().length() == 0)
						ipBox3.setText("0");
						ipBox4.requestFocus();
						ipBox4.setSelection(ipBox4.getText().length());
					}

					return true;
				}
			});

			// Box four wraps focus back to box one rather than leaving the editor.
			ipBox4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					if (actionId == EditorInfo.IME_ACTION_NEXT
					|| (event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP)) {
						LOG.info("IME_ACTION_NEXT");
						if (ipBox4.getText().length() == 0)
						ipBox4.setText("0");
						ipBox1.requestFocus();
						ipBox1.setSelection(ipBox1.getText().length());
					}

					return true;
				}
			});

			// Show the soft keyboard once the dialog is laid out
			Handler handler = new Handler();
			Runnable runnable = null;
			// The keyboard is raised on the box given focus above: box four for a prefilled edit,
			// box one otherwise; the runnable rides on a Message delivered 200 ms later.
			if (srcIp != null) {
				runnable = new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm =
							(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.showSoftInput(ipBox4, 0);
					}
				};
			} else {
				runnable = new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm =
							(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.showSoftInput(ipBox1, 0);
					}
				};
			}
			handler.sendMessageDelayed(
				Message.obtain(handler, runnable), 200);
		}

		return view;
	}

	@Override
	public void onDialogShown(String tag, DialogInterface dialog) {
		if (dialog == null || tag == null) return;

		// The register dialog's positive button starts disabled because its boxes are empty; the
		// edit dialog's stays enabled since it opens with the stored address. The dialog is kept
		// for the field watchers.
		if (tag.equals("dialog_regist_ip") || tag.equals("dialog_edit_ip")) {
			ipDialog = (AlertDialog)dialog;
			if (tag.equals("dialog_regist_ip")) {
				ipDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}
	}

	@Override
	public void onPositiveClick(String tag, Bundle extras) {
		if (tag == null) return;

		if (tag.equals("dialog_regist_ip") || tag.equals("dialog_edit_ip")) {
			String srcIp = null;
			if (extras != null) srcIp = extras.getString("bundle_src_ip");

			// For an edit, the old entry is removed before the new address is checked, so the
			// 16-entry cap in saveDevice counts without it. A register dialog carries no source
			// address, and deleteEntry ignores null.
			deleteEntry(srcIp);

			// showProgress posts to the UI thread and restarts the clock that waitMinimumDelay
			// measures from.
			showProgress(null,
						String.format(
							getResources().getString(R.string.msg_CheckingAddress),
							getIpString()));

			// Constructing the task is enough to start the check, because its constructor calls
			// connect; every outcome callback ends in saveDevice.
			new IpCheckTask(getIpString());
		} else if (tag.equals("dialog_select_action")) {
			// The Edit button reopens the editor as an edit dialog with the same params, so the
			// source address reaches both the prefilled boxes and the later positive click.
			MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();

			builder.setParams(extras);
			builder.setPositiveText(getResources().getString(R.string.btn_Store));
			builder.setNeutralText(getResources().getString(R.string.btn_Cancel));
			builder.build().show(getSupportFragmentManager(), "dialog_edit_ip");
		}
	}

	@Override
	public void onNeutralClick(String tag, Bundle extras) {
		return;
	}

	@Override
	public void onNegativeClick(String tag, Bundle extras) {
		if (tag == null) return;

		// The Delete button removes the entry named in the params, then refreshes the list, which
		// rereads the database.
		if (tag.equals("dialog_select_action")) {
			String srcIp = null;

			if (extras != null) {
				srcIp = extras.getString("bundle_src_ip");
			}

			deleteEntry(srcIp);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onDialogKey(String tag, DialogInterface dialog,
				int keyCode, KeyEvent event) {
		if (tag == null) return false;

		if (tag.equals("dialog_regist_ip") || tag.equals("dialog_edit_ip")) {
			LOG.info("KeyCode =" +keyCode);
			LOG.info("KeyEvent=" +event);

			// Delete in an unchanged field moves focus back to the previous field
			if (keyCode == KeyEvent.KEYCODE_DEL && !bIpBoxFieldModified && event.getAction() == KeyEvent.ACTION_UP) {
				// Only a delete key release counts, and only when no watcher reported a shortened
				// box since the last key; for example, a delete in an already empty box three
				// jumps to the end of box two. Box one has no earlier box.
				if (ipBox2.hasFocus()) {
					ipBox1.requestFocus();
					ipBox1.setSelection(ipBox1.getText().length());
				} else if (ipBox3.hasFocus()) {
					ipBox2.requestFocus();
					ipBox2.setSelection(ipBox2.getText().length());
				} else if (ipBox4.hasFocus()) {
					ipBox3.requestFocus();
					ipBox3.setSelection(ipBox3.getText().length());
				}
			}
			// Reset after every key in these dialogs, so a watcher's mark only affects the key
			// event that follows it.
			bIpBoxFieldModified = false;
			LOG.info("bIpBoxFieldModified FALSE");
		}

		// Returning false leaves every key to the dialog's normal handling.
		return false;
	}


	protected void dismissProgress() {
		// Dismisses only while showing, so calling it with no dialog up does nothing.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
			LOG.info("progressDlgDelete dismiss");
		}
	}

	// Keeps the progress dialog shown for at least 700 ms
	protected void waitMinimumDelay() {
		long diffTime;
		// If the dialog appeared 250 ms ago, diffTime is 250 - 700 = -450 and the thread sleeps
		// 450 ms; at 700 ms or more it returns at once. The sleep blocks whichever thread calls
		// it, here the one running saveDevice.
		diffTime = (System.currentTimeMillis() - lastDialogTime);
		diffTime -= 700;

		LOG.info("diffTime:" +diffTime);

		if (diffTime < 0) {
			try {
				LOG.info("wait time:" +(diffTime * -1));
				Thread.sleep(diffTime * -1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	protected void showProgress(final String title, final String message) {
		// Dismisses any earlier dialog first and restarts the minimum-time clock; a null title
		// keeps whatever title was set before, and the dialog cannot be cancelled while the check
		// runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();

				lastDialogTime = System.currentTimeMillis();

				if (title != null) {
					progressDialog.setTitle(title);
				}

				progressDialog.setCancelable(false);
				progressDialog.setMessage(message);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
		});
	}

	/**
	 * Keeps one octet box within 0 to 255, drops leading zeros, moves focus on when no more digits
	 * fit, and enables the dialog's positive button only while the whole address is valid.
	 */
	public class IpFieldWatcher implements TextWatcher
	{
		private int fieldIndex;
		private int beforeLen;
		private String textBefore;

		IpFieldWatcher(int idx) {
			fieldIndex = idx;
		}

		private boolean isIpValid() {
			String str1 = ipBox1.getText().toString();
			String str2 = ipBox2.getText().toString();
			String str3 = ipBox3.getText().toString();
			String str4 = ipBox4.getText().toString();
			int val1, val2, val3, val4;

			if (str1.length() == 0) return false;
			if (str2.length() == 0) return false;
			if (str3.length() == 0) return false;
			if (str4.length() == 0) return false;

			val1 = Integer.valueOf(str1);
			val2 = Integer.valueOf(str2);
			val3 = Integer.valueOf(str3);
			val4 = Integer.valueOf(str4);

			if (val1 > 255) return false;
			if (val2 > 255) return false;
			if (val3 > 255) return false;
			if (val4 > 255) return false;
			if (val1 < 0) return false;
			if (val2 < 0) return false;
			if (val3 < 0) return false;
			if (val4 < 0) return false;

			if (val1 != 0 || val2 != 0 || val3 != 0 || val4 != 0) {
				return true;
			}

			return false;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty box counts as 0, so it matches none of the branches below.
			int val = 0;

			if (s.length() > 0) {
				val = Integer.valueOf(s.toString());
			}

			switch(fieldIndex)
			{
			case 0:
				// Over 255 restores the text from before this edit: typing 6 after 25 gives 256,
				// which reverts to 25.
				if (val > 255) {
					ipBox1.setText(textBefore);
					ipBox1.setSelection(ipBox1.getText().length());
				} else if (s.length() == 2 && val > 25) {
					ipBox2.requestFocus();
					ipBox2.setSelection(ipBox2.getText().length());
				} else {
					// Leading zeros are dropped, so "07" becomes "7" and "012" becomes "12";
					// setText re-enters this watcher with the shorter text, which then matches no
					// branch.
					if ((s.length() == 2 && val < 10) || (s.length() == 3 && val < 100)) {
						ipBox1.setText(Integer.toString(val));
						ipBox1.setSelection(ipBox1.getText().length());
					}
				}

				// Focus advances only when the box grows to three characters, so replacing a
				// character in a full box does not jump.
				if (beforeLen < 3 && ipBox1.getText().length() == 3) {
					ipBox2.requestFocus();
					ipBox2.setSelection(ipBox2.getText().length());
				}
				break;
			case 1:
				if (val > 255) {
					ipBox2.setText(textBefore);
					ipBox2.setSelection(ipBox2.getText().length());
				} else if (s.length() == 2 && val > 25) {
					ipBox3.requestFocus();
					ipBox3.setSelection(ipBox3.getText().length());
				} else {
					if ((s.length() == 2 && val < 10) || (s.length() == 3 && val < 100)) {
						ipBox2.setText(Integer.toString(val));
						ipBox2.setSelection(ipBox2.getText().length());
					}
				}

				// Box one has no such check because no box precedes it for the delete jump in
				// onDialogKey.
				if (beforeLen > 0 && ipBox2.getText().length() != 3) {
					bIpBoxFieldModified = true;
					LOG.info("bIpBoxFieldModified TRUE 1" + " bLen:" +beforeLen);
				}

				if (beforeLen < 3 && ipBox2.getText().length() == 3) {
					ipBox3.requestFocus();
					ipBox3.setSelection(ipBox3.getText().length());
				}
				break;
			case 2:
				if (val > 255) {
					ipBox3.setText(textBefore);
					ipBox3.setSelection(ipBox3.getText().length());
				} else if (s.length() == 2 && val > 25) {
					ipBox4.requestFocus();
					ipBox4.setSelection(ipBox4.getText().length());
				} else {
					if ((s.length() == 2 && val < 10) || (s.length() == 3 && val < 100)) {
						ipBox3.setText(Integer.toString(val));
						ipBox3.setSelection(ipBox3.getText().length());
					}
				}

				if (beforeLen > 0 && ipBox3.getText().length() != 3) {
					bIpBoxFieldModified = true;
					LOG.info("bIpBoxFieldModified TRUE 2"+ " bLen:" +beforeLen);
				}
				if (beforeLen < 3 && ipBox3.getText().length() == 3) {
					ipBox4.requestFocus();
					ipBox4.setSelection(ipBox4.getText().length());
				}
				break;
			// Box four has no next box, so it only reverts out-of-range values and drops leading
			// zeros.
			case 3:
				if (val > 255) {
					ipBox4.setText(textBefore);
					ipBox4.setSelection(ipBox4.getText().length());
				} else if ((s.length() == 2 && val < 10) || (s.length() == 3 && val < 100)) {
					ipBox4.setText(Integer.toString(val));
					ipBox4.setSelection(ipBox4.getText().length());
				}
				if (beforeLen > 0 && ipBox4.getText().length() != 3) {
					bIpBoxFieldModified = true;
					LOG.info("bIpBoxFieldModified TRUE 3"+ " bLen:" +beforeLen);
				}
				break;
			}

			// Re-evaluated after every change in any box, so the button follows the whole address,
			// not just this box.
			if (ipDialog != null) {
				Button button = ipDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (isIpValid()) { button.setEnabled(true); }
				else { button.setEnabled(false); }
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Records the text before each change so an out-of-range value can be restored in
			// afterTextChanged.
			textBefore = s.toString();
			beforeLen = s.length();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	/**
	 * Checks one address: the constructor starts the connection straight away with the address and
	 * 5000, and each outcome callback funnels into saveDevice, which stores the address whether or
	 * not the check succeeded.
	 */
	class IpCheckTask extends DeviceCheckSequence {

		IpCheckTask(String ipaddr) {
			super(ipaddr);
			connect(ipaddr, 5000);
		}

		private void saveDevice(final String ipaddr, boolean available,
			final String devicename, final String unitid, final String productname, final String serialno) {

			long rowId;
			long count;

			// The progress dialog is held for its minimum time and dismissed before any result
			// toast appears.
			waitMinimumDelay();
			dismissProgress();

			final Runnable showToast;

			synchronized (dbLock) {
				DeviceDatabase2 db = new DeviceDatabase2(getApplicationContext());

				// A new address is inserted unless 16 are stored already; an address already
				// listed, such as an edit to an existing entry's address, is updated with the
				// fresh results. A -1 from insert or update gives the failure toast.
				if (db.findByIp(ipaddr) == null) {
					if (db.countEntries() >= 16) {
						LOG.info("count max");
						showToast = new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_UpTo16Devices), Toast.LENGTH_SHORT).show();
							}
						};
					} else {
						rowId = db.insertEntry(new DeviceRecord(
							ipaddr, available,
							devicename, unitid, productname, serialno));

						if (rowId == -1) {
							LOG.error("insertDB failed");
							showToast = new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_FailedToRegister), Toast.LENGTH_SHORT).show();
								}
							};
						} else {
							LOG.info("insertDB succeed:" +rowId);
							showToast = new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_Registered), Toast.LENGTH_SHORT).show();
								}
							};
						}
					}
				} else {
					count = db.updateEntry(new DeviceRecord(
						ipaddr, available,
						devicename, unitid, productname, serialno));

					if (count == -1) {
						LOG.error("updateDB failed");
						showToast = new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_FailedToRegister), Toast.LENGTH_SHORT).show();
							}
						};
					} else {
						LOG.info("updateDB succeed:" +count);
						showToast = new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_Registered), Toast.LENGTH_SHORT).show();
							}
						};
					}
				}

				// Each branch above chose exactly one toast; it is posted to the UI thread.
				runOnUiThread(showToast);

				db.findByIp(ipaddr);

				db.close();
			}
    		// The list refresh is posted after the lock is released; the adapter then rereads the
    		// database.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
				    adapter.notifyDataSetChanged();
    			}
    		});
		}

		@Override
		protected void onRunModeFailed(String ipaddr, String mode) {
			LOG.info("ipaddr      : "  + ipaddr);
			LOG.info("runmode     : " +  mode);
			// Failed checks still store the address, not available and with no device data; the list
			// then shows it as not connected.
			saveDevice(ipaddr, false, null, null, null, null);
		}

		@Override
		protected void onSyncComplete(String ipaddr,
			String devicename, String productname, String unitid, String serialno) {
			LOG.info("ipaddr      : " +  ipaddr);
			LOG.info("devicename  : " +  devicename);
			LOG.info("productname : " +  productname);
			LOG.info("unitid      : " +  unitid);
			LOG.info("serialno    : " +  serialno);
			// Only a completed sync stores the device as available with its details; this callback
			// receives productname before unitid, while saveDevice takes unitid first.
			saveDevice(ipaddr, true, devicename, unitid, productname, serialno);
		}

		@Override
		protected void onPacketError(String ipaddr) {
			LOG.info("ipaddr      : " +  ipaddr);
			// Packet, mismatch and encoding errors are all stored like a failed run mode: not
			// available and with no device data.
			saveDevice(ipaddr, false, null, null, null, null);
		}

		@Override
		protected void onDcpExistMismatch(String ipaddr) {
			LOG.info("ipaddr      : " +  ipaddr);
			saveDevice(ipaddr, false, null, null, null, null);
		}

		@Override
		protected void onParamsetMismatch(String ipaddr) {
			LOG.info("ipaddr      : " +  ipaddr);
			saveDevice(ipaddr, false, null, null, null, null);
		}

		@Override
		protected void onEncodingError(String ipaddr) {
			LOG.info("ipaddr      : " +  ipaddr);
			saveDevice(ipaddr, false, null, null, null, null);
		}

	}

}
