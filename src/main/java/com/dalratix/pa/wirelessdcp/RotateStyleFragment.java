/*
 * Shows eight toggle buttons over a resized background and turns multi-touch gestures on one
 * overlaid touch view into per-button value events for the inherited listener. onCreateView
 * inflates the layout and fills the button list. A one-shot layout listener then does three things
 * in turn: it records each button's vertical offset inside the touch view, sizes the background,
 * and applies the VALUES, NAMES and PARAMTYPES argument lists in that order. Touch-down hit tests
 * read those recorded offsets by index, so that layout pass has to run before the first touch.
 * Status strings arriving through onStatus or dispatchStatus are parsed to integers and routed by
 * index 0 to 7 to the matching button and image pair.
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

/**
 * Every public entry point takes a button index, and any value outside 0 to 7, negative ones
 * included, falls to a default branch and changes nothing.
 */
public class RotateStyleFragment extends StyleFragmentBase{

    /**
     * Holds the eight buttons found in the inflated view; touch handling loops over it and reports
     * the loop position to the listener as the button index.
     */
    private List<MyToggleButtonB> toggleButtons = new ArrayList<>();
    /**
     * Per-button distance in pixels from the top of the touch view to the top of the button,
     * appended once per button by the layout listener and read by index on touch-down. Example: a
     * button whose screen top is 640 above a touch view whose top is 400 gets 240.
     */
    private List<Float> toggleOffsets = new ArrayList<>();

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private ViewTreeObserver viewTreeObserver = null;

    /**
     * Number of non-latching buttons currently held down: raised on such a press, lowered on its
     * release, and set back to zero when a second non-latching press forces every button up or the
     * gesture is cancelled.
     */
    private int pendingPressCount = 0;

    /**
     * Parses strValue as a decimal integer and routes it to the setter for the index, passing
     * isReceived on as skipLatchCheck. A null or non-numeric string such as "on" makes parseInt
     * throw, which is caught, so nothing changes; "1" for index 2 reaches setToggle3State(1,
     * isReceived).
     */
    private void setToggleFromString(int index, String strValue, boolean isReceived) {
        int value = 0;
        boolean hasError = false;
        try {
            value = Integer.parseInt(strValue);
        } catch (Exception e) {
            hasError = true;
        }
        if(hasError){
            return;
        }
        switch (index) {
            case 0:
                setToggle1State(value, isReceived);
                break;
            case 1:
                setToggle2State(value, isReceived);
                break;
            case 2:
                setToggle3State(value, isReceived);
                break;
            case 3:
                setToggle4State(value, isReceived);
                break;
            case 4:
                setToggle5State(value, isReceived);
                break;
            case 5:
                setToggle6State(value, isReceived);
                break;
            case 6:
                setToggle7State(value, isReceived);
                break;
            case 7:
                setToggle8State(value, isReceived);
                break;
            default:
                break;
        }
    }

