/*
 * Shows a list of folder rows followed by file rows, marks at most one file as selected, and
 * reports row clicks and the visible row range to the host activity. setPlayerList and
 * updatePlayerList refill the static playerItems list, which the static PlayerListAdapter reads
 * directly. They then call restorePosition, which hands a scroll target to the adapter's
 * applyScroll. Calls must follow the lifecycle order: onAttach sets the static callbacks,
 * onCreateView stores the inflater, and onActivityCreated builds the adapter from it. Refilling
 * before the adapter exists would fail in restorePosition. Both the callbacks and the item list
 * are static, so every instance of the fragment shares them.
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

import java.util.ArrayList;

import app.scp.log.Logger;

public class PlayerListFragment extends ListFragment {

    /* ======================================================= member variable (static)  */
    private static Logger logger = new Logger("PlayerListFragment",true);
    /**
     * Static so the static adapter's scroll and click listeners can reach the host; every use is
     * guarded by a null check, so events are dropped while it is null.
     */
    private static PlayerListCallbacks callbacks = null;    /* callback to the attached activity */
    /**
     * Shared by all instances and read live by getCount and getItem, so clearing or refilling it
     * changes what every adapter shows.
     */
    private static ArrayList playerItems = new ArrayList();  /* player list item array (static) */

    /* ======================================================= member variable (private) */
    private PlayerListAdapter adapter = null;
    private LayoutInflater inflater = null;
    private ViewGroup container = null;
    private View rootView = null;
    /**
     * Per instance, unlike the item list; it makes the first non-empty fill use a different scroll
     * offset from later fills.
     */
    private boolean initialized = false;

    /* ======================================================= public method */
    /*============================================================================*/
    /** callback listener for the attached activity
     */
    /*============================================================================*/
    public interface PlayerListCallbacks {
        /* play item selected callback */
        void onItemSelected(int position, Coordinates listPosition);
        /* visibleItem num changed calback */
        void onVisibleRangeChanged(int firstIndex, int count);
    }

    /*============================================================================*/
    /** fragment was attached to activity
     *
     * @param activityContext
     */
    /*============================================================================*/
    @Override
    public void onAttach(Context activityContext) {
        super.onAttach(activityContext);
        // A host that does not implement the interface still gets the list, but its clicks and
        // visible-range reports go nowhere.
        if (!(activityContext instanceof PlayerListCallbacks)) {
            logger.warn("activity does not implemented PlayerListFragmentCallbacks.");
            callbacks = null;
        } else {
            callbacks = (PlayerListCallbacks) activityContext;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        this.container = container;
        this.inflater  = inflater;

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView =  inflater.inflate(R.layout.playerlistfragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;  /* to call release by gc */
    }

    /*============================================================================*/
    /** release all member variable and callback handler
     */
    /*============================================================================*/
    public void releaseViews() {
        // Needs the fragment's view to exist, since it works on the list view directly.
        ListView listView = getListView();
        listView.setOnScrollListener(null);
        // Detaching the scroll listener and adapter lets the list stop referring to the adapter
        // and its anonymous listeners.
        listView.setAdapter(null);

        if(adapter != null) {
            adapter = null;
        }
        if(playerItems != null) {
            // The list is static, so this empties it for every instance of the fragment, not only
            // this one.
            playerItems.clear();
        }
        if(container != null) {
            container = null;
        }
        if(inflater != null) {
            inflater = null;
        }
    }
    /*============================================================================*/
    /** fragment was created.
     *
     * @param savedInstanceState
     */
    /*============================================================================*/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter keeps the inflater field as it is at this moment. That field is set only in
        // onCreateView.
        adapter = new PlayerListAdapter(inflater, getResources(), getActivity(), getListView() );
        getListView().setAdapter(adapter);
        /* set fadingEdge false */
        getListView().setVerticalFadingEdgeEnabled(false);
    }

    /*============================================================================*/
    /** set entries to list
     * @param dirArr
     * @param fileArr
     * @param nSelectPosition
     */
    /*============================================================================*/
    public void setPlayerList(ArrayList dirArr, ArrayList fileArr, int nSelectPosition ) {
        playerItems.clear();

        TextHolder entry;
        for (int i = 0; i < dirArr.size(); i++) {
            entry = (TextHolder) dirArr.get(i);
            logger.debug("subdir title add to playerArr : " + entry.getTitle() + " index : " + i);
            // Directory entries are added with the first argument true and are never marked
            // selected.
            playerItems.add(new TaggedToggle(true, entry.getTitle(), false));
        }

        for (int index = 0; index < fileArr.size(); index++) {
            entry = (TextHolder) fileArr.get(index);
            logger.debug("  file title add to playerArr : " + entry.getTitle() + " index : " + index);
            // nSelectPosition counts only within fileArr, so with 2 folders and nSelectPosition 0
            // the marked row is list position 2; a negative or too large value marks no row.
            if(index == nSelectPosition){
                playerItems.add(new TaggedToggle(false, entry.getTitle(), true));
            } else {
                playerItems.add(new TaggedToggle(false, entry.getTitle(), false));
            }
        }

        // When getListView() gives nothing, the list starts at the top. Otherwise the first visible row is
        // kept, and its top comes from the current first child.
        if(getListView() == null){
            // A top of 0 with isFirstChild true is only a fallback, because applyScroll replaces
            // it with the first child's top when a child exists.
            restorePosition(0, 0, true);
        }else{
            restorePosition(getListView().getFirstVisiblePosition(),0,true);
        }

    }

    /*=============================================================================================*/
    /** set entries to list and restore the recorded scroll position
     * @param dirArr
     * @param fileArr
     * @param listPosition
     * @param nSelectPosition
     */
    /*=============================================================================================*/
    public void updatePlayerList(ArrayList dirArr, ArrayList fileArr, Coordinates listPosition, int nSelectPosition) {
        playerItems.clear();

        TextHolder entry;
        for (int i = 0; i < dirArr.size(); i++) {
            entry = (TextHolder) dirArr.get(i);
            logger.debug("subdir title add to playerArr : " + entry.getTitle() + " index : " + i);
            playerItems.add(new TaggedToggle(true, entry.getTitle(), false));
        }

        for (int index = 0; index < fileArr.size(); index++) {
            entry = (TextHolder) fileArr.get(index);
            logger.debug("  file title add to playerArr : " + entry.getTitle() + " index : " + index);
            // nSelectPosition counts within fileArr only, after all folder rows.
            if(index == nSelectPosition){
                playerItems.add(new TaggedToggle(false, entry.getTitle(), true));
            } else {
                playerItems.add(new TaggedToggle(false, entry.getTitle(), false));
            }
        }

        logger.debug("RecordIndex    : " + listPosition.index);
        logger.debug("RecordPosition : " + listPosition.top);

        // isFirstChild is false here, so the top recorded at click time is used as it is, rather
        // than the top of the list's current first child.
        restorePosition(listPosition.index, listPosition.top, false);

    }

    /*============================================================================*/
    /** restore number of items and scroll position for list
     *
     * @param listViewFirstIndex
     * @param listViewFirstTopPositionY
     * @param isFirstChild
     */
    /*============================================================================*/
    private void restorePosition(int listViewFirstIndex, int listViewFirstTopPositionY, boolean isFirstChild) {
        /* if player item does not exist, move to top of list */
        if( playerItems.size() == 0) {
            // An empty list always uses -3 and leaves initialized unchanged, so the first
            // non-empty fill still counts as the first.
            logger.debug("playercount 0");
            adapter.applyScroll(-3, listViewFirstIndex, listViewFirstTopPositionY ,isFirstChild);
        } else {
            if(initialized == false) {
                // Only the first non-empty fill of this instance gets -3; every later fill gets 3.
                initialized = true;
                adapter.applyScroll(-3, listViewFirstIndex, listViewFirstTopPositionY, isFirstChild);
            } else {
                adapter.applyScroll(3, listViewFirstIndex, listViewFirstTopPositionY, isFirstChild);
            }
        }
    }

    /**
     * Index 1 selects the first background and any other value the second; getView() must not be
     * null, so this works only while the view exists.
     */
    public void setStyle(int index){
        View container = getView();
        if(index == 1){
            container.setBackgroundResource(R.drawable.back_style_a_l);
        }else{
            container.setBackgroundResource(R.drawable.back_style_b_l);
        }
    }

    /* ======================================================= hiding inner class */
    /*============================================================================*/
    /** list adapter for show
     */
    /*============================================================================*/
    private static class PlayerListAdapter extends BaseAdapter {
        /**
         * The list this adapter fills, used to scroll it and to read the first visible row on
         * clicks.
         */
        private ListView listView = null;
        private LayoutInflater inflater;
        private Context context;
        private Resources resources;

        /*============================================================================*/
        /** adapter construct
         *
         * @param inflater
         * @param resources
         * @param context
         * @param listView
         */
        /*============================================================================*/
        public PlayerListAdapter( LayoutInflater inflater, Resources resources, Context context, ListView listView) {
            this.inflater = inflater;
            this.resources = resources;
            this.context = context;
            this.listView = listView;
        }


        /**
         *
         * @param extraOffset           make scroll position offset (add to last position or sub)
         * @param listViewFirstIndex    item index
         * @param listViewTopPositionY   first visible item y position
         * @param isFirstChild          use the top of the current first child as y position
         */
        private void applyScroll(final int extraOffset, final int listViewFirstIndex, final int listViewTopPositionY,final boolean isFirstChild) {
            // For example, density 2.0 with extraOffset -3 gives -6 px, and density 1.5 gives
            // -4 px.
            final int offset = (int) (extraOffset * resources.getDisplayMetrics().density);

            // Replaces any listener from an earlier call, so only one is active. It reports only
            // when scrolling settles, with the first visible position and the number of child
            // views.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }

                        @Override
                        public void onScrollStateChanged(AbsListView listView, int scrollState) {
                            switch (scrollState) {
                                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                                    /* get visibleItem Range. */
                                    int first = listView.getFirstVisiblePosition();
                                    int count = listView.getChildCount();

                                    logger.debug("onScrollStateChanged count : " + count);

                                    if (callbacks != null) {
                                        /* notify visible child range.  */
                                        /* it's correct that first index, number of visible item. */
                                        callbacks.onVisibleRangeChanged(first, count);
                                    }
                                }
                                break;

                            }
                        }
                    }
            );

            logger.debug("*********************************************");
            logger.debug("tmpListViewLastIndex : " + listViewFirstIndex);
            logger.debug("tmpTopPositionY      : " + listViewTopPositionY);
            logger.debug("*********************************************");


            /* update AdapterView which owns this adapter. */
            int listViewSelectItemIndicate = listViewFirstIndex;
            int listViewFirstTopPositionY = listViewTopPositionY;
            // getChildAt(0) is null when no rows are laid out yet, and the top passed in is then
            // kept.
            if(isFirstChild && listView.getChildAt(0) != null){
                listViewFirstTopPositionY = listView.getChildAt(0).getTop();
            }

            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            // Reads the freshly refilled playerItems, so the target index is clamped to the new
            // size: with 5 rows an index of 7 becomes 4, and with 0 rows it becomes 0.
            int count = getCount();

            if (count == 0) {
                listViewSelectItemIndicate = 0;
            } else {
                if (listViewSelectItemIndicate >= count) {
                    listViewSelectItemIndicate = count - 1;
                }
            }
            // The adapter reads playerItems live, so this tells the list to rebind its rows to the
            // new contents before the posted selection runs.
            notifyDataSetChanged();

            logger.debug("listViewLastIndex       : " + listViewSelectItemIndicate);

            final int targetIndex = listViewSelectItemIndicate;
            final int targetTop = listViewFirstTopPositionY;

            // Posted so the selection runs from the UI thread's message queue after the data
            // change has been handled, not in the middle of this call.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(targetIndex, targetTop - offset);

                    // A second post reads the range after the selection has been applied. The
                    // count is last - (first - 1), so first 3 and last 8 report 6 rows.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            logger.debug("getLastVisiblePosition  : " + listView.getLastVisiblePosition());
                            logger.debug("getFirstVisiblePosition : " + listView.getFirstVisiblePosition());
                            logger.debug("gettest count           : " + (listView.getLastVisiblePosition() - (listView.getFirstVisiblePosition() - 1)));
                            if (callbacks != null) {
                                callbacks.onVisibleRangeChanged(listView.getFirstVisiblePosition(), listView.getLastVisiblePosition() - (listView.getFirstVisiblePosition() - 1));
                            }
                        }
                    });


                }
            });
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is clickable, including folder rows and rows still showing the loading
            // text.
            return true;
        }

        @Override
        public int getCount() {
            return playerItems.size();
        }

        @Override
        public Object getItem(int position) {
            return playerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable across refills of the list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // getItem does not range-check, so position must lie within playerItems.
            TaggedToggle selectItem = (TaggedToggle) getItem(position);
            View row = convertView;
            if( selectItem != null) {
                ItemViewHolder viewHolder;
                if (row == null) {
                    // Inflated without a parent, so layout parameters come from the list when it
                    // adds the row.
                    row = inflater.inflate(R.layout.player_list_item, null);
                    viewHolder = new ItemViewHolder();
                    viewHolder.label = (TextView) row.findViewById(R.id.playerItemText);
                    viewHolder.icon = (ImageView) row.findViewById(R.id.playerItemImage);
                    viewHolder.selectedIcon = (ImageView) row.findViewById(R.id.selectedSongImage);
                    // The holder stored in the tag lets recycled rows skip the findViewById
                    // lookups.
                    row.setTag(viewHolder);
                } else {
                    viewHolder = (ItemViewHolder) row.getTag();
                }

                if (selectItem.isFolder()) {
                    // The two-argument getDrawable with a null theme is the API 21 form. The
                    // selected icon is cleared because a recycled row may have shown a selected
                    // file before.
                    viewHolder.icon.setImageDrawable(resources.getDrawable(R.drawable.myfoldericonlabel, null));
                    viewHolder.selectedIcon.setImageDrawable(null);
                } else {
                    viewHolder.icon.setImageDrawable(resources.getDrawable(R.drawable.mymusiciconlabel, null));

                    if(selectItem.isSelected()){
                        viewHolder.selectedIcon.setImageDrawable(resources.getDrawable(R.drawable.mtx_icon_spk, null));
                    } else {
                        viewHolder.selectedIcon.setImageDrawable(null);
                    }
                }

                // Listeners are set again on every bind so they capture this row's position and
                // label, not those of the item the recycled row showed before.
                final String label = selectItem.getLabel();
                if (label != null) {
                    logger.debug("label : " + label);
                    viewHolder.label.setText(label);

                    /* set listener */

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View row) {
                            if (callbacks != null) {
                                PlayerListFragment.logger.debug("onSelectPlayerItemOnLocal position : " + position);
                                // The current scroll position is recorded with the selection so
                                // updatePlayerList can bring the list back to it.
                                Coordinates pos = new Coordinates();
                                pos.index = listView.getFirstVisiblePosition();
                                // The first child's top is usually zero or negative when the list
                                // is partly scrolled; index 12 with top -30 later lets
                                // updatePlayerList put row 12 back at -30 adjusted by the offset.
                                pos.top   = listView.getChildAt(0).getTop();
                                callbacks.onItemSelected( position,pos);
                            }
                        }
                    });
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // A long press shows the full label as a toast, which helps when the
                            // text does not fit the row.
                            Toast.makeText(context , label, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
                } else {
                    // A row whose label is null shows the loading text, and a recycled row drops
                    // the listeners of the row it showed before.
                    viewHolder.label.setText(resources.getString(R.string.label_Loading));
                    row.setOnClickListener(null);
                    row.setOnLongClickListener(null);
                }
            }
            return row;
        }

    }

/*============================================================================*/
/** ViewHolder of list
 */
/*============================================================================*/
    static class ItemViewHolder {
        /**
         * One holder is created per inflated row and reused through the row's tag.
         */
        TextView label;
        ImageView icon;
        ImageView selectedIcon;
    }

}
