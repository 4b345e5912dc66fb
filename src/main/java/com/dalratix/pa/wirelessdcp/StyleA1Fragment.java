/*
 * Runs a control panel of four toggle switches (parameters 0–3) and four faders (parameters 4–7)
 * on the fragment_style_a1 layout. onCreateView inflates the views and registers a layout listener
 * that runs once. When sizes are known, that listener sizes the faders and background, then
 * replays the VALUES, NAMES and PARAMTYPES argument lists through onStatus, applyLabel and
 * applyType, in that order. One touch view gets every pointer event and passes it to the toggles
 * by hit test and to each fader, and changes go out as listener.onValueChanged(index, value).
 * Incoming values from onStatus or dispatchStatus reach applyValue under the same index numbering.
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

public class StyleA1Fragment extends StyleFragmentBase {

    /**
     * Position in this list is the parameter index sent to the listener, 0 to 3, so the add order
     * in onCreateView must match the toggle numbering.
     */
    private List<MyToggleButtonA> toggleButtons = new ArrayList<MyToggleButtonA>();

    /**
     * Faders for parameters 4 to 7, assigned only in onCreateView and read by applyValue, the
     * layout listener and the touch listener.
     */
    FaderViewA faderView1;
    FaderViewA faderView2;
    FaderViewA faderView3;
    FaderViewA faderView4;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Screen-pixel distance from the touch view's top down to toggle 1's top, set on the first
     * layout and 0 before it; a toggle top at 500 with the touch view top at 320 gives 180.
     */
    float touchOffset;

    private ViewTreeObserver viewTreeObserver = null;

    /**
     * Count of momentary (non-latch) toggles now held: raised on press, lowered on release, and
     * zeroed on cancel or when a second momentary press releases them all.
     */
    private int  holdCount = 0;

    /**
     * A value that does not parse as an integer is dropped without effect, and so is an index
     * outside 0–7. The skipLatchCheck flag is false from onStatus and true from dispatchStatus.
     */
    private void applyValue(int paramIndex, String paramValue, boolean skipLatchCheck) {
        int val;

        try{
            val = Integer.parseInt(paramValue);
        }catch(Exception e){
            return;
        }

        // Indices 0–3 go to the toggles and 4–7 to the faders, the same numbering the touch
        // listener uses when it reports changes.
        switch (paramIndex) {
            case 0:
                setToggle1(val, skipLatchCheck);
                break;
            case 1:
                setToggle2(val, skipLatchCheck);
                break;
            case 2:
                setToggle3(val, skipLatchCheck);
                break;
            case 3:
                setToggle4(val, skipLatchCheck);
                break;
            case 4:
                    // The fader fields are only assigned in onCreateView, so a value for 4–7 that
                    // arrives before the view exists throws NullPointerException here.
                    faderView1.setValue(val);
                break;
            case 5:
                faderView2.setValue(val);
                break;
            case 6:
                faderView3.setValue(val);
                break;
            case 7:
                faderView4.setValue(val);
                break;
            default:
                break;
        }
    }

    private void setToggle1(int val, boolean skipLatchCheck) {
        super.applySwitchState(val, R.id.style_a1_toggleButton1, skipLatchCheck);
    }
    private void setToggle2(int val, boolean skipLatchCheck) {
        super.applySwitchState(val, R.id.style_a1_toggleButton2, skipLatchCheck);
    }
    private void setLabel1(String label) {
        super.setLabel(label, R.id.style_a1_button_textView1);
    }
    private void setToggle3(int val, boolean skipLatchCheck) {
        super.applySwitchState(val, R.id.style_a1_toggleButton3, skipLatchCheck);
    }
    private void setLabel2(String label) {
        super.setLabel(label, R.id.style_a1_button_textView2);
    }
    private void setLabel3(String label) {
        super.setLabel(label, R.id.style_a1_button_textView3);
    }
    private void setToggle4(int val, boolean skipLatchCheck) {
        super.applySwitchState(val, R.id.style_a1_toggleButton4, skipLatchCheck);
    }
    private void showConcealer1() {
        // The label and switch become INVISIBLE rather than GONE, so they keep their layout space
        // and neighbouring controls do not shift when the concealer covers them.
        ImageView concealer = (ImageView) rootView.findViewById(R.id.style_a1_button_concealer1_ImageView);
        TextView textView = (TextView) rootView.findViewById(R.id.style_a1_button_textView1);
        View sw = rootView.findViewById(R.id.style_a1_toggleButton1);
        concealer.setVisibility(View.VISIBLE);
        textView.setVisibility(View.INVISIBLE);
        sw.setVisibility(View.INVISIBLE);
    }
    private void setLabel4(String label) {
        super.setLabel(label, R.id.style_a1_button_textView4);
    }
    private void showConcealer2() {
        ImageView concealer = (ImageView) rootView.findViewById(R.id.style_a1_button_concealer2_ImageView);
        TextView textView = (TextView) rootView.findViewById(R.id.style_a1_button_textView2);
        View sw = rootView.findViewById(R.id.style_a1_toggleButton2);
        concealer.setVisibility(View.VISIBLE);
        textView.setVisibility(View.INVISIBLE);
        sw.setVisibility(View.INVISIBLE);
    }
    private void setFaderLabel1(String label) {
        super.setLabel(label, R.id.style_a1_fader_textView1);
    }
    private void showConcealer3() {
        ImageView concealer = (ImageView) rootView.findViewById(R.id.style_a1_button_concealer3_ImageView);
        TextView textView = (TextView) rootView.findViewById(R.id.style_a1_button_textView3);
        View sw = rootView.findViewById(R.id.style_a1_toggleButton3);
        concealer.setVisibility(View.VISIBLE);
        textView.setVisibility(View.INVISIBLE);
        sw.setVisibility(View.INVISIBLE);
    }
    private void setFaderLabel2(String label) {
        super.setLabel(label, R.id.style_a1_fader_textView2);
    }
    private void showConcealer4() {
        ImageView concealer = (ImageView) rootView.findViewById(R.id.style_a1_button_concealer4_ImageView);
        TextView textView = (TextView) rootView.findViewById(R.id.style_a1_button_textView4);
        View sw = rootView.findViewById(R.id.style_a1_toggleButton4);
        concealer.setVisibility(View.VISIBLE);
        textView.setVisibility(View.INVISIBLE);
        sw.setVisibility(View.INVISIBLE);
    }
    private void setFaderLabel3(String label) {
        super.setLabel(label, R.id.style_a1_fader_textView3);
    }
    private void showFaderConcealer1() {
        // The fader is hidden, but the touch listener still passes it every event, so visibility
        // alone does not stop it from reporting changes.
        ImageView concealer = (ImageView) rootView.findViewById(R.id.style_a1_fader_concealer1_ImageView);
        TextView textView = (TextView) rootView.findViewById(R.id.style_a1_fader_textView1);
        concealer.setVisibility(View.VISIBLE);
        faderView1.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);
    }
    private void setFaderLabel4(String label) {
        super.setLabel(label, R.id.style_a1_fader_textView4);
    }
    private void showFaderConcealer2() {
        ImageView concealer = (ImageView) rootView.findViewById(R.id.style_a1_fader_concealer2_ImageView);
        TextView textView = (TextView) rootView.findViewById(R.id.style_a1_fader_textView2);
        concealer.setVisibility(View.VISIBLE);
        faderView2.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);
    }
    private void showFaderConcealer3() {
        ImageView concealer = (ImageView) rootView.findViewById(R.id.style_a1_fader_concealer3_ImageView);
        TextView textView = (TextView) rootView.findViewById(R.id.style_a1_fader_textView3);
        concealer.setVisibility(View.VISIBLE);
        faderView3.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);
    }
    private void showFaderConcealer4() {
        ImageView concealer = (ImageView) rootView.findViewById(R.id.style_a1_fader_concealer4_ImageView);
        TextView textView = (TextView) rootView.findViewById(R.id.style_a1_fader_textView4);
        concealer.setVisibility(View.VISIBLE);
        faderView4.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);
    }
    /**
     * Releases every toggle without sending any value; used on a cancelled gesture and when a
     * second momentary toggle is pressed while one is already held.
     */
    private void resetToggles(){
        for(int i=0; i<toggleButtons.size(); i++){
            MyToggleButtonA btn = toggleButtons.get(i);
            if(btn != null){
                btn.forceRelease();
            }
        }
    }

    //-------------------ここから下はフレームワーク-------------------------------------------
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The view's current observer is fetched here instead of the saved one. Removing the
        // listener covers a view destroyed before its first layout, when the listener has not yet
        // removed itself.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_style_a1, container, false);
        LinearLayout baseLayout = (LinearLayout)rootView.findViewById(R.id.style_a_fragment_base_layout);
        Space space = (Space)rootView.findViewById(R.id.style_a_design_space);
        // The spacer is taken out of the base layout before anything is measured, so the layout
        // listener sees the width without it.
        baseLayout.removeView(space);

        //デザインモード時
        Bundle bundle = this.getArguments();
        // DEMO defaults to true, so only an explicit false skips the demo image; with no arguments
        // set, getArguments returns null and this line throws.
        boolean isDemo = bundle.getBoolean("DEMO", true);
        if(isDemo)
            super.showDemoImage(rootView);

        final MyToggleButtonA tb1 = (MyToggleButtonA) rootView.findViewById(R.id.style_a1_toggleButton1);
        final MyToggleButtonA tb2 = (MyToggleButtonA) rootView.findViewById(R.id.style_a1_toggleButton2);
        final MyToggleButtonA tb3 = (MyToggleButtonA) rootView.findViewById(R.id.style_a1_toggleButton3);
        final MyToggleButtonA tb4 = (MyToggleButtonA) rootView.findViewById(R.id.style_a1_toggleButton4);

        // A recreated view fills the lists again from its own views.
        toggleButtons.clear();
        toggleButtons.add(tb1);
        toggleButtons.add(tb2);
        toggleButtons.add(tb3);
        toggleButtons.add(tb4);

        faderView1 = (FaderViewA) rootView.findViewById(R.id.style_a1_faderView1);
        faderView2 = (FaderViewA) rootView.findViewById(R.id.style_a1_faderView2);
        faderView3 = (FaderViewA) rootView.findViewById(R.id.style_a1_faderView3);
        faderView4 = (FaderViewA) rootView.findViewById(R.id.style_a1_faderView4);

        //background_imageviewの幅いっぱいに広がる
        final View baseLayout2 = rootView.findViewById(R.id.style_a_fragment_base_layout);

        // Registered before the first layout pass because sizes are 0 until then; the listener
        // reads widths and rects only once they are real.
        viewTreeObserver = rootView.getViewTreeObserver();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int pl = baseLayout2.getPaddingLeft();
                int pr = baseLayout2.getPaddingRight();
                // Usable width is the base layout's width minus its side padding, for example 1080
                // with 24 on each side gives 1032; the same value also sets the text scale.
                int width = baseLayout2.getWidth() - (pl + pr);
                faderView1.setThumWidth(width);
                faderView2.setThumWidth(width);
                faderView3.setThumWidth(width);
                faderView4.setThumWidth(width);

                //toggleButtonの上辺座標を取得 タッチイベントはこの高さで検出
                Rect rect = new Rect();
                rootView.getGlobalVisibleRect(rect);
                tb1.getGlobalVisibleRect(rect);
                // Toggle 1's top is the single reference for the hit test of all four toggles.
                float toggleButtonTop = rect.top;
                ((OnTouchMotionView) rootView.findViewById(R.id.style_a1_touchView)).getGlobalVisibleRect(rect);
                //toggleButtonTopはタッチイベントのy座標で合格とする値
                touchOffset = toggleButtonTop - (float)rect.top;

                //背景画像のスケーリング
                ImageView demo = (ImageView) rootView.findViewById(R.id.style_demo_imageview);

                ImageView iv = (ImageView) rootView.findViewById(R.id.style_background_imageview);
                iv.getGlobalVisibleRect(rect);
                ViewGroup.LayoutParams lp = iv.getLayoutParams();
                int beforeh = rect.height();
                int w = rect.width();
                // Height is set to about 1.24 times the visible width, so a 600-pixel-wide
                // background gets a height of about 745; the demo image takes the same params.
                lp.height = (int)(w * 1.2416666666666667);
                iv.setLayoutParams(lp);
                //デザインモード用追加
                demo.setLayoutParams(lp);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)iv.getLayoutParams();
                // Half the height change becomes the top margin, keeping the image centred on its
                // old position: 700 before and 745 after gives (700 - 745) / 2 = -22. The cast
                // needs the parent to supply MarginLayoutParams, or it throws ClassCastException.
                mlp.topMargin = (beforeh - lp.height)/2;
                iv.setLayoutParams(mlp);
                //デザインモード用追加
                demo.setLayoutParams(mlp);

                applyTextScale(width);

                Bundle b = getArguments();
                // Values are applied first, then labels, then types, so latch modes and concealers
                // are set after the initial values; a missing list makes size() throw
                // NullPointerException.
                ArrayList<String> bu = b.getStringArrayList("VALUES");
                for(int i=0; i<bu.size(); i++)
                {
                    onStatus(i, bu.get(i));
                }
                ArrayList<String> labelList = b.getStringArrayList("NAMES");
                for(int i=0; i<labelList.size(); i++){
                    applyLabel(i, labelList.get(i));
                }
                ArrayList<String> typeList = b.getStringArrayList("PARAMTYPES");
                for(int i=0; i<typeList.size(); i++){
                    applyType(i, typeList.get(i));
                }

                // Removing itself makes this a one-shot; otherwise every later layout would
                // re-scale the background and replay the argument values over newer ones.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);

        View.OnTouchListener l = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Extracts the pointer index of the finger that went down or up, e.g. 1 for a
                // second finger, and pid turns it into the id that stays stable so the same
                // finger's release finds the toggle it pressed.
                int poi = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                int pid = event.getPointerId(poi);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_DOWN : {
                        Rect r = new Rect();
                        for(int i=0; i<toggleButtons.size(); i++) {
                            MyToggleButtonA btn = toggleButtons.get(i);
                            btn.getGlobalVisibleRect(r);
                            // The left edge is moved into the base layout's padded frame and
                            // touchOffset supplies the vertical frame, so the hit test compares
                            // against coordinates of the touch view.
                            boolean touched = isTouchInside(event, btn, r.left - baseLayout.getPaddingLeft(), touchOffset);
                            // tryPress is only reached when the touch is inside, and a latch
                            // toggle reports its new value on press while a momentary one reports
                            // nothing until release.
                            if (touched && btn.tryPress(pid)) {
                                if(btn.getIsLatch())
                                    listener.onValueChanged(i, btn.getValue());
                                else{
                                    // A second momentary press while one is held releases every
                                    // toggle and clears the count instead of holding both.
                                    if(holdCount > 0){
                                        resetToggles();
                                        holdCount = 0;
                                        // This break leaves the for loop only, so toggles later in
                                        // the list are not tested for this event; the break after
                                        // the loop then leaves the switch.
                                        break;
                                    }
                                    holdCount++;
                                }
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        // A cancelled gesture frees every toggle, with no value sent.
                        resetToggles();
                        holdCount = 0;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    {
                        for(int i=0; i<toggleButtons.size(); i++) {
                            MyToggleButtonA btn = toggleButtons.get(i);
                            // tryRelease matches by pointer id, so lifting one finger only
                            // releases toggles pressed by that same finger.
                            if (btn.tryRelease(pid)) {
                                if(btn.getIsLatch())
                                    listener.onValueChanged(i, btn.getValue());
                                else{
                                    holdCount--;
                                    // A momentary toggle always reports 100 on release, while a
                                    // latch toggle reports its own value on both press and
                                    // release.
                                    listener.onValueChanged(i, 100);
                                }
                            }
                        }
                        break;
                    }

                    default : {

                    }
                }
                //fader
                if(faderView1 != null){
                    // Every event, moves included, reaches each fader whatever the toggles did
                    // with it. A fader reports only when dispatchThumbTouch returns true, using
                    // indices 4 to 7.
                    if(faderView1.dispatchThumbTouch(event, baseLayout.getPaddingLeft(), 0)) {
                        listener.onValueChanged(4, faderView1.getValue());
                    }
                }
                if(faderView2 != null){
                    if(faderView2.dispatchThumbTouch(event, baseLayout.getPaddingLeft(), 0)) {
                        listener.onValueChanged(5, faderView2.getValue());
                    }
                }
                if(faderView3 != null){
                    if(faderView3.dispatchThumbTouch(event, baseLayout.getPaddingLeft(), 0)) {
                        listener.onValueChanged(6, faderView3.getValue());
                    }
                }
                if(faderView4 != null){
                    if(faderView4.dispatchThumbTouch(event, baseLayout.getPaddingLeft(), 0)) {
                        listener.onValueChanged(7, faderView4.getValue());
                    }
                }
                // Returning true consumes the down event, which keeps the touch view receiving the
                // rest of the gesture, moves and ups included.
                return true;
            }
        };
        OnTouchMotionView touchView2 = (OnTouchMotionView)rootView.findViewById(R.id.style_a1_touchView);
        touchView2.setOnTouchListener(l);

        return rootView;
    }

    @Override
    public void onStatus(int index, String data) {
        applyValue(index, data, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void dispatchStatus(int index, String data){
        applyValue(index, data, true);
    }

    /**
     * Indices outside 0–7 do nothing.
     */
    public void showConcealer(int index){
        switch (index) {
            case 0:
                showConcealer1();
                break;
            case 1:
                showConcealer2();
                break;
            case 2:
                showConcealer3();
                break;
            case 3:
                showConcealer4();
                break;
            case 4:
                showFaderConcealer1();
                break;
            case 5:
                showFaderConcealer2();
                break;
            case 6:
                showFaderConcealer3();
                break;
            case 7:
                showFaderConcealer4();
                break;
        }
    }
    public void setToggleType(int index, String latchString){
        int id = 0;
        switch (index){
            case 0:
                id = R.id.style_a1_toggleButton1;
                break;
            case 1:
                id = R.id.style_a1_toggleButton2;
                break;
            case 2:
                id = R.id.style_a1_toggleButton3;
                break;
            case 3:
                id = R.id.style_a1_toggleButton4;
                break;
            default:
                // Fader indices 4–7 and any other index leave latch mode untouched.
                return;
        }
        super.setSwitchLatch(latchString, id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getArguments();

    }
    /**
     * Indices outside 0–7 are ignored; labels for 4–7 go to the fader text views.
     */
    public void applyLabel(int index, String label){
        switch (index) {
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
            case 4:
                setFaderLabel1(label);
                break;
            case 5:
                setFaderLabel2(label);
                break;
            case 6:
                setFaderLabel3(label);
                break;
            case 7:
                setFaderLabel4(label);
                break;

        }
    }
    public void applyType(int index, String paramType){
        // A null type throws NullPointerException here. "none" hides any of the eight controls,
        // while "latchsw" and "unLatch" affect only toggles 0–3, and any other string is ignored.
        if(paramType.equals("none")){
            showConcealer(index);
        }
        else if(paramType.equals("latchsw") || paramType.equals("unLatch")){
            setToggleType(index, paramType);
        }
    }

}
