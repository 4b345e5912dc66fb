/*
 * Touch button whose behaviour depends on the inherited latch flag. A momentary press shows ON
 * until release. A latched press shows a pressed image, and the release then flips between ON and
 * OFF. Callers route pointer ids through tryPress and tryRelease, and getValue reports the result
 * as 100 or 0.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Four-state touch button. Only one pointer may hold it at a time, tracked in activePointerId, where -1
 * means free.
 */
public class MyToggleButtonA extends LatchSwitch {

	public enum ButtonState { OFF, OFF_PUSH, ON, ON_PUSH };

	private int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private ButtonState state = ButtonState.OFF;

	public MyToggleButtonA(Context context) {
		super(context);
		applyStyle(null, 0);
	}

	public MyToggleButtonA(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyStyle(attrs, 0);
	}

	public MyToggleButtonA(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyStyle(attrs, defStyleAttr);
	}

	private void applyStyle(AttributeSet sets, int style) {
		this.setBackgroundResource(R.drawable.style_a_off);
	}

	/**
	 * Latched: ON or ON_PUSH becomes ON_PUSH, and anything else becomes OFF_PUSH. Momentary:
	 * always ON. An accepted press always returns true.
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
	 * Returns true only for a momentary release. A latched release turns OFF_PUSH into ON and
	 * ON_PUSH into OFF, and leaves any other state as it is.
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

	private void setButtonState(ButtonState newState) {
		switch (newState) {
		case OFF:
			setBackgroundResource(R.drawable.style_a_off);
			break;
		case OFF_PUSH:
			setBackgroundResource(R.drawable.style_a_off_pressed);
			break;
		case ON:
			setBackgroundResource(R.drawable.style_a_on);
			break;
		case ON_PUSH:
			setBackgroundResource(R.drawable.style_a_on_pressed);
			break;
		}
		state = newState;
	}

	@Override
	public void turnOff() {
		setButtonState(ButtonState.OFF);
	}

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
	 * Frees the button without checking the pointer id or visibility.
	 */
	public void forceRelease() {
		release();
	}

	/**
	 * Reports the state a latched press leads to. OFF_PUSH already reads 100 and ON_PUSH reads 0,
	 * so a latched press from OFF gives 100 both while held and after release.
	 */
	@Override
	public int getValue() {
		if (state == ButtonState.OFF_PUSH || state == ButtonState.ON)
			return 100;
		return 0;
	}
}
