/*
 * Shows the now-playing directory and song, transport and play-mode buttons, and a list of titles
 * with the current one marked. Clicks are forwarded to the hosting activity through
 * PlayerNowFragmentCallbacks. The title list and its adapter are static, so they outlive a
 * fragment instance. The host pushes data in through setNowPlaying, updatePlayerList,
 * updatePlayState and updatePlayMode. A list update refreshes the adapter, which posts
 * RestoreSelectionTask and then LogVisibleTask to scroll the list and report its visible range.
 * releaseViews drops the static list and adapter, so the next update rebuilds them.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.scp.log.Logger;

import java.util.ArrayList;

public class PlayerNowFragment extends ListFragment {

	static Logger log = new Logger("PlayerNowFragment", true);
	
	/**
	 * Rebuilt on each updatePlayerList call. The adapter reads this field directly, so getCount
	 * and getView see its latest contents.
	 */
	private static ArrayList<NamedFlag> playerList = null;
	/**
	 * Created lazily by updatePlayerList or onActivityCreated, whichever runs first, and bound to
	 * the ListView of the fragment that created it.
	 */
	private static PlayerListAdapter adapter = null;
	
	/**
	 * Makes the first non-empty load of this instance pass -9 to refreshAndSelect; later loads
	 * pass 9.
	 */
	private boolean loadedOnce = false;
	
	private ViewGroup container;
	/**
	 * Kept from onCreateView because the adapter is built later, in onActivityCreated or
	 * updatePlayerList, and inflates its rows with it.
	 */
	private LayoutInflater inflater;
	/**
	 * Static so the adapter and the posted tasks, which hold no fragment reference, can reach it.
	 * Each onAttach overwrites it, with null when the host does not implement the interface, and
	 * onDetach clears it while it still is the detaching host.
	 */
	static PlayerNowFragmentCallbacks callbacks;
	
	// nowplayingframe
	private TextView fileText = null;
	private TextView directoryText = null;
	private ImageView playStatusIcon = null;
	
	// btn frame
	private ImageView playModeButton = null;
	private ImageView previousButton = null;
	private ImageView stopButton = null;
	private ImageView playButton = null;
	private ImageView nextButton = null;

	/**
	 * updatePlayState stores only 1, 2 or 3. The play button's click reads this value to choose
	 * between commands 3 and 2.
	 */
	private int playState = 1; // stop
	/**
	 * Holds 1 to 5 and is set only by updatePlayMode. The mode button reads it to request the next
	 * mode but does not change it.
	 */
	private int playMode = 1; // oncestop
	
	private View rootView = null;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = container;
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.playernowplayingfragment, container, false);
		if(playerList == null)
			playerList = new ArrayList<NamedFlag>();
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		PlayerNowFragmentCallbacks callbacks;
        // A host that lacks the interface is logged and stores null, overwriting any earlier host.
        if (!(context instanceof PlayerNowFragmentCallbacks)) {
        	callbacks = null;
            log.error("activity does not implemented PlayerNowFragmentCallbacks.");
        }
        else
        	callbacks = (PlayerNowFragmentCallbacks) context;
        
        PlayerNowFragment.callbacks = callbacks;
	}

	@Override
	public void onDetach() {
		// Dropped only while it is this host, as a newer instance may have attached since.
		if (callbacks == getActivity()) {
			callbacks = null;
		}
		super.onDetach();
	}
	
	public void setNowPlaying(String directory, String songName) {
		// Null gives an empty label, an empty string gives the label_Root resource text, and
		// anything else shows the directory as given.
		if(directory == null)
			directoryText.setText("");
		else if(directory.length() != 0)
			directoryText.setText(directory);
		else
			directoryText.setText(getActivity().getResources().getString(R.string.label_Root));
		
		fileText.setText(songName);
	}

	public void setPlayerList(ArrayList<TextHolder> list, int pos) {
		updatePlayerList(list, pos, true);
	}

	/**
	 * Marks only the entry at pos as selected, so a pos outside 0..size-1 marks none. For example,
	 * three titles with pos 1 give false, true, false. The adapter is created here if needed,
	 * which relies on inflater having been set by onCreateView.
	 */
	public void updatePlayerList(ArrayList<TextHolder> list, int pos, boolean scroll) {
		
		if(adapter == null){
			adapter = new PlayerListAdapter(inflater, getResources(), getActivity(), getListView());
		}
		
		if(playerList == null)
			playerList = new ArrayList<NamedFlag>();
		
		playerList.clear();

		int totalCount = list.size();
		
		for (int index = 0; index < totalCount; index++) {
			TextHolder text = list.get(index);
			log.debug("  file title add to playerArr : " + text.getTitle() + " index : " + index);
			if(index == pos){
				playerList.add(new NamedFlag(text.getTitle(), true));
			}
			else{
				playerList.add(new NamedFlag(text.getTitle(), false));
			}
		}
		
		// An empty list still refreshes the adapter, so the list view ends up with no rows.
		if(playerList.size() == 0){
			log.debug( "playercount 0");
			adapter.refreshAndSelect(pos, -9, scroll);
			return;
		}
		else{
			// loadedOnce belongs to this instance, while the adapter is shared.
			if(false == loadedOnce){
				loadedOnce = true;
				adapter.refreshAndSelect(pos, -9, scroll);
		    }
			else
				adapter.refreshAndSelect(pos, 9, scroll);
		}	    
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(adapter == null) {
			adapter = new PlayerListAdapter(inflater, getResources(), getActivity(), getListView());
		}
		
		getListView().setAdapter(adapter);
		getListView().setVerticalFadingEdgeEnabled(false);
		
		// These views are looked up in the whole activity rather than in rootView. The activity's
		// layout must therefore contain them by the time onActivityCreated runs.
		directoryText = (TextView) getActivity().findViewById(R.id.nowplaying_directory_text);
		fileText = (TextView) getActivity().findViewById(R.id.nowplaying_file_text);
		playStatusIcon = (ImageView) getActivity().findViewById(R.id.lcd_play_status);
		
		previousButton = (ImageView) getActivity().findViewById(R.id.sdpreviousbtn);
		// Transport command 4 comes from the previous button, 1 from stop and 5 from next.
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callbacks.onTransportCommand(4);
			}
		});
		
		stopButton = (ImageView)getActivity().findViewById(R.id.sdstopbtn);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callbacks.onTransportCommand(1);
			}
		});
		
		playButton = (ImageView) getActivity().findViewById(R.id.sdplaybtn);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends command 3 while the last reported state is 2, and 2 otherwise. The button
				// only asks; its image changes when the host calls updatePlayState.
				if(playState == 2){
					callbacks.onTransportCommand(3);
				}
				else{
					callbacks.onTransportCommand(2);
				}
			}
		});
		
		nextButton = (ImageView) getActivity().findViewById(R.id.sdnextbtn);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callbacks.onTransportCommand(5);
			}
		});

		playModeButton = (ImageView) getActivity().findViewById(R.id.sdplaymodebtn);
		playModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Requests the mode after the current one: 1 to 2, 2 to 3, 3 to 4, 4 to 5, and any
				// other value, 5 included, back to 1. playMode itself changes only when the host
				// confirms through updatePlayMode.
				switch(playMode){
				case 1:
					callbacks.onPlayModeChanged(2);
					break;
				case 2:
					callbacks.onPlayModeChanged(3);
					break;
				case 3:
					callbacks.onPlayModeChanged(4);
					break;
				case 4:
					callbacks.onPlayModeChanged(5);
					break;
				default:
					callbacks.onPlayModeChanged(1);
					break;
				}
			}
		});

	}

	/**
	 * Any state other than 2 or 3 is stored as 1 and clears the status icon. State 2 puts the
	 * btnpauselabel image on the play button; state 3 puts btnplaylabel there with the pause
	 * indicator.
	 */
	public void updatePlayState(int state) {
		if(state == 2){
			playState = 2;
			playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btnpauselabel));
			playStatusIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_play_indicator));
		}
		else if(state == 3){
			playState = 3;
			playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btnplaylabel));
			playStatusIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_pause_indicator));
		}
		else{
			playState = 1;
			playButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.btnplaylabel));
			playStatusIcon.setImageDrawable(null);
		}
	}
	
	/**
	 * Unknown modes fall back to 1, the same wrap the mode button's click handler uses.
	 */
	public void updatePlayMode(int mode) {
		if(mode == 3){
			playMode = 3;
			playModeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.modeallstoplabel));
		}
		else if(mode == 4){
			playMode = 4;
			playModeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.modeallrepeatlabel));
		}
		else if(mode == 2){
			playMode = 2;
			playModeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.modeonerepeatlabel));
		}
		else if(mode == 5){
			playMode = 5;
			playModeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.modeshufflelabel));
		}
		else{
			playMode = 1;
			playModeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.modeonestoplabel));
		}
	}
	
	/**
	 * Unbinds the list, drops the static adapter and title list, and removes the button listeners.
	 * The next updatePlayerList then builds a new adapter and list. The list view and the buttons
	 * must still exist when this runs.
	 */
	public void releaseViews() {
		getListView().setAdapter(null);
	    if(null != adapter) {
	        adapter = null;
	    }

	    if(null != playerList) {
	        playerList.clear();
	        playerList = null;
	    }

	    playButton.setOnClickListener(null);
	    previousButton.setOnClickListener(null);
	    stopButton.setOnClickListener(null);
	    nextButton.setOnClickListener(null);
	    playModeButton.setOnClickListener(null);
	    
	    getListView().post(null);
	}
	
	public void setStyle(int style){
		// Style 1 selects back_style_a_l, and any other value selects back_style_b_l.
		getView().setBackgroundResource((style == 1) ? R.drawable.back_style_a_l : R.drawable.back_style_b_l);
	}
	
	public interface PlayerNowFragmentCallbacks {
		void onPlayerSelected(int index);
		void onPlayModeChanged(int mode);
		void onTransportCommand(int command);
		/**
		 * start is the first visible position and count is the number of rows shown, as computed
		 * by LogVisibleTask or by the scroll listener.
		 */
		void onVisibleRange(int start, int count);
 	}
	
	/**
	 * Stored in each row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView label;
		ImageView icon;
		ImageView selectedIcon;
	}
	
	static class PlayerListAdapter extends BaseAdapter {
		private Context context;

		private LayoutInflater inflater;

		private ListView listView;
		
		private Resources resources;
		
		public PlayerListAdapter(LayoutInflater inflater, Resources resources, Context context, ListView listView) {
			this.inflater = inflater;
			this.resources = resources;
			this.context = context;
			this.listView = listView;
		}

		/**
		 * Installs a new scroll listener on each call, replacing the previous one; it reports the
		 * visible range once scrolling stops. It then notifies the shared static adapter and posts
		 * RestoreSelectionTask, so the optional scroll to pos runs in a later message on the
		 * list's thread, after this call has returned.
		 */
		private void refreshAndSelect(final int pos, int offset, final boolean scroll) {
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					return;	
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Reported when scrolling settles, using the child count as the number of
					// visible rows.
					if(scrollState == SCROLL_STATE_IDLE) {
				        int startIndex  = view.getFirstVisiblePosition();  
				        int count  = view.getChildCount();
				        log.debug("onScrollStateChanged count : " + count);
				        if(callbacks != null)
				        callbacks.onVisibleRange(startIndex,count);
				    } 			
				}
			});
			
			// 현재 선택된 곡이 선두로 오도록 displayPosition을 변경한다.
			listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			
			adapter.notifyDataSetChanged();
			
			listView.post(new RestoreSelectionTask(this, scroll, listView, pos));
		}
		
		@Override
		public int getCount() {
			return playerList.size();
		}

		@Override
		public Object getItem(int position) {
			return playerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			
			NamedFlag item = (NamedFlag) getItem(position);
			
			if(item != null) {

				if (convertView == null) {
					convertView = inflater.inflate(R.layout.player_list_item, null);
					holder = new ViewHolder();
					holder.label = (TextView) convertView.findViewById(R.id.playerItemText);
					holder.icon = (ImageView) convertView.findViewById(R.id.playerItemImage);
					holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selectedSongImage);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.icon.setImageDrawable(resources.getDrawable(R.drawable.mymusiciconlabel));
				
				if(item.isSelected())
					holder.selectedIcon.setImageDrawable(resources.getDrawable(R.drawable.mtx_icon_spk));
				else
					holder.selectedIcon.setImageDrawable(null);
				
				// A click reports this row's position to the host. A long click shows the full
				// label as a short toast and consumes the event.
				final String label = item.getLabel();
				if(label != null) {
					log.debug("label : " + label);
					holder.label.setText(label);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(callbacks != null){
								log.debug("onSelectPlayerItem position : " + position);
								callbacks.onPlayerSelected(position);
							}
						}
					});
					convertView.setOnLongClickListener(new View.OnLongClickListener(){
						@Override
						public boolean onLongClick(View view) {
							Toast.makeText(context, label, Toast.LENGTH_SHORT).show();
							return true;
						}

					});
				} else {					
					holder.label.setText(resources.getString(R.string.label_Loading));
					// A recycled row drops the listeners of the row it showed before.
					convertView.setOnClickListener(null);
					convertView.setOnLongClickListener(null);
				}
			}
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}		
}
