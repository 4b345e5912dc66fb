/*
 * Vertical fader that places an image thumb inside a relative layout and maps the thumb's height
 * to an integer value from 0 to 100, with 0 at the bottom and 100 at the top. Touches arrive
 * through handleTouch, which hit-tests the thumb and follows one captured pointer. On each move it
 * shifts the thumb by translation and recomputes value from the thumb position. setValue and size
 * changes work the other way, from value to position. The owner must call setCallbacks and
 * setParentView before any touch, and setThumbWidth after layout so the thumb has a pixel size.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class FaderView extends RelativeLayout {
    
    private   ImageView          thumbView         = null;
              /**
               * Receives press, move and release notices from handleTouch; it is used without a
               * null check, so it must be set before touches arrive.
               */
              ActionCallback     callbacks         = null;
    /**
     * Only the parent's Y position is read, and it is added to the thumb's Y when building the
     * vertical hit rectangle.
     */
    private   WeakReference<View>parentView        = null;
    /**
     * Id of the pointer that grabbed the thumb, or INVALID_POINTER_ID while the thumb is free;
     * only one pointer drives the fader at a time.
     */
    private   int                activePointerId   = MotionEvent.INVALID_POINTER_ID;
    /**
     * Touch Y and thumb Y are recorded at capture; each move places the thumb at the start Y plus
     * the finger's travel since capture.
     */
    private   float              dragStartY;
    private   float              dragStartThumbY   = 0;
    /**
     * Fader value: 0 at the bottom end of travel and 100 at the top.
     */
    private   int                value             = 0;

    public FaderView(Context context) {
        super(context);
        initThumb(null, 0);
    }
    
    /**
     * Places the thumb from value. Travel is the fader height minus the thumb's layout height;
     * value 0 sits at the bottom and each unit moves up one hundredth of travel. For height 500
     * and thumb height 210 the travel is 290, so value 50 gives 290 − 2.9 · 50 = 145. The
     * layout-param height set by setThumbWidth is used here, not the measured height.
     */
    private void updateThumbPosition() {
        ViewGroup.LayoutParams params = thumbView.getLayoutParams();
        float thumb_start_y = (getHeight() - params.height);
        float newPosionY = thumb_start_y - (((((float)getHeight())-params.height)/(100))*(value));
        thumbView.setTranslationY(newPosionY);
    }
    
    private void initThumb(AttributeSet attrs, int defStyle) {
        thumbView = new ImageView(getContext());
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbView.setImageResource(R.drawable.style_a_fader_knob);
        addView(thumbView);
    }
    
    // つまみの位置から値を計算し、変化したかを返す
    private boolean updateValueFromThumb () {
        // Inverse of updateThumbPosition: the bottom limit (height minus thumb height) maps to 0
        // and Y 0 maps to 100, so a limit of 290 and thumb Y 145 give a rate of 50. The int cast
        // drops any fraction.
        float thumbTopLimit = (getHeight()-thumbView.getHeight());
        float rate          = ((thumbTopLimit - thumbView.getY()) / thumbTopLimit)*100;
        // The left operand reads the old value before the assignment runs, so the result is true
        // only when the truncated new value differs from the old one.
        boolean retval      = value != (value=(int)rate);
        return retval;
    }
    
    /**
     * Returns true when a move changed value. dx and dy shift the hit rectangle into the caller's
     * touch coordinates. Horizontal bounds use the thumb's global visible left, and vertical
     * bounds add the parent's Y and this view's Y.
     */
    public boolean handleTouch( MotionEvent event, int dx, int dy ) {
        boolean retval   = false;
        
        int pointerCount = event.getPointerCount();
        int action       = -1;
        
        android.graphics.Rect rect = new android.graphics.Rect();
        thumbView.getGlobalVisibleRect(rect);
        float  thumbLeft   = thumbView.getLeft() + rect.left - dx;
        float  thumbRight  = thumbLeft + thumbView.getWidth();
        
        float  thumbTop    = parentView.get().getY() + getY() + thumbView.getY() + dy;
        float  thumbBottom = thumbTop  + thumbView.getHeight();
        ImageView av = thumbView;
        
        // The masked action belongs to the whole event, so every iteration runs the same case for
        // a different pointer.
        for (int i = 0; i < pointerCount; ++i) {
            int     pointerId      = event.getPointerId( i );
            int     pointerIndex   = event.findPointerIndex( pointerId );
            float   touchX         = event.getX( pointerIndex );
            float   touchY         = event.getY( pointerIndex );
            
            // 全てのポインターに対し、このアルゴリズム
            
            action = (event.getAction() & MotionEvent.ACTION_MASK);
    
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A pointer is captured only while no other pointer holds the thumb. The first
                    // pointer, in index order, that lies inside the thumb bounds wins, and its
                    // start positions are stored for later moves.
                    if (    ( thumbLeft         < touchX
                            &&touchX            < thumbRight
                            &&thumbTop          < touchY
                            &&touchY            < thumbBottom )
                            
                            &&activePointerId   ==MotionEvent.INVALID_POINTER_ID    ) {
                        activePointerId     = pointerId;
                        dragStartY          = touchY;
                        dragStartThumbY     = thumbView.getY();
                        
                        callbacks.onThumbPressed();
                    }
                    break;
                }
                
                // A cancelled gesture frees the thumb as a release would.
                case MotionEvent.ACTION_CANCEL: {
                    if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                        
                        callbacks.onThumbReleased();
                    }
                    break;
                }
                
                // ACTION_UP と ACTION_POINTER_UPで共通の「自分が離したID」取得処理
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    // The released ID comes from the action index, not from the loop index. Only
                    // the first iteration can match, so onThumbReleased fires once.
                    int  pointerID = event.getPointerId( (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT );
                    if (activePointerId == pointerID) {
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                        
                        callbacks.onThumbReleased();
                    }
                    break;
                }
                
                case MotionEvent.ACTION_MOVE: {
                    // 「自分が捕まえたPointerID」の移動じゃあない
                    if (activePointerId != pointerId) break;
                    
                    // Only the captured pointer gets here. dY is measured from the capture point,
                    // not from the previous event.
                    float  dY       = touchY-dragStartY;
                    // The target Y is clipped to 0 at the top and to fader height minus thumb
                    // height at the bottom. With height 500, thumb 210, start Y 100 and a drag of
                    // +250, 350 + 210 exceeds 500, so top becomes 290.
                    float  top      = ((int)dragStartThumbY + dY);
                    
                    // 上下限クリッピング
                    if ((int)(dragStartThumbY+dY) < 0) top = 0;
                    else if (getHeight()  < (int)(dragStartThumbY+dY)+av.getHeight()) top = getHeight()-av.getHeight();
                    
                    // 実際の位置計算
                    thumbView.setTranslationY( top );
                    // retval holds this move's change flag; onThumbMoved still fires when value
                    // stays the same.
                    retval = updateValueFromThumb();
                    
                    // 移動中にonThumbMovedをコールバックする
                    callbacks.onThumbMoved();
                    break;
                }
            }
        }
        
        return retval;
    }
    
    public int getThumbHeight() { return thumbView.getHeight(); }
    public int getThumbWidth()  { return thumbView.getWidth(); }
    public float getThumbX() { return thumbView.getX(); }
    public float getThumbY() { return thumbView.getY(); }
    
    public int  getValue() { return value; }
    
    /**
     * Puts the thumb back at the spot that matches value whenever the fader is resized.
     */
    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        updateThumbPosition();
    }
    
    public void setCallbacks( ActionCallback c )        { callbacks = c; }
    public void setParentView(View v)       { parentView = new WeakReference<>(v); }
    /**
     * Sizes the thumb from a layout width and centres it horizontally, then shifts it right by
     * half of the extra 14/88 width. For a view 400 wide and a thumb 127 wide, X is 200 − 63.5 +
     * 10.1 ≈ 146.6. getWidth must already be known, so call this after layout.
     */
    public void setThumbWidth(int layoutWidth) {
        ViewGroup.LayoutParams params = thumbView.getLayoutParams();
        // width = layoutWidth/8 · (1 + 14/88). For layoutWidth 880 this is 110 + 17.5, giving 127; height is 127 ·
        // 1.6590909, giving 210.
        params.width  = (int)(layoutWidth/(float)8 + (layoutWidth/(float)8 *14/88));
        params.height = (int)(params.width * 1.6590909F);
        thumbView.setLayoutParams(params);
        
        thumbView.setTranslationX( ((float)getWidth()/2) - (((float)params.width/2)) + (((float)params.width *14/88)/2) );
    }
    /**
     * The value is stored without clamping. 0 to 100 spans the travel, and larger or negative
     * values put the thumb beyond its ends.
     */
    public void setValue(int inputvalue) {
        value = inputvalue;
        updateThumbPosition();
    }
    
}
