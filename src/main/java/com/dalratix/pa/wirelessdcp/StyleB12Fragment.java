/*
 * Drives a four-slot toggle panel in which every touch lands on one overlay view and is hit-tested
 * against the toggles and a change-fragment button. onCreateView collects the four toggles and
 * installs a one-shot layout listener. That listener measures each toggle's and the button's
 * vertical offset from the overlay, sizes the background, then applies the VALUES, NAMES and
 * PARAMTYPES lists from the arguments. On a touch, latching toggles report their value to the base
 * class's listener on press and on release, and non-latching ones report 100 on release, with only
 * one non-latching toggle held at a time. A down on the change button passes styleAction to the
 * host's ActionListener, which the host context must implement.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StyleB12Fragment extends StyleFragmentBase  {

    public interface ActionListener {
        public void onAction(int style);
    }
    /**
     * Set in onAttach from the host context; it receives styleAction when the change-fragment
     * button is touched.
     */
    private ActionListener listener2 = null;
    /**
     * Overwritten in onStart from the STYLEACTION argument, so the 1 only holds before the
     * fragment starts.
     */
    private int styleAction = 1;

    /**
     * Index i is slot i; the same index is used for toggleOffsets, the indicator views and the
     * value sent to the listener.
     */
    private List<MyToggleButtonB> toggleButtons = new ArrayList<MyToggleButtonB>();
    /**
     * Filled by the layout listener, with one offset per toggle in list order; the touch hit-test
     * reads it by slot, so layout must have run before touches are tested.
     */
    private List<Float> toggleOffsets = new ArrayList<Float>();
    /**
     * The change-fragment button's top minus the overlay's top, both in screen coordinates, set in
     * the same layout pass.
     */
    private Float buttonOffset;
    private ImageButton changeFragmentButton;
    private ViewTreeObserver viewTreeObserver = null;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * How many non-latching toggles are held; a second non-latching press while this is above zero
     * releases every toggle instead.
     */
    private int pressCount = 0;

    /**
     * Passes the value to the base class together with the slot's switch and indicator ids;
     * setToggle2 to setToggle4 do the same for their slots.
     */
    private void setToggle1(int v, boolean skipLatchCheck) {
        super.updateSwitchImage(v, R.id.style_b1_2_toggleButton1, R.id.style_b1_2_fragment_imageview1_1, skipLatchCheck);
    }

    /**
     * The label setters use the slot's text view id in the same way.
     */
    private void setLabel1(String s) {
        super.setLabel(s, R.id.style_b1_2_textView1);
    }

    private void setToggle2(int v, boolean skipLatchCheck) {
        super.updateSwitchImage(v, R.id.style_b1_2_toggleButton2, R.id.style_b1_2_fragment_imageview2_1, skipLatchCheck);
    }

    private void setLabel2(String s) {
        super.setLabel(s, R.id.style_b1_2_textView2);
    }

    private void setToggle3(int v, boolean skipLatchCheck) {
        super.updateSwitchImage(v, R.id.style_b1_2_toggleButton3, R.id.style_b1_2_fragment_imageview3_1, skipLatchCheck);
    }

    private void setLabel3(String s) {
        super.setLabel(s, R.id.style_b1_2_textView3);
    }

    private void setToggle4(int v, boolean skipLatchCheck) {
        super.updateSwitchImage(v, R.id.style_b1_2_toggleButton4, R.id.style_b1_2_fragment_imageview4_1, skipLatchCheck);
    }

    private void setLabel4(String s) {
        super.setLabel(s, R.id.style_b1_2_textView4);
    }

    /**
     * Puts slot 1 in its unassigned look: the _2 image shown, label and switch hidden, value 0
     * without skipLatchCheck. Slots 2-4 do the same with their own ids.
     */
    private void resetSlot1() {
        ImageView iv1 = (ImageView)(rootView.findViewById(R.id.style_b1_2_fragment_imageview1_2));
        TextView tv1 = (TextView)(rootView.findViewById(R.id.style_b1_2_textView1));
        View sw = rootView.findViewById(R.id.style_b1_2_toggleButton1);

        iv1.setVisibility(View.VISIBLE);
        tv1.setVisibility(View.INVISIBLE);
        sw.setVisibility(View.INVISIBLE);
        setToggle1(0, false);
    }

    private void resetSlot2() {
        ImageView iv1 = (ImageView)(rootView.findViewById(R.id.style_b1_2_fragment_imageview2_2));
        TextView tv1 = (TextView)(rootView.findViewById(R.id.style_b1_2_textView2));
        View sw = rootView.findViewById(R.id.style_b1_2_toggleButton2);

        iv1.setVisibility(View.VISIBLE);
        tv1.setVisibility(View.INVISIBLE);
        sw.setVisibility(View.INVISIBLE);
        setToggle2(0, false);
    }

    private void resetSlot3() {
        ImageView iv1 = (ImageView)(rootView.findViewById(R.id.style_b1_2_fragment_imageview3_2));
        TextView tv1 = (TextView)(rootView.findViewById(R.id.style_b1_2_textView3));
        View sw = rootView.findViewById(R.id.style_b1_2_toggleButton3);

        iv1.setVisibility(View.VISIBLE);
        tv1.setVisibility(View.INVISIBLE);
        sw.setVisibility(View.INVISIBLE);
        setToggle3(0, false);
    }

    private void resetSlot4() {
        ImageView iv1 = (ImageView)(rootView.findViewById(R.id.style_b1_2_fragment_imageview4_2));
        TextView tv1 = (TextView)(rootView.findViewById(R.id.style_b1_2_textView4));
        View sw = rootView.findViewById(R.id.style_b1_2_toggleButton4);

        iv1.setVisibility(View.VISIBLE);
        tv1.setVisibility(View.INVISIBLE);
        sw.setVisibility(View.INVISIBLE);
        setToggle4(0, false);
    }

    /**
     * Releases every toggle and refreshes its indicator without calling the value listener, so a
     * forced release reports no value.
     */
    private void releaseAllToggles()
    {
        for(int i = 0; i < toggleButtons.size(); ++i) {
            MyToggleButtonB tgl = toggleButtons.get(i);
            if(tgl != null) {
                tgl.forceRelease();
                updateIndicator(i);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        // getArguments() must be non-null here, as the fragment reads it with no check.
        styleAction = args.getInt("STYLEACTION");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_style_b1_2, container, false);

        final View fragmentBase = rootView.findViewById(R.id.style_b_fragment_base_layout);
        Space spaceTemp = (Space)rootView.findViewById(R.id.style_b_design_space);
        LinearLayout baseLayout = (LinearLayout)fragmentBase;
        // The spacer view is taken out of the base layout before the view is shown.
        baseLayout.removeView(spaceTemp);

        // A missing DEMO argument counts as true, so the demo image is shown unless the flag is
        // false.
        if (getArguments().getBoolean("DEMO", true)) {
            showDemoImage(rootView);
        }

        applyTextColor();

        final MyToggleButtonB toggleButton1 = (MyToggleButtonB) rootView.findViewById(R.id.style_b1_2_toggleButton1);
        final MyToggleButtonB toggleButton2 = (MyToggleButtonB) rootView.findViewById(R.id.style_b1_2_toggleButton2);
        final MyToggleButtonB toggleButton3 = (MyToggleButtonB) rootView.findViewById(R.id.style_b1_2_toggleButton3);
        final MyToggleButtonB toggleButton4 = (MyToggleButtonB) rootView.findViewById(R.id.style_b1_2_toggleButton4);
        // A recreated view fills the lists again from its own views.
        toggleButtons.clear();
        toggleOffsets.clear();
        toggleButtons.add(toggleButton1);
        toggleButtons.add(toggleButton2);
        toggleButtons.add(toggleButton3);
        toggleButtons.add(toggleButton4);
        changeFragmentButton = (ImageButton) rootView.findViewById(R.id.style_b1_2_change_flagment_button);

        viewTreeObserver = rootView.getViewTreeObserver();

        // Runs once, after the first layout pass, when every view has real screen positions.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                for(MyToggleButtonB tgl : toggleButtons) {
                    rootView.getGlobalVisibleRect(rect);
                    tgl.getGlobalVisibleRect(rect);
                    float toggleTop = rect.top;

                    OnTouchMotionView touchView = (OnTouchMotionView) rootView.findViewById(R.id.style_b1_2_touchView);
                    touchView.getGlobalVisibleRect(rect);
                    float touchTop = rect.top;

                    // For example, a toggle whose top is at 400 px over an overlay whose top is at
                    // 250 px gives an offset of 150.
                    float offset = toggleTop - touchTop;
                    toggleOffsets.add(offset);
                }

                rootView.getGlobalVisibleRect(rect);
                changeFragmentButton.getGlobalVisibleRect(rect);
                float buttonTop = rect.top;

                OnTouchMotionView touchView = (OnTouchMotionView) rootView.findViewById(R.id.style_b1_2_touchView);
                touchView.getGlobalVisibleRect(rect);
                float touchTop = rect.top;

                buttonOffset = buttonTop - touchTop;

                ImageView ivBg = (ImageView) rootView.findViewById(R.id.style_background_imageview);
                ivBg.getGlobalVisibleRect(rect);
                ViewGroup.LayoutParams lp = ivBg.getLayoutParams();
                int bg_h = rect.height();
                // The height is derived from the visible width; a 100 px width gives (int)(100 ×
                // 1.2416…) = 124.
                int h = (int)((double)rect.width()*1.2416666666666666666666666666667);
                lp.height = h;
                ivBg.setLayoutParams(lp);
                ImageView ivDemo = (ImageView) rootView.findViewById(R.id.style_demo_imageview);

                ivDemo.setLayoutParams(lp);
                ViewGroup.MarginLayoutParams entryParams = (ViewGroup.MarginLayoutParams)ivBg.getLayoutParams();
                // Centres the resized image in the space it had before: with an old height of 150
                // and a new one of 124, the top margin is 13.
                entryParams.topMargin = (bg_h-h)/2;

                ivBg.setLayoutParams(entryParams);
                ivDemo.setLayoutParams(entryParams);

                // For example, a 720 px base with 16 px of padding on each side gives a line width
                // of 688.
                int lineSize = fragmentBase.getWidth() - (fragmentBase.getPaddingLeft() + fragmentBase.getPaddingRight());
                applyTextScale(lineSize);

                // 保持している情報をViewに反映させる
                Bundle args = getArguments();

                // Entry i goes to slot i; for values, names and param types alike, an index past 3
                // matches no case and is skipped.
                ArrayList<String> values = args.getStringArrayList("VALUES");
                for (int i = 0; i < values.size(); ++i) {
                    onStatus(i, values.get(i));
                }

                ArrayList<String> names = args.getStringArrayList("NAMES");
                for (int i = 0; i < names.size(); ++i) {
                    setSlotLabel(i, names.get(i));
                }

                // Applied last, so a "none" type resets its slot to value 0 even if VALUES gave it
                // another value.
                ArrayList<String> paramTypes = args.getStringArrayList("PARAMTYPES");
                for(int i = 0; i < paramTypes.size(); ++i) {
                    applySlotSetting(i, paramTypes.get(i));
                }

                // The listener removes itself, so the measuring and the initial state are applied
                // only once.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);

        final OnTouchMotionView touchView = (OnTouchMotionView) rootView.findViewById(R.id.style_b1_2_touchView);
        touchView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Extracts the pointer index packed into the action; for ACTION_POINTER_DOWN with
                // the second finger, 0x0105 masks to index 1 and action 5.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int id = event.getPointerId(pointerIndex);

                View fragmentBase = rootView.findViewById(R.id.style_b_fragment_base_layout);

                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        Rect rect = new Rect();

                        int count = 0;
                        for(MyToggleButtonB toggleButton : toggleButtons) {
                            toggleButton.getGlobalVisibleRect(rect);
                            // The left edge is shifted by the base class's hostPaddingLeft and the
                            // top by the slot's measured offset, to turn the toggle's screen
                            // rectangle into the overlay's frame.
                            if(isTouchInside(event, toggleButton, rect.left - hostPaddingLeft, toggleOffsets.get(count))) {
                                if(toggleButton.tryPress(id)) {
                                    updateIndicator(count);
                                    if(toggleButton.getIsLatch()) {
                                        // A latching toggle reports its new value on press; a
                                        // non-latching one reports nothing here and sends 100 on
                                        // release.
                                        listener.onValueChanged(count, toggleButton.getValue());
                                    }
                                    else {
                                        if(pressCount > 0) {
                                            //押せるボタンは1つのみ 他は離す
                                            releaseAllToggles();
                                            pressCount = 0;
                                            // This leaves only the for loop. The change-fragment check
                                            // below still runs for this event, and later toggles
                                            // are not tested.
                                            break;
                                        }
                                        ++pressCount;
                                    }
                                }
                            }
                            ++count;
                        }

                        // Checked on every down, even when a toggle was hit, so one touch can
                        // press a toggle and trigger the action.
                        ImageButton changeFragmentButton = (ImageButton) rootView.findViewById(R.id.style_b1_2_change_flagment_button);
                        changeFragmentButton.getGlobalVisibleRect(rect);
                        if(isTouchInside(event, changeFragmentButton, rect.left - hostPaddingLeft, buttonOffset)) {
                            if(listener2 != null) {
                                listener2.onAction(styleAction);
                            }
                        }
                    }
                break;
                    case MotionEvent.ACTION_CANCEL: {
                        // A cancelled gesture frees every toggle, with no value sent.
                        releaseAllToggles();
                        pressCount = 0;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    {
                        int count = 0;
                        for(MyToggleButtonB toggleButton : toggleButtons) {
                            // Only the toggle held by this pointer id accepts the release, so
                            // lifting one finger leaves the other toggles held.
                            if (toggleButton.tryRelease(id)){
                                updateIndicator(count);
                                if(toggleButton.getIsLatch()) {
                                    listener.onValueChanged(count, toggleButton.getValue());
                                }
                                else {
                                    --pressCount;
                                    // Every non-latching release reports 100, whatever the
                                    // toggle's own value.
                                    listener.onValueChanged(count, 100);
                                }
                            }
                            ++count;
                        }
                    }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        break;
                }
                return true;
            }
        });

        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);

        return rootView;
    }

    @Override
    public void onStatus(int index, String value) {
        // External status goes in with skipLatchCheck false; dispatchStatus passes true.
        applyValue(index, value, false);
    }

    /**
     * A value that does not parse as an int is dropped with no change. An index outside 0-3 is
     * ignored. dispatch is passed through as the skipLatchCheck flag.
     */
    private void applyValue(int index, String value, boolean dispatch) {
        boolean outOfCon = false;
        int v = 0;
        try {
            v = Integer.parseInt(value);
        }
        catch(Exception e) {
            outOfCon = true;
        }
        if(outOfCon) return;

        switch(index) {
            case 0:
                setToggle1(v, dispatch);
                break;
            case 1:
                setToggle2(v, dispatch);
                break;
            case 2:
                setToggle3(v, dispatch);
                break;
            case 3:
                setToggle4(v, dispatch);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement ActionListener, or this cast throws ClassCastException.
        setListener((ActionListener) context);
    }

    public void setListener(ActionListener listener) {
        this.listener2 = listener;
    }

    @Override
    public void dispatchStatus(int index, String value) {
        applyValue(index, value, true);
    }

    /**
     * Shows the slot's indicator only while its toggle is on. A slot outside 0-3 returns before
     * toggleButtons is read.
     */
    public void updateIndicator(final int slot) {
        ImageView indicator = null;

        switch (slot) {
            case 0:
                indicator = (ImageView)rootView.findViewById(R.id.style_b1_2_fragment_imageview1_1);
                break;
            case 1:
                indicator = (ImageView)rootView.findViewById(R.id.style_b1_2_fragment_imageview2_1);
                break;
            case 2:
                indicator = (ImageView)rootView.findViewById(R.id.style_b1_2_fragment_imageview3_1);
                break;
            case 3:
                indicator = (ImageView)rootView.findViewById(R.id.style_b1_2_fragment_imageview4_1);
                break;
        }

        if(indicator == null) return;
        // Needs toggleButtons filled by onCreateView; the slot has been limited to 0-3 by the
        // switch above.
        MyToggleButtonB btn = toggleButtons.get(slot);
        if(btn != null) {
            boolean on = btn.isOn();
            indicator.setVisibility(!on ? View.INVISIBLE: View.VISIBLE);
        }
    }

    /**
     * Maps the slot to its switch and indicator ids and lets the base class apply the type; a slot
     * outside 0-3 changes nothing.
     */
    public void applySlotMode(int slot, String type) {
        int slotNumber = slot;
        int buttonID = 0;
        int indicatorID = 0;
        switch (slotNumber) {
            case 0:
                buttonID = R.id.style_b1_2_toggleButton1;
                indicatorID = R.id.style_b1_2_fragment_imageview1_1;
                break;
            case 1:
                buttonID = R.id.style_b1_2_toggleButton2;
                indicatorID = R.id.style_b1_2_fragment_imageview2_1;
                break;
            case 2:
                buttonID = R.id.style_b1_2_toggleButton3;
                indicatorID = R.id.style_b1_2_fragment_imageview3_1;
                break;
            case 3:
                buttonID = R.id.style_b1_2_toggleButton4;
                indicatorID = R.id.style_b1_2_fragment_imageview4_1;
                break;
            default:
                return;
        }
        super.setLatchAndHideImage(type, buttonID, indicatorID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
    }

    /**
     * Picks the slot's reset method; a slot outside 0-3 does nothing.
     */
    public void resetSlot(int slot) {
        int slotNumber = slot;
        switch (slotNumber) {
            case 0:
                resetSlot1();
                break;
            case 1:
                resetSlot2();
                break;
            case 2:
                resetSlot3();
                break;
            case 3:
                resetSlot4();
                break;
        }
    }

    /**
     * A slot outside 0-3 leaves every label as it is.
     */
    public void setSlotLabel(int slot, String label) {
        int slotNumber = slot;
        switch (slotNumber) {
            case 0:
                setLabel1(label);
                break;
            case 1:
                setLabel2(label);
                break;
            case 2:
                setLabel3(label);
                break;
            case 3:
                setLabel4(label);
                break;
        }
    }

    /**
     * "none" resets the slot, "latchsw" and "unLatch" set its mode, and any other type leaves the
     * slot unchanged.
     */
    public void applySlotSetting(int slot, String type) {
        if(type.equals("none")) {
            resetSlot(slot);
        }
        else if(type.equals("latchsw")
                || type.equals("unLatch")) {
            applySlotMode(slot, type);
        }
    }
}