    //// SET METHODS ////
    private void setToggle1State(int value, boolean skipLatchCheck) {
        // Each setToggleNState gives updateSwitchImage the Nth button id and its _1 image id; the
        // resets below pair the same slot with its _2 image instead.
        updateSwitchImage(value, R.id.style_b4_toggleButton1, R.id.style_b4_fragment_imageview1_1, skipLatchCheck);
    }
    private void setToggle2State(int value, boolean skipLatchCheck) {
        updateSwitchImage(value, R.id.style_b4_toggleButton2, R.id.style_b4_fragment_imageview2_1, skipLatchCheck);
    }
    private void setLabel1(String label) {
        // Each setLabelN forwards to the inherited two-argument setLabel with the Nth text view
        // id; the public setLabel(int, String) chooses among them.
        setLabel(label, R.id.style_b4_textView1);
    }
    private void setToggle3State(int value, boolean skipLatchCheck) {
        updateSwitchImage(value, R.id.style_b4_toggleButton3, R.id.style_b4_fragment_imageview3_1, skipLatchCheck);
    }
    private void setLabel2(String label) {
        setLabel(label, R.id.style_b4_textView2);
    }
    private void setToggle4State(int value, boolean skipLatchCheck) {
        updateSwitchImage(value, R.id.style_b4_toggleButton4, R.id.style_b4_fragment_imageview4_1, skipLatchCheck);
    }
    private void setLabel3(String label) {
        setLabel(label, R.id.style_b4_textView3);
    }
    //// RESET METHODS ////
    private void resetToggle1() {
        // Puts slot 1 into its unused look: the _2 image is shown and the label and button are
        // hidden. The state is then driven to 0 through the normal setter with skipLatchCheck
        // false. The button stays in toggleButtons, since it is only made invisible.
        ImageView c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview1_2);
        TextView t = (TextView) rootView.findViewById(R.id.style_b4_textView1);
        View b = (View) rootView.findViewById(R.id.style_b4_toggleButton1);
        c.setVisibility(View.VISIBLE);
        t.setVisibility(View.INVISIBLE);
        b.setVisibility(View.INVISIBLE);
        setToggle1State(0, false);
    }
    //// SET METHODS ////
    private void setToggle5State(int value, boolean skipLatchCheck) {
        updateSwitchImage(value, R.id.style_b4_toggleButton5, R.id.style_b4_fragment_imageview5_1, skipLatchCheck);
    }
    private void setLabel4(String label) {
        setLabel(label, R.id.style_b4_textView4);
    }
    //// RESET METHODS ////
    private void resetToggle2() {
        // Same steps as resetToggle1 with the slot 2 ids; every resetToggleN differs only in the
        // ids it uses.
        ImageView c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview2_2);
        TextView t = (TextView) rootView.findViewById(R.id.style_b4_textView2);
        View b = (View) rootView.findViewById(R.id.style_b4_toggleButton2);
        c.setVisibility(View.VISIBLE);
        t.setVisibility(View.INVISIBLE);
        b.setVisibility(View.INVISIBLE);
        setToggle2State(0, false);
    }
    //// SET METHODS ////
    private void setToggle6State(int value, boolean skipLatchCheck) {
        updateSwitchImage(value, R.id.style_b4_toggleButton6, R.id.style_b4_fragment_imageview6_1, skipLatchCheck);
    }

    private void setLabel5(String label) {
        setLabel(label, R.id.style_b4_textView5);
    }

    //// RESET METHODS ////
    private void resetToggle3() {
        ImageView c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview3_2);
        TextView t = (TextView) rootView.findViewById(R.id.style_b4_textView3);
        View b = (View) rootView.findViewById(R.id.style_b4_toggleButton3);
        c.setVisibility(View.VISIBLE);
        t.setVisibility(View.INVISIBLE);
        b.setVisibility(View.INVISIBLE);
        setToggle3State(0, false);
    }

    //// SET METHODS ////
    private void setToggle7State(int value, boolean skipLatchCheck) {
        updateSwitchImage(value, R.id.style_b4_toggleButton7, R.id.style_b4_fragment_imageview7_1, skipLatchCheck);
    }
    private void setLabel6(String label) {
        setLabel(label, R.id.style_b4_textView6);
    }
    //// RESET METHODS ////
    private void resetToggle4() {
        ImageView c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview4_2);
        TextView t = (TextView) rootView.findViewById(R.id.style_b4_textView4);
        View b = (View) rootView.findViewById(R.id.style_b4_toggleButton4);
        c.setVisibility(View.VISIBLE);
        t.setVisibility(View.INVISIBLE);
        b.setVisibility(View.INVISIBLE);
        setToggle4State(0, false);
    }
    //// SET METHODS ////
    private void setToggle8State(int value, boolean skipLatchCheck) {
        updateSwitchImage(value, R.id.style_b4_toggleButton8, R.id.style_b4_fragment_imageview8_1, skipLatchCheck);
    }
    private void setLabel7(String label) {
        setLabel(label, R.id.style_b4_textView7);
    }
    //// RESET METHODS ////
    private void resetToggle5() {
        ImageView c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview5_2);
        TextView t = (TextView) rootView.findViewById(R.id.style_b4_textView5);
        View b = (View) rootView.findViewById(R.id.style_b4_toggleButton5);
        c.setVisibility(View.VISIBLE);
        t.setVisibility(View.INVISIBLE);
        b.setVisibility(View.INVISIBLE);
        setToggle5State(0, false);
    }

    private void setLabel8(String label) {
        setLabel(label, R.id.style_b4_textView8);
    }

    private void resetToggle6() {
        ImageView c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview6_2);
        TextView t = (TextView) rootView.findViewById(R.id.style_b4_textView6);
        View b = (View) rootView.findViewById(R.id.style_b4_toggleButton6);
        c.setVisibility(View.VISIBLE);
        t.setVisibility(View.INVISIBLE);
        b.setVisibility(View.INVISIBLE);
        setToggle6State(0, false);
    }
    private void resetToggle7() {
        ImageView c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview7_2);
        TextView t = (TextView) rootView.findViewById(R.id.style_b4_textView7);
        View b = (View) rootView.findViewById(R.id.style_b4_toggleButton7);
        c.setVisibility(View.VISIBLE);
        t.setVisibility(View.INVISIBLE);
        b.setVisibility(View.INVISIBLE);
        setToggle7State(0, false);
    }
    private void resetToggle8() {
        ImageView c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview8_2);
        TextView t = (TextView) rootView.findViewById(R.id.style_b4_textView8);
        View b = (View) rootView.findViewById(R.id.style_b4_toggleButton8);
        c.setVisibility(View.VISIBLE);
        t.setVisibility(View.INVISIBLE);
        b.setVisibility(View.INVISIBLE);
        setToggle8State(0, false);
    }

    /**
     * Forces every button up and redraws its image from isOn. No value goes to the listener here,
     * so a forced release reports nothing for any button. The null check skips a slot whose lookup
     * found no view.
     */
    private void releaseAllToggles() {
        for (int i = 0; i < toggleButtons.size(); i++) {
            MyToggleButtonB button = toggleButtons.get(i);
            if (button != null) {
                button.forceRelease();
                updateToggleImage(i);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, @SuppressWarnings("unused") Bundle savedInstanceState) {
        // With attachToRoot false, the returned view is added to parent by the fragment machinery,
        // not by inflate.
        rootView = inflater.inflate(R.layout.fragment_style_b4, parent, false);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.style_b_fragment_base_layout);
        Space designSpace = (Space) rootView.findViewById(R.id.style_b_design_space);
        // The spacer is taken out of the base layout at runtime, so it occupies no room once the
        // view is measured.
        layout.removeView(designSpace);
        final Bundle bundle = getArguments();
        // getArguments must be non-null here. A bundle without DEMO counts as true, so the demo
        // image is shown unless DEMO is explicitly false.
        if(bundle.getBoolean("DEMO", true) == true){
            showDemoImage(rootView);
        }
        applyTextColor();

        // トグルボタンの生成
        MyToggleButtonB toggle1 = (MyToggleButtonB) rootView.findViewById(R.id.style_b4_toggleButton1);
        // The casts require each of these ids to name a MyToggleButtonB in fragment_style_b4.
        MyToggleButtonB toggle2 = (MyToggleButtonB) rootView.findViewById(R.id.style_b4_toggleButton2);
        MyToggleButtonB toggle3 = (MyToggleButtonB) rootView.findViewById(R.id.style_b4_toggleButton3);
        MyToggleButtonB toggle4 = (MyToggleButtonB) rootView.findViewById(R.id.style_b4_toggleButton4);

        MyToggleButtonB toggle5 = (MyToggleButtonB) rootView.findViewById(R.id.style_b4_toggleButton5);
        MyToggleButtonB toggle6 = (MyToggleButtonB) rootView.findViewById(R.id.style_b4_toggleButton6);
        MyToggleButtonB toggle7 = (MyToggleButtonB) rootView.findViewById(R.id.style_b4_toggleButton7);
        MyToggleButtonB toggle8 = (MyToggleButtonB) rootView.findViewById(R.id.style_b4_toggleButton8);

        // Insertion order defines button indexes 0 to 7. Every index switch in this class, along
        // with toggleOffsets and the argument lists, assumes toggle1 is 0 and toggle8 is 7.
        // A recreated view fills the lists again from its own views.
        toggleButtons.clear();
        toggleOffsets.clear();
        toggleButtons.add(toggle1);
        toggleButtons.add(toggle2);
        toggleButtons.add(toggle3);
        toggleButtons.add(toggle4);

        toggleButtons.add(toggle5);
        toggleButtons.add(toggle6);
        toggleButtons.add(toggle7);
        toggleButtons.add(toggle8);

        // Captured as final for the layout listener, which subtracts the side padding from its
        // width before passing the result to applyTextScale.
        final View baseLayout = rootView.findViewById(R.id.style_b_fragment_base_layout);

        // レイアウト確定後に各トグルボタンのタッチビュー内での縦位置を記録する
        viewTreeObserver = rootView.getViewTreeObserver();

        // Runs after the first layout pass, when screen rectangles are valid, and removes itself
        // at the end. If it stayed registered, each later layout would append eight more offsets
        // and reapply every argument list, overwriting status set since then. The extra offsets
        // would never be read, because lookups use only indexes 0 to 7.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                for (MyToggleButtonB toggle : toggleButtons) {
                    rootView.getGlobalVisibleRect(rect);
                    toggle.getGlobalVisibleRect(rect);
                    float toggleTop = rect.top;

                    OnTouchMotionView touchView = (OnTouchMotionView) rootView.findViewById(R.id.style_b4_touchView);
                    touchView.getGlobalVisibleRect(rect);
                    float touchTop = rect.top;

                    // Both tops are screen coordinates, so the difference is the button's top
                    // relative to the touch view, whatever sits above the fragment.
                    toggleOffsets.add(toggleTop - touchTop);
                }

                ///////////////////////////// 背景画像サイズ調整 /////////////////////////////

                ImageView imageView    = (ImageView) rootView.findViewById(R.id.style_demo_imageview);
                ImageView staticView   = (ImageView) rootView.findViewById(R.id.style_background_imageview);
                staticView.getGlobalVisibleRect(rect);

                ViewGroup.LayoutParams cl = staticView.getLayoutParams();


                // hh is the height the background currently fills. The new height is the width
                // times the fixed ratio, and the image is centred in the old height. Example: a
                // 400 by 600 area gives (int)(400 * 1.2416666666666667) = 496 and a top margin of
                // (600 - 496) / 2 = 52. A 500 by 600 area gives 620 and a margin of -10.
                double hh = rect.height();
                double wh = rect.width();
                double rh = 1.2416666666666667;
                cl.height = (int)(wh*rh);
                // The same params object is set on both images, so the demo image always takes the
                // background's height and margin.
                staticView.setLayoutParams(cl);
                imageView.setLayoutParams(cl);

                // The cast assumes the background's parent gives it MarginLayoutParams; otherwise
                // a ClassCastException is thrown here.
                cl = (ViewGroup.MarginLayoutParams) staticView.getLayoutParams();
                ((ViewGroup.MarginLayoutParams) cl).topMargin = (int)((hh-cl.height) / 2);
                staticView.setLayoutParams(cl);
                imageView.setLayoutParams(cl);

                // Width left for content is the base layout's width less its left and right
                // padding, for example 1080 - (24 + 24) = 1032.
                int newWidth = baseLayout.getWidth() - (baseLayout.getPaddingLeft() + baseLayout.getPaddingRight());
                applyTextScale(newWidth);

                // コンテンツ設定
                final Bundle bundle = getArguments();

                // All three lists must be present in the arguments. Values go first, then labels,
                // then modes. A "none" mode ends in resetToggle, which sets state 0, so it
                // overrides any value given for that slot. Entries past index 7 fall to the switch
                // defaults.
                ArrayList<String> valueList = bundle.getStringArrayList("VALUES");
                for (int i = 0; i < valueList.size(); i++) {
                    String value = valueList.get(i);
                    onStatus(i, value);
                }

                ArrayList<String> nameList = bundle.getStringArrayList("NAMES");
                for (int i = 0; i < nameList.size(); i++) {
                    String name = nameList.get(i);
                    setLabel(i, name);
                }

                ArrayList<String> paramList = bundle.getStringArrayList("PARAMTYPES");
                for (int i = 0; i < paramList.size(); i++) {
                    String param = paramList.get(i);
                    applyMode(i, param);
                }
                // The observer is fetched from rootView again, so the listener is removed from
                // whichever observer is live now, not only the one stored at creation.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this); // 一度だけ実行したいので解除
            }
        };

        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);

        OnTouchMotionView touchMotionView = (OnTouchMotionView) rootView.findViewById(R.id.style_b4_touchView);
        touchMotionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Extracts the pointer this action concerns; for ACTION_DOWN and ACTION_UP the
                // index is 0. A finger's pointer id, unlike its index, stays fixed for the whole
                // gesture, so buttons are pressed and released by id.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int pointerId = event.getPointerId(pointerIndex);

                View baseLayout = rootView.findViewById(R.id.style_b_fragment_base_layout);
                int paddingLeft = baseLayout.getPaddingLeft();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Rect rect = new Rect();
                        // buttonIndex advances with the loop, so it matches the button's position
                        // in both toggleButtons and toggleOffsets.
                        int buttonIndex = 0;
                        for (MyToggleButtonB toggle : toggleButtons) {
                            toggle.getGlobalVisibleRect(rect);
                            float widthOffset = paddingLeft;
                            float heightOffset = toggleOffsets.get(buttonIndex);
                            // The x passed is the button's screen left minus the base layout's
                            // left padding, and the y is the offset recorded for it inside the
                            // touch view.
                            if (isTouchInside(event, toggle, rect.left - widthOffset, heightOffset)) {
                                if (toggle.tryPress(pointerId)) {
                                    updateToggleImage(buttonIndex);
                                    // A latching button reports its value as soon as it is
                                    // pressed. A non-latching one reports nothing on press and
                                    // sends 100 when released.
                                    if (toggle.getIsLatch()) {
                                        listener.onValueChanged(buttonIndex, toggle.getValue());
                                    } else {
                                        // Two non-latching buttons are not held together. A second
                                        // such press forces every button up, including the one
                                        // just pressed, clears the counter, and returns before the
                                        // remaining buttons are checked. Example: finger A holds
                                        // momentary button 0, so the counter is 1; finger B then
                                        // presses momentary button 3, so all eight are released
                                        // and the counter is 0.
                                        if(pendingPressCount > 0){
                                            releaseAllToggles(); // 他のトグルを停止
                                            pendingPressCount = 0; // リセット
                                            return true;
                                        }
                                        pendingPressCount++;
                                    }
                                }
                            }
                            buttonIndex++;
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture frees every toggle, with no value sent.
                        releaseAllToggles();
                        pendingPressCount = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        // No hit test is done on release: each button is offered the lifting
                        // pointer id and decides by id alone, wherever the finger lifts.
                        buttonIndex = 0;
                        for (MyToggleButtonB toggle : toggleButtons) {
                            if (toggle.tryRelease(pointerId)) {
                                updateToggleImage(buttonIndex);
                                if (toggle.getIsLatch()) {
                                    listener.onValueChanged(buttonIndex, toggle.getValue());
                                } else {
                                    // A non-latching release lowers the held count and sends the
                                    // fixed value 100 for that index.
                                    pendingPressCount--;
                                    listener.onValueChanged(buttonIndex, 100);
                                }
                            }
                            buttonIndex++;
                        }
                        break;
                }
                // Returning true, including for ACTION_DOWN, keeps the touch view receiving the
                // rest of the gesture's events.
                return true;
            }
        });

        return rootView;
    }


    @Override
    public void onStatus(final int buttonIndex, final String value) {
        // The layout listener applies the VALUES list through this path; dispatchStatus differs
        // only in passing true as skipLatchCheck.
        setToggleFromString(buttonIndex, value, false);
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void dispatchStatus(final int  buttonIndex, final String value) {
        setToggleFromString(buttonIndex, value, true);
    }
    /**
     * Shows the slot's _1 image while its button isOn and hides it otherwise. Within this class it
     * runs after every press, release, forced release and latch mode change.
     */
    public void updateToggleImage(int buttonIndex) {
        ImageView c = null;
        switch (buttonIndex) {
            case 0: c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview1_1); break;
            case 1: c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview2_1); break;
            case 2: c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview3_1); break;
            case 3: c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview4_1); break;

            case 4: c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview5_1); break;
            case 5: c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview6_1); break;
            case 6: c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview7_1); break;
            case 7: c = (ImageView) rootView.findViewById(R.id.style_b4_fragment_imageview8_1); break;
            default: return;
        }
        if (c == null) {
            return;
        }
        // The switch has already limited the index to 0 to 7, which matches the eight entries
        // onCreateView puts in the list.
        MyToggleButtonB toggleButton = toggleButtons.get(buttonIndex);
        if (toggleButton != null) {
            c.setVisibility(toggleButton.isOn() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Passes the mode string to setLatchAndHideImage for the slot; from applyMode that string is
     * "latchsw" or "unLatch". It then redraws the _1 image from isOn, so the image follows the
     * button's state once the mode is applied.
     */
    public void setLatchMode (final int buttonIndex, final String value) {
        switch (buttonIndex) {
            case 0: setLatchAndHideImage(value, R.id.style_b4_toggleButton1, R.id.style_b4_fragment_imageview1_1); break;
            case 1: setLatchAndHideImage(value, R.id.style_b4_toggleButton2, R.id.style_b4_fragment_imageview2_1); break;
            case 2: setLatchAndHideImage(value, R.id.style_b4_toggleButton3, R.id.style_b4_fragment_imageview3_1); break;
            case 3: setLatchAndHideImage(value, R.id.style_b4_toggleButton4, R.id.style_b4_fragment_imageview4_1); break;

            case 4: setLatchAndHideImage(value, R.id.style_b4_toggleButton5, R.id.style_b4_fragment_imageview5_1); break;
            case 5: setLatchAndHideImage(value, R.id.style_b4_toggleButton6, R.id.style_b4_fragment_imageview6_1); break;
            case 6: setLatchAndHideImage(value, R.id.style_b4_toggleButton7, R.id.style_b4_fragment_imageview7_1); break;
            case 7: setLatchAndHideImage(value, R.id.style_b4_toggleButton8, R.id.style_b4_fragment_imageview8_1); break;
            default: return;
        }
        updateToggleImage(buttonIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Index form of resetToggle1 to resetToggle8; applyMode calls it for the mode "none".
     */
    public void resetToggle(int buttonIndex) {
        switch (buttonIndex) {
            case 0: resetToggle1(); break;
            case 1: resetToggle2(); break;
            case 2: resetToggle3(); break;
            case 3: resetToggle4(); break;

            case 4: resetToggle5(); break;
            case 5: resetToggle6(); break;
            case 6: resetToggle7(); break;
            case 7: resetToggle8(); break;
            default: return;
        }
    }

    /**
     * Indexes 0 to 7 map to text views 1 to 8; the layout listener feeds the NAMES list through
     * here.
     */
    public void setLabel(int index, String label) {
        switch (index) {
            case 0: setLabel1(label); break;
            case 1: setLabel2(label); break;
            case 2: setLabel3(label); break;
            case 3: setLabel4(label); break;
            case 4: setLabel5(label); break;
            case 5: setLabel6(label); break;
            case 6: setLabel7(label); break;
            case 7: setLabel8(label); break;
            default: return;
        }
    }

    /**
     * param must be non-null. "none" hides the slot through resetToggle, "latchsw" and "unLatch"
     * set latch mode, and any other string leaves the slot unchanged. Matching is exact and
     * case-sensitive, so "latchSW" does nothing.
     */
    public void applyMode(int buttonIndex, String param) {
        if (param.equals("none")) {
            resetToggle(buttonIndex);
        } else if (param.equals("latchsw") || param.equals(("unLatch"))) {
            setLatchMode(buttonIndex, param);
        }
    }
}
