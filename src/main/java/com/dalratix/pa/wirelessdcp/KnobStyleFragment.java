/*
 * Drives a panel of four toggle slots, each with indicator images and a label, fed by string
 * status values and reporting user changes through listener.onValueChanged. onCreateView inflates
 * the layout and collects the toggles in slot order 0-3. It also registers a one-shot
 * global-layout listener that measures each toggle's vertical offset from the touch view, sizes
 * the background, and then applies the VALUES, NAMES and PARAMTYPES argument lists. Touches on the
 * touch view are hit-tested against each toggle using those offsets, so they are only meaningful
 * once that layout pass has run. Incoming status goes through onStatus or dispatchStatus into
 * applyValue, and the two differ only in the skipLatchCheck flag. The slot number is the shared
 * key across toggleButtons, touchOffsets, the listener calls and the view-id switches.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class KnobStyleFragment extends StyleFragmentBase {
    /**
     * Toggles in slot order 0-3; every index given to updateIndicator, touchOffsets and
     * onValueChanged is a position in this list.
     */
    private final List<MyToggleButtonB> toggleButtons = new ArrayList<MyToggleButtonB>();
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * One vertical offset per toggle, in the same order as toggleButtons, filled by the layout
     * listener; the touch handler reads entry cnt for toggle cnt.
     */
    private List<Float> touchOffsets = new ArrayList<Float>();
    private ViewTreeObserver viewTreeObserver = null;
    /**
     * Tracks held momentary (non-latch) toggles: a momentary press raises it only when it is zero
     * or less, its release lowers it, and it is zeroed whenever the touch handler calls
     * releaseToggles.
     */
    private int pressCount = 0;

    /**
     * Values that do not parse as a decimal int are dropped without any change. Indexes outside
     * 0-3 are ignored. sync is passed through as the skipLatchCheck flag of updateSwitchImage.
     */
    private void applyValue(int index, String dataStr, boolean sync) {
        int value = 0;
        boolean conversionFailed = false;
        try {
            value = Integer.parseInt(dataStr);
        } catch(Exception e) {
            conversionFailed = true;
        }
        if(conversionFailed) {
            return;
        }
        switch (index) {
            case 0:
                setFirstToggle(value, sync);
                break;
            case 1:
                setSecondToggle(value, sync);
                break;
            case 2:
                setThirdToggle(value, sync);
                break;
            case 3:
                setFourthToggle(value, sync);
                break;
        }
    }

    /**
     * Each setXToggle pairs one slot's toggle with its *_1 indicator image for updateSwitchImage;
     * the label setters likewise pick that slot's textView.
     */
    private void setFirstToggle(int val, boolean skipLatchCheck) {
        updateSwitchImage(val, R.id.style_b3_toggleButton1, R.id.style_b3_fragment_imageview1_1, skipLatchCheck);
    }

    private void setSecondToggle(int val, boolean skipLatchCheck) {
        updateSwitchImage(val, R.id.style_b3_toggleButton2, R.id.style_b3_fragment_imageview2_1, skipLatchCheck);
    }

    private void setFirstLabel(String label) {
        setLabel(label, R.id.style_b3_textView1);
    }

    private void setThirdToggle(int val, boolean skipLatchCheck) {
        updateSwitchImage(val, R.id.style_b3_toggleButton3, R.id.style_b3_fragment_imageview3_1, skipLatchCheck);
    }

    private void setSecondLabel(String label) {
        setLabel(label, R.id.style_b3_textView2);
    }

    private void setFourthToggle(int val, boolean skipLatchCheck) {
        updateSwitchImage(val, R.id.style_b3_toggleButton4, R.id.style_b3_fragment_imageview4_1, skipLatchCheck);
    }

    private void setThirdLabel(String label) {
        setLabel(label, R.id.style_b3_textView3);
    }

    /**
     * Puts slot 0 into its empty look: the *_2 image is shown while the label and toggle are
     * hidden as INVISIBLE, so they keep their layout space. The toggle is then driven to 0 with
     * skipLatchCheck false. resetSecond to resetFourth do the same for slots 1-3.
     */
    private void resetFirst() {
        ImageView iv = (ImageView) rootView.findViewById(R.id.style_b3_fragment_imageview1_2);
        TextView tv = (TextView) rootView.findViewById(R.id.style_b3_textView1);
        View v = rootView.findViewById(R.id.style_b3_toggleButton1);
        iv.setVisibility(View.VISIBLE);
        tv.setVisibility(View.INVISIBLE);
        v.setVisibility(View.INVISIBLE);

        setFirstToggle(0, false);
    }

    private void setFourthLabel(String label) {
        setLabel(label, R.id.style_b3_textView4);
    }

    private void resetSecond() {
        ImageView iv = (ImageView) rootView.findViewById(R.id.style_b3_fragment_imageview2_2);
        TextView tv = (TextView) rootView.findViewById(R.id.style_b3_textView2);
        View v = rootView.findViewById(R.id.style_b3_toggleButton2);
        iv.setVisibility(View.VISIBLE);
        tv.setVisibility(View.INVISIBLE);
        v.setVisibility(View.INVISIBLE);

        setSecondToggle(0, false);
    }

    private void resetThird() {
        ImageView iv = (ImageView) rootView.findViewById(R.id.style_b3_fragment_imageview3_2);
        TextView tv = (TextView) rootView.findViewById(R.id.style_b3_textView3);
        View v = rootView.findViewById(R.id.style_b3_toggleButton3);
        iv.setVisibility(View.VISIBLE);
        tv.setVisibility(View.INVISIBLE);
        v.setVisibility(View.INVISIBLE);

        setThirdToggle(0, false);
    }

    private void resetFourth() {
        ImageView iv = (ImageView) rootView.findViewById(R.id.style_b3_fragment_imageview4_2);
        TextView tv = (TextView) rootView.findViewById(R.id.style_b3_textView4);
        View v = rootView.findViewById(R.id.style_b3_toggleButton4);
        iv.setVisibility(View.VISIBLE);
        tv.setVisibility(View.INVISIBLE);
        v.setVisibility(View.INVISIBLE);

        setFourthToggle(0, false);
    }

    /**
     * Forces every non-null toggle up and redraws its indicator without calling the listener; i is
     * the slot number because the list is kept in slot order.
     */
    private void releaseToggles() {
        for (int i = 0; i < toggleButtons.size(); i++) {
            MyToggleButtonB toggle = toggleButtons.get(i);
            if (toggle == null) continue;
            toggle.forceRelease();
            updateIndicator(i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        // attachToRoot is false because the fragment adds the returned view to parent itself.
        rootView = inflater.inflate(R.layout.fragment_style_b3, parent, false);

        LinearLayout baseLayout = (LinearLayout)rootView.findViewById(R.id.style_b_fragment_base_layout);
        Space space = (Space)rootView.findViewById(R.id.style_b_design_space);
        baseLayout.removeView(space);

        Bundle args = getArguments();
        // A missing DEMO key counts as demo mode, since the default passed is true.
        boolean demo = args.getBoolean("DEMO", true);
        if(demo) {
            showDemoImage(rootView);
        }

        applyTextColor();

        // These casts require the four toggle ids in fragment_style_b3 to be MyToggleButtonB
        // views.
        MyToggleButtonB t1 = (MyToggleButtonB) rootView.findViewById(R.id.style_b3_toggleButton1);
        MyToggleButtonB t2 = (MyToggleButtonB) rootView.findViewById(R.id.style_b3_toggleButton2);
        MyToggleButtonB t3 = (MyToggleButtonB) rootView.findViewById(R.id.style_b3_toggleButton3);
        MyToggleButtonB t4 = (MyToggleButtonB) rootView.findViewById(R.id.style_b3_toggleButton4);
        // A recreated view fills the lists again from its own views.
        toggleButtons.clear();
        touchOffsets.clear();
        toggleButtons.add(t1);
        toggleButtons.add(t2);
        toggleButtons.add(t3);
        toggleButtons.add(t4);

        final View baseLayout_1 = rootView.findViewById(R.id.style_b_fragment_base_layout);
        viewTreeObserver = rootView.getViewTreeObserver();
        // Runs after layout, when the views have real sizes and screen positions; in onCreateView
        // they are not yet measured, so offsets and sizes are taken here instead.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // Vertical offset of each toggle relative to the touch view
                for (MyToggleButtonB toggle : toggleButtons) {
                    rootView.getGlobalVisibleRect(rect);
                    toggle.getGlobalVisibleRect(rect);
                    float toggleTop = rect.top;
                    OnTouchMotionView touchView = (OnTouchMotionView)rootView.findViewById(R.id.style_b3_touchView);
                    touchView.getGlobalVisibleRect(rect);
                    float touchTop = rect.top;
                    // Example: a toggle top at 420 px and a touch view top at 300 px give an
                    // offset of 120, which the touch handler later passes to isTouchInside for
                    // that toggle.
                    float offsetY = toggleTop - touchTop;
                    touchOffsets.add(offsetY);
                }

                ImageView demoImage = (ImageView)rootView.findViewById(R.id.style_demo_imageview);
                ImageView backgroundImage = (ImageView)rootView.findViewById(R.id.style_background_imageview);
                backgroundImage.getGlobalVisibleRect(rect);
                ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
                int oldHeight = rect.height();
                int width = rect.width();
                // Keep the background's aspect ratio and center it vertically
                int bgHeight = (int) (width * 1.2416666666666667);
                params.height = bgHeight;
                backgroundImage.setLayoutParams(params);
                demoImage.setLayoutParams(params);

                // The demo image is given the same height and top margin as the background image.
                ViewGroup.MarginLayoutParams mlParams = (ViewGroup.MarginLayoutParams)backgroundImage.getLayoutParams();
                mlParams.topMargin = (oldHeight - bgHeight) / 2;
                backgroundImage.setLayoutParams(mlParams);
                demoImage.setLayoutParams(mlParams);

                int paddingLeft = baseLayout_1.getPaddingLeft();
                int paddingRight = baseLayout_1.getPaddingRight();
                // Text is scaled to the inner width of the base layout, excluding its left and
                // right padding.
                int availableWidth = baseLayout_1.getWidth() - (paddingLeft + paddingRight);
                applyTextScale(availableWidth);
                // Initial state is applied in this order: values, then labels, then parameter
                // types. Because applyParamType with "none" resets a slot to 0, such a slot ends
                // at 0 whatever VALUES held for it. List position i is the slot number, and the
                // setters ignore positions past 3.
                Bundle args = getArguments();
                ArrayList<String> initialValues = args.getStringArrayList("VALUES");
                for (int i = 0; i < initialValues.size(); i++) {
                    String value = initialValues.get(i);
                    onStatus(i, value);
                }
                ArrayList<String> initialLabels = args.getStringArrayList("NAMES");
                for (int i = 0; i < initialLabels.size(); i++) {
                    String label = initialLabels.get(i);
                    setName(i, label);
                }
                ArrayList<String> initialParamTypes = args.getStringArrayList("PARAMTYPES");
                for (int i = 0; i < initialParamTypes.size(); i++) {
                    String param = initialParamTypes.get(i);
                    applyParamType(i, param);
                }
                // Removing the listener makes this block run once; a second run would append four
                // more offsets after the first four.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);

        OnTouchMotionView view = (OnTouchMotionView)rootView.findViewById(R.id.style_b3_touchView);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The pointer index sits in bits 8-15 of the action: action 0x0105 gives index 1
                // and, after ACTION_MASK, action 5 (ACTION_POINTER_DOWN). The toggles track
                // pointerId rather than the index, because a pointer's index can change between
                // events.
                int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(index);
                View baseLayout = rootView.findViewById(R.id.style_b_fragment_base_layout);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        int cnt = 0;
                        int padLeft = baseLayout.getPaddingLeft();
                        Rect rect = new Rect();
                        // Each toggle is hit-tested with its global left edge minus the base
                        // layout's left padding and its stored vertical offset. tryPress is called
                        // only when that test passes.
                        for (MyToggleButtonB toggle : toggleButtons) {
                            toggle.getGlobalVisibleRect(rect);
                            if (isTouchInside(event, toggle, rect.left - padLeft, touchOffsets.get(cnt)) && toggle.tryPress(pointerId)) {
                                updateIndicator(cnt);
                                // A latch toggle reports its new value at once on press; a
                                // momentary one reports nothing until it is released.
                                if (toggle.getIsLatch()) {
                                    listener.onValueChanged(cnt, toggle.getValue());
                                } else {
                                    // A second simultaneous momentary press releases all toggles
                                    if (pressCount <= 0) {
                                        pressCount++;
                                    } else {
                                        // This break leaves the for loop, not the switch, so
                                        // toggles after this one are not tested for the same
                                        // event; the break after the loop then leaves the switch.
                                        releaseToggles();
                                        pressCount = 0;
                                        break;
                                    }
                                }
                            }
                            cnt++;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // A cancelled gesture frees every toggle, with no value sent.
                        releaseToggles();
                        pressCount = 0;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        int cnt = 0;
                        // Each toggle is offered the release, and those for which tryRelease
                        // succeeds redraw and report. A momentary release sends 100 rather than
                        // the toggle's value and lowers pressCount. This is the last case, so
                        // falling off its end leaves the switch.
                        for (MyToggleButtonB toggle : toggleButtons) {
                            if (toggle.tryRelease(pointerId)) {
                                updateIndicator(cnt);
                                if (toggle.getIsLatch()) {
                                    listener.onValueChanged(cnt, toggle.getValue());
                                } else {
                                    pressCount--;
                                    listener.onValueChanged(cnt, 100);
                                }
                            }
                            cnt++;
                        }
                    }
                }
                // Returning true consumes each event, so the touch view keeps receiving the rest
                // of every gesture it starts.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onStatus(int index, String value) {
        // Applies the value with skipLatchCheck false; dispatchStatus below takes the same path
        // with it true.
        applyValue(index, value, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void dispatchStatus(int index, String value) {
        applyValue(index, value, true);
    }

    /**
     * Shows a slot's indicator image when its toggle is on and hides it otherwise. Indexes outside
     * 0-3 return before toggleButtons is read.
     */
    public void updateIndicator(int index) {
        ImageView indicatorImageView = null;
        switch (index) {
            case 0:
                indicatorImageView = (ImageView) rootView.findViewById(R.id.style_b3_fragment_imageview1_1);
                break;
            case 1:
                indicatorImageView = (ImageView) rootView.findViewById(R.id.style_b3_fragment_imageview2_1);
                break;
            case 2:
                indicatorImageView = (ImageView) rootView.findViewById(R.id.style_b3_fragment_imageview3_1);
                break;
            case 3:
                indicatorImageView = (ImageView) rootView.findViewById(R.id.style_b3_fragment_imageview4_1);
                break;
        }
        if (indicatorImageView == null) return;

        MyToggleButtonB toggle = toggleButtons.get(index);
        if (toggle == null) return;
        indicatorImageView.setVisibility(toggle.isOn() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Indexes outside 0-3 are ignored. mode is passed unchanged, as "latchsw" or "unLatch" when
     * called from applyParamType.
     */
    public void setLatchMode(int index, String mode) {
        int toggleId;
        int imageId;
        switch (index) {
            case 0:
                toggleId = R.id.style_b3_toggleButton1;
                imageId = R.id.style_b3_fragment_imageview1_1;
                break;
            case 1:
                toggleId = R.id.style_b3_toggleButton2;
                imageId = R.id.style_b3_fragment_imageview2_1;
                break;
            case 2:
                toggleId = R.id.style_b3_toggleButton3;
                imageId = R.id.style_b3_fragment_imageview3_1;
                break;
            case 3:
                toggleId = R.id.style_b3_toggleButton4;
                imageId = R.id.style_b3_fragment_imageview4_1;
                break;
            default:
                return;
        }
        setLatchAndHideImage(mode, toggleId, imageId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    /**
     * Indexes outside 0-3 leave the display unchanged.
     */
    public void resetDisplay(int index) {
        switch (index) {
            case 0:
                resetFirst();
                break;
            case 1:
                resetSecond();
                break;
            case 2:
                resetThird();
                break;
            case 3:
                resetFourth();
                break;
        }
    }

    public void setName(int index, String label) {
        switch (index) {
            case 0:
                setFirstLabel(label);
                break;
            case 1:
                setSecondLabel(label);
                break;
            case 2:
                setThirdLabel(label);
                break;
            case 3:
                setFourthLabel(label);
                break;
        }
    }

    /**
     * Only three type strings act, compared case-sensitively: "none" resets the slot's display,
     * and "latchsw" or "unLatch" set its latch mode. Any other text is ignored.
     */
    public void applyParamType(int index, String type) {
        if(type.equals("none")) {
            resetDisplay(index);
        } else if(type.equals("latchsw") || type.equals("unLatch")) {
            setLatchMode(index, type);
        }
    }
}
