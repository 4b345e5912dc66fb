/*
 * Lists devices found on the local network and lets the user pick one to log in to, or open the
 * demo or manual-address screens. onResume starts a DiscoveryTask on a new thread with a JmDNS
 * ServiceListener. Matching resolved services, and addresses stored in DeviceDatabase2 through
 * reconnectManualDevices, are passed to connectDevice; the result callbacks call addDeviceEntry
 * and, for manual addresses (null service name), saveManualDevice. Results land in two static
 * lists guarded by LIST_LOCK, which the adapter copies into its own sorted rows on each
 * refreshList. Database work is serialised by DB_LOCK, and where both locks are held DB_LOCK is
 * taken first.
 */
package com.dalratix.pa.wirelessdcp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.scp.log.Logger;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceSearchActivity
extends FragmentActivity
implements MessageDialogFragment.DialogContentListener,
		   DiscoveryTask.DiscoveryCallback,
		   WeakCallbackForwarder.EventCallback
{
    private static Logger LOG = new Logger("DeviceSearchActivity", true);
	
    /**
     * Built anew by each startDiscovery and handed to that DiscoveryTask; serviceAdded forwards to
     * the running task and serviceResolved feeds connectDevice.
     */
    protected ServiceListener serviceListener;
    
    /**
     * Acquired once in onCreate and released in onDestroy; reference counting is on, so every
     * acquire needs its own release.
     */
    private WifiManager.MulticastLock multicastLock = null;
    private DialogInterface wifiCheckDialog = null;
    /**
     * Return codes of saveManualDevice; onPositiveClick maps each to a toast, and any other value
     * shows nothing.
     */
    private static int RESULT_REGISTERED = 0;
    private static int RESULT_FAILED     = 1;
    private static int RESULT_FULL       = 2;
    private Globals globals;
    /**
     * Limits the no-Wi-Fi dialog to one showing per outage: set when it is shown, cleared by the
     * next connected pass of shouldRefresh.
     */
    private boolean wifiDialogShown = false;
    
    private ListView listView = null;
    /**
     * Static, so shared by every instance and recreated empty in onCreate. addDevice files each
     * entry by whether getFullUnitId() is null; every read and write takes LIST_LOCK, and the
     * adapter sees them only through its snapshot.
     */
    private static ArrayList<DeviceInfo> devicesWithId;
    private static ArrayList<DeviceInfo> devicesWithoutId;
    private DiscoveryTask discoveryTask = null;
    /**
     * DB_LOCK guards DeviceDatabase2 use and LIST_LOCK the two device lists; both are static, so
     * they serialise across instances.
     */
    private static Object DB_LOCK = new Object();
    private static Object LIST_LOCK = new Object();
    
    private DeviceListAdapter adapter;
    
    private TextView titleView;
    private ProgressBar progressBar;
    
    /**
     * Wall-clock time of the last showSearchingTitle; zero means no timed search, and
     * stopSearch(false) then skips its minimum-display wait.
     */
    private long searchStartTime;
    
    /**
     * Set by acquireMulticastLock and passed to each new DiscoveryTask.
     */
    private InetAddress wifiAddress;

	//---------------------------------------------------
	// Callbacks from discovery, service resolver and dialogs
    //---------------------------------------------------
    
    @Override
	public void onRefresh() {
    	// Mark-and-sweep over devicesWithId: serviceResolved sets ready on each known device seen
    	// again, and here every entry still not ready is dropped while survivors are reset for the
    	// next round. If A was resolved this round and B was not, B is removed and A stays with
    	// ready false. The removal runs or is posted before stopDiscoveryUi posts its refreshList,
    	// and the UI thread runs posted work in order, so the rebuilt rows already exclude dropped
    	// devices.
    	runOnUiThread(new Runnable() {
    		public void run() {
    			synchronized(LIST_LOCK)
    			{
    				// Remove devices are not re-detected
    				Iterator<DeviceInfo> it = devicesWithId.iterator();
    				while (it.hasNext())
    				{
    					DeviceInfo serverInfo = it.next();
    					if (serverInfo.isReady() == false)
    					{
    						LOG.info("remove no re-detect info : " + serverInfo.getLabel());
    						it.remove();
    					} else {
    						// Set ready for detecting next time
    						serverInfo.setReady(false);
    					}
    				}
    			}
    		}
    	});
    	// Called outside the runnable, so any wait in stopSearch(false) sleeps the thread that
    	// called onRefresh.
    	stopDiscoveryUi();
	}
	
	@Override
    public boolean shouldRefresh() {
    	boolean refresh = false;
    	
    	// On API 23 and later the whole process is bound to the active network whenever that
    	// network has Wi-Fi transport, so later sockets of the process use it. With no networks
    	// reported nothing is bound.
    	if (Build.VERSION.SDK_INT >= 23) {
	    	// Bind the process to the active network while it is Wi-Fi
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			Network[] networks =  cm.getAllNetworks();
			if (networks != null) {
				if (networks.length > 0) {
				    for (int index = 0; index < networks.length; ++index) {
				    	Network activeNetwork = cm.getActiveNetwork();
				    	if (activeNetwork != null) {
							NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
							if( capabilities.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) ) {
						    	cm.bindProcessToNetwork(activeNetwork);
						    }
				    	}
				    }
				}
			}
    	}
 
    	// Check Wi-Fi connectivity
    	if (!isWifiConnected()) {
    		// isWifiConnected is true for any connected active network; its type is not checked.
    		// With none, the lists are emptied and the dialog is shown at most once until a
    		// connected pass resets wifiDialogShown; this branch returns false.
    		runOnUiThread(new Runnable() {
	            public void run() {
					clearDeviceLists();
	    			titleView.setText(getResources().getString(R.string.actTitle_NoWiFiAvailable));
                    if( !wifiDialogShown ){
                    	MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();
                        builder.setPositiveText(getResources().getString(R.string.btn_Ok));
                        builder.setMessage(String.format(getResources().getString(R.string.msg_DemoModeOnly)));
                        builder.build().show( getSupportFragmentManager(), "dialog_wifi_failed");
						wifiDialogShown = true;
					}
	            }
            });
	    } else 	{
	    	// Start discover
	    	runOnUiThread(new Runnable() {
	            // Connected: restore the title, dismiss any no-Wi-Fi dialog still open and re-arm
	            // it for the next outage. showSearchingTitle then stamps searchStartTime, and
	            // reconnectManualDevices retries stored addresses before true is returned.
	            public void run() {
	            	titleView.setText(getResources().getString(R.string.actTitle_SelectDevice));
					dismissWifiDialog();
					wifiDialogShown = false;
	            }
            });
			showSearchingTitle();
	    	reconnectManualDevices();
	    	refresh = true;
	    }
	    
    	return refresh;
	}

	/**
	 * The failure callbacks share one shape: the device is listed with a reason label and, when
	 * svName is null (the address came from reconnectManualDevices), its database record is
	 * rewritten as unavailable with null details. Here the label is the not-connected text and the
	 * entry is visible.
	 */
	@Override
	public void onEncodingError(String svName, String hostAddress) {
		// Add devices to the list without productID/serialNo
		addDeviceEntry(svName, hostAddress, null, null, null, null, getResources().getString(R.string.label_NotConnected), true);
		if (svName == null )
		{
			saveManualDevice(hostAddress, false, null, null, null, null);
		}		
	}
	/**
	 * Same handling and label as onEncodingError.
	 */
	@Override
	public void onDcpExistMismatch(String svName, String hostAddress) {
		addDeviceEntry(svName, hostAddress, null, null, null, null, getResources().getString(R.string.label_NotConnected), true);
		if (svName == null )
		{
			saveManualDevice(hostAddress, false, null, null, null, null);
		}
	}
	@Override
	public void onNegativeClick(String tag, Bundle bundle) {
		// Nothing to do
	}
	@Override
	public View onCreateTitleView(String tag, Bundle bundle) {
        // Builds a custom title only for the two dialog tags this activity shows; any other tag,
        // or null, returns null. The layout is inflated into the activity's root view and the text
        // set on its alerttitle view.
        if (tag == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate( R.layout.marquee_title, (ViewGroup)findViewById( R.id.layout_root) );
        String title = null;
        if (tag.equals("dialog_wifi_failed")) {
        	title = getResources().getString(R.string.popTitle_NoWiFiAvailable);
        }else if (tag.equals("dialog_add_manualiplist")) {
            String hostAddress = null;
            String deviceName  = null;
            if (bundle != null) {
            	hostAddress = bundle.getString("bundle_source_ip");
                deviceName  = bundle.getString("bundle_devicename");
            }
            // The add-to-list title names the host in parentheses, prefixed by the device name
            // when the bundle has one; with no bundle the parentheses hold the text null.
            if (deviceName == null)
            {
                title = String.format(getResources().getString(R.string.popTitle_AddToManualIpList),
                						"("+hostAddress+")");
            }
            else
            {
                title = String.format(getResources().getString(R.string.popTitle_AddToManualIpList),
                						deviceName + "(" + hostAddress +")");
            }
        }
        else {
            return null;
        }

        TextView alertTitle = (TextView)( titleView.findViewById( R.id.alerttitle) );
        alertTitle.setText( title);
        return titleView;
	}
	@Override
	public View onCreateContentView(String tag, LayoutInflater inflater, Bundle bundle) {
		return null;
	}
	@Override
	public boolean onDialogKey(String tag, DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		return false;
	}
	/**
	 * Keeps the no-Wi-Fi dialog's interface so dismissWifiDialog can close it once Wi-Fi returns.
	 */
	@Override
	public void onDialogShown(String tag, DialogInterface dialogInterface) {
        if (tag != null) {
            if (tag.equals("dialog_wifi_failed")) {
                this.wifiCheckDialog = dialogInterface;
            }
        }
	}
	@Override
	public void onNeutralClick(String tag, Bundle bundle) {
		// Nothing to do
	}
	/**
	 * Unlike the other failures, this entry carries no reason and visible is false.
	 */
	@Override
	public void onParamsetMismatch(String svName, String hostAddress) {
		// Add devices to the list without productID/serialNo
		addDeviceEntry(svName, hostAddress, null, null, null, null, null, false);
		if (svName == null )
		{
			saveManualDevice(hostAddress, false, null, null, null, null);
		}
	}
	/**
	 * The reason text is the not-available label, " : ", the given reason, a space, then the mode
	 * label.
	 */
	@Override
	public void onRunModeFailed(String svName, String hostAddress, String notAvailableReason) {
		addDeviceEntry(svName, hostAddress, null, null, null, null,
				getResources().getString(R.string.label_NotAvailable)+" : "+notAvailableReason+" "+getResources().getString(R.string.label_Mode), true);
		if (svName == null )
		{
			saveManualDevice(hostAddress, false, null, null, null, null);
		}
	}
	/**
	 * Success path: the entry gets the device details and no reason, and a manual address is saved
	 * as available with those details, keeping its stored record current.
	 */
	@Override
	public void onSyncComplete(String svName, String hostAddress, String deviceName,
								String productName, String unitId, String serialNo) {
		addDeviceEntry(svName, hostAddress, deviceName, productName, unitId, serialNo, null, true);
		if (svName == null )
		{	
			saveManualDevice(hostAddress, true, deviceName, unitId, productName, serialNo);
		}
	}
	/**
	 * Handles Yes on the add-to-list dialog with values from the bundle built in the long-click
	 * handler; a missing bundle or host address saves nothing, and any other tag is ignored.
	 */
	@Override
	public void onPositiveClick(String tag, Bundle bundle) {
        if (tag == null) {
			return;
        }
		if (tag.equals("dialog_add_manualiplist")) {
			String hostAddress = null;
            boolean available = false;
            String deviceName = null;
            String productName = null;
            String unitId = null;
            String serialNo = null;
            if (bundle != null) {
                hostAddress = bundle.getString("bundle_source_ip");
                available   = bundle.getBoolean("bundle_available", false);
                deviceName  = bundle.getString("bundle_devicename");
                productName = bundle.getString("bundle_productname");
                unitId      = bundle.getString("bundle_unitid");
                serialNo    = bundle.getString("bundle_serialno");
            }
            if (hostAddress == null) {
            	return;
            }
			// Inserts or updates the record, then reports the outcome in a short toast.
			int result = saveManualDevice(hostAddress, available, deviceName, unitId, productName, serialNo);
			if (result == RESULT_REGISTERED) {
	            Toast.makeText(this.getApplicationContext(),
						getResources().getString(R.string.msg_Registered),
						Toast.LENGTH_SHORT).show();
			} else if (result == RESULT_FULL) {
	            Toast.makeText(this.getApplicationContext(),
						getResources().getString(R.string.msg_UpTo16Devices),
						Toast.LENGTH_SHORT).show();
			} else if (result == RESULT_FAILED) {
	            Toast.makeText(this.getApplicationContext(),
						getResources().getString(R.string.msg_FailedToRegister),
						Toast.LENGTH_SHORT).show();
			} else {
				return;
			}
        } 
	}
	/**
	 * Same handling and label as onEncodingError.
	 */
	@Override
	public void onPacketError(String svName, String hostAddress) {
		addDeviceEntry(svName, hostAddress, null, null, null, null, getResources().getString(R.string.label_NotConnected), true);
		if (svName == null )
		{
			saveManualDevice(hostAddress, false, null, null, null, null);
		}		
	}

	//--------------------------------------------------------------
	// Device list handling
	//--------------------------------------------------------------
	public void addDeviceEntry(final String svName, final String hostAddress, final String deviceName, final String productName, final String unitId, final String serialNo, final String reason, final boolean visible) {
		LOG.info("svName : " + svName);
		LOG.info("hostAddress : " + hostAddress);
		LOG.info("devName : " + deviceName);
		LOG.info("productname : " + productName);
		LOG.info("unitid : " + unitId);
		LOG.info("serialno : " + serialNo);
		LOG.info("notAvailableReason : " + reason);
		LOG.info("dcpExist : " + visible);
		// The DeviceInfo is built and filtered on the UI thread; the lists themselves are changed
		// under LIST_LOCK inside addDevice.
		runOnUiThread(new Runnable() {
            public void run() {
            	DeviceInfo serverInfo = new DeviceInfo (svName, deviceName, productName, unitId, hostAddress, serialNo, reason, visible);
				// Only entries whose getState() is 1 are listed; any other state is dropped
				// without touching the lists or the view.
				if(serverInfo.getState() == 1)
				{
					addDevice(serverInfo);
				}
            }
		});
	}	
    /**
     * Wires list clicks, builds the empty lists and adapter and takes the multicast lock;
     * discovery itself starts in onResume, which follows this in the lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        globals = (Globals) getApplication();

        // Prepare mDNS List panel
        listView = (ListView) findViewById(R.id.mdnslist);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DeviceInfo item = (DeviceInfo) listView.getItemAtPosition(position);
				// The stored keys take their values from the same getters that the long-click
				// handler puts in the add-to-list bundle: host from getHostAddress(), serial number
				// from getSerialNo(), and device name from getDeviceName().
				if (item.isAvailable()) {
					// Each click overwrites the shared login fields before EnterPasswordActivity
					// starts; onResume nulls them again when this screen returns without having
					// been backgrounded.
					SharedPreferences prefs = getSharedPreferences("lOgiNDevICeiNfO",MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("LoginScpHostIp",item.getHostAddress());
					editor.putString("LoginScpDeviceName",item.getDeviceName());
					editor.putString("LoginScpLabel",item.getLabel());
					editor.putString("LoginScpProductName",item.getModelName());
					editor.putString("LoginScpSerialNo",item.getSerialNo());
					editor.commit();
					Intent intent = new Intent(getApplicationContext(), EnterPasswordActivity.class);
					startActivity(intent);
				}
			}
        });
        listView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				DeviceInfo item = (DeviceInfo) listView.getItemAtPosition(position);
				// Only rows with a full unit id can be added, which by addDevice's filing means
				// rows from devicesWithId; the long press is consumed either way.
				if ((item == null) || (item.getFullUnitId() == null)) {
					return true;
				}
				synchronized(DB_LOCK) {
					DeviceDatabase2 dbHelper = new DeviceDatabase2( getApplicationContext() );
					// At 16 or more stored entries the add is refused before any dialog, and
					// saveManualDevice repeats the limit check when Yes is pressed. The listener
					// already runs on the UI thread, so runOnUiThread here shows the toast at
					// once.
					if( dbHelper.countEntries() >= 16 )
					{
						// count max
						LOG.info("count max");
						runOnUiThread(new Runnable() {
				            public void run() {
				            	Toast.makeText(getApplicationContext(),
				            			       getResources().getString(R.string.msg_UpTo16Devices),
				            			       Toast.LENGTH_SHORT).show();
				            }
				        });
					}
					else
					{
						// Confirmation Popup
						MessageDialogFragment.DialogBuilder builder = new MessageDialogFragment.DialogBuilder();
						// These bundle keys are read back in onCreateTitleView and
						// onPositiveClick; renaming one means changing all three places.
						Bundle bundle = new Bundle();
						bundle.putString("bundle_source_ip", item.getHostAddress());
						// Entries that are not available store just the address, marked
						// unavailable.
						if (item.isAvailable())
						{
							bundle.putBoolean("bundle_available", true);
							bundle.putString("bundle_devicename", item.getDeviceName());
							bundle.putString("bundle_productname", item.getModelName());
							bundle.putString("bundle_unitid", item.getUnitId());
							bundle.putString("bundle_serialno", item.getSerialNo());
						}
						else
						{
							bundle.putBoolean("bundle_available", false);
						}
						builder.setParams( bundle );
						builder.setPositiveText(DeviceSearchActivity.this.getResources().getString(R.string.btn_Yes));
				        builder.setNegativeText(DeviceSearchActivity.this.getResources().getString(R.string.btn_No));
				        builder.setMessage(DeviceSearchActivity.this.getResources().getString(R.string.msg_AreYouSureAdd));
				        builder.build().show( getSupportFragmentManager(), "dialog_add_manualiplist");
					}
					dbHelper.close();
				}
				return true;
			}
        });
        // Recreating the static lists here discards entries left by any earlier instance.
        devicesWithId = new ArrayList<DeviceInfo>();
        devicesWithoutId = new ArrayList<DeviceInfo>();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter = new DeviceListAdapter(inflater, getResources());
        listView.setAdapter(adapter);
        
        titleView = (TextView) findViewById(R.id.devsearchtitle);
        progressBar = (ProgressBar) findViewById(R.id.devSearchProgress);

        // If the lock or address lookup throws, the error is only logged and wifiAddress
        // stays null, and startDiscovery still passes it to DiscoveryTask.
        try {
			acquireMulticastLock();
		} catch (Exception e) {
			LOG.error("Exception:" + e.getLocalizedMessage());
		}

        // Button : Demo
        Button demoButton = (Button) findViewById(R.id.demobtn);
        demoButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) {
               Intent intent = new Intent(getApplicationContext(), WSServerActivity.class);
               SharedPreferences prefs = getSharedPreferences("lOgiNDevICeiNfO",MODE_PRIVATE);
               SharedPreferences.Editor editor = prefs.edit();
               // Demo mode clears host, product and serial, uses the demo label as device name,
               // and starts WSServerActivity instead of the password screen.
               editor.putString("LoginScpHostIp", null);
               editor.putString("LoginScpDeviceName",getResources().getString(R.string.label_Demo));
               editor.putString("LoginScpLabel","");
               editor.putString("LoginScpProductName",null);
               editor.putString("LoginScpSerialNo",null);
               editor.commit();
               intent.putExtra("ACCOUNTTYPE", 3);
               startActivity(intent);
           }
       });
        
        // Button : Manual IP List
        Button ipButton = (Button) findViewById(R.id.ipbtn);
        ipButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		Intent intent = new Intent(getApplicationContext(), ManualIpActivity.class);
                startActivity(intent);
        	}
        });
        
    }
    
    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item) {
        // The manual-list item opens ManualIpActivity; every item is reported handled by returning
        // true.
        super.onMenuItemSelected( featureId, item );
        switch( item.getItemId() ){
            case DeviceSearchActivity.MENU_MANUAL_IP_LIST:
                Intent intent = new Intent( getApplicationContext(), ManualIpActivity.class );
                startActivity(intent);
            default:
                break;
            
        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       boolean result = super.onCreateOptionsMenu(menu);
       // Adds the single manual-list entry, with the id handled in onMenuItemSelected.
       menu.add(android.view.Menu.NONE, DeviceSearchActivity.MENU_MANUAL_IP_LIST, 0, getResources().getString(R.string.btn_ManualIpList)).setIcon(R.drawable.wireless_dcp_settings);
       return result;
    }

    @Override
    protected void onDestroy() {
        if( listView != null ){
            listView.setAdapter(null);
            listView = null;
        }
        // Balances the single acquire from onCreate; the field stays null when the lock was never
        // created.
        if (multicastLock != null) {
            multicastLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Local receivers registered for this action are told the app is finishing before this
        // activity finishes.
        intent.setAction("com.dalratix.pa.wirelessdcp.app_finish");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    	finish();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The backgrounded flag is set in onStop when another app was on top. Coming back then restarts
        // from SplashActivity with the back stack cleared, and this instance finishes.
        if (globals.isBackgrounded()) {
           // Restart path: the splash screen starts with CLEAR_TOP, the flag is reset so the next
           // resume is normal, and this instance finishes. startDiscovery below still runs on this
           // path, as it sits outside the if.
           Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                   Intent.FLAG_ACTIVITY_CLEAR_TOP);
           startActivity(intent);
           globals.setBackgrounded(false);
           finish();
        }
        else
        {
        	// Normal path: every stored login field, the password included, is cleared so nothing
        	// from a previous selection survives.
        	SharedPreferences prefs = getSharedPreferences("lOgiNDevICeiNfO",MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("LoginScpPassword",null);
            editor.putString("LoginScpHostIp",null);
            editor.putString("LoginScpDeviceName",null);
            editor.putString("LoginScpLabel",null);
            editor.putString("LoginScpProductName",null);
            editor.putString("LoginScpSerialNo",null);
            editor.commit();

            // Initialize screen when app is switched
			progressBar.setVisibility(View.GONE);
			// Zero turns off the wait in stopSearch(false) until showSearchingTitle stamps a new
			// start time.
			searchStartTime = 0;
            
            // Clear previous devices handled
            clearDeviceLists();
        }
		// A new DiscoveryTask thread starts on every resume; onPause stops the previous one.
		startDiscovery();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // When another package's activity is on top at stop time the app counts as backgrounded,
        // which onResume turns into a restart from SplashActivity.
        if(!isOwnAppOnTop())
        {
            globals.setBackgrounded(true);
    	}
        super.onStop();
    }
    
    @Override
    public void onPause() {
    		// Stop the running task and drop it so serviceAdded stops forwarding, then reset the
    		// title and progress at once without the minimum wait.
    		if (null != discoveryTask){
    			discoveryTask.stop();
    			discoveryTask = null;
    		}
    		stopSearch(true);
    		super.onPause(); 
    }

    // Start the mDNS service browser and detect devices
    // in the WLAN where Wireless DCP works

    private void startDiscovery() {
		// Resolved services are filtered and either refresh a known entry or go to connectDevice;
		// added services are handed back to the task for resolution; removal events change
		// nothing.
		serviceListener = new ServiceListener() {
			@Override
            public void serviceResolved(ServiceEvent event) {
            	// Without at least one address there is nothing to connect to; only the first
            	// address is used below.
            	if(event.getInfo().getInetAddresses() == null || event.getInfo().getInetAddresses().length <= 0)
            	{
            		return;
            	}
                LOG.info("Service resolved: " + event.getInfo().getQualifiedName());
                LOG.info("      IP address: " + event.getInfo().getInetAddresses()[0].getHostAddress());
                LOG.info("            port: " + event.getInfo().getPort());
            	
            	Pattern pattern = Pattern.compile("^Y(...)-Yamaha-(.+)-......$");
                Matcher matcher = pattern.matcher(event.getName());
                // Service names that do not match the fixed naming pattern are ignored.
                if (!matcher.find() || !(matcher.groupCount() == 2))
                {
                	return;
                }
                String svIpAddr = event.getInfo().getInetAddresses()[0].getHostAddress();
                synchronized(LIST_LOCK) {
                    Iterator<DeviceInfo> it = devicesWithId.iterator();
    				while (it.hasNext())
    				{
    					DeviceInfo serverInfo = it.next();
    					// A known device is matched by comparing its full unit id with the service
    					// name. If hasReason() is true it is removed and connectDevice runs again;
    					// otherwise it is only marked ready so the onRefresh sweep keeps it.
    					// Either way the method returns without a second connectDevice.
    					if(serverInfo.getFullUnitId() != null && serverInfo.getFullUnitId().equals(event.getName()))
    					{
    						// Re-detect device
    	            		if(serverInfo.hasReason())
    	            		{
    	            			it.remove();
    	            			connectDevice(event.getName(), svIpAddr);
    	            		} else {
    	            			// Just set ready to true
    	            			// for detecting next time
    	            			serverInfo.setReady(true);
    	            		}
    	            		return;
    					}
    				}
                }
                // Unknown names always go to connectDevice; a repeated host is later replaced by
                // addDevice rather than listed twice.
                connectDevice(event.getName(), svIpAddr);
            }
            @Override
            public void serviceAdded(ServiceEvent event) {
                LOG.info(String.format("added (event =[%s])", event.toString()));
                LOG.info(String.format("added (name  =[%s])", event.getName()));
                LOG.info(String.format("added (type  =[%s])", event.getType()));
                // After onPause discoveryTask is null and added events are dropped.
                if(discoveryTask != null) {
	                // Found mDNS device with given service type, so
	                // forward the service type and name to receive DNS response
	                discoveryTask.requestServiceInfo(event.getType(), 
	                								 event.getName());
                }
            }
			@Override
            public void serviceRemoved(ServiceEvent event) {
            }
        };
    	// The task gets this activity, the listener built above and the Wi-Fi address, and runs on
    	// its own thread.
    	discoveryTask = new DiscoveryTask(this, serviceListener, wifiAddress);
        new Thread(discoveryTask).start();
    }

    /**
     * Asks ActivityManager for one running task and returns the package of its top activity;
     * isOwnAppOnTop compares that with this app's package.
     */
    private String getTopPackageName() {
        ActivityManager.RunningTaskInfo foregroundTaskInfo
        = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
        return foregroundTaskInfo.topActivity.getPackageName();
    }

    private boolean isOwnAppOnTop() {
        String topPackageName = getTopPackageName();
        if (getPackageName().equals(topPackageName)) {
            return true;
        }
        return false;
    }

    private boolean isWifiConnected() {
    	boolean ret = false;

    	// Looks only at the active network; a null result counts as not connected.
    	ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo wifiInfo = conn.getActiveNetworkInfo();
        if ((wifiInfo != null) && wifiInfo.isConnected()) {
        	ret = true;	
        	LOG.info("Wifi Connected");
        }else{
        	LOG.info("Wifi not Connected");
        }
        return ret;
    }

	// When start discovering devices, the title is updated and 
	// progress bar is shown
	private void showSearchingTitle() {
        // Posted so searchStartTime is stamped when the UI shows the progress bar.
        this.runOnUiThread(new Runnable() {
            public void run() {
            	LOG.info("START!!");
            	// Set current time for measuring search period
            	searchStartTime = System.currentTimeMillis();
            	titleView.setText(getResources().getString(R.string.actTitle_SearchingDevice));
    			progressBar.setVisibility(View.VISIBLE);
            }
        });
	}
	
	// Hides the progress bar and restores the title
	private void stopSearch(final boolean bSkipWait) {
		// bSkipWait true posts the reset at once, as in onPause. Otherwise the calling thread
		// sleeps until the bar has been visible for 700 ms: a start 200 ms ago gives diffTime 200
		// - 700 = -500 and a 500 ms sleep, while 900 ms ago gives +200 and no wait. Both paths
		// hide the bar, restore the title and rebuild the rows.
		Runnable runnable;
		if(bSkipWait)
		{
			runnable = new Runnable() {
				public void run() {
					LOG.info("All STOP !!");
					progressBar.setVisibility(View.GONE);
					titleView.setText(getResources().getString(R.string.actTitle_SelectDevice));
					refreshList();
				}
			};
		}
		else
		{
			if(searchStartTime != 0)
			{
				// Keep the progress shown for at least 700 ms
				long diffTime = System.currentTimeMillis() - searchStartTime;
				diffTime = diffTime - 700;
				LOG.info("diffTime:"+diffTime);
				if(diffTime < 0)
				{
					try {
						long waitTime = diffTime * -1;
						LOG.info("wait time:"+waitTime);
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			runnable = new Runnable() {
				public void run() {
					LOG.info("STOP !!");
					progressBar.setVisibility(View.GONE);
					titleView.setText(getResources().getString(R.string.actTitle_SelectDevice));
					refreshList();
				}
			};
		}
		runOnUiThread(runnable);
	}
	
	// Done for device search from functionality is finished
	private void stopDiscoveryUi() {
		stopSearch(false);
	}

	private void refreshList() {
        // The first visible row and its pixel offset are saved before notifying and reapplied
        // after, clamped to the new size: row 5 at offset -12 with only 3 rows left becomes row 2
        // at -12.
        final ListView listView2 = (ListView) findViewById(R.id.mdnslist);
        // Keep the scroll position while the list is refreshed
        int iIndex = listView2.getFirstVisiblePosition();      
        View vFirstChild = listView2.getChildAt(0);
        int iTopOffset = vFirstChild==null?0:vFirstChild.getTop();
        this.adapter.notifyDataSetChanged();
        int iCount = adapter.getCount();
        
        if( iCount == 0 ){
            listView2.setVisibility( View.INVISIBLE );
        }else{
            listView2.setVisibility( View.VISIBLE );
        }
        // An empty list is hidden and its position set to 0.
        if( iCount == 0 ){
            iIndex = 0;
        }else if( iIndex >= iCount ){
            iIndex = iCount - 1;
        }
        listView2.setSelectionFromTop( iIndex, iTopOffset); 
	}

	/**
	 * Empties both lists under LIST_LOCK, then posts a rebuild so the adapter snapshot drops its
	 * rows too; until that runs the adapter still shows the old rows.
	 */
	private void clearDeviceLists() {
		synchronized(LIST_LOCK)
		{
			Iterator<DeviceInfo> it = devicesWithId.iterator();
			while (it.hasNext())
			{
				it.next();
				it.remove();
			}
			it = devicesWithoutId.iterator();
			while (it.hasNext())
			{
				it.next();
				it.remove();
			}
		}
        DeviceSearchActivity.this.runOnUiThread(new Runnable() {
            public void run() {
            	refreshList();
            }
        });
	}

	/**
	 * Menu item id, equal to Menu.FIRST.
	 */
	private static final int MENU_MANUAL_IP_LIST    = (android.view.Menu.FIRST + 0);
	
	/********************************************************
	 * Methods to handle Multicast Lock
	 ********************************************************/
	protected void acquireMulticastLock() throws UnknownHostException {
		WifiManager wifiManager;
		
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		multicastLock = wifiManager.createMulticastLock("ShairPort");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
		
		// Get the address to be bound by JmDNS
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// getIpAddress returns the IPv4 address with its first octet in the lowest byte, so bytes
		// are taken low to high: 0x04030201 becomes the octets 1, 2, 3 and 4 in that order.
		int intaddr = wifiInfo.getIpAddress(); 	// 32bit integer
    	wifiAddress = InetAddress.getByAddress(new byte[]{
                (byte)(intaddr & 0xff), (byte)(intaddr >> 8 & 0xff),
                (byte)(intaddr >> 16 & 0xff), (byte)(intaddr >> 24 & 0xff) });
		LOG.info(String.format("found intaddr=%d, addr=%s", intaddr, wifiAddress.toString()));
	}
	
	protected void dismissWifiDialog() {
	    if ( wifiCheckDialog != null ) {
	        wifiCheckDialog.dismiss();
	        wifiCheckDialog = null;
	        LOG.info( "wifiCheckDialog dismiss" );
	    }
	}
	
	/**
	 * Database for manual ip list functionality
	 */
	private int saveManualDevice(String ipAddr, boolean available, String deviceName, String unitId, String productName, String serialNo) {
		// Inserts or updates the stored record for an address under DB_LOCK. The 16-entry limit
		// applies only to new addresses: with 16 stored, saving one already present still updates
		// it and returns RESULT_REGISTERED, while a new address returns RESULT_FULL. A -1 from
		// insert or update gives RESULT_FAILED. Failure callbacks pass available false and null
		// details to updateEntry.
		int ret = RESULT_FAILED;
		DeviceDatabase2 dbHelper;
        // DB_LOCK serialises every DeviceDatabase2 use in this class, including the long-click
        // check.
        synchronized(DB_LOCK) {
	        dbHelper = new DeviceDatabase2( getApplicationContext() );
	        if( dbHelper.findByIp( ipAddr ) == null ){
	            if( dbHelper.countEntries() >= 16 ){
	                ret = RESULT_FULL;
	            } else {
	                long result = dbHelper.insertEntry( new DeviceRecord( ipAddr, available, deviceName, unitId, productName , serialNo) );
	                if( result != -1 ){
	                	LOG.info("insertDB succeed:" + result);
	                	ret = RESULT_REGISTERED;
	                }
	                else {
	                	LOG.error("insertDB failed");
	                }
	            }
	        } else {
	        	long result = dbHelper.updateEntry( new DeviceRecord( ipAddr, available, deviceName, unitId, productName , serialNo ) );
	        	if( result != -1 ){
	        		LOG.info("updateDB succeed:" + result);
	        		ret = RESULT_REGISTERED;
	        	}
	        	else {
	        		LOG.error("updateDB failed");
	        	}
	        }

	        dbHelper.findByIp( ipAddr );
	        dbHelper.close();
        }
        return ret;
	}
	
	/**********************************************
	 * Device Adapter class : BaseAdapter
	 **********************************************/
	private static class DeviceListAdapter extends BaseAdapter {
		/**
		 * Row positions index this snapshot, and getItemId returns the position itself.
		 */
		private ArrayList<DeviceInfo> items;

		private LayoutInflater inflater;
		private Resources resources;

		public DeviceListAdapter(LayoutInflater inflater, Resources resources) {
			this.inflater = inflater;
			this.resources = resources;
			items = new ArrayList<DeviceInfo>();
		}
		public boolean hasServerIp(String svIpAddr)
		{
			// A null address never matches. Matching compares against getHostAddress() of
			// devicesWithoutId entries.
			if(svIpAddr == null)
			{
				return false;
			}
			boolean bExist = false;
			// notifyDataSetChanged already holds LIST_LOCK when it calls this; Java monitors are
			// reentrant, so taking it again does not block.
			synchronized(LIST_LOCK)
			{
				for (DeviceInfo info : devicesWithoutId){
					if (!svIpAddr.equals(info.getHostAddress())){
						continue;
					}
					bExist = true;
					break;
				}
			}
			return bExist;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder stored as the view's tag; new rows inflate
			// device_list_2item and store one.
			View view = convertView;
			ViewHolder holder;
			DeviceInfo item = (DeviceInfo) getItem(position);
			if( item == null ){
	            return view;
			}
			if( view == null ){
	            view = inflater.inflate( R.layout.device_list_2item, null);
	
	            holder = new ViewHolder();
	            holder.mainText = (TextView) view.findViewById(R.id.mainTag);
	            holder.subText = (TextView) view.findViewById(R.id.subTag);
	            view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}

			// Available rows show the device name in the main font size, others the reason text in
			// the warning size; the label always fills the second line.
			if(item.isAvailable())
			{
				holder.mainText.setText(item.getDeviceName());
				holder.mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.custom_list_main_font_size));
			}
			else
			{
				holder.mainText.setText(item.getReason());
				holder.mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.custom_list_warning_font_size));			
			}
			holder.subText.setText(item.getLabel());
			holder.subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.custom_list_sub_font_size));
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only rows whose isAvailable() is true can be selected. onItemClick repeats the
			// same test.
			boolean isEnabled = false;

			DeviceInfo item = (DeviceInfo) getItem(position);
			if(item != null)
			{
				if(item.isAvailable())
				{
					isEnabled = true;
				}
			}
			return isEnabled;
		}

		@Override
        public void notifyDataSetChanged() {
            ArrayList<DeviceInfo> enabledWithoutIdList = new ArrayList<DeviceInfo>();
            ArrayList<DeviceInfo> disabledWithoutIdList = new ArrayList<DeviceInfo>();
            ArrayList<DeviceInfo> enabledWithIdList = new ArrayList<DeviceInfo>();
            ArrayList<DeviceInfo> disabledWithIdList = new ArrayList<DeviceInfo>();
			// The adapter's own items list is rebuilt as a snapshot under LIST_LOCK, so getCount
			// and getView never touch the shared lists. Row order is enabled without id, enabled
			// with id, disabled without id, then disabled with id, and each group is sorted
			// with VersionComparator.
			synchronized(LIST_LOCK)
			{
				items.clear();
				// A devicesWithId entry is hidden when its host also appears in devicesWithoutId,
				// so that device shows once, as the entry without id; entries whose isListable()
				// is false are hidden in both lists.
				for (DeviceInfo info : devicesWithId)
				{
					// Skip devices that are also in the manual list
					if(this.hasServerIp(info.getHostAddress()) || !info.isListable())
					{
						continue;
					}
					if(info.isAvailable()){
						enabledWithIdList.add(info);
						continue;
					}
					disabledWithIdList.add(info);
				}
				
				Collections.sort(enabledWithIdList, new VersionComparator());
				Collections.sort(disabledWithIdList, new VersionComparator());

				for(DeviceInfo info : devicesWithoutId)
				{
					if(info.isListable())
					{
						if(info.isAvailable()){
							enabledWithoutIdList.add(info);
							continue;
						}
						disabledWithoutIdList.add(info);
					}
				}
				
				Collections.sort(enabledWithoutIdList, new VersionComparator());
				Collections.sort(disabledWithoutIdList, new VersionComparator());
				
				items.addAll(enabledWithoutIdList);
				items.addAll(enabledWithIdList);
				items.addAll(disabledWithoutIdList);
				items.addAll(disabledWithIdList);
			}
            // The base call makes the ListView redraw from the new snapshot; refreshList is the
            // caller here.
            super.notifyDataSetChanged();
		}
	}

	/**
	 * Row views cached per recycled row by getView.
	 */
	static class ViewHolder {
		TextView mainText;
		TextView subText;
	}
