/*
 * Base for style fragments that hold an inflated rootView and apply values to its views by id. The
 * switch, label and latch helpers return quietly while rootView or the looked-up view is null.
 * Switch helpers treat 100 as on and 0 as off, push that state into a LatchSwitch and its
 * indicator image, and let non-latching switches drop back to off. dispatchStatus hands each
 * status update to the subclass's onStatus.
 */
package com.dalratix.pa.wirelessdcp;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import app.scp.log.Logger;

public abstract class StyleFragmentBase extends Fragment {
    protected static Logger log = new Logger("StyleFragment", true);
    /**
     * Set by subclasses in onCreateView. Every id lookup below searches within it.
     */
    View rootView = null;
    /**
     * Cleared in onDestroyView, so subclasses reporting through it must check for null.
     */
    ValueListener listener = null;
    /**
     * Stored by setHostPaddingLeft for subclasses to read.
     */
    protected float hostPaddingLeft = 0.0f;

    public abstract void onStatus(int index, String value);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listener != null) {
            listener = null;
        }
    }

    public void setListener(ValueListener vl) {
        listener = vl;
    }

    public void setHostPaddingRight(float paddingRight) {
    }

    /**
     * The exact class match leaves out TextView subclasses such as Button. Size is width/33 in
     * pixels, e.g. width 660 gives 20 px.
     */
    private void applyTextSizeTo(View v, float width) {
        Class c = v.getClass();
        if (c == TextView.class) {
            TextView tv = (TextView)v;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, width/33);
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyTextSizeTo(vg.getChildAt(i), width);
            }
        }
    }

    protected void applyTextScale(float width) {
        applyTextSizeTo(rootView, width);
    }

    private void applyTextColorTo(View v) {
        if (v.getClass() == TextView.class) {
            TextView tv = (TextView)v;
            tv.setTextColor(0xFF666666);
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyTextColorTo(vg.getChildAt(i));
            }
        }
    }

    protected void applyTextColor() {
        applyTextColorTo(rootView);
    }

    /**
     * Updates the switch first, then the image: a switch at 100 shows the image, a switch at 0
     * hides it, and other values leave it as it is. For a non-latching switch the image is hidden
     * at once unless skipLatchCheck is true. With skipLatchCheck and value 100, the image shows
     * for 200 ms and then hides, matching applySwitchState.
     */
    protected void updateSwitchImage(final int value, int assignedBtn, int assignedImageview, boolean skipLatchCheck) {
        applySwitchState(value, assignedBtn, skipLatchCheck);
        if (rootView == null) return;
        final ImageView imageView = (ImageView) rootView.findViewById(assignedImageview);
        if (imageView == null) return;

        final LatchSwitch latchSwitch = (LatchSwitch) rootView.findViewById(assignedBtn);
        if (latchSwitch == null) return;

        if (latchSwitch.getValue() == 100) {
            imageView.setVisibility(View.VISIBLE);
        } else if (latchSwitch.getValue() == 0) {
            imageView.setVisibility(View.INVISIBLE);
        }

        if (!latchSwitch.getIsLatch() && skipLatchCheck != true) {
            imageView.setVisibility(View.INVISIBLE);
        } else if(!latchSwitch.getIsLatch() && value == 100) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, normally the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }, 200);
        }
    }

    protected void applySwitchState(final int value, int assignedBtn, boolean skipLatchCheck) {
        if (rootView == null) return;
        // ボタンの見た目を変更
        final LatchSwitch latchSwitch = (LatchSwitch) rootView.findViewById(assignedBtn);
        if (latchSwitch == null) return;
        // Only a real change triggers turnOn or turnOff. For example, value 100 with the switch
        // already at 100 does nothing, and values other than 0 or 100 never change it.
        if (value == 100 && latchSwitch.getValue() == 0) {
            latchSwitch.turnOn();
        } else if (value == 0 && latchSwitch.getValue() == 100) {
            latchSwitch.turnOff();
        }

        // For a momentary switch: without skipLatchCheck it is forced off. With skipLatchCheck, a
        // 100 is turned on above and turned off 200 ms later, giving a short pulse.
        if (!latchSwitch.getIsLatch() && skipLatchCheck != true) {
            latchSwitch.turnOff();
        } else if (!latchSwitch.getIsLatch() && value == 100) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    latchSwitch.turnOff();
                }
            }, 200);
        }
    }

    protected void setSwitchLatch(String data, int assignedBtn) {
        if (rootView == null) return;
        // ボタンの見た目を変更
        final LatchSwitch latchSwitch = (LatchSwitch) rootView.findViewById(assignedBtn);
        if (latchSwitch == null) return;
        // Only the exact string "latchsw" makes the switch latch. Any other text makes it
        // momentary, which also turns it off.
        latchSwitch.setIsLatch(data.equals("latchsw"));
    }

    protected void setLatchAndHideImage(String data, int assignedBtn, int assignedImageView) {
        setSwitchLatch(data, assignedBtn);
        if (rootView == null) return;
        final LatchSwitch latchSwitch = (LatchSwitch) rootView.findViewById(assignedBtn);
        if (latchSwitch == null) return;
        // Hiding the image matches the switch having just been turned off by setIsLatch(false).
        if (!latchSwitch.getIsLatch()) {
            ImageView v = (ImageView) rootView.findViewById(assignedImageView);
            if (v != null)
                v.setVisibility(View.INVISIBLE);
        }
    }

    protected boolean isTouchInside(MotionEvent e, View v, float dx, float dy) {
        if (e == null) return false;
        if (v == null) return false;

        int pointerCount = e.getPointerCount();// 指を何本検出したかを代入
        for (int i = 0; i < pointerCount; i++) {
            // pointerIndexではなくpointerIdを指定してx,yを取得する。
            int pointerIndex = e.findPointerIndex(e.getPointerId(i));
            float x = e.getX(pointerIndex);
            float y = e.getY(pointerIndex);
            // Bounds are strict and relative to dx and dy. With dx 10 and width 100, x 50 is
            // inside, but x 10 or x 110 is not. A single pointer inside is enough for a true
            // result.
            if (dx < x && x < dx + v.getWidth() && dy < y && y < dy + v.getHeight()) {
                return true;
            }
        }
        return false;
    }

    protected void setLabel(String str, int assignedLabel) {
        if (rootView == null) return;
        TextView tv = (TextView) rootView.findViewById(assignedLabel);
        if (tv == null) return;
        tv.setText(str);
    }

    public void setHostPaddingLeft(float paddingLeft) {
        hostPaddingLeft = paddingLeft;
    }

    public void dispatchStatus(int index, String value) {
        onStatus(index, value);
    }

    protected void showDemoImage(View rootView){
        // INVISIBLE the background image
        ImageView bgImg = (ImageView)rootView.findViewById(R.id.style_background_imageview);
        bgImg.setVisibility(View.INVISIBLE);

        // VISIBLE the demo image
        ImageView demoImg = (ImageView)rootView.findViewById(R.id.style_demo_imageview);
        demoImg.setVisibility(View.VISIBLE);
    }
}
