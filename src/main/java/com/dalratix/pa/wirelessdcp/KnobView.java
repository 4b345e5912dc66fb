/*
 * Draws a knob from a base image, an LED-ring image and a value label, and holds a value clamped
 * to 0 to 100. onTouchMotion lets the first pointer that presses inside the base image own the
 * knob, and passes only that pointer's moves to handleDrag. handleDrag turns the motion into a
 * value change and a rotation of the base image. In type 1 the value follows the angle swept
 * around the knob's centre; in any other type it follows horizontal or vertical movement.
 * updateDisplay then shows the integer value and picks an LED image by value band, and
 * setParentView must be called before touches arrive because the hit tests read the parent's y
 * position.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class KnobView extends RelativeLayout {
    /**
     * Kept as a double so that fractional steps of 0.15 per degree build up across moves. getValue
     * and the label both truncate it.
     */
    private double value;
    /**
     * downPoint is where the owning pointer pressed; lastPoint is the position handled by the
     * previous move.
     */
    private Point downPoint = new Point(0, 0);
    private Point lastPoint = new Point(0, 0);
    /**
     * rotation is the base image's current angle in degrees. previousRotation is the angle at
     * press time in type 1, and the angle after the last step in other types.
     */
    private int previousRotation, rotation;
    private int knobType = 1;
    ViewTreeObserver viewTreeObserver = null;

    ImageView baseImage, ledImage;
    TextView valueText;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View parentView = null;
    /**
     * Id of the pointer that owns the knob, or INVALID_POINTER_ID when the knob is free.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public KnobView(Context context) {
        super(context);
        initViews(null, 0);
    }

    private void updateDisplay() {
        // The label shows the truncated value, so 42.9 shows 42.
        valueText.setText(new Integer((int)value).toString());

        // Maps value bands to LED frames: below 2 is frame 0, 2 to 14 is frame 1, and so on, up to
        // above 98 to 100 as frame 7. For example, 50 passes the 49 test and lands in the up-to-67
        // band, showing frame 4.
        if (value < 2) {
            ledImage.setImageResource(R.drawable.style_b_knob_led_0);
        } else if (value <= 14) {
            ledImage.setImageResource(R.drawable.style_b_knob_led_1);
        } else if (value <= 32) {
            ledImage.setImageResource(R.drawable.style_b_knob_led_2);
        } else if (value <= 49) {
            ledImage.setImageResource(R.drawable.style_b_knob_led_3);
        } else if (value <= 67) {
            ledImage.setImageResource(R.drawable.style_b_knob_led_4);
        } else if (value <= 84) {
            ledImage.setImageResource(R.drawable.style_b_knob_led_5);
        } else if (value <= 98) {
            ledImage.setImageResource(R.drawable.style_b_knob_led_6);
        } else if (value <= 100) {
            ledImage.setImageResource(R.drawable.style_b_knob_led_7);
        }
    }

    /**
     * Children are added in drawing order: base, then the LED on top of it, then the label.
     */
    private void initViews(AttributeSet attrs, int defStyle) {
        baseImage = new ImageView(getContext());
        baseImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        baseImage.setImageResource(R.drawable.style_b_knob_base);
        addView(baseImage);

        ledImage = new ImageView(getContext());
        ledImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ledImage.setImageResource(R.drawable.style_b_knob_led_0);
        addView(ledImage);

        valueText = new TextView(getContext());
        valueText.setTextColor(Color.BLACK);
        valueText.setText("0");
        addView(valueText);

        viewTreeObserver = getViewTreeObserver();
        layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Text size is one twelfth of the knob width in pixels, using integer
                        // division. For example, a knob 250 px wide gets 20 px text.
                        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() / 12);
                        //テキストサイズ調整後Listenerを削除する
                        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    }
                };
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
    }

    private boolean handleDrag(float x, float y, int wdx, int wdy) {
        boolean ret = false;
        if (baseImage != null) {
            double oldvalue = value;
            Rect rc = new Rect();
            baseImage.getGlobalVisibleRect(rc);
            // Builds the knob's rectangle in the caller's coordinates. x starts from the image's
            // screen left shifted by wdx; y sums the parent's, this view's and the image's
            // positions, plus wdy.
            float sx = baseImage.getLeft() + rc.left - wdx;
            float sy = parentView.getY() + this.getY() + baseImage.getY() + wdy;
            float width = baseImage.getWidth();
            float height = baseImage.getHeight();
            Point curPoint = new Point();
            curPoint.x = (int)x;
            curPoint.y = (int)y;
            Rect rect = new Rect();
            rect.left = (int) sx;
            rect.right = (int) (sx + width);
            rect.top = (int) sy;
            rect.bottom = (int) (sy + height);
            if (knobType == 1) {
                int thisangle = angleTo(rect, curPoint);
                int lastangle = angleTo(rect, lastPoint);

                int downangle = angleTo(rect, downPoint);
                // Rotation is the angle at press time plus the angle swept since the press, so the
                // image turns with the finger from the point where it was grabbed.
                rotation = normalizeAngle(previousRotation + angleDifference(thisangle, downangle));

                double d = angleDifference(thisangle, lastangle);
                // The value moves 0.15 per degree swept since the previous move. For example, a
                // 20° step changes it by 3, and the result is then clamped to 0 to 100.
                value = clampValue(value + 0.15 * d);
            } else {
                // Other types: step is the horizontal movement, and upStep is the upward movement,
                // which is negated because screen y grows downward.
                int step = curPoint.x - lastPoint.x;
                int upStep = -1 * (curPoint.y - lastPoint.y);
                boolean normal = true;
                if ((step != 0) && (upStep != 0)) {
                    int a = angleTo(rect, curPoint);
                    // Mostly vertical drags use the y movement instead of the x movement
                    if ((a <= 0) || ((a >= 45) && (a <= 135)) || ((a >= 225) && (a <= 315)) || (a >= 360)) {
                        step = upStep;
                    }
                    // Diagonal moves are marked not normal; below, they change the value only when
                    // the change exceeds 10.
                    normal = false;
                } else if (step == 0) {
                    step = upStep;
                }
                int thisangle = normalizeAngle(previousRotation + step);
                // The value change is half the wrapped step. For example, moving 30 px right adds
                // 15. A diagonal move needs |adiff| of at least 11, that is a step of 22 px or
                // more.
                int adiff = angleDifference(thisangle, previousRotation) / 2;
                if (normal || ((!normal && (Math.abs(adiff) > 10)))) {
                    value = clampValue(value + adiff);
                }
                // In these types the rotation is stored at once as the new base, so each move
                // builds on the last one rather than on the press.
                rotation = thisangle;
                previousRotation = thisangle;
            }
            lastPoint.x = curPoint.x;
            lastPoint.y = curPoint.y;
            updateDisplay();
            // Reports a change only when the integer part moves, so small type-1 drags can return
            // false while the value still changes.
            if (((int)oldvalue != (int)value)) {
                ret = true;
            }
            baseImage.setRotation(rotation);
        }
        return ret;
    }

    /**
     * Limits to 0 to 100. For example, 104.5 becomes 100 and −3 becomes 0.
     */
    double clampValue(double value) {
        if (value >= 100) {
            return 100;
        }
        if (value <= 0) {
            return 0;
        }
        return value;
    }

    /**
     * Brings angles from −360 upward into 0 to 359. For example, 370 becomes 10 and −30 becomes
     * 330.
     */
    int normalizeAngle(int angle) {
        if (angle > 359) {
            angle = angle % 360;
        } else if (angle < 0) {
            angle = angle + 360;
        }
        return angle;
    }

    /**
     * Shortest signed difference, in −180 to 180. For example, 10 − 350 = −340, which wraps to 20.
     */
    int angleDifference(int angle1, int angle2) {
        int angle = angle1 - angle2;
        while (angle < -180) {
            angle += 360;
        }
        while (angle > 180) {
            angle -= 360;
        }
        return angle;
    }

    /**
     * Angle in 0 to 359 of the vector from point to the centre of rect, using atan2 on screen
     * coordinates. A point directly left of the centre gives 0, and a point directly above gives
     * 90.
     */
    int angleTo(Rect rect, Point point) {
        double angle;

        Point center = new Point(0, 0);
        center.x = rect.centerX();
        center.y = rect.centerY();
        angle = Math.atan2((double)(center.y - point.y), (double)(center.x - point.x));
        // radians to degrees
        int iangle = (int)(angle * 57.295780181884766);
        if (iangle < 0) {
            iangle += 360;
        }
        return iangle;
    }

    /**
     * dx and dy are offsets into the knob bounds. Only one pointer owns the knob
     * at a time.
     */
    public boolean onTouchMotion(MotionEvent event, int dx, int   dy) {
        boolean ret = false;
        Rect rc = new Rect();
        baseImage.getGlobalVisibleRect(rc);
        float sx = baseImage.getLeft() + rc.left - dx;
        float sy = parentView.getY() + this.getY() + baseImage.getY() + dy;
        float ex = sx + baseImage.getWidth();
        float ey = sy + baseImage.getHeight();

        // Every pointer is tested against the same masked action, so on a press, whichever pointer
        // inside the rectangle is checked first claims the knob.
        int numPointers = event.getPointerCount();
        for (int i = 0; i < numPointers; i++) {
            int pointerId = event.getPointerId(i);               //ポインターIDの取得
            int pointerIndex = event.findPointerIndex(pointerId);
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);

            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Claims the knob only if no pointer owns it. The press seeds both downPoint
                    // and lastPoint, and previousRotation captures the current angle for type-1
                    // drags.
                    if ((sx < x) && (x < ex) && (sy < y) && (y < ey) && (activePointerId == MotionEvent.INVALID_POINTER_ID)) {
                        activePointerId = pointerId;
                        previousRotation = rotation;
                        downPoint.x = (int) x;
                        downPoint.y = (int) y;
                        lastPoint.x = (int) x;
                        lastPoint.y = (int) y;
                    }
                    break;

                // A cancelled gesture frees the knob, so the next press claims it afresh.
                case MotionEvent.ACTION_CANCEL:
                    // Frees the knob whichever pointer owned it.
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // The releasing pointer's id is decoded from the index bits of the action;
                    // only the owner frees the knob.
                    int pid = event. getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                    if (activePointerId == pid) {
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves from other pointers are ignored, so ret reflects only the owner's
                    // drag.
                    if (activePointerId == pointerId) {
                        ret = handleDrag(x, y, dx, dy);
                    }
                    break;
            }
        }
        return ret;
    }

    public int getValue() {
        return (int) value;
    }

    public void setKnobType(int type) {
        knobType = type;
    }

    public void setParentView(View view) {
        parentView = view;
    }

    /**
     * Sets the value as given, with no clamping and no rotation of the base image.
     */
    public void setValue(int value) {
        this.value = value;
        updateDisplay();
    }

    /**
     * The base image fills the width; the LED is 88% of it, centred and then raised by 6% of the
     * width. For example, with width 200 the LED is 176 px, has a 12 px offset, and is lifted 12
     * px to a y translation of 0.
     */
    public void setWidth(float width) {
        int va = 100;
        int vb = 100;
        ViewGroup.LayoutParams params = baseImage.getLayoutParams();
        float base = width *va / vb;
        params.width = (int)base;
        params.height = (int)base;
        baseImage.setLayoutParams(params);

        float trns = (float)params.width;
        float off  = (width / 2) - (trns / 2);
        baseImage.setTranslationX(off);
        baseImage.setTranslationY(off);

        params =  ledImage.getLayoutParams();
        base = width * 88 / vb;
        params.width = (int)base;
        params.height = (int)base;
        ledImage.setLayoutParams(params);
        trns = (float)params.width;
        float trnsy = width * 6 / vb;
        off  = (width / 2) - (trns / 2);
        ledImage.setTranslationX(off);
        ledImage.setTranslationY(off - trnsy);
    }
}
