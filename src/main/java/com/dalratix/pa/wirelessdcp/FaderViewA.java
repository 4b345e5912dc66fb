/*
 * Builds a fader from a background image, a FaderView thumb and a floating value tooltip. The
 * thumb reports press, move and release through the ActionCallback methods. A press adds the
 * tooltip image and text, sized from the thumb width, and highlights the background; a move
 * repositions the tooltip and refreshes its value; a release removes the tooltip and clears the
 * highlight. Margins read from the FaderViewA styleable attributes are applied on the first global
 * layout, after which the listener removes itself. Value, position and touch handling are all
 * passed on to the thumb.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FaderViewA extends RelativeLayout implements ActionCallback {
    private FaderView thumb = null;
    private ImageView background = null;
    private ImageView tooltipImage = null;
    private TextView tooltipText = null;
    private float backgroundTopMargin = 0.0F;
    private float thumbTopMargin = 0.0F;
    private float thumbBottomMargin = 0.0F;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ViewTreeObserver viewTreeObserver = null;
    /**
     * 0 places the tooltip beside the thumb at its x position; any other value shifts it one thumb
     * width to the left. See getToolTipLeft and getToolTipTop.
     */
    int tooltipSide = 0;

    public FaderViewA(Context context) {
        super(context);
        initViews(null, 0);
    }

    public FaderViewA(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs, 0);
    }

    public FaderViewA(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs, defStyle);
    }

    /**
     * Colours the full-size background image while the thumb is held; 0 makes it fully transparent
     * again on release.
     */
    public void setHighlight(boolean highlight) {
        if (highlight) {
            this.background.setBackgroundColor(1082189542);
        } else {
            this.background.setBackgroundColor(0);
        }
    }

    public float getThumbY() {
        return this.thumb.getThumbY();
    }

    public int getValue() {
        return this.thumb.getValue();
    }

    /**
     * Forwards a touch to the thumb with the caller's coordinates and returns whether the thumb
     * handled it.
     */
    public boolean dispatchThumbTouch(
            MotionEvent event,
            int parentX,
            int parentY
    ) {
        return this.thumb.handleTouch(event, parentX, parentY);
    }

    public void setThumWidth(int layoutWidth) {
        this.thumb.setThumbWidth(layoutWidth);
    }

    public void setValue(int value) {
        this.thumb.setValue(value);
    }

    @Override
    public void onThumbMoved() {
        updateTooltip(
                getToolTipLeft(),
                getToolTipTop(),
                this.thumb.getValue()
        );
    }

    @Override
    public void onThumbReleased() {
        removeTooltip();
        setHighlight(false);
    }

    @Override
    public void onThumbPressed() {
        // The tab width is the thumb width minus 14/88 of it; for example, an 88 px thumb gives a
        // 74 px tab.
        showTooltip(
                getToolTipLeft(),
                getToolTipTop(),
                this.thumb.getValue(),
                (int)(this.thumb.getThumbWidth() - this.thumb.getThumbWidth() *  14.0F / 88.0F)
        );
        setHighlight(true);
    }

    private void updateTooltip(float left, float top, int value) {
        this.tooltipImage.setTranslationX(left);
        this.tooltipImage.setTranslationY(top);
        this.tooltipText.setTranslationX(left);
        this.tooltipText.setTranslationY(top);
        String v = String.valueOf(value);
        if (this.tooltipText.getText() != v) {
            this.tooltipText.setText(v);
        }
    }

    private float getToolTipTop() {
        float top = 0;
        // With side 0, the top sits half a thumb height above the thumb y; otherwise it is the
        // thumb y itself. Both add thumbTopMargin, the same offset that onGlobalLayout applies to
        // the thumb view.
        if (this.tooltipSide == 0) {
            top = this.thumb.getThumbY() - this.thumb.getThumbHeight() / 2.0F;
        } else {
            top = this.thumb.getThumbY();
        }
        top += this.thumbTopMargin;
        return top;
    }

    private float getToolTipLeft() {
        float left = 0;
        if (this.tooltipSide == 0) {
            left = this.thumb.getThumbX();
        } else {
            left = this.thumb.getThumbX() - this.thumb.getThumbWidth();
        }
        return left;
    }

    private void showTooltip(float left, float top, int value, int tabWidth) {
        // The height is two thirds of the width, and the text size is half that height in pixels.
        // For example, a 74 px tab gives a 49 px height and 24.5 px text.
        int tabHeight = (int) ((float) tabWidth * 0.6666667F);
        ViewGroup.LayoutParams tabImgParams = this.tooltipImage.getLayoutParams();
        tabImgParams.width = tabWidth;
        tabImgParams.height = tabHeight;
        this.tooltipImage.setLayoutParams(tabImgParams);
        this.tooltipImage.setTranslationX(left);
        this.tooltipImage.setTranslationY(top);
        // The tooltip views are added on each press and removed in removeTooltip on release.
        // addView throws if a view already has a parent, so a press must not follow another press
        // without a release between them.
        addView(this.tooltipImage);
        this.tooltipText.setTranslationX(left);
        this.tooltipText.setTranslationY(top);
        this.tooltipText.setText(String.valueOf(value));
        // Set only when the text has no layout params yet, so later presses keep the size from the
        // first one.
        if (this.tooltipText.getLayoutParams() == null) {
            this.tooltipText.setLayoutParams(new ViewGroup.LayoutParams(tabWidth, tabHeight));
        }
        this.tooltipText.setGravity(Gravity.CENTER);
        this.tooltipText.setTextColor(-10066262);
        this.tooltipText.setTypeface(this.tooltipText.getTypeface(), Typeface.BOLD);
        this.tooltipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) tabHeight / 2.0F);
        addView(this.tooltipText);
    }

    private void initViews(AttributeSet attrs, int defStyle) {
        // Reads the margins and the tooltip side from XML; every attribute defaults to 0 when
        // absent, and the TypedArray is recycled right after.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.FaderViewA,
                defStyle,
                0
        );
        this.backgroundTopMargin = a.getDimension(R.styleable.FaderViewA_backgroundTopMargin, 0.0F);
        this.thumbTopMargin = a.getDimension(R.styleable.FaderViewA_thumbTopMargin, 0.0F);
        this.thumbBottomMargin = a.getDimension(R.styleable.FaderViewA_thumbBottomMargin, 0.0F);
        this.tooltipSide = a.getInteger(R.styleable.FaderViewA_tooltipSide, 0);
        a.recycle();
        this.background = new ImageView(getContext());
        ViewGroup.LayoutParams parms = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.background.setLayoutParams(parms);
        addView(this.background);
        this.thumb = new FaderView(getContext());
        parms = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.thumb.setLayoutParams(parms);
        this.thumb.setCallbacks(this);
        this.thumb.setParentView(this);
        addView(this.thumb);
        this.tooltipImage = new ImageView(getContext());
        this.tooltipImage.setImageResource(R.drawable.style_a_fader_tooltip);

        // A 50 px placeholder height; showTooltip replaces the width and height on each press.
        int imgHeight = 50;
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                imgHeight
        );
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params1);
        this.tooltipImage.setLayoutParams(layoutParams);
        this.tooltipText = new TextView(getContext());
        this.viewTreeObserver = getViewTreeObserver();
        // Applies the configured margins once the first layout pass has run, then unregisters, so
        // later layouts do not apply them again.
        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.MarginLayoutParams margin =
                        (ViewGroup.MarginLayoutParams) FaderViewA.this.background.getLayoutParams();
                margin.topMargin = (int)FaderViewA.this.backgroundTopMargin;
                FaderViewA.this.background.setLayoutParams(margin);
                margin =
                        (ViewGroup.MarginLayoutParams)FaderViewA.this.thumb.getLayoutParams();
                margin.topMargin = (int)FaderViewA.this.thumbTopMargin;
                margin.bottomMargin = (int)FaderViewA.this.thumbBottomMargin;
                FaderViewA.this.thumb.setLayoutParams(margin);
                // The observer is fetched again because the one stored at construction may no
                // longer be alive once the view has been attached.
                FaderViewA.this.getViewTreeObserver().removeOnGlobalLayoutListener(
                        FaderViewA.this.layoutListener
                );
            }
        };
        this.viewTreeObserver.addOnGlobalLayoutListener(this.layoutListener);
    }

    private void removeTooltip() {
        removeView(this.tooltipImage);
        removeView(this.tooltipText);
    }
}
