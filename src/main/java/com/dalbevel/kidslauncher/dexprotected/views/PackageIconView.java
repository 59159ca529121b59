/*
 * Shows an app's label and icon and runs its own press and long-press detection. The icon is
 * loaded asynchronously through Universal Image Loader with a pre-processing step. A press swaps
 * the icon for a highlighted version, and release, cancel or a long press restores the saved
 * drawable; that saved drawable is also the source for the drag, delete and block bitmaps. Every
 * touch event except CANCEL is forwarded to an optional dispatch target, and the view consumes the
 * whole gesture.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.dexprotected.utils.IconUtilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.icon_view)
public class PackageIconView extends FrameLayout {

	@ViewById
	protected ImageView imageView;
	@ViewById
	protected CustomFontTextView textView;

	private PackageIconView.CheckForLongPress mPendingCheckForLongPress;
	private Point mStartTouchPoint = null;
	private boolean mHasPerformedLongPress;
	private boolean mIsLongClick = false;
	private boolean mIsLongClickEnabled = true;

	/**
	 * Static, so setOverlayEnabled on any instance changes the pressed look of every
	 * PackageIconView.
	 */
	private static boolean mWithOverlay = true;

	private View mDispatchTarget;

	/**
	 * Drawable shown before the last press, saved by setIconPressed; null when that drawable was
	 * not a bitmap.
	 */
	private Drawable mNormalIcon = null;

	public static PackageIconView build(Context context) {
		return PackageIconView_.build(context);
	}

	public PackageIconView(Context context) {
		super(context);
	}

	/**
	 * A null app clears the icon but still sets the label.
	 */
	public void bind(String name, final App app, final AppStat appStat) {
		textView.setText(name);

		if (app == null) {
			imageView.setImageDrawable(null);

		} else {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
													.imageScaleType(ImageScaleType.EXACTLY)
													.showImageOnLoading(android.R.drawable.sym_def_app_icon)
													.showImageForEmptyUri(android.R.drawable.sym_def_app_icon)
													.showImageOnFail(android.R.drawable.sym_def_app_icon)
													.cacheInMemory(true)
													.cacheOnDisk(true)
													.considerExifParams(true)
													.preProcessor(new BitmapProcessor() {
		    							// Runs on the decoded bitmap before it is cached in
		    							// memory, so the cached and displayed bitmap is already
		    							// the final icon.
		    							@Override
		    							public Bitmap process(Bitmap bmp) {
		    								IconUtilities iconUtilities = IconUtilities.getInstance(getContext());
		    								return iconUtilities.getFinalBitmap(getContext(), bmp, app, appStat);
		    							}
		    						})
													.build();
			// The system default app icon is shown while loading, for an empty URL and on failure.
			ImageLoader.getInstance().displayImage(app.getIconUrl(), imageView, options);
		}
	}

	public void setOverlayEnabled(boolean enabled) {
		mWithOverlay = enabled;
	}

	public void setLongClickEnabled(boolean enabled) {
		mIsLongClickEnabled = enabled;
	}

	public void setDispatchTarget(View target) {
		mDispatchTarget = target;
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		// The first event after a long press only clears the flag and is forwarded; it skips the
		// press handling below.
		if (mHasPerformedLongPress) {
			mHasPerformedLongPress = false;
			if (MotionEvent.ACTION_CANCEL != event.getAction()) {
				dispatchTouch(event);
			}
		} else {

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new touch is no long click yet, also after a long press whose release
					// skipped the switch below.
					mIsLongClick = false;
					mStartTouchPoint = new Point((int) event.getRawX(), (int) event.getRawY());
					setPressed(true);
					if (mIsLongClickEnabled) {
						postCheckForLongClick();
					}
					showPressed();
					break;
				case MotionEvent.ACTION_UP:
					if (!mIsLongClick) {
						performClick();
					}
				// UP falls through so that a release gets the same reset as a cancel: pressed
				// state off, original icon restored and the pending long-press check removed.
				case MotionEvent.ACTION_CANCEL:
					setPressed(false);
					showNormal();
					mIsLongClick = false;
					mHasPerformedLongPress = false;
					if (mPendingCheckForLongPress != null) {
						removeCallbacks(mPendingCheckForLongPress);
					}
					break;
			}

			// MOVE events are not handled by the switch and only reach this forward; CANCEL is
			// never forwarded.
			if (MotionEvent.ACTION_CANCEL != event.getAction()) {
				dispatchTouch(event);
			}
		}
		// Returning true keeps the later events of the gesture coming to this view.
		return true;
	}

	private void showPressed() {
		setIconPressed();
	}

	private void showNormal() {
		setIconNormal();
	}

	private void dispatchTouch(MotionEvent event) {
		if (mDispatchTarget != null) {
			mDispatchTarget.onTouchEvent(event);
		}
	}

	/**
	 * Created on the first DOWN and reused across gestures.
	 */
	class CheckForLongPress implements Runnable {

		private int mOriginalWindowAttachCount;

		@Override
		public void run() {
			// Fires only if the view is still attached, its window has focus, it was not detached
			// and reattached since posting, and no long press already ran.
			if (getParent() != null && hasWindowFocus() && mOriginalWindowAttachCount == getWindowAttachCount() &&
					!mHasPerformedLongPress) {
				if (performLongClick()) {
					// mIsLongClick stays set until the next DOWN, UP or CANCEL reaches the switch,
					// so the release that ends a long press does not also trigger performClick.
					mIsLongClick = true;
					setPressed(false);
					showNormal();
					mHasPerformedLongPress = true;
				}
			}
		}

		public void rememberWindowAttachCount() {
			mOriginalWindowAttachCount = getWindowAttachCount();
		}
	}

	private void postCheckForLongClick() {
		mHasPerformedLongPress = false;
		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new PackageIconView.CheckForLongPress();
		}
		mPendingCheckForLongPress.rememberWindowAttachCount();
		// The delay is the platform long-press timeout; UP, CANCEL or cancelLongPress remove the
		// callback before it runs.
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

	public Point getTouchPoint() {
		return mStartTouchPoint;
	}

	public Bitmap getDraggedIcon() {
		return getIconDragged();
	}

	public void setIconPressed() {
		// Keeps the current drawable so that setIconNormal can put it back after the press.
		mNormalIcon = imageView.getDrawable();
		if (mNormalIcon instanceof BitmapDrawable) {
			Bitmap src = ((BitmapDrawable) mNormalIcon).getBitmap();
			IconUtilities iconUtilities = IconUtilities.getInstance(getContext());
			imageView.setImageDrawable(new BitmapDrawable(getResources(),
					iconUtilities.createSelectedBitmap(src, mWithOverlay)));
		} else {
			mNormalIcon = null;
		}
	}

	/**
	 * Needs a prior setIconPressed that saved a bitmap drawable, since it reads the saved icon
	 * rather than the one shown; the same holds for the delete and block icons.
	 */
	public Bitmap getIconDragged() {
		return ((BitmapDrawable) mNormalIcon).getBitmap();
	}

	public Bitmap getDeleteIcon(App app) {
		IconUtilities iconUtilities = IconUtilities.getInstance(getContext());
		return iconUtilities.createColorIcon(((BitmapDrawable) mNormalIcon).getBitmap(),
				getResources().getColor(R.color.remove_app), app);
	}

	public Bitmap getBlockIcon(App app) {
		IconUtilities iconUtilities = IconUtilities.getInstance(getContext());
		return iconUtilities.createColorIcon(((BitmapDrawable) mNormalIcon).getBitmap(),
				getResources().getColor(R.color.block_app), app);
	}



	/**
	 * Does nothing when no bitmap drawable was saved, leaving whatever is shown.
	 */
	void setIconNormal() {
		if (mNormalIcon != null) {
			imageView.setImageDrawable(mNormalIcon);
		}
	}
}
