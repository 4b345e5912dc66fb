/*
 * Fragment screen with eight toggle slots, each a MyToggleButtonA with a label and a concealer
 * image, indexed 0 to 7 in the order they are added in onCreateView. A one-shot global layout
 * listener measures each toggle's vertical offset from a shared touch view and sizes the
 * background image. It then scales the text and applies the initial values, labels and slot modes
 * from the fragment arguments. After that, the touch view hit-tests pointers against the toggles
 * and reports changes through listener.onValueChanged. Status strings from onStatus or
 * dispatchStatus are parsed to integers and applied through the base class.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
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

public class StyleA4Fragment extends StyleFragmentBase {
    
    // ０から始まる「その画面上でいくつ目の物理ボタンか」用
    // ４ボタンスタイルでは 0～7
    private List<MyToggleButtonA> toggleButtons = new ArrayList<>();
    /**
     * Vertical distance in pixels from the top of the touch view to the top of each toggle, by
     * slot. It is filled in onGlobalLayout and read by the down handler as the hit-test Y offset,
     * so it must keep the same order as toggleButtons.
     */
    List<Float> toggleOffsets = new ArrayList<Float>();
    /**
     * Kept in a field so the listener can unregister itself after its first run.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ViewTreeObserver viewTreeObserver = null;

    /** PRESSはマルチタッチなのでカウント */
    private int pressedCount = 0;

    
    /**
     * Each per-slot setter passes its slot's resource id to the base class, which owns the switch
     * and label handling.
     */
    private void setToggleButton1State(int value, boolean skipLatchCheck){
        super.applySwitchState(value, R.id.style_a4_toggleButton1, skipLatchCheck);
    }
    private void setToggleButton2State(int value, boolean skipLatchCheck){
        super.applySwitchState(value, R.id.style_a4_toggleButton2, skipLatchCheck);
    }
    private void setButtonText1(String paraText){
        super.setLabel(paraText, R.id.style_a4_button_textView1);
    }
    private void setToggleButton3State(int value, boolean skipLatchCheck){
        super.applySwitchState(value, R.id.style_a4_toggleButton3, skipLatchCheck);
    }
    private void setButtonText2(String paraText){
        super.setLabel(paraText, R.id.style_a4_button_textView2);
    }
    private void setToggleButton4State(int value, boolean skipLatchCheck){
        super.applySwitchState(value, R.id.style_a4_toggleButton4, skipLatchCheck);
    }
    private void setButtonText3(String paraText){
        super.setLabel(paraText, R.id.style_a4_button_textView3);
    }
    /**
     * Covers a slot by showing the concealer image and making the label and toggle invisible.
     * Invisible views keep their layout space, so the other slots do not shift.
     */
    private void hideSlot1(){
        ImageView  image  = (ImageView)  rootView.findViewById(R.id.style_a4_button_concealer1_ImageView);
        TextView   text   = (TextView)   rootView.findViewById(R.id.style_a4_button_textView1);
        View       toggle = (View)       rootView.findViewById(R.id.style_a4_toggleButton1);
        image.setVisibility( View.VISIBLE );
        text.setVisibility( View.INVISIBLE );
        toggle.setVisibility( View.INVISIBLE );
    }
    private void setToggleButton5State(int value, boolean skipLatchCheck){
        super.applySwitchState(value, R.id.style_a4_toggleButton5, skipLatchCheck);
    }
    private void setButtonText4(String paraText){
        super.setLabel(paraText, R.id.style_a4_button_textView4);
    }
    private void hideSlot2(){
        ImageView  image  = (ImageView)  rootView.findViewById(R.id.style_a4_button_concealer2_ImageView);
        TextView   text   = (TextView)   rootView.findViewById(R.id.style_a4_button_textView2);
        View       toggle = (View)       rootView.findViewById(R.id.style_a4_toggleButton2);
        image.setVisibility( View.VISIBLE );
        text.setVisibility( View.INVISIBLE );
        toggle.setVisibility( View.INVISIBLE );
    }
    private void setToggleButton6State(int value, boolean skipLatchCheck){
        super.applySwitchState(value, R.id.style_a4_toggleButton6, skipLatchCheck);
    }
    private void setButtonText5(String paraText){
        super.setLabel(paraText, R.id.style_a4_button_textView5);
    }
    private void hideSlot3(){
        ImageView  image  = (ImageView)  rootView.findViewById(R.id.style_a4_button_concealer3_ImageView);
        TextView   text   = (TextView)   rootView.findViewById(R.id.style_a4_button_textView3);
        View       toggle = (View)       rootView.findViewById(R.id.style_a4_toggleButton3);
        image.setVisibility( View.VISIBLE );
        text.setVisibility( View.INVISIBLE );
        toggle.setVisibility( View.INVISIBLE );
    }
    private void setToggleButton7State(int value, boolean skipLatchCheck){
        super.applySwitchState(value, R.id.style_a4_toggleButton7, skipLatchCheck);
    }
    private void setButtonText6(String paraText){
        super.setLabel(paraText, R.id.style_a4_button_textView6);
    }
    private void hideSlot4(){
        ImageView  image  = (ImageView)  rootView.findViewById(R.id.style_a4_button_concealer4_ImageView);
        TextView   text   = (TextView)   rootView.findViewById(R.id.style_a4_button_textView4);
        View       toggle = (View)       rootView.findViewById(R.id.style_a4_toggleButton4);
        image.setVisibility( View.VISIBLE );
        text.setVisibility( View.INVISIBLE );
        toggle.setVisibility( View.INVISIBLE );
    }
    private void setToggleButton8State(int value, boolean skipLatchCheck){
        super.applySwitchState(value, R.id.style_a4_toggleButton8, skipLatchCheck);
    }
    private void setButtonText7(String paraText){
        super.setLabel(paraText, R.id.style_a4_button_textView7);
    }
    private void hideSlot5(){
        ImageView  image  = (ImageView)  rootView.findViewById(R.id.style_a4_button_concealer5_ImageView);
        TextView   text   = (TextView)   rootView.findViewById(R.id.style_a4_button_textView5);
        View       toggle = (View)       rootView.findViewById(R.id.style_a4_toggleButton5);
        image.setVisibility( View.VISIBLE );
        text.setVisibility( View.INVISIBLE );
        toggle.setVisibility( View.INVISIBLE );
    }
    private void setButtonText8(String paraText){
        super.setLabel(paraText, R.id.style_a4_button_textView8);
    }
    private void hideSlot6(){
        ImageView  image  = (ImageView)  rootView.findViewById(R.id.style_a4_button_concealer6_ImageView);
        TextView   text   = (TextView)   rootView.findViewById(R.id.style_a4_button_textView6);
        View       toggle = (View)       rootView.findViewById(R.id.style_a4_toggleButton6);
        image.setVisibility( View.VISIBLE );
        text.setVisibility( View.INVISIBLE );
        toggle.setVisibility( View.INVISIBLE );
    }
    private void hideSlot7(){
        ImageView  image  = (ImageView)  rootView.findViewById(R.id.style_a4_button_concealer7_ImageView);
        TextView   text   = (TextView)   rootView.findViewById(R.id.style_a4_button_textView7);
        View       toggle = (View)       rootView.findViewById(R.id.style_a4_toggleButton7);
        image.setVisibility( View.VISIBLE );
        text.setVisibility( View.INVISIBLE );
        toggle.setVisibility( View.INVISIBLE );
    }
    private void hideSlot8(){
        ImageView  image  = (ImageView)  rootView.findViewById(R.id.style_a4_button_concealer8_ImageView);
        TextView   text   = (TextView)   rootView.findViewById(R.id.style_a4_button_textView8);
        View       toggle = (View)       rootView.findViewById(R.id.style_a4_toggleButton8);
        image.setVisibility( View.VISIBLE );
        text.setVisibility( View.INVISIBLE );
        toggle.setVisibility( View.INVISIBLE );
    }

    /**
     * Forces every toggle up without sending any value; callers reset pressedCount themselves.
     */
    private void releaseAllToggles(){
        for (int i=0; i<toggleButtons.size(); i++) {
            MyToggleButtonA b = toggleButtons.get(i);
            if (b!=null) {
                b.forceRelease();
            }
        }
    }
    
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onStatus(int index, String value) {
        // Incoming status is applied with skipLatchCheck false; dispatchStatus is the path that passes
        // true.
        applyParsedValue(index, value, false);
    }
    
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_style_a4, container, false);
        
        // The design spacer is removed from the base layout before layout runs, so the remaining
        // children take its space.
        LinearLayout layout2 = (LinearLayout)(rootView.findViewById(R.id.style_a_fragment_base_layout));
        Space        space   = (Space)       (rootView.findViewById(R.id.style_a_design_space));
        layout2.removeView(space);
        
        // DEMO defaults to true, so the demo image shows unless the arguments set it to false.
        if (getArguments().getBoolean("DEMO", true)) {
            super.showDemoImage( rootView );
        }
        
        // The add order fixes the slot index used by the touch handler and by toggleOffsets.
        // A recreated view fills the lists again from its own views.
        toggleButtons.clear();
        toggleOffsets.clear();
        toggleButtons.add((MyToggleButtonA) rootView.findViewById(R.id.style_a4_toggleButton1));
        toggleButtons.add((MyToggleButtonA) rootView.findViewById(R.id.style_a4_toggleButton2));
        toggleButtons.add((MyToggleButtonA) rootView.findViewById(R.id.style_a4_toggleButton3));
        toggleButtons.add((MyToggleButtonA) rootView.findViewById(R.id.style_a4_toggleButton4));
        toggleButtons.add((MyToggleButtonA) rootView.findViewById(R.id.style_a4_toggleButton5));
        toggleButtons.add((MyToggleButtonA) rootView.findViewById(R.id.style_a4_toggleButton6));
        toggleButtons.add((MyToggleButtonA) rootView.findViewById(R.id.style_a4_toggleButton7));
        toggleButtons.add((MyToggleButtonA) rootView.findViewById(R.id.style_a4_toggleButton8));
        
        // Its left padding is subtracted from toggle X positions in the hit test, and its
        // horizontal padding from the width used for text scaling.
        final View baseLayout = rootView.findViewById(R.id.style_a_fragment_base_layout);
        
        viewTreeObserver = rootView.getViewTreeObserver();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener () {
            
            // Runs after a layout pass, when global rectangles are valid. It removes itself at the
            // end, so offsets, sizes and argument values are applied once per created view.
            @Override
            public void onGlobalLayout() {
                android.graphics.Rect rect = new android.graphics.Rect();
                
                for (MyToggleButtonA b : toggleButtons) {
                    rootView.getGlobalVisibleRect( rect );
                    b.getGlobalVisibleRect( rect );
                    float toggleTop = rect.top;
                    
                    OnTouchMotionView touchView = rootView.findViewById(R.id.style_a1_touchView);
                    touchView.getGlobalVisibleRect( rect );
                    float touchTop = rect.top;
                    
                    // Appended in list order, so the offset for slot i lands at index i.
                    toggleOffsets.add( toggleTop - touchTop );
                }
                
                ImageView demo = (ImageView)(rootView.findViewById(R.id.style_demo_imageview));
                ImageView back = (ImageView)(rootView.findViewById(R.id.style_background_imageview));
                back.getGlobalVisibleRect( rect );
                
                ViewGroup.LayoutParams params = back.getLayoutParams();
                int      backHeight = rect.height();
                // The background height is set to its width times 1.2416666666666667; for a width
                // of 480 that is 596.
                int      height     = params.height = (int)(rect.width() * 1.2416666666666667);
                back.setLayoutParams(params);
                demo.setLayoutParams(params);
                
                ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams)back.getLayoutParams();
                // Centres the resized image within the height it had before: a previous visible
                // height of 700 and a new height of 596 give a top margin of 52. back and demo
                // receive the same params object, so they share size and margin.
                params2.topMargin = (backHeight-height)/2;
                back.setLayoutParams(params2);
                demo.setLayoutParams(params2);
                
                // セットレイアウトされた時に全部やっとく
                int clipWidth = (int)baseLayout.getWidth()-(baseLayout.getPaddingLeft()+baseLayout.getPaddingRight());
                // Text is scaled to the base layout's width inside its padding.
                applyTextScale(clipWidth);
                
                Bundle arg = getArguments();
                
                // Each argument list is read by position, so entry i belongs to slot i; entries
                // past index 7 fall through the dispatch switches and are ignored.
                ArrayList<String> tempStringArray = arg.getStringArrayList("VALUES");
                for (int i=0;i<tempStringArray.size();i++) {
                    // Values go through onStatus, so the initial state is applied with
                    // skipLatchCheck false.
                    onStatus(i, tempStringArray.get(i));
                }
                
                tempStringArray = arg.getStringArrayList("NAMES");
                for (int i=0;i<tempStringArray.size();i++) {
                    setButtonText( i, tempStringArray.get(i));
                }
                
                tempStringArray = arg.getStringArrayList("PARAMTYPES");
                for (int i=0;i<tempStringArray.size();i++) {
                    // Modes are applied after values and labels: "none" covers the slot, and the
                    // two latch types set the toggle's latch mode.
                    setSlotMode(i, tempStringArray.get(i));
                }
                
                
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                
            }
            
        };
        
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        
        // ToggleButtonの「テストヒット」タッチ仕様
        //------------------------------------------------------------------------------------------
        
        OnTouchMotionView touchView = rootView.findViewById(R.id.style_a1_touchView);
        
        // Every touch on the overlay view is handled here and consumed, since true is returned for
        // all actions. The pointer id comes from the action index, which names the pointer that
        // went down or up; move events match no case.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent ev ) {
                final int  pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int  pointerId    = ev.getPointerId( pointerIndex );
                final int  action       = ev.getAction() & MotionEvent.ACTION_MASK;
                
                switch (action) {
                    case MotionEvent.ACTION_CANCEL: {
                        // A cancelled gesture frees every toggle, with no value sent.
                        releaseAllToggles();
                        pressedCount = 0;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        // Each toggle held by the lifted pointer is released. A latch toggle
                        // reports its own value, while a momentary one reports 100 and lowers
                        // pressedCount.
                        for (int i = 0; i<toggleButtons.size(); ++i) {
                            if ( toggleButtons.get(i).tryRelease( pointerId ) ) {
                                if ( toggleButtons.get(i).getIsLatch() ) {
                                    listener.onValueChanged( i, toggleButtons.get(i).getValue() );
                                }
                                else {
                                    --pressedCount;
                                    listener.onValueChanged( i, 100 );
                                }
                            }
                        }
                        break;
                    }
                    
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        android.graphics.Rect lt_tight = new android.graphics.Rect();
                        
                        for (int i = 0; i<toggleButtons.size(); i++) {
                            // The hit-test X offset is the toggle's global left minus the base
                            // layout's left padding. The Y offset is the slot's stored offset, so
                            // onGlobalLayout must have run first because toggleOffsets is empty
                            // until then.
                            toggleButtons.get(i).getGlobalVisibleRect( lt_tight );
                            if ( isTouchInside(ev, toggleButtons.get(i), lt_tight.left-baseLayout.getPaddingLeft(), toggleOffsets.get(i))
                                    &&toggleButtons.get(i).tryPress(pointerId)
                                    ) {
                                // A latch toggle reports its value as soon as it is pressed.
                                if ( toggleButtons.get(i).getIsLatch() ) {
                                    listener.onValueChanged( i, toggleButtons.get(i).getValue());
                                }
                                else {
                                    // A momentary press only counts, and its value is reported on
                                    // release. If one is already held, say slot 2, a second finger
                                    // landing on slot 5 forces all toggles up and returns the
                                    // count to 0. The break then leaves the slot loop, so later
                                    // slots are not tested for this event.
                                    if (pressedCount>0) {
                                        releaseAllToggles();
                                        pressedCount = 0;
                                        break;
                                    }
                                    else {
                                        ++pressedCount;
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            }
        });
        
        return rootView;
    }
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle arg = getArguments();
    }
    
    /**
     * Same path as onStatus, but passes skipLatchCheck true to the base class.
     */
    @Override
    public void dispatchStatus(int index, String value) {
        applyParsedValue(index, value, true);
    }
    
    /**
     * Index 0 to 7 selects a slot label; any other index is ignored.
     */
    public void setButtonText(int index, String paraText) {
        switch (index) {
            case 0: setButtonText1(paraText); break;
            case 1: setButtonText2(paraText); break;
            case 2: setButtonText3(paraText); break;
            case 3: setButtonText4(paraText); break;
            case 4: setButtonText5(paraText); break;
            case 5: setButtonText6(paraText); break;
            case 6: setButtonText7(paraText); break;
            case 7: setButtonText8(paraText); break;
        }
    }
    /**
     * Indices outside 0 to 7 do nothing.
     */
    public void hideSlot(int index) {
        switch (index) {
            case 0: hideSlot1(); break;
            case 1: hideSlot2(); break;
            case 2: hideSlot3(); break;
            case 3: hideSlot4(); break;
            case 4: hideSlot5(); break;
            case 5: hideSlot6(); break;
            case 6: hideSlot7(); break;
            case 7: hideSlot8(); break;
        }
    }
    
    /**
     * Resource id 0 never reaches the base class, because an index outside 0 to 7 returns at the
     * default case.
     */
    public void setToggleMode(int index, String paramType) {
        int resId = 0;
        switch (index) {
            case 0: resId = R.id.style_a4_toggleButton1; break;
            case 1: resId = R.id.style_a4_toggleButton2; break;
            case 2: resId = R.id.style_a4_toggleButton3; break;
            case 3: resId = R.id.style_a4_toggleButton4; break;
            case 4: resId = R.id.style_a4_toggleButton5; break;
            case 5: resId = R.id.style_a4_toggleButton6; break;
            case 6: resId = R.id.style_a4_toggleButton7; break;
            case 7: resId = R.id.style_a4_toggleButton8; break;
            default: return;
        }
        super.setSwitchLatch( paramType, resId );
    }
    
    /**
     * Any paramType other than "none", "latchsw" or "unLatch" leaves the slot unchanged.
     */
    public void setSlotMode(int index, String paramType) {
        if (paramType.equals( "none" )) {
            hideSlot( index );
        }
        else if (paramType.equals( "latchsw" ) || paramType.equals( "unLatch" )) {
            setToggleMode( index, paramType);
        }
    }
    
    
    /**
     * Parses s as a decimal int and applies it to the slot. A string that fails to parse, such as
     * "12a" or null, is dropped with no change, and indices outside 0 to 7 are ignored.
     */
    private void applyParsedValue(int index, String s, boolean skipLatchCheck) {
        
        boolean exceptionOccurred = false;
        int     intValue = 0;
        try {
            intValue = Integer.parseInt(s);
        }
        catch (Exception exception) {
            exceptionOccurred = true;
        }
        if( exceptionOccurred ) return;
        
        switch (index) {
            case 0: setToggleButton1State(intValue, skipLatchCheck); break;
            case 1: setToggleButton2State(intValue, skipLatchCheck); break;
            case 2: setToggleButton3State(intValue, skipLatchCheck); break;
            case 3: setToggleButton4State(intValue, skipLatchCheck); break;
            case 4: setToggleButton5State(intValue, skipLatchCheck); break;
            case 5: setToggleButton6State(intValue, skipLatchCheck); break;
            case 6: setToggleButton7State(intValue, skipLatchCheck); break;
            case 7: setToggleButton8State(intValue, skipLatchCheck); break;
            default:
                break;
        }
    }

}
