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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import app.scp.log.Logger;

/**
 * Activity to show pages on a menu.
 * This activity displays a list of pages
 * held in the current device and allows the user to select one of them.
 * The selected page is returned to the calling activity.
 */
public class SelectPageActivity extends DGActivity implements MessageDialogFragment.DialogContentListener {

    /** Instance for logging */
    private static Logger LOG = new Logger("SelectPageActivity", true);
    
    ListView pageList = null;
    ArrayAdapter<String> pageAdapter;
    int accountType;
    private String productName = null;
    private String serialNo = null;
    /** Whether an error DialogFragment was shown */
    private boolean dialogShown = false;    
    /** Error message obtained from device  */
    private String errorMessage = null;
    // Lock for exclusive access to the device settings
    private Object pageLock = new Object();
    
    /**
     * Finishes this activity with result code 2.
     * @see {@link #onBackPressed()}
     */
    private void finishWithPresetRecall() {

        // Receive intent to set result.
        Intent intent = getIntent();
        // Calls the superclass directly; this class's own onBackPressed would replace this result
        // with 4 and SELECTED_PAGE.
        setResult(2, intent);

        // Finish this activity.
        super.onBackPressed();
        
    }
    
    /**
     * Finishes this activity with result code 6.
     * @see {@link #onBackPressed()}
     */
    private void finishWithEditorSync() {
        
        // Receive intent to set result.
        Intent intent = getIntent();
        setResult(6, intent);

        // Finish this activity.
        super.onBackPressed();
        
    }
    
    /**
     * Finishes this activity with result code 7.
     * @see {@link #onBackPressed()}
     */
    private void finishWithSyncRequest() {
        
        // Receive intent to set result.
        Intent intent = getIntent();
        setResult(7, intent);
        
        // Finish this activity.
        super.onBackPressed();
        
    }    
    
    
    
    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    	// Setup view.
        setContentView(R.layout.select_page);
        
    	// Receive Intent.
    	Intent intent = getIntent();
     
    	String[] pages = intent.getStringArrayExtra("PAGENAMES");
    	int selIdx = intent.getIntExtra("CURRENT_INDEX", 0);
    	
    	// A missing extra gives 2, which takes the filtered branch below.
    	accountType = intent.getIntExtra("ACCOUNTTYPE", 2);
        // These values pick the stored page settings; the defaults apply when no login has been
        // stored.
        SharedPreferences preflogin = this.getSharedPreferences("lOgiNDevICeiNfO", Context.MODE_PRIVATE);
        productName   = preflogin.getString("LoginScpProductName", "DEMO_MODE_WDCP");
        serialNo      = preflogin.getString("LoginScpSerialNo", "0123456789ABCDEF");

    	
    	// Create ArrayAdapter
    	pageAdapter = new ArrayAdapter<String>(this, R.layout.checkedtextview_list_item_single);
    	int selectedIdx = 0;
    	// Find the page list.
    	pageList = (ListView) findViewById(R.id.pagelist);
    	
    	int newIdx = 0;
    	// Account type 1 lists every page, so list position and page index are the same.
    	if(accountType == 1){
    		
            // Add the pageName into the ArrayAdapter.
    		for (String pageName : pages) {
    			pageAdapter.add(pageName);
            }
            selectedIdx = selIdx;
            
    	}else{
    	    DeviceInfo2 deviceInfo;
    	    // LOCAL for exclusive control 
    	    synchronized (pageLock) {
                // Find Device Information
                DeviceDatabase dbHelper = new DeviceDatabase(this);
                deviceInfo = dbHelper.findSetting(productName, serialNo);
                if (deviceInfo == null) {
                    // Create new object when not found
                    deviceInfo = new DeviceInfo2(productName, serialNo);
                }
                // Closed right after the lookup; only the DeviceInfo2 object is kept past this
                // block.
                dbHelper.close();
    	    }
            selectedIdx = -1;

            // Add the enabled pages and the last page into the ArrayAdapter.
            for (int i = 0; i <= 4; i++) {
            	if(i < 4) {
                    if (!deviceInfo.isPageEnabled(i)) {
                        continue;
                    }
                    pageAdapter.add(pages[i]);
                    if (i == selIdx) {
                        selectedIdx = newIdx;
                    }
                    newIdx ++;
                } else {
                        
                	pageAdapter.add(pages[i]);
                    if (i == selIdx) {
                        selectedIdx = newIdx;
                    }
                    newIdx ++;
                }
            }
            // The incoming index named a disabled page, so no list entry matched it and the last
            // entry, page 4, is checked instead.
            if (selectedIdx == -1) {
                selectedIdx = pageAdapter.getCount() - 1;
            }
    	}
    	
