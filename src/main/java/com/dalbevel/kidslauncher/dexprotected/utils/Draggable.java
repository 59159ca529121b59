/*
 * Provides an ImageView that follows the finger while a bitmap is dragged across its parent.
 * startDrag builds a full-size RelativeLayout overlay in the parent, places this view in it
 * centred on the touch point and forwards the overlay's touches here. onTouchEvent then moves the
 * view on each move event, and on release or cancel it removes the overlay through
 * destroyDraggable. The listener, if one is set, gets start, every update and end, each with raw
 * screen coordinates. Each position subtracts the status bar height and adds the X and Y
 * corrections, using setX/setY or margins depending on API level.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalbevel.kidslauncher.dexprotected.OnCustomDragListener;

public class Draggable extends ImageView {
    private static final float OPACITY = 0.75f;

    /**
     * Half the bitmap size, set in startDrag so that the bitmap's centre sits under the finger.
     */
    private Point mCenter;

    private RelativeLayout mDraggableArea;
    private ViewGroup mParentView;
    private Bitmap mDraggableBitmap;
    private OnCustomDragListener onCustomDragListener;
    private Context mContext;
    private int mStatusBarHeight = 0;
    private boolean mIsDragging = false;
    /**
     * Fixed pixel offsets added to every position; both default to 0.
     */
    private int mYCorrection = 0, mXCorrection = 0;

    public Draggable (Context context, ViewGroup parentView, Bitmap draggableBitmap) {
        super (context);

        mDraggableBitmap = draggableBitmap;
        mParentView = parentView;
        mContext = context;
        initStatusBarHeight();
    }

    public void setOnCustomDragListener(OnCustomDragListener onCustomDragListener) {
        this.onCustomDragListener = onCustomDragListener;
    }

    public void enableTransparent (){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.setAlpha(OPACITY);
        else{
            // Older APIs take an integer alpha: 255 × 0.75 = 191.25, truncated to 191.
            this.setAlpha((int)(255f * OPACITY));
        }
    }

    private void initStatusBarHeight() {
        // Looks up the platform dimen by name. If it is absent the id is 0 and the height stays 0.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            mStatusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);
    }

    public void startDrag(int x, int y) {
        mIsDragging = true;
        mDraggableArea = new RelativeLayout(mContext);
        mDraggableArea.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // The overlay fills the parent so it receives touches anywhere during the drag.
        mParentView.addView(mDraggableArea);

        mCenter = new Point(mDraggableBitmap.getWidth() / 2, mDraggableBitmap.getHeight() / 2);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mDraggableBitmap.getWidth(), mDraggableBitmap.getHeight());
        this.setLayoutParams(params);
        this.setScaleType(ScaleType.CENTER);
        this.setImageDrawable(new BitmapDrawable(mContext.getResources(), mDraggableBitmap));

        //Forward touches on the drag area to the dragged view
        mDraggableArea.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches on the overlay go to this view's onTouchEvent, which moves it.
                dispatchTouchEvent(event);
                return false;
            }
        });
        mDraggableArea.addView(this);

        if (onCustomDragListener != null) {
            onCustomDragListener.onDragStart(this,x,y);
        }
        // With a 100×80 bitmap, a touch at (300, 500) and a 24 px status bar: x = 300 − 50 = 250,
        // y = 500 − 40 − 24 = 436.
        mySetX(x - mCenter.x);
        mySetY(y - mCenter.y - mStatusBarHeight);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    mySetX(event.getRawX() - mCenter.x);
                    mySetY(event.getRawY() - mCenter.y - mStatusBarHeight);

                    if (onCustomDragListener!= null) {
                        onCustomDragListener.onDragUpdate(this, (int) event.getRawX(), (int) event.getRawY());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // mIsDragging stops a second UP or CANCEL from ending the drag twice.
                if (mIsDragging) {
                    mIsDragging = false;
                    // The overlay is removed before onDragEnd is called, so the listener sees it
                    // already gone.
                    destroyDraggable();
                    if (onCustomDragListener!= null) {
                        onCustomDragListener.onDragEnd(this, (int) event.getRawX(), (int) event.getRawY());
                    }
                }
                break;
        }

        // Always returns true so that this view keeps receiving the rest of the gesture.
        return true;
    }

    public void destroyDraggable() {
        // Catches the failure when mDraggableArea was never created, which happens if this runs
        // before any startDrag.
        try {
            mDraggableArea.removeAllViews();
            if (mDraggableArea.getParent() != null) {
                mParentView.removeView(mDraggableArea);
            }
        } catch (Exception e) {
            Log.w("Draggable", "Delete null draggable");
        }
    }


    private void mySetX(float x) {
        // Before Honeycomb there is no setX, so the left margin of the RelativeLayout params set
        // in startDrag is moved instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setX(mXCorrection+x);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
            params.leftMargin = (int) x + mXCorrection;
            this.requestLayout();
        }
    }

    private void mySetY(float y) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.setY(mYCorrection+y);
        else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
            params.topMargin = (int) y + mYCorrection;
            this.requestLayout();
        }
    }

    public void setYCorrection(int y) {
        mYCorrection = y;
    }

    public void setXCorrection(int x) {
        mXCorrection = x;
    }

}
