/*
 * Shows four toggle buttons in front of a touch pane and turns touches on that pane into value
 * reports. onCreateView collects the buttons, then registers a layout listener that runs once
 * after the first layout. That pass records each button's vertical offset from the touch pane,
 * sizes the background and demo images, scales the text and applies the VALUES, NAMES and
 * PARAMTYPES argument lists. The touch listener then hit-tests each pointer down against the
 * buttons using those offsets and reports presses and releases through listener.onValueChanged.
 * Later input by slot index 0 to 3 arrives through onStatus, dispatchStatus, setLabel and
 * applyMode.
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

/**
 * A fragment of style A3 with four toggle buttons.
 */

public class StyleA3Fragment extends StyleFragmentBase {
	/**
	 * Buttons in slot order 0 to 3; a button's position in this list is the index reported to the
	 * listener and the index of its entry in offsets.
	 */
	private List<MyToggleButtonA> toggleButtons;

	private ViewTreeObserver treeObserver;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Number of non-latching toggles currently held. Latching presses leave it unchanged, and a
	 * non-latching press while it is above zero resets it to zero.
	 */
	private int activeCount;

	// タッチペイン座標とコントロール座標を合わせるためのオフセット
	List<Float> offsets = new ArrayList<>();

	public StyleA3Fragment() {
		toggleButtons = new ArrayList<>();
		treeObserver = null;
		activeCount = 0;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(
				R.layout.fragment_style_a3, container, false);
		LinearLayout baseLayout = (LinearLayout) rootView.findViewById(R.id.style_a_fragment_base_layout);

		Space space = (Space) rootView.findViewById(R.id.style_a_design_space);
		// The design spacer is removed from the base layout before the first layout pass, so it
		// takes no room there.
		baseLayout.removeView(space);

		Bundle args = getArguments();
		// A missing DEMO key counts as true, so the demo image is shown unless the arguments say
		// false; getArguments must not return null here.
		boolean isDemo = args.getBoolean("DEMO", true);
		if (isDemo) {
			super.showDemoImage(rootView);
		}

		MyToggleButtonA toggleButton1 = (MyToggleButtonA) rootView
				.findViewById(R.id.style_a3_toggleButton1);
		MyToggleButtonA toggleButton2 = (MyToggleButtonA) rootView
				.findViewById(R.id.style_a3_toggleButton2);
		MyToggleButtonA toggleButton3 = (MyToggleButtonA) rootView
				.findViewById(R.id.style_a3_toggleButton3);
		MyToggleButtonA toggleButton4 = (MyToggleButtonA) rootView
				.findViewById(R.id.style_a3_toggleButton4);
		// A recreated view fills the lists again from its own views.
		toggleButtons.clear();
		offsets.clear();
		// The add order fixes the slot index: button 1 is index 0, through button 4 at index 3.
		toggleButtons.add(toggleButton1);
		toggleButtons.add(toggleButton2);
		toggleButtons.add(toggleButton3);
		toggleButtons.add(toggleButton4);

		final View baseLayd = rootView
				.findViewById(R.id.style_a_fragment_base_layout);
		treeObserver = rootView.getViewTreeObserver();
		// Runs after layout, when global rectangles and sizes are known; measured here in
		// onCreateView they would still be zero.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();

				for (MyToggleButtonA butt : StyleA3Fragment.this.toggleButtons) {
					StyleA3Fragment.this.rootView.getGlobalVisibleRect(rect);
					// Only the button's rectangle is kept; this call overwrites the previous fill.
					butt.getGlobalVisibleRect(rect);
					float toggleTop = rect.top;
					OnTouchMotionView touchView = (OnTouchMotionView) StyleA3Fragment.this.rootView
												.findViewById(R.id.style_a1_touchView);
					touchView.getGlobalVisibleRect(rect);
					float touchTop = rect.top;

					// One offset per button, in button order, so offsets.get(i) pairs with
					// toggleButtons.get(i). For example, a button top at 400 and a touch pane top
					// at 250 give 150.
					StyleA3Fragment.this.offsets.add(toggleTop - touchTop);
				}

				ImageView demoImageView = (ImageView) StyleA3Fragment.this.rootView.findViewById(R.id.style_demo_imageview);
				ImageView backgroundImageView = (ImageView) StyleA3Fragment.this.rootView.findViewById(R.id.style_background_imageview);
				backgroundImageView.getGlobalVisibleRect(rect);
				ViewGroup.LayoutParams layoutParams = backgroundImageView.getLayoutParams();
				int h = rect.height();
				int w = rect.width();
				// height-to-width ratio of the background image
				int imgHeight = (int) ((double) w * 1.2416666666666667);
				// Height follows the width: a visible width of 480 gives 596.
				layoutParams.height = imgHeight;
				backgroundImageView.setLayoutParams(layoutParams);
				demoImageView.setLayoutParams(layoutParams);

				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) backgroundImageView.getLayoutParams();
				// Centres the image vertically in its old visible height: h of 800 and imgHeight
				// of 596 give a top margin of 102, and a taller image gives a negative margin. The
				// cast requires the parent to supply margin layout params.
				params.topMargin = (h - imgHeight) / 2;
				backgroundImageView.setLayoutParams(params);
				demoImageView.setLayoutParams(params);

