/*
 * Shows four toggle buttons and one fader, where value ids 0 to 3 are the toggles and 4 is the
 * fader, matching the positions in the VALUES, NAMES and PARAMTYPES argument lists. onCreateView
 * inflates the layout, then a layout listener measures each toggle's offset from the touch view,
 * resizes the background and demo images, and applies the initial values, labels and modes. One
 * touch view receives every touch, hit-tests the toggles with the stored offsets and passes the
 * event on to the fader. Changes go out through listener.onValueChanged, while incoming values
 * arrive through onStatus and dispatchStatus.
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
import java.util.Iterator;
import java.util.List;

public class StyleA2Fragment extends StyleFragmentBase {
	/**
	 * Toggles in value-id order 0 to 3; the touch handler's loop index is sent as the value id.
	 */
	private List<MyToggleButtonA> toggleButtons;
	/**
	 * Top of each toggle relative to the touch view's top, in the same order as toggleButtons;
	 * filled in the layout pass and read by the touch handler's hit test.
	 */
	List<Float> topOfToggleButtons;
	private ViewTreeObserver viewTreeObserver;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Number of non-latching toggles currently held down; a second press while one is held
	 * releases all of them.
	 */
	private int pressCount;

	public StyleA2Fragment() {
		toggleButtons = new ArrayList<MyToggleButtonA>();
		topOfToggleButtons = new ArrayList<Float>();
		viewTreeObserver = null;
		pressCount = 0 ;
	}

	//セットされた値に合わせてビューを設定
	private void applyValue(int valueId, String value, boolean isFromDevice) {
		int intValue = 0;
		boolean isError = false;
		try {
			intValue = Integer.parseInt(value);
		} catch (Exception e) {
			isError = true;
		}
		// A value that does not parse as an integer is ignored and the view keeps its state.
		if (isError) {
			return;
		}

		switch (valueId) {
		case 0:
			setToggleOne(intValue, isFromDevice);
			break;
		case 1:
			setToggleTwo(intValue, isFromDevice);
			break;
		case 2:
			setToggleThree(intValue, isFromDevice);
			break;
		case 3:
			setToggleFour(intValue, isFromDevice);
			break;
		case 4:
			// Id 4 goes to the fader rather than to a toggle.
			FaderViewA faderView = (FaderViewA)rootView.findViewById(R.id.style_a2_fader_view1);
			faderView.setValue(intValue);
		break;
		default:
			break;
		}
	}
	
	private void setToggleOne(int value, boolean isFromDevice) {
		super.applySwitchState(value, R.id.style_a2_toggleButton1, isFromDevice);
	}	

	private void setToggleTwo(int value, boolean isFromDevice) {
		super.applySwitchState(value, R.id.style_a2_toggleButton2, isFromDevice);
	}	
	private void setTextOne(String label) {
		super.setLabel(label, R.id.style_a2_button_textView1);
	}

	private void setToggleThree(int value, boolean isFromDevice) {
		super.applySwitchState(value, R.id.style_a2_toggleButton3, isFromDevice);
	}	

	private void setTextTwo(String label) {
		super.setLabel(label, R.id.style_a2_button_textView2);
	}

	private void setToggleFour(int value, boolean isFromDevice) {
		super.applySwitchState(value, R.id.style_a2_toggleButton4, isFromDevice);
	}	

	private void setTextThree(String label) {
		super.setLabel(label, R.id.style_a2_button_textView3);
	}

	/**
	 * Covers the first toggle and its label with the concealer image; showConcealer reaches this
	 * for a parameter whose mode is "none".
	 */
	private void showConcealerOne() {
		ImageView conc = (ImageView)rootView.findViewById(R.id.style_a2_button_concealer1_ImageView);
		TextView tv = (TextView)rootView.findViewById(R.id.style_a2_button_textView1);
		View view = (View)rootView.findViewById(R.id.style_a2_toggleButton1);

		conc.setVisibility(View.VISIBLE);
		tv.setVisibility(View.INVISIBLE);
		view.setVisibility(View.INVISIBLE);
	}

	private void setTextFour(String label) {
		super.setLabel(label, R.id.style_a2_button_textView4);
	}

	private void showConcealerTwo() {
		ImageView conc = (ImageView)rootView.findViewById(R.id.style_a2_button_concealer2_ImageView);
		TextView tv = (TextView)rootView.findViewById(R.id.style_a2_button_textView2);
		View view = (View)rootView.findViewById(R.id.style_a2_toggleButton2);

		conc.setVisibility(View.VISIBLE);
		tv.setVisibility(View.INVISIBLE);
		view.setVisibility(View.INVISIBLE);
	}

	private void setFaderText(String label) {
		super.setLabel(label, R.id.style_a2_fader_textView1);
	}

	private void showConcealerThree() {
		ImageView conc = (ImageView)rootView.findViewById(R.id.style_a2_button_concealer3_ImageView);
		TextView tv = (TextView)rootView.findViewById(R.id.style_a2_button_textView3);
		View view = (View)rootView.findViewById(R.id.style_a2_toggleButton3);

		conc.setVisibility(View.VISIBLE);
		tv.setVisibility(View.INVISIBLE);
		view.setVisibility(View.INVISIBLE);
	}

	private void showConcealerFour() {
		ImageView conc = (ImageView)rootView.findViewById(R.id.style_a2_button_concealer4_ImageView);
		TextView tv = (TextView)rootView.findViewById(R.id.style_a2_button_textView4);
		View view = (View)rootView.findViewById(R.id.style_a2_toggleButton4);

		conc.setVisibility(View.VISIBLE);
		tv.setVisibility(View.INVISIBLE);
		view.setVisibility(View.INVISIBLE);
	}



	private void showFaderConcealer() {
		FaderViewA faderView = (FaderViewA)rootView.findViewById(R.id.style_a2_fader_view1);
		ImageView conc = (ImageView)rootView.findViewById(R.id.style_a2_fader_concealer1_ImageView);
		TextView tv = (TextView)rootView.findViewById(R.id.style_a2_fader_textView1);

		conc.setVisibility(View.VISIBLE);
		faderView.setVisibility(View.INVISIBLE);
		tv.setVisibility(View.INVISIBLE);
	}

	/**
	 * Releases every toggle without sending any value to the listener.
	 */
	private void resetToggles() {
		for (int i = 0; i < toggleButtons.size(); i++) {
			MyToggleButtonA toggle = toggleButtons.get(i);
			if (toggle != null) {
				toggle.forceRelease();
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		//inflaterでlayoutファイルを読み出す
		rootView = inflater.inflate(
				R.layout.fragment_style_a2, container, false);

		LinearLayout baseLayout = (LinearLayout)rootView.findViewById(R.id.style_a_fragment_base_layout);
		Space designSpace= (Space)rootView.findViewById(R.id.style_a_design_space);
		baseLayout.removeView(designSpace);
		Bundle args = getArguments();
		// When the "DEMO" key is absent the demo image is shown, since the default is true.
		if (args.getBoolean("DEMO", true)) {
			super.showDemoImage(rootView);
		}
		MyToggleButtonA toggleOne =
				(MyToggleButtonA)rootView.findViewById(R.id.style_a2_toggleButton1);
		MyToggleButtonA toggleTwo =
				(MyToggleButtonA)rootView.findViewById(R.id.style_a2_toggleButton2);
		MyToggleButtonA toggleThree =
				(MyToggleButtonA)rootView.findViewById(R.id.style_a2_toggleButton3);
		MyToggleButtonA toggleFour =
				(MyToggleButtonA)rootView.findViewById(R.id.style_a2_toggleButton4);

		// A recreated view fills the lists again from its own views.
		toggleButtons.clear();
		topOfToggleButtons.clear();
		toggleButtons.add(toggleOne);
		toggleButtons.add(toggleTwo);
		toggleButtons.add(toggleThree);
		toggleButtons.add(toggleFour);

		final FaderViewA faderView = (FaderViewA)rootView.findViewById(R.id.style_a2_fader_view1);
		final View fragmentBaseLayout = (View)rootView.findViewById(R.id.style_a_fragment_base_layout);
		final View innerLayout = (View)rootView.findViewById(R.id.style_a2_inner_layout);
		
		// バックグランドサイズ測定後の処理を追加
		viewTreeObserver = rootView.getViewTreeObserver();
		// Runs once the layout has real sizes, which the measurements below need; it unregisters
		// itself at the end so later layout passes do not append duplicate offsets.
		layoutListener =
				new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				/*
				 * 1.リサイズ完了時の処理
				 */
				//Fader
				int availableWidth = fragmentBaseLayout.getWidth() -
						fragmentBaseLayout.getPaddingLeft();
				faderView.setThumWidth(availableWidth);

				Rect touchRect = new Rect();
				Iterator<MyToggleButtonA> itr = toggleButtons.iterator();
				while (itr.hasNext()) {
					MyToggleButtonA toggle = itr.next();
					// The rectangle is overwritten by each call, so only the toggle's and then the
					// touch view's tops are kept; e.g. a toggle at 400 and a touch view at 150
					// store 250.
					rootView.getGlobalVisibleRect(touchRect);
					toggle.getGlobalVisibleRect(touchRect);

					float topOfToggle = touchRect.top;

					OnTouchMotionView touchView = (OnTouchMotionView)rootView.findViewById(R.id.style_a1_touchView);
					touchView.getGlobalVisibleRect(touchRect);
					float touchTop = touchRect.top;

					topOfToggleButtons.add(topOfToggle - touchTop);
				}

				/*
				 * 2.デモ画面の比率を調整
				 */
				ImageView demoImageView =
						(ImageView)rootView.findViewById(R.id.style_demo_imageview);
				ImageView backImageView =
						(ImageView)rootView.findViewById(R.id.style_background_imageview);

				backImageView.getGlobalVisibleRect(touchRect);
				ViewGroup.LayoutParams params = backImageView.getLayoutParams();
				int origHeight = touchRect.height();
				// Height follows width by a fixed ratio, e.g. a width of 480 gives a height of
				// 596.
				int targetHeight = (int)((double)touchRect.width() * 1.2416666666666667);
				params.height = targetHeight;

				backImageView.setLayoutParams(params);
				demoImageView.setLayoutParams(params);

				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)backImageView.getLayoutParams();
				// Centres the resized image in its original height, e.g. 700 before and 596 after
				// gives a top margin of 52.
				mlp.topMargin = (origHeight - targetHeight) / 2;
				backImageView.setLayoutParams(mlp);
				demoImageView.setLayoutParams(mlp);

				int innerWidth = fragmentBaseLayout.getWidth() -
						(fragmentBaseLayout.getPaddingLeft() +
								fragmentBaseLayout.getPaddingRight());

				/*
				 * 3.レイアウトを可変要素のサイズに併せて変更する。（引数は、innerLayoutの幅）
				 */
				applyTextScale(innerWidth);

				//各設定値を可変要素やラベルに反映する。
				Bundle args = getArguments();
				// Initial values go through onStatus, so they are applied as not coming from the
				// device.
				ArrayList<String> values = args.getStringArrayList("VALUES");
				for (int i = 0; i < values.size(); i++) {
					String initVal = values.get(i);
					onStatus(i, initVal);
				}

				ArrayList<String> names = args.getStringArrayList("NAMES");
				for (int i = 0; i < names.size(); i++) {
					String name = names.get(i);
					setTextLabel(i, name);
				}

				ArrayList<String> paramTypes = args.getStringArrayList("PARAMTYPES");
				for (int i = 0; i < paramTypes.size(); i++) {
					String paramType = paramTypes.get(i);
					applyMode(i, paramType);
				}

				// 1回反応したらもう呼ばれないために登録解除.

				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
		};
		viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
		//touchViewにOnTouchListenerを設定
		OnTouchMotionView touchView = (OnTouchMotionView)rootView.findViewById(R.id.style_a1_touchView);
		touchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Extracts the pointer index from the action bits and takes its id, so a press and
				// its later release are matched to the same finger.
				int pointerId =
						event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					Rect touchRect = new Rect();
					for (int i = 0; i < toggleButtons.size(); i++) {
						toggleButtons.get(i).getGlobalVisibleRect(touchRect);
						// Hit test uses the toggle's left edge less the base layout padding and
						// the top offset stored for the same index.
						if (isTouchInside(event, toggleButtons.get(i),
								touchRect.left - fragmentBaseLayout.getPaddingLeft(),
								topOfToggleButtons.get(i).floatValue())) {
							// A latching toggle reports its value on press; a momentary one only
							// counts the press, and if another momentary toggle is already held
							// all are released, the count is cleared and the loop stops, skipping
							// the remaining toggles.
							if (toggleButtons.get(i).tryPress(pointerId)) {
								if (toggleButtons.get(i).getIsLatch()) {
									listener.onValueChanged(i, toggleButtons.get(i).getValue());
								} else {
									if (pressCount > 0) {
										resetToggles();
										pressCount = 0;
										break;
									}
									pressCount++;
								}
							}
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture frees every toggle, with no value sent.
					resetToggles();
					pressCount = 0;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					for (int i = 0; i < toggleButtons.size(); i++) {
						// A toggle releases only for the pointer that pressed it; a momentary
						// toggle lowers the count and reports the fixed value 100.
						if (toggleButtons.get(i).tryRelease(pointerId)) {
							if (toggleButtons.get(i).getIsLatch()) {
								listener.onValueChanged(i, toggleButtons.get(i).getValue());
							} else {
								pressCount--;
								listener.onValueChanged(i, 100);
							}
						}
					}
					break;
				default:
					break;
				}
				// The fader sees every event as well, offset by the base padding and the inner
				// layout's top, and reports under id 4 only when its value changed.
				if (faderView != null) {
					boolean valueChanged = faderView.dispatchThumbTouch(event,
							fragmentBaseLayout.getPaddingLeft(),
							(int)innerLayout.getY());
					if (valueChanged) {
						listener.onValueChanged(4, faderView.getValue());	
					}
				}
				// Consuming every event keeps the rest of the gesture coming to this view, which
				// the later pointer-up and up handling needs.
				return true;
			}
		});
		return rootView;
	}

	@Override
	public void onStatus(int valueId, String value){
		// Same as dispatchStatus except the value is marked as not from the device.
		StyleA2Fragment.this.applyValue(valueId, value, false);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public void dispatchStatus(int valueId, String value) {
		StyleA2Fragment.this.applyValue(valueId, value, true);
	}

	//concealerを表示する
	//引数：表示させたいconcealerの番号
	public void showConcealer(int valueId) {
		switch (valueId) {
		case 0:
			showConcealerOne();
			break;
		case 1:
			showConcealerTwo();
			break;
		case 2:
			showConcealerThree();
			break;
		case 3:
			showConcealerFour();
			break;
		case 4:
			showFaderConcealer();
			break;
		}
	}	

	//モードに従ってButtonの状態を更新する
	//引数：更新したいButtonの番号
	public void setLatchMode(int valueId, String latchMode) {
		// Only ids 0 to 3 have a latch mode; the fader and any other id return without change.
		int vid = 0;
		switch (valueId) {
		case 0:
			vid = R.id.style_a2_toggleButton1;
			break;
		case 1:
			vid = R.id.style_a2_toggleButton2;
			break;
		case 2:
			vid = R.id.style_a2_toggleButton3;
			break;
		case 3:
			vid = R.id.style_a2_toggleButton4;
			break;
		default:
			return;
		}
		super.setSwitchLatch(latchMode, vid);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	public void setTextLabel(int valueId, String label) {
		switch (valueId) {
		case 0:
			setTextOne(label);
			break;
		case 1:
			setTextTwo(label);
			break;
		case 2:
			setTextThree(label);
			break;
		case 3:
			setTextFour(label);
			break;
		case 4:
			setFaderText(label);
			break;

		default:
			break;
		}
	}
	public void applyMode(int valueId, String mode) {
		// "none" conceals the control, "latchsw" and "unLatch" set the toggle's latch mode, and
		// any other string changes nothing.
		if (mode.equals("none")) {
			showConcealer(valueId);
		} else if (mode.equals("latchsw") || mode.equals("unLatch")) {
			setLatchMode(valueId, mode);
		}

	}
}
