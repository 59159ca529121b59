/*
 * Provides a full-screen tutorial overlay. It darkens everything except a circle around a target
 * point, draws a halo graphic there and, for types other than category select, an arrow above it.
 * It also places a hint view beside the target and swallows touches outside the circle. init must
 * run before anything is drawn or attached: dispatchDraw paints only once mIsInitialized is set,
 * and onAttachedToWindow places the hint only if init found one. cleanup drops the drawables and
 * clears the flag, so a later init rebuilds all state.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

public class Cling extends RelativeLayout {
    public static final String CLING_MANAGE_GROUPS_COMPLETE = "cling_groups_complete";
    public static final String CLING_BLOCK_APP_COMPLETE = "cling_block_complete";
    public static final String CLING_CATEGORY_SELECT_COMPLETE = "category_select_cling";
    public static final String CLING_PREFS = "cling_prefs";

    /**
     * Only TYPE_CATEGORY_SELECT is tested in this class, so any other type value gets the arrow
     * and the right-of-target hint placement.
     */
    public static final int TYPE_MANAGE_APP_GROUPS = 1;
    public static final int TYPE_APP_BLOCK = 2;
    public static final int TYPE_CATEGORY_SELECT = 3;
    private int mType;

    private boolean mDismissed;

    private View mButtonOk;

    /**
     * Holds the target centre, with x at index 0 and y at index 1. onTouchEvent, dispatchDraw and
     * onAttachedToWindow index it directly, so it must hold at least two values.
     */
    private int[] mPositionData;
    private Drawable mPunchThroughGraphic;
    private Drawable mHandTouchGraphic;
    private int mPunchThroughGraphicCenterRadius;
    private int mArrowMargin;
    private Paint mErasePaint;

    private int mActionBarHeight = 0;
    private float mRevealRadius;
    private float mCirclePadding;
    private int mHintPaddingLeft;
    private View mHintView;
    private boolean mIsInitialized;

    public Cling(Context context) {
        this(context, null, 0);
    }

    public Cling(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Cling(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The plain Activity overload leaves the action bar height at 0, so the arrow's top clamp in
     * dispatchDraw uses only the status bar height.
     */
    public void init(Activity activity, int[] positionData, Integer hintId, Integer buttonId, int type) {
        mActionBarHeight = 0;
        init(positionData, hintId, buttonId, type);
    }
    public void init(AppCompatActivity activity, int[] positionData, Integer hintId, Integer buttonId, int type) {
        // Reads the support action bar's height at call time; this requires the activity to have a
        // support action bar.
        mActionBarHeight = activity.getSupportActionBar().getHeight();
        init(positionData, hintId, buttonId, type);
    }

    public void init(int[] positionData, Integer hintId, Integer buttonId, int type) {
        // Later calls are ignored until cleanup resets the flag, so new position data, type or ids
        // passed in between have no effect.
        if (!mIsInitialized) {
            mType = type;
            mPositionData = positionData;
            mDismissed = false;

            // get the important sizes
            Resources r = getContext().getResources();
            mPunchThroughGraphic = r.getDrawable(R.drawable.cling);
            mPunchThroughGraphicCenterRadius = r.getDimensionPixelSize(
                    R.dimen.clingPunchThroughGraphicCenterRadius);
            // Reads the same dimension as the centre radius. As a result, mRevealRadius equals
            // mPunchThroughGraphicCenterRadius and the scale in dispatchDraw comes out as 1.
            int appIconSize = r.getDimensionPixelSize(R.dimen.clingPunchThroughGraphicCenterRadius);
            mArrowMargin = r.getDimensionPixelSize(R.dimen.clingArrowMargin);

            // calculate the radius of the reveal circle
            mRevealRadius = 1f * appIconSize;

            // adjust circle padding to control the fuzzy edge size
            mCirclePadding = (mPunchThroughGraphic.getIntrinsicWidth() - mRevealRadius) / 2 ;

            mHintPaddingLeft = r.getDimensionPixelSize(R.dimen.clingHintPaddingLeft);

            // prepare for clearing the inner circle
            mErasePaint = new Paint();
            // The colour carries alpha 0, so under MULTIPLY the result alpha is 0 times the
            // scrim's alpha. This leaves the drawn circle fully transparent in the scrim bitmap.
            mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            mErasePaint.setColor(0xFFFFFF);
            mErasePaint.setAlpha(0);

            // The hint and button are looked up among this view's own children, so the content
            // must already be inflated when init runs.
            if (hintId != null) {
                mHintView = findViewById(hintId);
            }
            if (buttonId != null) {
                mButtonOk = findViewById(buttonId);
            }

            mIsInitialized = true;
        }
    }

    /**
     * Does nothing if no button id was given or init has not run yet, so call it after init.
     */
    public void setOnOkClickListener(OnClickListener onOkClickListener) {
        if (mButtonOk != null) {
            mButtonOk.setOnClickListener(onOkClickListener);
        }
    }

    void dismiss() {
        mDismissed = true;
    }

    boolean isDismissed() {
        return mDismissed;
    }

    /**
     * Release drawable references to help with GC cleanup.
     */
    void cleanup() {
        mPunchThroughGraphic = null;
        mHandTouchGraphic = null;
        mIsInitialized = false;
    }

    private int[] getPunchThroughPosition() {
        return mPositionData;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] pos = getPunchThroughPosition();
        // Measures the distance from the touch to the target centre. Touches at or beyond the
        // cleared radius are consumed, while touches inside the hole return false and so pass on
        // to the views underneath.
        double diff = Math.sqrt(Math.pow(event.getX() - pos[0], 2) + Math.pow(event.getY() - pos[1], 2));
        if (diff >= (mRevealRadius - mCirclePadding)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mIsInitialized) {
            // Draw the scrim.
            Bitmap b = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Fills the whole bitmap with a translucent black scrim.
            c.drawColor(0xDB000000);

            // Calculate the scale for the punch through graphic.
            float scale = mRevealRadius / mPunchThroughGraphicCenterRadius;

            int dw = (int) (scale * mPunchThroughGraphic.getIntrinsicWidth());
            int dh = (int) (scale * mPunchThroughGraphic.getIntrinsicHeight());

            // Cache all used values.
            int pos[] = getPunchThroughPosition();
            int cx = pos[0];
            int cy = pos[1];

            // Clear the circle around the target and draw the punch through graphic
            if (cx > -1 && cy > -1) {
                c.drawCircle(cx, cy, mRevealRadius - mCirclePadding, mErasePaint);
                // Centres the scaled graphic on the target, so halving dw and dh puts half of it
                // on each side.
                mPunchThroughGraphic.setBounds(cx - dw / 2, cy - dh / 2, cx + dw / 2, cy + dh / 2);
                mPunchThroughGraphic.draw(c);
            }

            if (mType != TYPE_CATEGORY_SELECT) {// Draw the arrow in to the cling
                if (mHandTouchGraphic == null) {
                    mHandTouchGraphic = getResources().getDrawable(
                            R.drawable.bg_training_arrow);
                }
                // Centres the arrow horizontally on the target, with its bottom edge mArrowMargin
                // above the target centre. Its top is clamped below the status bar plus half the
                // action bar. For example, with a 24 px status bar, a 56 px action bar, cy 100, a
                // margin of 10 and an arrow 80 px tall, top = max(52, 10) = 52.
                int left = cx - mHandTouchGraphic.getIntrinsicWidth() / 2;
                int top = Math.max(
                        Utils.getStatusBarHeight(getContext()) + mActionBarHeight / 2,
                        cy - mArrowMargin - mHandTouchGraphic.getIntrinsicHeight());
                int right = left + mHandTouchGraphic.getIntrinsicWidth();
                int bottom = top + mHandTouchGraphic.getIntrinsicHeight();
                mHandTouchGraphic.setBounds(left, top, right, bottom);
                mHandTouchGraphic.draw(c);
            }

            // Draw the bitmap to the foreground.
            canvas.drawBitmap(b, 0, 0, null);
        }
        // Children such as the hint and OK button are drawn after the scrim, so they appear on top
        // of it.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The hint is placed once, on attach, and is measured against the screen size rather than
        // this view's size.
        if (mHintView != null) {
            int[] pos = getPunchThroughPosition();
            int cx = pos[0];
            int cy = pos[1];
            Point screenSize = Utils.getDisplaySize(getContext());
            boolean isLandscape = screenSize.x > screenSize.y;

            int width = getResources().getDimensionPixelSize(R.dimen.max_hint_width);
            if (mType != TYPE_CATEGORY_SELECT) {
                // Limits the hint's width to the space right of the target, less mHintPaddingLeft.
                mHintView.measure(
                        MeasureSpec.makeMeasureSpec(screenSize.x - cx - mHintPaddingLeft,
                                MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(screenSize.y,
                                MeasureSpec.AT_MOST));

            } else {
                if (isLandscape) {
                    mHintView.measure(
                            MeasureSpec.makeMeasureSpec(width,
                                    MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(screenSize.y,
                                    MeasureSpec.AT_MOST));
                } else {
                    mHintView.measure(
                            MeasureSpec.makeMeasureSpec(screenSize.x,
                                    MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(screenSize.y,
                                    MeasureSpec.AT_MOST));
                }
            }

            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mHintView.getLayoutParams();
            if (mType != TYPE_CATEGORY_SELECT) {
                // Centres the hint vertically on cy after subtracting the status bar height. For
                // example, with cy 500, a hint 100 px tall and a 24 px status bar, topMargin =
                // 500-50-24 = 426.
                layoutParams.topMargin  = cy - mHintView.getMeasuredHeight() / 2
                                            - Utils.getStatusBarHeight(getContext());
                layoutParams.leftMargin = cx + mHintPaddingLeft;
            } else {
                if (isLandscape) {
                    layoutParams.topMargin  = cy - mHintView.getMeasuredHeight() / 2
                                                - Utils.getStatusBarHeight(getContext());
                    // Puts the hint to the left of the target, with its right edge
                    // mHintPaddingLeft short of cx.
                    layoutParams.leftMargin = cx - mHintPaddingLeft - mHintView.getMeasuredWidth();
                    layoutParams.width = width;
                } else {
                    // In portrait the hint sits above the target, lifted by half the reveal radius
                    // plus padding. Its leftMargin is left unchanged.
                    layoutParams.topMargin = cy - mHintView.getMeasuredHeight()
                                                - Utils.getStatusBarHeight(getContext())
                                                - (int)(mRevealRadius + mCirclePadding)/2;
                }
            }
            // Needed so that the changed margins take effect in the next layout pass.
            mHintView.requestLayout();
        }
    }
}