//-------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void reconnectManualDevices() {
		// Walks the stored entries by index under DB_LOCK, taking LIST_LOCK inside for each check.
		// An address goes to connectDevice unless devicesWithoutId already lists it with no
		// reason: absent or failed entries are retried, good ones left alone. The null service
		// name makes the result callbacks write the record back.
		DeviceDatabase2 dbHelper;
		synchronized(DB_LOCK) {
			dbHelper = new DeviceDatabase2( getApplicationContext() );

			int countEntries = dbHelper.countEntries();
			LOG.info("");
			for (int i = 0; i < countEntries; i++) {
				DeviceRecord ipInfo = dbHelper.getEntry(i);
				String ipAddr = ipInfo.getAddress();
				LOG.info("Count  : " + i);
				LOG.info("ipAddr : " + ipAddr);
				boolean bReadd = true;
				synchronized(LIST_LOCK)
				{
					for (DeviceInfo deviceListItem : devicesWithoutId) {
						if ((deviceListItem.getHostAddress() != null)
								&& (deviceListItem.getHostAddress().equals(ipAddr))) 
						{
							bReadd = deviceListItem.hasReason();
							break;
						}
					}
				}
				if(bReadd)
				{
					// Re-detect manually added device
					connectDevice(null, ipAddr);
				}
			}
			dbHelper.close();
		}
	}
	private void connectDevice(String svName, String svIpAddr) {
		// No reference is kept here; results come back through the callback methods above.
		new WeakCallbackForwarder(this, svName, svIpAddr);
	}
	private void addDevice(DeviceInfo serverInfo) {
		LOG.info("product  : " + serverInfo.getModelName());
		LOG.info("serialno : " + serverInfo.getSerialNo());
		boolean bExist = false;
		// Identity is getHostAddress() within the list chosen by whether a full unit id is present.
		// An existing match is replaced by removing every entry with that value and appending the
		// new one.
		DeviceInfo existingDevice = findExistingDevice(serverInfo);
		if (existingDevice != null)
		{
			bExist = true;
		}
		synchronized(LIST_LOCK)
		{
			ArrayList<DeviceInfo> list;
			if (!bExist)
			{
				LOG.info("insert info");
				if (serverInfo.getFullUnitId() != null){
					list = devicesWithId;
				} else {
					list = devicesWithoutId;
				}
			}
			else
			{
				LOG.info("update device status product : " + serverInfo.getModelName());
				LOG.info("update device status serialno: " + serverInfo.getSerialNo());
				if(serverInfo.getFullUnitId() != null)
				{
					list = devicesWithId;
					Iterator<DeviceInfo> it = devicesWithId.iterator();
					while (it.hasNext())
					{
						DeviceInfo info = it.next();
						if(info.getHostAddress() == null || !info.getHostAddress().equals(serverInfo.getHostAddress())){
							continue;
						}
						it.remove();
					}
				}
				else
				{
					list = devicesWithoutId;
					Iterator<DeviceInfo> it = devicesWithoutId.iterator();
					while (it.hasNext())
					{
						DeviceInfo info = it.next();
						if(info.getHostAddress() == null || !info.getHostAddress().equals(serverInfo.getHostAddress())){
							continue;
						}
						it.remove();
					}
					if(serverInfo.getFullUnitId() != null)
					{
						list = devicesWithId;
					} else {
						list = devicesWithoutId;
					}
				}
			}
			list.add(serverInfo);
		}
		// Every add or replace posts a rebuild of the adapter snapshot.
		runOnUiThread(new Runnable() {
            public void run() {
            	refreshList();
            }
        });
	}
	
	/**
	 * Searches only the list that matches whether sinfo has a full unit id, comparing host
	 * addresses; the first match is returned, and entries with a null host never match.
	 */
	private DeviceInfo findExistingDevice(DeviceInfo sinfo) {
		if (sinfo == null) {
			LOG.info("sinfo null");
			return null;
		}
		synchronized(LIST_LOCK)
		{
			if (sinfo.getFullUnitId() != null) {
				Iterator<DeviceInfo> it = devicesWithId.iterator();
				while (it.hasNext()) {
					DeviceInfo info = it.next();
					if(info.getHostAddress() == null || !info.getHostAddress().equals(sinfo.getHostAddress())){
						continue;
					}
					LOG.info("server ip : " + sinfo.getHostAddress());
					return info;
				}
			} else {
				for (DeviceInfo info : devicesWithoutId) {
					if(info.getHostAddress() == null || !info.getHostAddress().equals(sinfo.getHostAddress())){
						continue;
					}
					LOG.info("server ip : " + sinfo.getHostAddress());
					return info;
				}
			}
		}
		return null;
	}
}
