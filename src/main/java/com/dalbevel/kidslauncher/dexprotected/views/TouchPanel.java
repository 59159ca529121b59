/*
 * Sits among its siblings, forwards every touch event to the other visible children of its parent,
 * and detects a long press of its own. A DOWN posts a delayed check, and a move of a pixel or
 * more, UP or CANCEL removes it. When the check fires, the listener gets the raw screen
 * coordinates where the touch began.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class TouchPanel extends View {

	private boolean mHasPerformedLongPress;
	private TouchPanel.CheckForLongPress mPendingCheckForLongPress;
	private Point mStartTouchPoint = null;

	private OnCustomLongClick onCustomLongClick;
	private ViewGroup mParent;

	public interface OnCustomLongClick{
		void longClick(View v, int x, int y);
	}

	public void setOnCustomLongClick(OnCustomLongClick l) {
		onCustomLongClick = l;
	}
	public TouchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The parent is captured on attach, and forwarding reads it, so events are expected only
		// while the view is attached.
		mParent = (ViewGroup) getParent();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// After a long press the next event only clears the flag and is forwarded, so it cannot
		// start or cancel a check.
		if (mHasPerformedLongPress) {
			mHasPerformedLongPress = false;
			dispatchTouch(event);
		} else {

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mStartTouchPoint = new Point((int) event.getRawX(), (int) event.getRawY());
					postCheckForLongClick();
					break;
				case MotionEvent.ACTION_MOVE:
					// Example: a start at (100, 200) and a move to (100.5, 200) keeps the check
					// pending, while a move to (101, 200) cancels it.
					if (Math.abs(mStartTouchPoint.x - event.getRawX()) < 1 && Math.abs(mStartTouchPoint.y - event.getRawY()) < 1) {
						break;
					}
					// moved: fall through and cancel the pending long press
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mHasPerformedLongPress = false;
					if (mPendingCheckForLongPress != null) {
						removeCallbacks(mPendingCheckForLongPress);
					}
					break;
			}

			dispatchTouch(event);
		}
		return true;
	}

	// forwards the event to all visible siblings
	private void dispatchTouch(MotionEvent event) {
		// Children are visited in order and each one receives the same event object.
		for (int i = 0; i < mParent.getChildCount(); i++) {
			if(!mParent.getChildAt(i).equals(this)) {
				if (mParent.getChildAt(i).getVisibility() == VISIBLE) {
					mParent.getChildAt(i).dispatchTouchEvent(event);
				}
			}
		}
	}

	class CheckForLongPress implements Runnable {

		private int mOriginalWindowAttachCount;

		@Override
		public void run() {
			if (getParent() != null && hasWindowFocus() && mOriginalWindowAttachCount == getWindowAttachCount() &&
					!mHasPerformedLongPress) {
				if (onCustomLongClick != null) {
					onCustomLongClick.longClick(TouchPanel.this, mStartTouchPoint.x, mStartTouchPoint.y);
				}
				// Set even without a listener, so the event after the timeout still takes the flag
				// branch.
				mHasPerformedLongPress = true;
			}
		}

		public void rememberWindowAttachCount() {
			mOriginalWindowAttachCount = getWindowAttachCount();
		}
	}

	private void postCheckForLongClick() {
		mHasPerformedLongPress = false;
		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new TouchPanel.CheckForLongPress();
		}
		mPendingCheckForLongPress.rememberWindowAttachCount();
		postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		mHasPerformedLongPress = false;
		if (mPendingCheckForLongPress != null) {
			removeCallbacks(mPendingCheckForLongPress);
		}
	}

	/**
	 * Same as cancelLongPress but without the framework call, for callers that only need to drop
	 * the pending check.
	 */
	public void preventLongClick() {
		mHasPerformedLongPress = false;
		if (mPendingCheckForLongPress != null) {
			removeCallbacks(mPendingCheckForLongPress);
		}
	}
}
