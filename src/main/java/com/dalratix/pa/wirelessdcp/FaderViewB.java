/*
 * Hosts one KnobView sized to fill this RelativeLayout. Construction creates the knob, links it
 * back to this layout through setParentView and adds it, then registers a one-shot layout
 * listener, because this layout's width is only known after the first layout pass. That width is
 * then passed into the knob through setWidth.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Wraps one KnobView that fills this layout. Value, knob type and touch handling all pass straight
 * through to it.
 */
public class FaderViewB extends RelativeLayout {

	private KnobView faderBar = null;
	private ViewTreeObserver viewTreeObserver = null;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
	
	public FaderViewB(Context context) {
		super(context);
		initView(null, 0);
	}

	public FaderViewB(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(attrs, 0);
	}

	public FaderViewB(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs, defStyle);
	}

	private void initView(AttributeSet attrs, int defStyle) {
		faderBar = new KnobView(getContext());
		RelativeLayout.LayoutParams fp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		faderBar.setLayoutParams(fp);
		faderBar.setParentView(this);
		this.addView(faderBar);
		
		// 부모의 View크기가 결정됬을때 faderBar를 리드로우하기위해
		viewTreeObserver = getViewTreeObserver();
		// Runs on the first global layout, when getWidth() has a real value rather than 0, then
		// unregisters itself so later layouts do not reset the knob width. The observer is fetched
		// again here because the one saved in initView was obtained before the view was attached
		// and may no longer be alive.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				faderBar.setWidth(getWidth());
				getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
		};

		viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
	}
	
	public boolean handleTouch(MotionEvent event, int x, int y){
		return faderBar.onTouchMotion(event, x, y);
	}

	public int getValue() {
		return faderBar.getValue();
	}
	
    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        return;
    }
    
    public void setKnobType(int type){
    	faderBar.setKnobType(type);
    }
    
    public void setValue(int value){
    	faderBar.setValue(value);
    }
    
}
