/*
 * Renders an icon with a blurred blue glow around it into a new bitmap and shows that bitmap in
 * this ImageView. The constructor loads two sets of glow size, padding and offset dimensions, and
 * setBitmap picks one set by its small flag. setBitmap then builds the glowing bitmap and records
 * where the plain icon was placed, which callers read back through the padding getters.
 */
package com.dalbevel.kidslauncher.dexprotected.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

public class HighlightedView extends ImageView {

	private int mHighlightSize = -1;
	private int mHighlightPadding = -1;
	private int mHighlightOffset = -1;
	private int mHighlightSizeSmall = -1;
	private int mHighlightPaddingSmall = -1;
	private int mHighlightOffsetSmall = -1;

	private final Paint mPaint = new Paint();

	private int mStatusBarHeight = 0;
	/**
	 * Position of the plain icon inside the last bitmap built by setBitmap; both stay 0 until it
	 * runs.
	 */
	private int mRealPaddingLeft = 0;
	private int mRealPaddingTop = 0;

	public HighlightedView(Context context) {
		super(context);
		mHighlightSize = getResources().getDimensionPixelSize(R.dimen.category_icon_highlight);
		mHighlightPadding = getResources().getDimensionPixelSize(R.dimen.category_icon_highlight_padding);
		mHighlightOffset = getResources().getDimensionPixelSize(R.dimen.category_icon_highlight_offset);
		mHighlightSizeSmall = getResources().getDimensionPixelSize(R.dimen.category_settings_buttons_highlight);
		mHighlightPaddingSmall = getResources().getDimensionPixelSize(R.dimen.category_settings_buttons_padding);
		mHighlightOffsetSmall = getResources().getDimensionPixelSize(R.dimen.category_settings_buttons_offset);
		setScaleType(ScaleType.CENTER_CROP);
	}

	/**
	 * Expects a BitmapDrawable, as the cast below requires. The result's width is capped at width
	 * plus padding, while its height always follows the mask.
	 */
	public void setBitmap(final Drawable icon, int width, boolean small) {
		Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
		int[] offset = new int[2];

		int customOffset = small ? mHighlightOffsetSmall : mHighlightOffset;
		int padding = small ? mHighlightPaddingSmall : mHighlightPadding;
		int glowSize = small ? mHighlightSizeSmall : mHighlightSize;

		//Prepare paints: 
		Paint blurPaint = new Paint();
		// SOLID keeps the opaque shape and adds a blur halo outside it, so the extracted mask
		// grows by the glow size around the icon.
		blurPaint.setMaskFilter(new BlurMaskFilter(glowSize, BlurMaskFilter.Blur.SOLID));
		Paint  glowColorPressedPaint = new Paint();
		glowColorPressedPaint.setColor(0xFF33B5E5);
		// NORMAL blur with a fixed opaque blue turns the mask into a soft coloured glow.
		glowColorPressedPaint.setMaskFilter(new BlurMaskFilter(glowSize, BlurMaskFilter.Blur.NORMAL));
		//Extract mask from source image
		Bitmap mask = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() + customOffset, bitmap.getHeight() + customOffset, false).extractAlpha(blurPaint, offset);
		//Prepare bitmap for drawing in ImageView
		int totalWidth = Math.min(width + padding, mask.getWidth() + padding * 2);
		// Example: with a 100 px wide mask and padding 10, the height is the mask height plus 20
		// and the width is min(width + 10, 120).
		int totalHeight = mask.getHeight() + padding * 2;
		Bitmap newIcon = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newIcon);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		//Draw mask as glow with glowColorPressedPaint
		canvas.drawBitmap(mask, padding, padding, glowColorPressedPaint);
		// extractAlpha reports where the mask sits relative to the enlarged bitmap, which is
		// usually negative once blurred. That bitmap is customOffset larger than the icon, so
		// adding half of it centres the icon. Example: padding 10, offset -12 and customOffset 4
		// give 10 + 12 + 2 = 24.
		mRealPaddingLeft = padding - offset[0] + customOffset / 2;
		mRealPaddingTop = padding - offset[1] + customOffset / 2;
		canvas.drawBitmap(bitmap, mRealPaddingLeft, mRealPaddingTop, mPaint);
		//Finalize bitmap
		mask.recycle();
		setImageBitmap(newIcon);
	}

	public int getHighlightPaddingLeft() {
		return mRealPaddingLeft;
	}

	public int getHighlightPaddingTop() {
		return mRealPaddingTop;
	}

	public int getStatusBarHeight() {
		return Utils.getStatusBarHeight(getContext());
	}
}
