/*
 * Hosts one style fragment for a page of eight controller indices, inside a RelativeLayout added
 * at run time to the inflated layout, and passes values both ways between that fragment and the
 * device. showStyleFragment picks the fragment class from styleMode and type. attachStyleArgs
 * fills its arguments from the device's player cache for the current page and registers this
 * fragment as its listener. User changes come back through onValueChanged and go out as a set
 * command on a new thread, while device replies to that command are mapped back to page-local
 * indices in handleDeviceResponse. Magnetic-field sensor events serve as a poll for display
 * rotation, and a rotation change rebuilds the current fragment.
 */
package com.dalratix.pa.wirelessdcp;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import app.scp.log.Logger;

import java.util.ArrayList;

public class ControllerFragment extends android.support.v4.app.Fragment implements ValueListener, SensorEventListener {
	private static Logger log = new Logger("ControllerFragment", true);

	private ViewGroup rootView = null;
	RelativeLayout container;
	private SensorManager sensorManager;
	/**
	 * -1 until the first sensor event records the display rotation.
	 */
	private int lastRotation = -1;
	/**
	 * Page number; each page covers eight global indices.
	 */
	private int pageIndex = 0;
	private int controllerIndex = 0;
	/**
	 * Last shown type, mode and action, reused to rebuild the fragment after a rotation.
	 */
	private int styleType = 0;
	private int styleMode;
	private int styleAction;
	private DeviceClient device = null;
	/**
	 * Fragment last committed into the container; null until showStyleFragment succeeds.
	 */
	private StyleFragmentBase currentFragment = null;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	public void setDevice(DeviceClient theDevice){
		device = theDevice;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    rootView = (ViewGroup)inflater.inflate(R.layout.fragment_controller, container, false);
		// The container gets a generated id so that child fragment transactions can target it.
		this.container = new RelativeLayout(rootView.getContext());
		this.container.setId(View.generateViewId());
		rootView.addView(this.container);
		return rootView;	
	}
	
	/**
	 * currentFragment must be a CompositeStyleFragment or null, or the cast throws; with null,
	 * nothing happens. isEnable picks an enabled child or a StyleB12Fragment, which gets index as
	 * its style action.
	 */
	public void updateStyleFragment(boolean isEnable, int index, boolean animate) {
		CompositeStyleFragment composite = (CompositeStyleFragment)currentFragment;
		if (composite != null) {
			StyleFragmentBase newFragment = null;
			if (isEnable) 
				newFragment = new EnabledStyleFragment();
			else 
				newFragment = new StyleB12Fragment();
			
			attachStyleArgs(newFragment, index);				

			composite.switchTo(isEnable, index, animate, newFragment);
		}
	}
	
	public void onStyleSelected(int styleAction){
	}
	
	/**
	 * styleMode 1 picks a set fragment for types 0–4, and styleMode 2 picks a single style for
	 * types 0–4, where type 0 is a composite with an enabled child. Any other combination replaces
	 * nothing and keeps the recorded state.
	 */
	public void showStyleFragment(int type,int styleMode,int styleAction){
		try {
			StyleFragmentBase newFragment = null;
			if (styleMode == 1) {
				if (type == 0) 
					newFragment = new StyleA1Fragment();
				else if (type == 1) 
					newFragment = new StyleA2Fragment();
				else if (type == 2)
					newFragment = new StyleA3Fragment();
				else if (type == 3)
					newFragment = new StyleA4Fragment();
				else if (type == 4)
					newFragment = new StyleA5Fragment();
			} else if (styleMode == 2) {
				if (type == 0) {
					newFragment = new CompositeStyleFragment();
					EnabledStyleFragment childFragment = new EnabledStyleFragment();
					attachStyleArgs(childFragment, styleAction);
			        ((CompositeStyleFragment)newFragment).setChildFragment(childFragment);					
				} else if (type == 1) {
					newFragment = new SliderStyleFragment();					
				} else if (type == 2) {
					newFragment = new KnobStyleFragment();
				} else if (type == 3)
					newFragment = new RotateStyleFragment();
				else if (type == 4)
					newFragment = new StyleDemoFragment();
			}

			// Only a recognised mode and type commit a replacement and update the recorded state.
			if (newFragment != null) {
				attachStyleArgs(newFragment, styleAction);				

				android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(container.getId(), newFragment);
				ft.commit();	
				currentFragment = newFragment;
				styleType = type;
				this.styleMode = styleMode;
				this.styleAction = styleAction;
			}
		}catch(Exception e){
			// Any failure, such as a null device inside attachStyleArgs, is logged, and the
			// previous fragment stays because commit was not reached.
			log.error(e.getMessage());
		}			
	}
	
