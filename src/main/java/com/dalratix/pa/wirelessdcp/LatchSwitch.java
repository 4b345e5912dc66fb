/*
 * Abstract switch view whose subclasses report an integer value and turn themselves on or off,
 * while this class keeps whether the switch latches. Every constructor starts it latching.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class LatchSwitch extends View {
    public enum SwitchState {
        OFF,
        OFF_PUSH,
        ON,
        ON_PUSH
    }

    protected boolean latch;

    public LatchSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SwitchState state = SwitchState.OFF;
        latch = true;
    }


    public LatchSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        SwitchState state = SwitchState.OFF;
        latch = true;
    }


    public LatchSwitch(Context context) {
        super(context);
        SwitchState state = SwitchState.OFF;
        latch = true;
    }

    public abstract int getValue();
    public abstract void turnOn();
    public abstract void turnOff();

    public boolean getIsLatch() {
        return latch;
    }

    /**
     * Clearing the latch also calls turnOff, so a momentary switch never stays on. Setting it true
     * leaves the current state alone.
     */
    public void setIsLatch(boolean b) {
        latch = b;
        if (b == false) {
            turnOff();
        }
    }

}
