/*
 * Renders launcher icons into square ARGB bitmaps whose side is the icon size plus a glow band and
 * its padding on each side. One shared instance is built from the application context. Its
 * constructor reads the sizes and the block and time badge drawables from resources into static
 * fields, which the drawing methods reuse. getFinalBitmap centres an aspect-fitted icon and, for
 * blocked or limited apps, darkens it and adds a badge. createSelectedBitmap adds a blurred glow,
 * createColorIcon tints the icon with one color, and getIconForDensity loads an activity icon at
 * the density ScreenOrientationUtil picks.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.DeviceState;

public final class IconUtilities {
    private static final String TAG = "IconUtilities";
    /**
     * Badge for blocked apps; mTimeDrawable is the badge for limited apps. Both are shared by
     * every call, so their bounds are set again before each draw.
     */
    private static Drawable mBlockDrawable;
    private static Drawable mTimeDrawable;

    /**
     * Sizes in pixels, -1 until the first instance is built and the constructor fills them from
     * resources.
     */
    private static int mIconWidth = -1;
    private static int mIconHeight = -1;
    private static int mIconTextureWidth = -1;
    private static int mIconTextureHeight = -1;
    
    private static int mHighlightSize = -1;

	private static int mHighlightPadding = -1;

    private final Paint mPaint = new Paint();
    private final Paint mBlurPaint = new Paint();
	private final Paint mGlowColorPressedPaint = new Paint();

	private final Paint mShadowPaint = new Paint();

	
	private static final Paint mBlackOverlayPaint = new Paint();
	
	private static final Canvas mCanvas = new Canvas();

	private static IconUtilities instance = null; 
    /**
     * Creates the single instance on the first call only; later calls return it and ignore their
     * argument.
     */
    public static IconUtilities getInstance(Context base){
		if (instance==null){
			instance= new IconUtilities(base.getApplicationContext());
		}
		return instance;
	}

    private IconUtilities(Context context){
    	Resources res = context.getResources();
    	mHighlightSize = (int) (res.getDimension(R.dimen.icon_highlight));
    	mHighlightPadding = res.getDimensionPixelSize(R.dimen.icon_highlight_padding);
		mIconWidth = mIconHeight = (int) res.getDimension(R.dimen.icon_size);
		// Example: with an icon size of 48, a highlight of 4 and padding of 2, the texture is 48 +
		// 8 + 4 = 60 pixels square.
		mIconTextureWidth = mIconTextureHeight =  mIconWidth + mHighlightSize*2 + mHighlightPadding*2;
		
        // A SOLID blur keeps the shape opaque inside and blurs mHighlightSize pixels outward,
        // which gives the glow mask its spread.
        mBlurPaint.setMaskFilter(new BlurMaskFilter(mHighlightSize, BlurMaskFilter.Blur.SOLID));
        
        mGlowColorPressedPaint.setColor(0xFF33B5E5);
        mGlowColorPressedPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
        
        mShadowPaint.setColor(0x40000000);
        mShadowPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
        
        // Alpha 0x80 makes this about half-transparent black, so it darkens the icon without
        // hiding it.
        mBlackOverlayPaint.setColor(0x80000000);
        
        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));

		// The theme-less Resources.getDrawable is used before Lollipop because Context.getDrawable
		// only exists from that level on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBlockDrawable = res.getDrawable(R.drawable.icon_block);
			mTimeDrawable = res.getDrawable(R.drawable.icon_time);
		} else {
			mBlockDrawable = context.getDrawable(R.drawable.icon_block);
			mTimeDrawable = context.getDrawable(R.drawable.icon_time);
		}
	}

	/**
	 * Puts a glow behind src: src is scaled up by mHighlightSize, and its alpha is extracted
	 * through the SOLID blur. The mask is drawn in the pressed color at the offset extractAlpha
	 * reports, shifted by the padding, and src itself is drawn on top at 0,0. Only the temporary
	 * masks are recycled; src stays the caller's.
	 */
	public Bitmap createSelectedBitmap(Bitmap src,  boolean hasOverlay) {
		Bitmap bImage = Bitmap.createBitmap(mIconTextureWidth, mIconTextureHeight, 
                Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(bImage);
		can.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int[] offset = new int[2];
        Bitmap mask = Bitmap.createScaledBitmap(src, src.getWidth()+mHighlightSize, src.getHeight()+mHighlightSize, false).extractAlpha(mBlurPaint, offset);
        can.drawBitmap(mask, offset[0] - mHighlightPadding, offset[1] - mHighlightPadding, mGlowColorPressedPaint);
        can.drawBitmap(src, 0, 0, mPaint);
        // Recycled only after it has been drawn, since drawing a recycled bitmap fails.
        mask.recycle();
        if (hasOverlay) {
			// An ALPHA_8 bitmap drawn with a colored paint takes the paint's color, so only src's
			// opaque pixels are darkened.
			mask = src.copy(Bitmap.Config.ALPHA_8, false);
			can.drawBitmap(mask, 0, 0, mBlackOverlayPaint);
			mask.recycle();
        }
        return bImage;
	}

	/**
	 * Returns a texture-sized bitmap with bitmapSrc fitted inside the icon square and centred. As
	 * a side effect it sets app.isTimeOut when appStat is given. bitmapSrc is recycled before
	 * returning, so callers must not use it afterwards.
	 */
	public Bitmap getFinalBitmap(Context context, Bitmap bitmapSrc, App app, AppStat appStat) {
		Resources res = context.getResources();
		BitmapDrawable iconSrc = new BitmapDrawable(res, bitmapSrc);
		int srcWidth = iconSrc.getIntrinsicWidth(), srcHeight = iconSrc.getIntrinsicHeight();
		int selectedWidth = mIconWidth, selectedHeight = mIconHeight;
    	if ((srcWidth > 0) && (srcWidth > 0) && ((selectedWidth != srcWidth) || (selectedHeight != srcHeight))) {
			// Aspect fit example: a 96x64 source gives proportion 1.5, so with an icon size of 48
			// the height becomes 48 / 1.5 = 32; a square source keeps both sides.
			float proportion = ((float) srcWidth) / srcHeight;
			if (proportion > 1){
				selectedHeight = (int)(selectedWidth/proportion);
			} else if (proportion < 1){
				selectedWidth = (int)(selectedHeight*proportion);
			}
		}
		int widthTexture =  mIconTextureWidth;
		int heightTexture =  mIconTextureHeight;
        Bitmap bImage = Bitmap.createBitmap(widthTexture, heightTexture, 
                Bitmap.Config.ARGB_8888);

		Canvas can = new Canvas();
		can.setBitmap(bImage);

		// Centring example: a 60-pixel texture and a 48x32 fitted icon give left 6 and top 14.
		int iconLeft = (widthTexture - selectedWidth) / 2;
		int iconTop = (heightTexture - selectedHeight) / 2;
		if (!app.isBlocked && !app.isLimited()) {
			iconSrc.setBounds(iconLeft, iconTop, iconLeft + selectedWidth, iconTop + selectedHeight);
			iconSrc.draw(can);
		} else {
			DeviceState stateDevice = DeviceState.getInstance(context);
			iconSrc.setBounds(iconLeft, iconTop, iconLeft + selectedWidth, iconTop + selectedHeight);
			if(appStat != null) {
				// Timed out once the recorded duration reaches the app's allowed duration for the
				// current weekend state times 60; the result is stored on app for later checks.
				app.isTimeOut = appStat.duration >= app.getDuration(stateDevice.isWeekend()) * 60;
			}
			// Darkened when the app is blocked, timed out, or canRunInTime is false; a limited app
			// that passes all three is drawn plain but still gets the time badge.
			drawBlockedIcon(iconSrc, can, app.isBlocked || app.isTimeOut || !app.canRunInTime(stateDevice.isWeekend()));

			// Places the badge's lower-right corner on the lower right of the icon square;
			// mIconHeight equals mIconWidth, so the width serves both axes.
			int x = iconLeft + mIconWidth - mBlockDrawable.getIntrinsicWidth();
			int y = iconTop + mIconWidth - mBlockDrawable.getIntrinsicHeight();
			if (app.isBlocked) {
				mBlockDrawable.setBounds(x, y,
						x + mBlockDrawable.getIntrinsicWidth(),
						y + mBlockDrawable.getIntrinsicHeight());
				mBlockDrawable.draw(can);
			} else if (app.isLimited()) {
				mTimeDrawable.setBounds(x, y,
						x + mTimeDrawable.getIntrinsicWidth(),
						y + mTimeDrawable.getIntrinsicHeight());
				mTimeDrawable.draw(can);
			}
		}
		// iconSrc wraps this same bitmap, but it is no longer drawn after this point.
		bitmapSrc.recycle();
		return bImage;
	}

	/**
	 * Draws src at 0,0, then again through a SRC_IN filter that keeps src's alpha but replaces its
	 * colors, giving a silhouette in color over the original. The badge is placed relative to
	 * src's own size rather than the icon square.
	 */
	public Bitmap createColorIcon(Bitmap src, int color, App app) {
		Bitmap bImage = Bitmap.createBitmap(mIconTextureWidth, mIconTextureHeight,
				Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(bImage);
		can.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Paint colorPaint = new Paint();
		ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
		colorPaint.setColorFilter(filter);
		can.drawBitmap(src, 0, 0, mPaint);
		can.drawBitmap(src, 0, 0, colorPaint);

		// Example: a 60-pixel src, a 16-pixel badge, a highlight of 4 and padding of 2 put the
		// badge at 60 - 16 - 4 - 2 = 38 on each axis.
		int x = src.getWidth() - mBlockDrawable.getIntrinsicWidth() - mHighlightSize - mHighlightPadding;
		int y = src.getHeight() - mBlockDrawable.getIntrinsicHeight() - mHighlightSize - mHighlightPadding;

		if (app.isBlocked) {
			mBlockDrawable.setBounds(x, y,
					x + mBlockDrawable.getIntrinsicWidth(),
					y + mBlockDrawable.getIntrinsicHeight());
			mBlockDrawable.draw(can);
		} else if (app.isLimited()) {
			mTimeDrawable.setBounds(x, y,
					x + mTimeDrawable.getIntrinsicWidth(),
					y + mTimeDrawable.getIntrinsicHeight());
			mTimeDrawable.draw(can);
		}
		return bImage;
	}
	
	/**
	 * Below API 15, loadIcon supplies the icon. From API 15 on, the icon resource is read from the
	 * owning application's resources at the target density, with the theme-less three-argument
	 * overload from Lollipop. loadIcon is the fallback when those resources or the resource cannot
	 * be found. Returns null when the activity has no icon resource id.
	 */
	public Drawable getIconForDensity(Context context, PackageManager manager, ActivityInfo info){
		Drawable icon = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			icon = info.loadIcon(manager);
		}
		else{
			Resources resources = null;
	        try {
	        	resources = manager.getResourcesForApplication(info.applicationInfo);
	        } catch (PackageManager.NameNotFoundException e) { }
	        if (resources != null) {
	        	int iconId = info.getIconResource();
	        	if (iconId != 0) {
	        		try{
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							icon = resources.getDrawableForDensity(iconId, ScreenOrientationUtil.getTargetDensity(context));
						}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
							icon = resources.getDrawableForDensity(iconId, ScreenOrientationUtil.getTargetDensity(context), null);
						}
	        		} catch (Resources.NotFoundException e) {
	        			e.printStackTrace();
	        			icon = info.loadIcon(manager);
	        		}
	        	}
	        }else{
	        	icon = info.loadIcon(manager);
	        }
		}
		
		return icon;
	}
	
	/**
	 * src must be a BitmapDrawable. The mask is scaled to src's bounds, the aspect-fitted icon,
	 * and drawn where they are.
	 */
	private void drawBlockedIcon(Drawable src, Canvas can, boolean hasOverlay) {
		Rect bounds = src.getBounds();
		// Scaling the bitmap to the bounds makes the mask pixel-aligned with the icon as src.draw
		// places it.
		Bitmap bm = Bitmap.createScaledBitmap(((BitmapDrawable)src).getBitmap(), bounds.width(), bounds.height(), false);
		Bitmap mask = bm.extractAlpha();
		
		src.draw(can);
		
		if (hasOverlay)
			can.drawBitmap(mask, bounds.left, bounds.top, mBlackOverlayPaint);
		
		mask.recycle();
	}
}
