/*
 * Extends TextView with three features. It loads a typeface from assets named in XML and applies a
 * shadow whose colour follows the drawable state, with an optional offset and radius for the
 * pressed state. While pressed, it also draws a blurred glow behind the text. The attribute-taking
 * constructors run init once; the one-argument constructor skips it, so none of this setup happens
 * there. setText and drawableStateChanged both refresh the shadow. onLayout builds the glow mask
 * from the drawing cache and onDraw paints it while pressed.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;

public class CustomFontTextView extends TextView {

    /**
     * When this is null, updateShadowColor does nothing, so the dx, dy and radius fields are never
     * applied.
     */
    private ColorStateList mShadowColors;
    private float mShadowDx;
    private float mShadowDy;
    private float mShadowRadius;
    /**
     * Null means unset. The pressed shadow is used only when mPressedShadowDx has been given; an
     * unset pressed dy or radius takes the normal shadow's.
     */
    private Float mPressedShadowDx = null;
    private Float mPressedShadowDy = null;
    private Float mPressedShadowRadius = null;
    private Typeface mCustomFont;

    private Paint mBlurPaint;
    private Bitmap mTextAlpha;

    private int[] mXY = new int[2];

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Only stores the value; it takes effect at the next setText or state change, since it does
     * not call updateShadowColor.
     */
    public void setShadowRadius(Float radius) {
        mShadowRadius = radius;
    }
    /**
     * Passing null makes the pressed shadow fall back to mShadowRadius.
     */
    public void setPressedShadowRadius(Float radius) {
        mPressedShadowRadius = radius;
    }

    private void init(Context ctx, AttributeSet attrs) {
        mBlurPaint = new Paint();
        mBlurPaint.setAntiAlias(true);
        mBlurPaint.setDither(true);
        mBlurPaint.setColor(getResources().getColor(R.color.blue_text_hightlight));
        mBlurPaint.setStyle(Paint.Style.STROKE);
        mBlurPaint.setStrokeJoin(Paint.Join.ROUND);
        mBlurPaint.setStrokeCap(Paint.Cap.ROUND);
        mBlurPaint.setStrokeWidth(50);
        mBlurPaint.setTextSize(getTextSize());

        // The OUTER blur keeps only the halo outside the glyph shapes. extractAlpha with this
        // paint turns the cached text into that blurred mask.
        mBlurPaint.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.OUTER));
        // Needed so that getDrawingCache in onLayout can return a bitmap to extract the mask from.
        this.setDrawingCacheEnabled(true);

        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        int attributeCount = a.getIndexCount();
        // Only attributes actually present are visited. Missing float attributes leave the normal
        // shadow values at 0 and the pressed ones at null.
        for (int i = 0; i < attributeCount; i++) {
            int curAttr = a.getIndex(i);
            switch (curAttr) {
                case R.styleable.CustomFontTextView_a_shadowDx:
                    mShadowDx = a.getFloat(curAttr, 0);
                    break;
                case R.styleable.CustomFontTextView_b_shadowDy:
                    mShadowDy = a.getFloat(curAttr, 0);
                    break;
                case R.styleable.CustomFontTextView_c_shadowRadius:
                    mShadowRadius = a.getFloat(curAttr, 0);
                    break;
                case R.styleable.CustomFontTextView_e_shadowColors:
                    mShadowColors = a.getColorStateList(curAttr);
                    break;
                case R.styleable.CustomFontTextView_f_pressedShadowDx:
                    mPressedShadowDx = a.getFloat(curAttr, 0);
                    break;
                case R.styleable.CustomFontTextView_g_pressedShadowDy:
                    mPressedShadowDy = a.getFloat(curAttr, 0);
                    break;
                case R.styleable.CustomFontTextView_h_pressedShadowRadius:
                    mPressedShadowRadius = a.getFloat(curAttr, 0);
                    break;
            }
        }
        // If the font fails to load, the error is logged and mCustomFont stays null, so the
        // default typeface is kept.
        String customFontName = a.getString(R.styleable.CustomFontTextView_d_customFont);
        if (customFontName != null) {
            try {
                mCustomFont = Typeface.createFromAsset(ctx.getAssets(), customFontName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mCustomFont != null) {
            // The font is applied on attach rather than in init.
            setTypeface(mCustomFont);
        }
    }

    public void setShadowColors(ColorStateList shadowColors) {
        mShadowColors = shadowColors;
    }

    private void updateShadowColor() {
        if (mShadowColors != null) {
            boolean isPressed = isReallyPressed();
            // The pressed shadow applies only when a pressed dx was given. For example, a pressed
            // dx of 2 with no pressed dy uses (2, mShadowDy) with mShadowRadius.
            if (isPressed && mPressedShadowDx != null) {
                setShadowLayer(mPressedShadowRadius != null ? mPressedShadowRadius : mShadowRadius, mPressedShadowDx,
                        mPressedShadowDy != null ? mPressedShadowDy : mShadowDy,
                        mShadowColors.getColorForState(getDrawableState(), 0));
            } else {
                setShadowLayer(mShadowRadius, mShadowDx, mShadowDy,
                        mShadowColors.getColorForState(getDrawableState(), 0));
            }
            invalidate();
        }
    }

    private boolean isReallyPressed() {
        // Scans the current drawable states for state_pressed.
        int[] drawableStates = getDrawableState();
        for (int state : drawableStates) {
            if (state == android.R.attr.state_pressed) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getDrawingCache() != null) {
            // Rebuilds the glow mask from the cached rendering on each layout. mXY receives the
            // mask's offset, which can be negative because the blur extends past the text's edges.
            mTextAlpha = getDrawingCache().extractAlpha(mBlurPaint, mXY);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Drops the cached rendering so that the next cache, and the glow built from it, reflect
        // the new text.
        destroyDrawingCache();
        updateShadowColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The glow is drawn before the text so the text stays on top, and only while the view is
        // pressed.
        if (mTextAlpha != null && isReallyPressed()) {
            canvas.drawBitmap(mTextAlpha, mXY[0], mXY[1], mBlurPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Keeps the shadow colour and offset in step with press and other state changes.
        updateShadowColor();
    }
}
