/*
 * Shows a list of presets, checks the selected one and passes taps on recallable rows to the
 * hosting activity. setPresets rebuilds the shared ItemState list from PresetInfo objects,
 * refreshes the adapter, then calls setSelectedIndex to set the check and scroll to that row. The
 * adapter, the preset list and the callback are static, so every instance of this fragment shares
 * them. onAttach sets the callback, onDetach clears it only while it is still this host, and
 * releaseViews drops the adapter and the list and empties the ListView. The view must exist before
 * setPresets, setSelectedIndex or releaseViews is called, because they use getListView or the
 * adapter.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.scp.log.Logger;

import java.util.ArrayList;

public class PresetFragment extends android.support.v4.app.ListFragment {
	
	/**
	 * Implemented by the host activity, which receives the position of a tapped recallable row.
	 */
	public interface PresetFragmentCallbacks {
		public void onPresetSelected(int presetIndex);
	};

	/**
	 * Recallable rows are clickable and show a check when selected. Other rows are disabled and show
	 * either the reserve layout or a plain title with no check.
	 */
	private static class PresetAdapter extends BaseAdapter {
		
		private Context context;
		private LayoutInflater inflater;
		private ListView listView;

		public PresetAdapter(LayoutInflater inflater, Resources resources, Context context, ListView lv) {
			super();
			this.inflater = inflater;
			this.context = context;
			this.listView = lv;
		}
		
		// offset is not used; the list is always scrolled to the top of the item
		private void scrollTo(final int position, final int offset) {
			// Refreshes the static adapter, then posts the scroll so that it runs after the list
			// has laid out the new data.
			PresetFragment.adapter.notifyDataSetChanged();
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelectionFromTop(position, 0);
				}
			});
		}	

		public int getCount() {
			// A null list, as left by releaseViews, shows zero rows instead of failing.
			return presets == null ? 0 : presets.size();
		}

		public Object getItem(int position) {
			return presets.get(position);
		}

		public long getItemId(int position) {
			// Ids are positions, so they change meaning each time setPresets rebuilds the list.
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// The recycled view v is never reused: a new row is inflated on every call, and v is
			// returned only when the item is null.
			ItemState preset = (ItemState)getItem(position);
			View retView = v;
			if (preset != null) {
				final String title = preset.getTitle();
				boolean recallable = preset.isRecallable();
				if (recallable) {
					// The last row uses its own layout; for example, with 5 presets, position 4
					// gets preset_list_lastitem.
					boolean last = (position + 1) == presets.size();
					int res = last ? R.layout.preset_list_lastitem : R.layout.preset_list_item;
					View setting = inflater.inflate(res, null);
					TextView text = (TextView) setting.findViewById(R.id.presetText);
					ImageView check = (ImageView) setting.findViewById(R.id.presetCheckImage);
					text.setText(title);
					// プリセットがカレントプリセットなら表示
					if (preset.isSelected()) {
						check.setVisibility(View.VISIBLE);
					} else {
						check.setVisibility(View.INVISIBLE);
					}
					setting.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The callback is read when the click happens, so a host that has
							// detached by then receives nothing.
							if (PresetFragment.callbacks != null) {
								PresetFragment.callbacks.onPresetSelected(position);
							}
						}
					});
					// ロングタップすると、Toastを表示
					setting.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
							// Returning true consumes the long press, so the click listener does
							// not also fire.
							return true;
						}
					});
					retView = setting;
				}
				else {
					if (preset.isReserved()) {
						// Reserved rows get a layout whose title is never set here.
						retView = inflater.inflate(R.layout.preset_reserve_item, null);
					} else {
						View setting = inflater.inflate(R.layout.preset_list_item, null);
						TextView text = (TextView) setting.findViewById(R.id.presetText);
						// チェックマークは表示しない
						ImageView check = (ImageView) setting.findViewById(R.id.presetCheckImage);
						check.setVisibility(View.INVISIBLE);
						text.setText(title);
						retView = setting;
					}
				}
			}
			return retView;
		}
		
		/**
		 * Only recallable rows are enabled, so only they take clicks.
		 */
		@Override
		public boolean isEnabled(int position) {
			ItemState preset = (ItemState)getItem(position);	
			if (preset.isRecallable()) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Static, so one host is shared by every instance, and onDetach only clears it when it is that
	 * instance's own activity.
	 */
	private static PresetFragmentCallbacks callbacks = null;
	/**
	 * Per instance, so a new fragment treats its first selection as the first scroll again.
	 */
	private boolean scrolledOnce = false;
	
	private static Logger logger = new Logger("PresetFragment", true);
	private ViewGroup container;
	private LayoutInflater inflater;
	private View rootView = null;
	private static PresetAdapter adapter = null;

	/**
	 * Filled by setPresets and read by the adapter and setSelectedIndex; only releaseViews sets it
	 * back to null.
	 */
	private static ArrayList<ItemState> presets = null;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        rootView = null;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = container;
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.presetfragment, container, false);
		// Makes sure the list exists, so getCount and setSelectedIndex work before setPresets has
		// run.
		if (presets == null) presets = new ArrayList<ItemState>();
        return rootView;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host without the interface is logged and leaves the callback null, so row taps do
		// nothing.
		if (!(context instanceof PresetFragmentCallbacks)) {
            logger.error("activity does not implemented PresetFragmentCallbacks.");
            callbacks = null;
		}else{
			callbacks = (PresetFragmentCallbacks) context;
		}
	}

	@Override
	public void onDetach() {
		// Dropped only while it is this host, as a newer instance may have attached since.
		if (callbacks == getActivity()) {
			callbacks = null;
		}
		super.onDetach();
	}
	
	public void setPresets(ArrayList<PresetInfo> arrayOfPreset, int selectedIndex) {
		// The adapter is created here or in onActivityCreated(), whichever runs first, and is
		// reused until releaseViews drops it.
		if (adapter == null) {
			adapter = new PresetAdapter(inflater, this.getResources(), this.getActivity(), this.getListView());
		}
		if (presets == null) presets = new ArrayList<ItemState>();
		presets.clear();
		for (PresetInfo p : arrayOfPreset) {
			// The title comes from format(false), recallable from isPreinstOrUser and reserved
			// from isReserved.
			presets.add(new ItemState(p.format(false), p.isPreinstOrUser(), p.isReserved()));
		}
		// setSelectedIndex refreshes the adapter only for a list that isn't empty.
		adapter.notifyDataSetChanged();
		setSelectedIndex(selectedIndex);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (adapter == null) {
			adapter = new PresetAdapter(inflater, this.getResources(), this.getActivity(), this.getListView());
		}
		
		// Fading edges are turned off for this list.
		this.getListView().setAdapter(adapter);
		this.getListView().setVerticalFadingEdgeEnabled(false);
	}
	
	public void setSelectedIndex(int index) {
		int size = presets.size();
		if (size == 0) return;
		
		// An index outside 0..size-1 clears every check; for example, -1 with 3 presets leaves all
		// three unchecked.
		for (int i = 0; i < size; i++) {
			ItemState p = presets.get(i);
			if (i == index) {
				p.setSelected(true);
			} else {
				p.setSelected(false);
			}
		}
		// scrolledOnce only records that one scroll has already been requested.
		if (!scrolledOnce) {
			scrolledOnce = true;
			// scrollTo ignores its offset, so both branches put the selected row at the top of the
			// list.
			adapter.scrollTo(index, -6);
		}
		else {
			adapter.scrollTo(index, 6);
		}

	}

	public void setStyle(int style) {
		View fragmentLayout = this.getView();
		// Style 1 selects the A background, and any other value selects B.
		int background = style == 1 ? R.drawable.back_style_a_l : R.drawable.back_style_b_l;
		fragmentLayout.setBackgroundResource(background);
	}
	
	
	public void releaseViews() {
		// These are static, so clearing them affects every instance until setPresets or
		// onActivityCreated creates them again.
		if (adapter != null) adapter = null;
		if (presets != null) {
			presets.clear();
			presets = null;
		}
		if (this.container != null) this.container = null;
		if (this.inflater != null) this.inflater = null;
		
		// getListView needs the view, so this must run before onDestroyView.
		ListView lv = this.getListView();
		lv.post(null);
		lv.setAdapter(null);
	}
}
