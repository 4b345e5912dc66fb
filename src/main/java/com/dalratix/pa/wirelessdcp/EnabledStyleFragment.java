/*
 * Shows four faders, each paired with a caption and with an image that takes the fader's place
 * when it is hidden, and routes all touch input through one overlay view. onCreateView collects
 * the faders and the change-fragment button, then defers setup to a one-shot global-layout
 * listener. That listener measures each fader's and the button's vertical offset from the overlay,
 * and resizes the background to a height of 149/120 of its width. It also sets the knob types,
 * scales the text and applies the VALUES, NAMES and PARAMTYPES argument lists. Touches fire the
 * style action on the button and drive the visible faders; changes are reported, and device
 * updates arrive through onStatus, as channels 4 to 7.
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

import java.util.ArrayList;
import java.util.List;

public class EnabledStyleFragment extends StyleFragmentBase {
    /**
     * Replaced by the STYLEACTION argument each time the view is created.
     */
    private int styleAction = 1;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ViewTreeObserver viewTreeObserver = null;
    private OnStyleActionListener styleListener;
    /**
     * Faders in index order 0 to 3. Channel numbers are fader index plus 4 in onStatus, setNameAt,
     * hideFader and in touch reports.
     */
    private List<FaderViewB> faders = new ArrayList<FaderViewB>();
    /**
     * Per fader index, the vertical distance from the top of the touch overlay to the top of that
     * fader. The list stays empty until the first layout pass, and the touch loop skips any fader
     * that has no offset yet.
     */
    private List<Float> faderOffsets = new ArrayList<Float>();
    private ImageButton changeFragmentButton;
    /**
     * Vertical distance from the overlay's top to the button's top. It stays null until the layout
     * listener has run.
     */
    private Float buttonOffset;

    private void setText1(String text) {
        super.setLabel(text, R.id.style_b1_fragment_textView1_2);
    }
    private void setText2(String text) {
        super.setLabel(text, R.id.style_b1_fragment_textView2_2);
    }
    private void setText3(String text) {
        super.setLabel(text, R.id.style_b1_fragment_textView3_2);
    }
    /**
     * The image takes the first fader's place. The fader is made invisible rather than removed, so
     * the touch loop, which checks visibility, stops feeding it events.
     */
    private void showImage1() {
        ImageView imageView = (ImageView)rootView.findViewById(R.id.style_b1_imageview1);
        imageView.setVisibility(View.VISIBLE);
        FaderViewB faderView = faders.get(0);
        faderView.setVisibility(View.INVISIBLE);
    }
    private void setText4(String text) {
        super.setLabel(text, R.id.style_b1_fragment_textView4_2);
    }
    private void showImage2() {
        ImageView imageView = (ImageView)rootView.findViewById(R.id.style_b1_imageview2);
        imageView.setVisibility(View.VISIBLE);
        FaderViewB faderView = faders.get(1);
        faderView.setVisibility(View.INVISIBLE);
    }
    private void showImage3() {
        ImageView imageView = (ImageView)rootView.findViewById(R.id.style_b1_imageview3);
        imageView.setVisibility(View.VISIBLE);
        FaderViewB faderView = faders.get(2);
        faderView.setVisibility(View.INVISIBLE);
    }

    private void showImage4() {
        ImageView imageView = (ImageView)rootView.findViewById(R.id.style_b1_imageview4);
        imageView.setVisibility(View.VISIBLE);
        FaderViewB faderView = faders.get(3);
        faderView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_style_b1_1, container, false);
        LinearLayout base = (LinearLayout)rootView.findViewById(R.id.style_b_fragment_base_layout);
        Space designSpace = (Space) rootView.findViewById(R.id.style_a_design_space);
        base.removeView(designSpace);

        // When the DEMO argument is absent the default is true, so the demo image is shown.
        if (getArguments().getBoolean("DEMO", true)) {
            showDemoImage(rootView);
        }
        // The style action is used both as each fader's knob type and as the code sent when the
        // change-fragment button is pressed.
        styleAction = getArguments().getInt("STYLEACTION");
        applyTextColor();
        FaderViewB fader1 = (FaderViewB) rootView.findViewById(R.id.style_b1_faderView1);
        FaderViewB fader2 = (FaderViewB) rootView.findViewById(R.id.style_b1_faderView2);
        FaderViewB fader3 = (FaderViewB) rootView.findViewById(R.id.style_b1_faderView3);
        FaderViewB fader4 = (FaderViewB) rootView.findViewById(R.id.style_b1_faderView4);
        // A recreated view fills the lists again from its own views.
        faders.clear();
        faderOffsets.clear();
        faders.add(fader1);
        faders.add(fader2);
        faders.add(fader3);
        faders.add(fader4);
        final View baseLayout = rootView.findViewById(R.id.style_b_fragment_base_layout);
        changeFragmentButton = (ImageButton)rootView.findViewById(R.id.style_b1_change_flagment_button);

        viewTreeObserver = rootView.getViewTreeObserver();
        layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        for (FaderViewB fader : faders) {
                            rootView.getGlobalVisibleRect(rect);
                            fader.getGlobalVisibleRect(rect);
                            float faderY = rect.top;
                            OnTouchMotionView touchView = (OnTouchMotionView)rootView.findViewById(R.id.style_b1_touchView);
                            touchView.getGlobalVisibleRect(rect);
                            float touchY = rect.top;
                            // Both tops are in screen coordinates. For example, a fader at y 420
                            // below an overlay at y 300 gives 120, which handleTouch later uses to
                            // place the fader in overlay coordinates.
                            float offset = faderY - touchY;
                            // Offsets are appended rather than set by index, so they line up with
                            // faders only because both lists were cleared before this pass.
                            faderOffsets.add(offset);
                        }

                        rootView.getGlobalVisibleRect(rect);
                        changeFragmentButton.getGlobalVisibleRect(rect);
                        float buttonY = rect.top;
                        OnTouchMotionView touchView = (OnTouchMotionView)rootView.findViewById(R.id.style_b1_touchView);
                        touchView.getGlobalVisibleRect(rect);
                        float toucY  = rect.top;
                        buttonOffset = buttonY - toucY;

                        ImageView image = (ImageView)rootView.findViewById(R.id.style_demo_imageview);
                        ImageView background = (ImageView)rootView.findViewById(R.id.style_background_imageview);
                        background.getGlobalVisibleRect(rect);
                        ViewGroup.LayoutParams layoutParams = background.getLayoutParams();
                        int height = rect.height();
                        // The height becomes width × 149/120. For example, a background 240 px
                        // wide becomes 298 px tall.
                        layoutParams.height = (int)((double)(rect.width()) * (149.0/120.0));
                        background.setLayoutParams(layoutParams);
                        // Background and demo image receive the same params object, so the new
                        // height and the margin below apply to both.
                        image.setLayoutParams(layoutParams);
                        ViewGroup.MarginLayoutParams fp = (ViewGroup.MarginLayoutParams)background.getLayoutParams();
                        // Centres the resized image in the height it had before. For example, a
                        // 400 px slot holding a 298 px image gets a top margin of (400 − 298) / 2
                        // = 51 px.
                        fp.topMargin = (height - layoutParams.height) / 2;
                        background.setLayoutParams(fp);
                        image.setLayoutParams(fp);

                        for (FaderViewB fader : faders) {
                            fader.setKnobType(styleAction);
                        }
                        // Inner width of the base layout, excluding its padding, which drives text
                        // scaling once the real width is known.
                        int rootWidth = baseLayout.getWidth()
                                - (baseLayout.getPaddingLeft() + baseLayout.getPaddingRight());
                        applyTextScale(rootWidth);

                        Bundle args = getArguments();
                        ArrayList<String> valueList = args.getStringArrayList("VALUES");
                        // List positions are used as channel numbers, so only entries 4 to 7 reach
                        // a fader; entries 0 to 3 fall through the channel switches. The same
                        // holds for the NAMES and PARAMTYPES loops.
                        for (int i = 0; i < valueList.size(); i++) {
                            onStatus(i, valueList.get(i));
                        }
                        ArrayList<String> nameList = args.getStringArrayList("NAMES");
                        for (int i = 0; i < nameList.size(); i++) {
                            setNameAt(i, nameList.get(i));
                        }
                        ArrayList<String> parmaTypeList = args.getStringArrayList("PARAMTYPES");
                        for (int i = 0; i < parmaTypeList.size(); i++) {
                            setParamType(i, parmaTypeList.get(i));
                        }

                        //テキストサイズ調整後Listenerを削除する
                        rootView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(layoutListener);
                    }
                };
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);

        OnTouchMotionView touchView = (OnTouchMotionView)rootView.findViewById(R.id.style_b1_touchView);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN falls through to POINTER_DOWN on purpose, so that any new finger on
                // the change-fragment button fires the style action.
                int action = event.getAction();
                View base = rootView.findViewById(R.id.style_b_fragment_base_layout);
                // Masking removes the pointer-index bits, so a second finger's press matches
                // ACTION_POINTER_DOWN.
                int a = (event.getAction() & MotionEvent.ACTION_MASK);
                switch (a) {
                    case MotionEvent.ACTION_DOWN:
                        //ボタン押下
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Rect rect = new Rect();
                        changeFragmentButton.getGlobalVisibleRect(rect);
                        // The button's left edge is shifted by the host padding and its top by
                        // buttonOffset, which turns screen positions into the overlay's
                        // coordinates before the hit test.
                        if ((isTouchInside(event, changeFragmentButton, rect.left - hostPaddingLeft, buttonOffset))) {
                            if (styleListener != null)
                                styleListener.onStyleAction(styleAction);
                        }
                        break;
                }
                // Each visible fader that has a measured offset receives the whole event and
                // decides for itself whether the event is its own.
                for (int i = 0; i < faders.size(); i++) {
                    if ((faders.get(i).getVisibility() == View.VISIBLE) && (faderOffsets.size() > i)) {
                        FaderViewB fader = faders.get(i);
                        boolean ret = fader.handleTouch(event, (int)hostPaddingLeft, faderOffsets.get(i).intValue());
                        if (ret) {
                            // listener comes from the base class. Fader i is reported as channel i
                            // + 4, so fader 0 is channel 4, which matches onStatus.
                            listener.onValueChanged(i + 4, faders.get(i).getValue());
                        }
                    }
                }
                return true;
            }
        });
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        return rootView;
    }

    @Override
    public void onStatus(int channel, String value) {
        int v = 0;
        boolean stop = false;
        try {
            // A value that is not a number, for example "abc" or null, throws here, and the method
            // returns without touching any fader.
            v = Integer.parseInt(value);
        } catch (Exception e) {
            stop = true;
        }
        if (stop) return;
        // Only channels 4 to 7 map to faders 0 to 3; any other channel is ignored. For example,
        // channel 6 with "55" sets the third fader to 55.
        switch (channel) {
            case 4:
                faders.get(0).setValue(v);
                break;
            case 5:
                faders.get(1).setValue(v);
                break;
            case 6:
                faders.get(2).setValue(v);
                break;
            case 7:
                faders.get(3).setValue(v);
                break;

        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // The hosting context must implement OnStyleActionListener, or this cast throws
        // ClassCastException when the fragment attaches.
        setStyleListener((EnabledStyleFragment.OnStyleActionListener) c);
    }

    public void setStyleListener(OnStyleActionListener styleListener) {
        this.styleListener = styleListener;
    }

    /**
     * スタイルアクションリスナー
     *
     */
    public interface OnStyleActionListener {
        /**
         * Receives the fragment's STYLEACTION value each time a press lands on the change-fragment
         * button.
         */
        void onStyleAction(int type);
    }

    /**
     * Channels 4 to 7 swap the matching fader for its image; any other channel does nothing. The
     * swap is never reversed here.
     */
    public void hideFader(int channel) {
        switch (channel) {
            case 4:
                showImage1();
                break;
            case 5:
                showImage2();
                break;
            case 6:
                showImage3();
                break;
            case 7:
                showImage4();
                break;
        }
    }

    /**
     * Sets the caption under the fader for channels 4 to 7; other channels are ignored.
     */
    public void setNameAt(int channel, String labelA) {
        switch (channel) {
            case 4:
                setText1(labelA);
                break;
            case 5:
                setText2(labelA);
                break;
            case 6:
                setText3(labelA);
                break;
            case 7:
                setText4(labelA);
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
    }

    /**
     * Only the exact string "none" hides the fader at index, and index must be a channel number
     * from 4 to 7. paramType must be non-null, because equals is called on it.
     */
    public void setParamType(int index, String paramType) {
        if (paramType.equals("none")) {
            hideFader(index);
        }
    }
}