				// Content width of the base layout, padding excluded, drives the text scale.
				int width = baseLayd.getWidth()
						- (baseLayd.getPaddingLeft() + baseLayd
						.getPaddingRight());
				StyleA3Fragment.this.applyTextScale(width);

				Bundle args = StyleA3Fragment.this.getArguments();
				// Each of these lists must be present in the arguments; entries beyond index 3
				// fall through the per-index switches and are ignored.
				ArrayList<String> values = args.getStringArrayList("VALUES");
				for (int j = 0; j < values.size(); j++) {
					// Initial values go through onStatus, so skipLatchCheck is false for them.
					StyleA3Fragment.this.onStatus(j, values.get(j));
				}
				ArrayList<String> names = args.getStringArrayList("NAMES");
				for (int j = 0; j < names.size(); j++) {
					StyleA3Fragment.this.setLabel(j, names.get(j));
				}
				ArrayList<String> paramtypes = args
						.getStringArrayList("PARAMTYPES");
				for (int j = 0; j < paramtypes.size(); j++) {
					StyleA3Fragment.this.applyMode(j, paramtypes.get(j));
				}

				// Removing itself makes this a one-shot pass; otherwise every later layout would
				// append four more offsets and reapply the arguments.
				rootView.getViewTreeObserver()
						.removeOnGlobalLayoutListener(layoutListener);
			}
		};
		// レイアウト完了通知を設定
		treeObserver.addOnGlobalLayoutListener(layoutListener);

		OnTouchMotionView touch_view = (OnTouchMotionView)rootView.findViewById(R.id.style_a1_touchView);
		touch_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The pointer index is taken from the action bits and then mapped to its pointer
				// id, which is what tryPress and tryRelease receive.
				int pointer_id = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				int action_code = event.getAction() & MotionEvent.ACTION_MASK;

				switch (action_code) {
					// The first finger falls through to the pointer-down handling.
					case MotionEvent.ACTION_DOWN: {
					}
					case MotionEvent.ACTION_POINTER_DOWN: {
						Rect rect = new Rect();

						for(int i = 0 ; i < toggleButtons.size() ; i++) {
							toggleButtons.get(i).getGlobalVisibleRect(rect);
							// The horizontal position is the button's global left minus the base
							// layout's left padding, and the vertical alignment uses that button's
							// recorded offset. The layout pass must have filled offsets first, or
							// get(i) throws.
							boolean isTouched = isTouchInside(event, toggleButtons.get(i), rect.left - baseLayd.getPaddingLeft(), offsets.get(i));
							if (isTouched) {
								if (toggleButtons.get(i).tryPress(pointer_id)) {
									// A latching toggle reports its new value as soon as it is
									// pressed.
									if (toggleButtons.get(i).getIsLatch()) {
										listener.onValueChanged(i, toggleButtons.get(i).getValue());
									} else {
										// A second non-latching press while another is held
										// releases every toggle, resets the count and breaks out
										// of the button loop, so later buttons are not checked for
										// this pointer. For example, finger one holds slot 0
										// (count 1) and finger two presses slot 2: all toggles are
										// released and the count is 0.
										if(activeCount > 0) {
											releaseAllToggles();
											activeCount = 0;
											break;
										}
										activeCount++;
									}
								}
							}
						}
						return true;
					}
					case MotionEvent.ACTION_CANCEL: {
						// A cancelled gesture frees every toggle, with no value sent.
						releaseAllToggles();
						activeCount = 0;
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP: {
						for(int i = 0 ; i < toggleButtons.size() ; i++){
							// Only buttons whose tryRelease succeeds for this pointer id report
							// anything.
							if (toggleButtons.get(i).tryRelease(pointer_id)) {
								if (toggleButtons.get(i).getIsLatch()) {
									listener.onValueChanged(i, toggleButtons.get(i).getValue());
								} else {
									// A non-latching toggle lowers the held count and reports the
									// fixed value 100 on release.
									activeCount--;
									listener.onValueChanged(i, 100);
								}
							}
						}
						return true;
					}
					// Moves are consumed without effect; only presses and releases change state.
					case MotionEvent.ACTION_MOVE: {
						return true;
					}
					default:
						break;
				}
				return true;
			}
		});

		return rootView;
	}

	/**
	 * Differs from dispatchStatus only by passing skipLatchCheck = false.
	 */
	@Override
	public void onStatus(int index, String value) {
		dispatchValue(index, value, false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void dispatchStatus(int index, String value) {
		dispatchValue(index, value, true);
	}

	/**
	 * Each slot index maps to its own concealer; indices outside 0 to 3 do nothing.
	 */
	public void hideSlot(int idx) {
		switch (idx) {
		case 0:
			showFirstConcealer();
			break;
		case 1:
			showSecondConcealer();
			break;
		case 2:
			showThirdConcealer();
			break;
		case 3:
			showFourthConcealer();
			break;
		default:
			break;
		}
	}

	public void setLatchMode(int idx, String latchMode) {
		// -1 marks an index outside 0 to 3, so no latch mode is set for it.
		int res_id = -1;
		switch (idx) {
		case 0:
			res_id = R.id.style_a3_toggleButton1;
			break;
		case 1:
			res_id = R.id.style_a3_toggleButton2;
			break;
		case 2:
			res_id = R.id.style_a3_toggleButton3;
			break;
		case 3:
			res_id = R.id.style_a3_toggleButton4;
			break;
		default:
			break;
		}
		if (res_id != -1) {
			super.setSwitchLatch(latchMode, res_id);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getArguments();
	}

	// 内部メソッド

	private void dispatchValue(int idx, String value, boolean skipLatchCheck) {
		int intVal = 0;
		boolean isError = false;
		// Non-numeric text such as "abc" is dropped without changing any toggle; a null value also
		// fails parsing and is dropped.
		try {
			intVal = Integer.parseInt(value);
		} catch (Exception e) {
			isError = true;
		}
		if (isError)
			return;
		// The flag is passed unchanged to applySwitchState for that slot's button.
		switch (idx) {
		case 0:
			this.setFirstToggle(intVal, skipLatchCheck);
			break;
		case 1:
			this.setSecondToggle(intVal, skipLatchCheck);
			break;
		case 2:
			this.setThirdToggle(intVal, skipLatchCheck);
			break;
		case 3:
			this.setFourthToggle(intVal, skipLatchCheck);
			break;
		default:
			break;
		}
	}

	private void setFirstToggle(int value, boolean skipLatchCheck) {
		super.applySwitchState(value, R.id.style_a3_toggleButton1, skipLatchCheck);
	}

	private void setSecondToggle(int value, boolean skipLatchCheck) {
		super.applySwitchState(value, R.id.style_a3_toggleButton2, skipLatchCheck);
	}

	private void setThirdToggle(int value, boolean skipLatchCheck) {
		super.applySwitchState(value, R.id.style_a3_toggleButton3, skipLatchCheck);
	}

	private void setFourthToggle(int value, boolean skipLatchCheck) {
		super.applySwitchState(value, R.id.style_a3_toggleButton4, skipLatchCheck);

	}

	/**
	 * The slot index selects the label text view; other indices are ignored.
	 */
	public void setLabel(int idx, String name) {
		switch (idx) {
		case 0:
			setFirstLabel(name);
			break;
		case 1:
			setSecondLabel(name);
			break;
		case 2:
			setThirdLabel(name);
			break;
		case 3:
			setFourthLabel(name);
			break;
		default:
			break;
		}
	}

	private void setFirstLabel(String name) {
		super.setLabel(name, R.id.style_a3_button_textView1);
	}
	private void setSecondLabel(String name) {
		super.setLabel(name, R.id.style_a3_button_textView2);
	}

	private void setThirdLabel(String name) {
		super.setLabel(name, R.id.style_a3_button_textView3);
	}

	private void setFourthLabel(String name) {
		super.setLabel(name, R.id.style_a3_button_textView4);
	}

	public void applyMode(int idx, String paramType) {
		// "none" hides the slot, while "latchsw" and "unLatch" are passed on as the latch mode
		// string. Other types leave the slot unchanged, and a null paramType would throw here.
		if (paramType.equals("none")) {
			this.hideSlot(idx);
		} else if (paramType.equals("latchsw")
				|| paramType.equals("unLatch")) {
			this.setLatchMode(idx, paramType);
		}
	}

	private void showFirstConcealer() {
		ImageView imageView1 = (ImageView) rootView
				.findViewById(R.id.style_a3_button_concealer1_ImageView);
		TextView textView1 = (TextView) rootView
				.findViewById(R.id.style_a3_button_textView1);
		View toggleButton1 = rootView
				.findViewById(R.id.style_a3_toggleButton1);
		// INVISIBLE keeps the label and button in the layout, so the other slots do not shift
		// while the concealer image is shown in their place.
		imageView1.setVisibility(View.VISIBLE);
		textView1.setVisibility(View.INVISIBLE);
		toggleButton1.setVisibility(View.INVISIBLE);
	}

	private void showSecondConcealer() {
		ImageView imageView2 = (ImageView) rootView
				.findViewById(R.id.style_a3_button_concealer2_ImageView);
		TextView textView2 = (TextView) rootView
				.findViewById(R.id.style_a3_button_textView2);
		View toggleButton2 = rootView
				.findViewById(R.id.style_a3_toggleButton2);
		imageView2.setVisibility(View.VISIBLE);
		textView2.setVisibility(View.INVISIBLE);
		toggleButton2.setVisibility(View.INVISIBLE);
	}

	private void showThirdConcealer() {
		ImageView imageView3 = (ImageView) rootView
				.findViewById(R.id.style_a3_button_concealer3_ImageView);
		TextView textView3 = (TextView) rootView
				.findViewById(R.id.style_a3_button_textView3);
		View toggleButton3 = rootView
				.findViewById(R.id.style_a3_toggleButton3);
		imageView3.setVisibility(View.VISIBLE);
		textView3.setVisibility(View.INVISIBLE);
		toggleButton3.setVisibility(View.INVISIBLE);
	}

	private void showFourthConcealer() {
		ImageView imageView4 = (ImageView) rootView
				.findViewById(R.id.style_a3_button_concealer4_ImageView);
		TextView textView4 = (TextView) rootView
				.findViewById(R.id.style_a3_button_textView4);
		View toggleButton4 = rootView
				.findViewById(R.id.style_a3_toggleButton4);
		imageView4.setVisibility(View.VISIBLE);
		textView4.setVisibility(View.INVISIBLE);
		toggleButton4.setVisibility(View.INVISIBLE);
	}

	/**
	 * Calls forceRelease on each button without sending any value; callers reset activeCount
	 * themselves.
	 */
	private void releaseAllToggles() {
		for(int i = 0 ; i < toggleButtons.size() ; i++){
			MyToggleButtonA butt = toggleButtons.get(i);
			if (butt != null) {
				butt.forceRelease();
			}
		}
	}
}
