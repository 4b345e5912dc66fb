/*
 * Latching or momentary touch button driven by pointer ids. tryPress claims it for the first
 * pointer, tryRelease accepts only that pointer, and forceRelease frees it unconditionally. Its
 * four states share two backgrounds, so ON and OFF look alike; whether it is on is read through
 * getValue or isOn.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyToggleButtonB extends LatchSwitch {
	public enum ButtonState { OFF, OFF_PUSH, ON, ON_PUSH };

	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private ButtonState state = ButtonState.OFF;

	public MyToggleButtonB(Context context) {
		super(context);
		applyStyle(null, 0);
	}

	public MyToggleButtonB(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyStyle(attrs, 0);
	}

	public MyToggleButtonB(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyStyle(attrs, defStyleAttr);
	}

	private void applyStyle(AttributeSet sets, int style) {
		this.setBackgroundResource(R.drawable.style_b_switch);
	}

	/**
	 * With latch set, ON or ON_PUSH goes to ON_PUSH, and OFF or OFF_PUSH goes to OFF_PUSH. Without
	 * it, every press goes straight to ON.
	 */
	private boolean press() {
		ButtonState newState;
		if (latch) {
			if (state == ButtonState.ON || state == ButtonState.ON_PUSH)
				newState = ButtonState.ON_PUSH;
			else
				newState = ButtonState.OFF_PUSH;
		} else
			newState = ButtonState.ON;
		setButtonState(newState);
		return true;
	}

	/**
	 * Latched release flips the state and returns false. Momentary release returns to OFF and
	 * returns true. activePointerId is always reset to -1.
	 */
	private boolean release() {
		boolean sendMessage;
		if (latch) {
			sendMessage = false;
			if (state == ButtonState.ON_PUSH)
				setButtonState(ButtonState.OFF);
			else if (state == ButtonState.OFF_PUSH)
				setButtonState(ButtonState.ON);
		} else {
			setButtonState(ButtonState.OFF);
			sendMessage = true;
		}
		activePointerId = MotionEvent.INVALID_POINTER_ID;
		return sendMessage;
	}

	/**
	 * Only held versus resting is drawn: both held states share the pressed image, and both
	 * resting states share the plain one.
	 */
	private void setButtonState(ButtonState newState) {
		switch (newState) {
		case OFF:
		case ON:
			setBackgroundResource(R.drawable.style_b_switch);
			break;
		case OFF_PUSH:
		case ON_PUSH:
			setBackgroundResource(R.drawable.style_b_switch_pressed);
			break;
		}
		state = newState;
	}

	@Override
	public void turnOff() {
		setButtonState(ButtonState.OFF);
	}

	/**
	 * Presses are refused while the button is INVISIBLE, and also while another pointer holds it.
	 * That holder stays until a release.
	 */
	public boolean tryPress(int motionEventPointerId) {
		if (getVisibility() == View.INVISIBLE)
			return false;

		// another pointer is already active -> ignore this press
		if (activePointerId != MotionEvent.INVALID_POINTER_ID)
			return false;

		// press ok
		activePointerId = motionEventPointerId;

		return press();
	}

	@Override
	public void turnOn() {
		setButtonState(ButtonState.ON);
	}

	public boolean tryRelease(int motionEventPointerId) {
		if (getVisibility() == View.INVISIBLE)
			return false;

		// another pointer is active
		if (activePointerId != motionEventPointerId)
			return false;

		return release();
	}

	/**
	 * True for ON and also for OFF_PUSH, so a latched button held down from OFF already reads as
	 * on. ON_PUSH reads as off.
	 */
	public boolean isOn() {
		return getValue() == 100;
	}

	public void forceRelease() {
		release();
	}

	@Override
	public int getValue() {
		if (state == ButtonState.OFF_PUSH || state == ButtonState.ON)
			return 100;
		return 0;
	}
}
