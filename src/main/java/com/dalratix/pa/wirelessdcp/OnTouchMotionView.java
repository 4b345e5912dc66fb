/*
 * Plain View with the three standard constructors, each routed to an empty initAttributes hook. It
 * adds no drawing or touch behaviour of its own, since onDraw only defers to View.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class OnTouchMotionView extends View {

	public OnTouchMotionView(Context context) {
		super(context);
		initAttributes(null, 0);
	}

	public OnTouchMotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs, 0);
	}

	public OnTouchMotionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs, defStyle);
	}

	private void initAttributes(AttributeSet attrs, int defStyle) {}

    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        return;
    }
    
}