	@Override
	public void onValueChanged(int indexInPage, int valueIndex) {
		// indexInPage 3 on page 2 is sent as global index 19.
		sendIndexValue(toGlobalIndex(indexInPage), valueIndex);		
	}
	
	private void sendIndexValue(final int indexNum,final int valueNum){
		// Commands go out only outside demo mode, the opposite of the value passed as "DEMO". send2
		// runs on a new thread, off the caller's thread.
		if(device != null && !device.getPlayerCache().isDemoMode()){
			// Kept for the thread, as clearReferences may clear the field before it runs.
			final DeviceClient client = device;
			(new Thread(new Runnable() {
				@Override
				public void run() {
					// Global index 19 with value 5 gives "set MTX:Dcp_Index_Val 0 19 5 " followed
					// by a real newline.
					String command = "set MTX:Dcp_Index_Val 0 " + indexNum +" "  +  valueNum + " \n";
					client.send2(command);					
				}
			})).start();			
		}	
	}
	
	private String unescapeDeviceText(String text) {
        // Three literal replaces in this order: backslash-quote to quote, backslash-double-quote
        // to double quote, then a doubled backslash to a single one.
        return text.replace( "\\\'", "\'" ).replace( "\\\"", "\"" ).replace( "\\\\", "\\" );
    }
	