    	pageList.setAdapter(pageAdapter);
    	
    	// Set the select mode to Single.
    	pageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	pageList.setItemChecked(selectedIdx, true);
    	
    	pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
    			
    			// In single choice mode the tapped row is checked before this listener runs, so
    			// one tap both selects and returns.
    			onBackPressed();

    		}
    	});
    	
    }

    @Override
    public void onDestroy() {

        // Call super method.
    	super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

    }
    
    @Override
    protected void onBackground() {
        
    }

    @Override
    public void onResume(){
    	super.onResume();
    	
        // Clear dialogShown
        dialogShown = false;
        
    }

    /**
     * Handler to be called when the back button was pressed.
     * Returns the index of the selected page to the calling activity and goes back one step.
     */
    @Override
    public void onBackPressed() {
        
        // For account type 1 this list position is already the page index, because onCreate listed
        // every page unfiltered.
        int selectedIdx = pageList.getCheckedItemPosition();
        
        if(accountType != 1) {
            DeviceInfo2 deviceInfo = null;
            // LOCAL for exclusive control
            synchronized (pageLock) {
                // Find Device Information
                DeviceDatabase dbHelper = new DeviceDatabase(this);
                deviceInfo = dbHelper.findSetting(productName, serialNo);
                if (deviceInfo == null) {
                    // Create new object when not found
                    deviceInfo = new DeviceInfo2(productName, serialNo);
                }
                dbHelper.close();
            }
                    // Convert the list position into the page index.
                    int realIdx = -1;
                    int curIdx = 0;

                    // Reverses the filtering done in onCreate: realIdx counts every page index,
                    // curIdx only the listed ones. Example: pages 0 and 2 disabled and position 1
                    // checked gives 3. This must read the same enabled flags as onCreate, or the
                    // position maps to another page.
                    for (int i = 0; i <= 4; i++) {
                        realIdx++;
                        if(i < 4) {
                            if(deviceInfo.isPageEnabled(i) == false){
                                continue;
                } else {
                        if(selectedIdx == curIdx) {
                                break;
                        }
                        curIdx++;
                    }
                }
                    else{
                        if(selectedIdx == curIdx){
                                break;
                        }
                        curIdx++;
                    }
                    }
        	// With nothing checked the position is -1, no list entry matches, the loop runs out
        	// and the result is page 4.
        	selectedIdx = realIdx;
        }

        
    	// Receive an intent.
    	Intent intent = getIntent();
    	// Put integer to the intent.
    	intent.putExtra("SELECTED_PAGE", selectedIdx);
    	// Set the result as a success.
    	setResult(4, intent);

    	// Call the finish method.
    	super.onBackPressed();

    }
    
    
    ///---------
    // DialogListener Implementation
    ///---------
    
    /**
     * Gets the dialog content view from a tag. Do nothing currently.
     * @param tag Tag
     * @return Dialog content view
     */
    @Override
    public View onCreateContentView(String tag, LayoutInflater inflater, Bundle data) {
        
        // Returning null leaves the dialog without a custom content view.
        return null;
    }
    
    /**
     * Displays a dialog using the specified tag.
     * @param tag Tag
     */
    protected void showErrorDialog(String tag) {

        if (tag == null) {
            LOG.debug("tag null");
            return;
        }

        // Stops a second error dialog from stacking on one that was not handled yet; onResume
        // clears the flag.
        if (dialogShown == true) {
            
            // Return when a previous dialog was not handled.
            return;
        }

        // Only these three tags set the flag; any other tag is discarded further down with no
        // dialog shown.
        if (   tag.equals("dialog_error") 
            || tag.equals("dialog_error_notify_emergency")
            || tag.equals("dialog_error_scp_response"))
        {
            dialogShown = true;
        } else {
            // Do nothing.
        }
        
        // Prepare DialogBuilder.
        MessageDialogFragment.DialogBuilder dialogBuilder = new MessageDialogFragment.DialogBuilder();
        LOG.debug("tag : " + tag);
        String displayString = null;

        /*
         * Determine what button is used with a tag.
         * If there is no, return with no action.
         */
        if (tag.equals("dialog_error")) {
             
            // Set labels.
            dialogBuilder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
            dialogBuilder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));

            displayString = String.format(
                    getResources().getString(R.string.msg_ConnectionLost,
                            DGActivity.controller.getEscapedDeviceName(true)));

        } else if (tag.equals("dialog_error_scp_response")) {

            // Set labels.
            dialogBuilder.setPositiveText(getResources().getString(R.string.btn_Reconnect));
            dialogBuilder.setNegativeText(getResources().getString(R.string.btn_SelectDevice));

            // Filled in by onScpError before it posts this dialog.
            displayString = errorMessage;

        } else if (tag.equals("dialog_error_notify_emergency")) {
            
            // Set labels.
            dialogBuilder.setPositiveText(getResources().getString(R.string.btn_SelectDevice));

            displayString = String.format(
                    getResources().getString(R.string.msg_UnderEmergency,
                            DGActivity.controller.getEscapedDeviceName(true)));

        } else {

        	// No case to reach here in the current implementation.
        	return;
        }
        dialogBuilder.setMessage(displayString);
        // Show.
        dialogBuilder.build().show(getSupportFragmentManager(), tag);
        
    }
    
    /**
     * 
     * Handles the device's password-change result.
     * 
     */  
    @Override
    public void onPasswordChanged(boolean isAdmin, boolean changed) {

        // Do nothing
        
    }

    /**
     * Defines a callback method invoked from a DialogListener to notify DialogFragment is show.
     * @param tag Tag
     * @param dialog Dialog
     */
    @Override
    public void onDialogShown(String tag, DialogInterface dialog) {
        
        // Do nothing.
        
    }
    
    /**
     * Handles the event occurred when the positive button of the specified dialog is pressed.
     * @param tag Tag
     * @param data Dialog params
     */
    @Override
    public void onPositiveClick(String tag, Bundle data) {
        
        if (tag == null) {
            return;
        }
        
        /*
         * Determine what button is used (result intent code/string) with a tag.
         * If there is no, return with no action.
         */
        Intent intentRestart = null;

        // Reconnect on the two connection error dialogs goes to password entry.
        if (   tag.equals("dialog_error")
            || tag.equals("dialog_error_scp_response"))
        {

            /*
             * Reconnect button was pressed. Go to EnterPasswordActivity.
             */
            intentRestart = new Intent(getApplicationContext(), EnterPasswordActivity.class);

        } else if (tag.equals("dialog_error_notify_emergency")) {
            
            /*
             * Select devices button was pressed.
             */
            intentRestart = new Intent(getApplicationContext(), DeviceSearchActivity.class);
            // CLEAR_TOP removes activities above an existing DeviceSearchActivity, so the device
            // list becomes the top screen again.
            intentRestart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {
            
            // Other buttons ignored.
            return;
        }
        
        startActivity(intentRestart);
        // Finishes this screen so it is not left on the back stack behind the new activity.
        finish();
        
    } /* End of onPositiveClick()*/
    
    /**
     * Handles the event occurred when the negative button of the specified dialog is pressed.
     * @param tag Object tag
     * @param data Dialog params
     */
    @Override
    public void onNegativeClick(String tag, Bundle data) {
        
        if (tag == null) {
            return;
        }
        
        /*
         * Determine what button is used (result intent code/string) with a tag.
         * If there is no, return with no action.
         */
        Intent intentRestart = null;

        // The emergency dialog has no negative button, so its tag falls to the ignored branch.
        if (   tag.equals("dialog_error")
            || tag.equals("dialog_error_scp_response"))
        {

            /*
             * Select devices button was pressed.
             */

            intentRestart = new Intent(getApplicationContext(), DeviceSearchActivity.class);
            // Select Device on either connection error clears the stack back to device search, as
            // the emergency dialog's button does.
            intentRestart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        } else {
            // Other cancel buttons ignored.
            return;
        }
        
        startActivity(intentRestart);
        finish();
        
    } /* End of onNegativeClick()*/

    /**
     * Handles the event occurred when the neutral button of the specified dialog is pressed.
     * Do nothing at the moment.
     * @param tag Tag
     * @param data Dialog params
     */
    @Override
    public void onNeutralClick(String tag, Bundle data) {
        // Do nothing currently.
    }
    
    /**
     * Gets the title view from a tag.
     * @param tag tag
     * @param data Dialog params
     * @return Dialog title view
     */
    @Override
    public View onCreateTitleView(String tag, Bundle data) {
        
        if (tag == null) {
            return null;
        }
        
        // Describe the dialog title to create.
        String displayString = null;

        // Create a title view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View marqueeTitleView = inflater.inflate(R.layout.marquee_title, (ViewGroup) findViewById(R.id.layout_root));
        
        // Only the three error tags get a custom title; any other tag returns null.
        if (tag.equals("dialog_error")) {
        	
        	displayString = getResources().getString(R.string.popTitle_Error);
        	
        } else if (tag.equals("dialog_error_notify_emergency")) {

        	displayString = getResources().getString(R.string.popTitle_UnderEmergency);
        	
        } else if (tag.equals("dialog_error_scp_response")) {
            
            displayString = getResources().getString(R.string.popTitle_ScpError);
            
        } else {
        	return null;
        }
        // Set the dialog title.
        TextView tv = (TextView) marqueeTitleView.findViewById(R.id.alerttitle);
        tv.setText(displayString);
        
        return marqueeTitleView;
        
    }

    
    ///---------
    // DGActivity Implementation
    ///---------
    
    @Override
	public void onIllegalRunMode(String runMode) {
		
	}

	@Override
	public void onFileNameReceived(int index, String name) {
		
	}

	@Override
	public void onPacketReceived(MtxCmdResponse response, String line) {
		
	}

	@Override
	public void onPlayModeUpdated() {
		
	}

	@Override
	public void onPresetsReceived() {
		
	}

	@Override
	public void onRunModeNormal() {
		
	}

	@Override
	public void onAlreadyLoggedInByAdmin() {
		
	}

	@Override
	public void onSyncStatusInactive() {
		
	}

	@Override
	public void onCurrentSongUpdated(boolean samePath) {
		
	}

	@Override
	public void onScpError(String message) {
		// Stored before the UI work is posted, because the dialog reads errorMessage when it is
		// built.
		errorMessage = message;
		// LOCAL for exclusive control 
		DGActivity.controller.logout();
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showErrorDialog("dialog_error_scp_response");
                
            }
        });
	}

	@Override
	public void onPasswordResetResult(boolean cleared) {
		
	}

	@Override
	public void onPresetRecallStarted() {
        new Thread(new Runnable() {
        	  public void run() {
                showProgressWithTitle(getResources().getString(R.string.popTitle_PresetRecall),
                    String.format(getResources().getString(R.string.msg_SyncingWithDevice), DGActivity.controller.getEscapedDeviceName(true)));
        	  }
        	}).start();
        }

	@Override
	public void onSocketConnected() {
		
	}

	@Override
	public void onSyncFinished() {
		
	}

	@Override
	public void onPlayStatusChanged() {
		
	}

	@Override
	public void onInvalidArgument() {
		
	}

	@Override
	public void onConnectionLost() {
		// Posted to the UI thread because the dialog is shown through the fragment manager.
		runOnUiThread(new Runnable() {
            public void run() {
                showErrorDialog("dialog_error");
            }
        });
	}

	@Override
	public void onSyncPresetRecall() {
		// Result code 2 is set through finishWithPresetRecall on the UI thread, and the activity
		// closes.
		runOnUiThread(new Runnable() {
            public void run() {
              finishWithPresetRecall();
            }
        });
	}

	@Override
	public void onEmergency() {
		// LOCAL for exclusive control 
		DGActivity.controller.logout();
		// The emergency dialog offers only Select Device, which goes back to device search.
		runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                showErrorDialog("dialog_error_notify_emergency");
                
            }
        });
	}

	@Override
	public void onEditorSync() {
		// Result code 6 is set through finishWithEditorSync on the UI thread, and the activity
		// closes.
		runOnUiThread(new Runnable() {
            public void run() {
              finishWithEditorSync();
            }
        });
	}

	@Override
	public void onDeviceTimeSet(boolean caught) {
		
	}

	@Override
	public void onDirNameReceived(int index, String value) {
		
	}

	@Override
	public void onMediaStatusChanged() {
		// The SD card warning is shown only when the device reports SD card status 1 (no SD card).
		if(DGActivity.controller.getPlayerCache().getSdCardStatus() == 1) {
		    showSdCardWarning();
		}
	}

	@Override
	public void onListRefreshed() {
		
	}

	@Override
	public void onAlreadyLoggedInByUser() {
		
	}

	@Override
	public void onSyncRequested() {
		// Result code 7 is set through finishWithSyncRequest on the UI thread, and the activity closes.
		runOnUiThread(new Runnable() {
            public void run() {
              finishWithSyncRequest();
            }
        });
	}

	@Override
	public void onDeviceNameReceived(String loginUser) {
		
	}

	@Override
	public void onDcpExistChecked(boolean exists) {
		
	}

	@Override
	public boolean onDialogKey(String tag, DialogInterface dialog,
			int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onLoginFailed() {
		
	}


}