	private ArrayList<String> parseIndexList(String text) {
		ArrayList<String> oArrayList = new ArrayList<>();
		int start = text.indexOf("IndexNumAssignments");
		int tokenIndex = 1;

		// The keyword is removed and the space-separated tokens from index 1 are collected until
		// one is exactly a backslash followed by n. The loop has no other bound, so the text must
		// contain that token. "IndexValues 10 20 \n", with a literal backslash-n, splits to "",
		// "10", "20", "\n" and gives [10, 20].
		if (start != -1) {
			String[] targetText = unescapeDeviceText(text.replace("IndexNumAssignments", "")).split(" ");
			for (; !targetText[tokenIndex].equals("\\n"); tokenIndex++) {
				oArrayList.add(targetText[tokenIndex]);
			}
		} else if (text.indexOf("IndexPrmTypes") != -1) {
			String[] targetText = unescapeDeviceText(text.replace("IndexPrmTypes", "")).split(" ");
			for (; !targetText[tokenIndex].equals("\\n"); tokenIndex++) {
				oArrayList.add(targetText[tokenIndex]);
			}
		} else if (text.indexOf("IndexValues") != -1) {
			String[] targetText = unescapeDeviceText(text.replace("IndexValues", "")).split(" ");
			for (; !targetText[tokenIndex].equals("\\n"); tokenIndex++) {
				oArrayList.add(targetText[tokenIndex]);
			}
		} else if (text.indexOf("IndexName") != -1) {
			// Names are split into lines on a literal backslash-n. Each line keeps everything
			// after its second space, spaces included, so "0 1 Main Out" gives "Main Out". Lines
			// with fewer than three fields are skipped.
			String[] targetLine = unescapeDeviceText(text.replace("IndexName", "")).split("\\\\n");
			for (int i = 0; i < targetLine.length; i++) {
				String[] targetText = targetLine[i].split(" ", 3);
				if (3 <= targetText.length) {
					oArrayList.add(targetText[2]);
				}
			}
		}
		// Empty when no keyword matches.
		return oArrayList;
	}

	
	/**
	 * Needs a non-null device. An existing argument bundle is reused, so keys set elsewhere
	 * survive, while the five keys below are overwritten.
	 */
	private void attachStyleArgs(StyleFragmentBase fragment, int styleAction) {
		ArrayList<String> indexParamTypesList = parseIndexList(device.getPlayerCache().getIndexParamTypes(pageIndex));
		ArrayList<String> indexValuesList = parseIndexList(device.getPlayerCache().getIndexValues(pageIndex));
		ArrayList<String> indexNameList = parseIndexList(device.getPlayerCache().getIndexNames(pageIndex));
		boolean isDemo = device.getPlayerCache().isDemoMode();
		
        Bundle bundle = fragment.getArguments();

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putBoolean("DEMO", isDemo);
        bundle.putInt("STYLEACTION", styleAction);
        bundle.putStringArrayList("VALUES", indexValuesList);
        bundle.putStringArrayList("NAMES", indexNameList);
		bundle.putStringArrayList("PARAMTYPES", indexParamTypesList);
		

        fragment.setArguments(bundle);
        // Routes the child's onValueChanged calls to this fragment.
        fragment.setListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getArguments();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	public void handleDeviceResponse(String str){
		// The index is read from the fifth space-separated token and the value from the sixth. On
		// page 1, global index 11 goes to local 3, while 5 is outside the page and is dropped. Bad
		// numbers, short input or a null current fragment are caught and logged.
		if(str.indexOf("set MTX:Dcp_Index_Val") != -1){
			String[] split = str.split(" ");
			try{
				int index = Integer.parseInt((split[4]));
				String val = split[5];
				int localIndex = toLocalIndex(index);
				if(localIndex != -1) {
					currentFragment.dispatchStatus(localIndex, val);				
				}
			}catch(Exception e){
				log.debug(e.getMessage());
			}
		}
	}
	
	public void refreshValues(){
		if(device==null) return;
		
		// Values are handed over by list position, so position i is page-local index i.
		ArrayList<String> indexValuesList = parseIndexList(device.getPlayerCache().getIndexValues(pageIndex));
		if(currentFragment == null) return;
				
		for (int i = 0; i < indexValuesList.size(); i++) {
			currentFragment.onStatus(i, indexValuesList.get(i));
		}

	}
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(getActivity()!=null && getActivity().getWindowManager()!=null && getActivity().getWindowManager().getDefaultDisplay()!=null){
			int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
			// The first event only records the rotation; later events rebuild the fragment only
			// when the rotation differs.
			if(lastRotation == -1) {
				lastRotation = rotation;
			} else if(lastRotation != rotation){
				lastRotation = rotation;
				refreshStyleFragment();
			}			
		}
	}

	private void refreshStyleFragment() {

		if(currentFragment==null) return;
		// A composite showing its disabled child is rebuilt through updateStyleFragment rather than
		// showStyleFragment.
		if(currentFragment instanceof CompositeStyleFragment && ((CompositeStyleFragment)currentFragment).getChildFragment().getClass() == StyleB12Fragment.class){
			updateStyleFragment(false, styleAction, false);
			return;
		}
		showStyleFragment(styleType,styleMode,styleAction);	
	}	

	private int toGlobalIndex(int indexInPage) {
		// Page 2 and local 3 give 19.
		return indexInPage + pageIndex * 8;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setControllerIndex(int controllerIndex) {
		this.controllerIndex = controllerIndex;
	}
	
	private int toLocalIndex(int globalIndex) {
		if(!isInPageRange(globalIndex)) {
			return -1;
		}			
		// On page 1, global indices 8 to 15 map to 0 to 7, and anything else gives -1.
		return globalIndex - pageIndex * 8;
	}

	private boolean isInPageRange(int globalIndex) {
		int localIndex = globalIndex - pageIndex * 8;
		return localIndex >= 0 && localIndex < 8;
	}

	@Override
	public void onResume(){
		super.onResume();
		
		Activity activity = getActivity();
		getActivity();
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
       
		// sensor events are only used to poll for display rotation changes
		for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
			// Each magnetic-field sensor found is registered at the UI rate.
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Null when onResume never ran.
		if(sensorManager!=null){
			sensorManager.unregisterListener(this);			
		}		
	}
	
	public void clearReferences(){
		// Once cleared, sendIndexValue and refreshValues do nothing, and showStyleFragment logs an
		// exception instead of committing.
		if(device != null)
			device = null;
		if(container != null){
			container = null;
		}
	}
}
