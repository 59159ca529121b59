/*
 * Lays out a cursor of apps as rows of an expandable list, each row a horizontal LinearLayout of
 * columnsCount equal-width PackageIconView cells. One shared instance, built from the application
 * context, holds layout resources plus usage stats and category limits that callers push in
 * through setAppStats and setCategoriesBlock. getView maps a row to a run of cursor positions,
 * binds each cell to an App with its title and click handlers, and blanks cells past the cursor's
 * end. getName reads titles through TitleAppsCache and asks the PackageManager only on a miss.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.adapters.ExpandableAppsAdapter;
import com.dalbevel.kidslauncher.dexprotected.views.PackageIconView;

import java.util.HashMap;

public class ListAsGrid {
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private TitleAppsCache mTitleAppsCache;
	private BitmapDrawable mGroupShadow = null;
	private int mPaddingBottom;
	private int mPaddingBottomLast;
	private int mPaddingTopFirst;
	private PackageManager mPackageManager;
	/**
	 * Usage stats keyed by App.id; starts empty, so lookups return null until setAppStats supplies
	 * a map.
	 */
	private HashMap<Long, AppStat> mAppStats = new HashMap<Long, AppStat>();
	/**
	 * Category limits keyed by App.category; while null, initAppView leaves isTimeOut unchanged.
	 */
	private HashMap<String, CategoryBlock> mCategoriesBlock;

	private IconUtilities mIconUtilities;
	private static ListAsGrid instance = null;

	public static ListAsGrid getInstance(Context c) {
		if (instance == null) {
			instance = new ListAsGrid(c.getApplicationContext());
		}
		return instance;
	}

	private ListAsGrid(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mPackageManager = context.getPackageManager();
		mTitleAppsCache = TitleAppsCache.INSTANCE;
		// The shadow image repeats across the row's width, while its edge pixels fill any extra
		// height.
		mGroupShadow = new BitmapDrawable(mContext.getResources(),
				BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.group_shadow));
		mGroupShadow.setTileModeX(Shader.TileMode.REPEAT);
		mGroupShadow.setTileModeY(Shader.TileMode.CLAMP);
		mPaddingBottom = mContext.getResources()
				.getDimensionPixelSize(R.dimen.settings_list_divider_height);
		mPaddingBottomLast = mContext.getResources()
				.getDimensionPixelSize(R.dimen.settings_list_divider_height_last);
		mPaddingTopFirst = mContext.getResources()
				.getDimensionPixelSize(R.dimen.settings_list_top_padding_first);
		mIconUtilities = IconUtilities.getInstance(mContext);
	}

	public void setAppStats(HashMap<Long, AppStat> stats) {
		mAppStats = stats;
	}

	/**
	 * convertView must come from an earlier call with the same columnsCount, since its cells are
	 * reached by child index and cast to PackageIconView.
	 */
	public View getView(Context context, int groupPosition, View convertView,
						Cursor items, boolean isLastGroup, boolean isFirst,
						boolean hasShadow,
						int columnsCount,
						final ExpandableAppsAdapter.OnAppClickListener onAppClickListener) {
		ViewGroup v = null;
		DeviceState state = DeviceState.getInstance(context);
		if (convertView == null) {
			v = (ViewGroup) mLayoutInflater.inflate(R.layout.apps_child_view, null);
			// Width 0 with weight 1 splits the row evenly among the cells.
			for (int i = 0; i < columnsCount; i++) {
				PackageIconView view = PackageIconView.build(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				v.addView(view, params);
			}
		} else {
			v = (ViewGroup) convertView;
		}
		if (items != null) {
			if (v.getLayoutParams() != null)
				v.getLayoutParams().height = 0;

			// Only the first row gets top padding and, with hasShadow, the shadow. Later rows
			// reset the background to transparent because a reused view may have been a first row.
			if (isFirst) {
				if (hasShadow) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						v.setBackgroundDrawable(mGroupShadow);
					} else {
						v.setBackground(mGroupShadow);
					}
				}
				v.setPadding(v.getPaddingLeft(), mPaddingTopFirst, v.getPaddingRight(),
						isLastGroup ? mPaddingBottomLast : mPaddingBottom);
			} else {
				if (hasShadow) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				v.setPadding(v.getPaddingLeft(),  0, v.getPaddingRight(),
						isLastGroup ? mPaddingBottomLast : mPaddingBottom);
			}

			for (int childPosition = 0; childPosition < columnsCount; childPosition++) {
				// Example: with 4 columns, row 2 reads positions 8 to 11; a 10-app cursor fills
				// two cells and leaves two empty.
				items.moveToPosition(groupPosition * columnsCount
						+ childPosition);
				if (!items.isAfterLast()) {
					// App reads the cursor's current row, so it must be built right after
					// moveToPosition.
					final App item = new App(items);
					final PackageIconView appView = ((PackageIconView) v
							.getChildAt(childPosition));
					initAppView(item, appView, onAppClickListener, state.isWeekend());
				} else {
					final PackageIconView appView = ((PackageIconView) v
							.getChildAt(childPosition));
					initEmptyView(appView);
				}
			}
		}
		return v;
	}

	private void initAppView(final App item, final PackageIconView appView, final ExpandableAppsAdapter.OnAppClickListener onAppClickListener, boolean isWeekend) {
		AppStat currentStat = mAppStats.get(item.id);
		CategoryBlock categoryBlock = null;
		if (mCategoriesBlock != null) {
			categoryBlock = mCategoriesBlock.get(item.category);
		}
		// Timed out once the duration reaches the smaller of two limits: the category's remaining
		// allowance (its limit times 60 minus today's activity) and the app's own limit times 60.
		// Example: category 30, activity 600 and app 20 give min(1800 - 600, 1200) = 1200.
		if (currentStat != null && categoryBlock != null) {
			item.isTimeOut = currentStat.duration >= Math.min((categoryBlock.getDuration(isWeekend) * 60 -
							categoryBlock.todaysActivity), item.getDuration(isWeekend) * 60);
		}

		appView.setOverlayEnabled(false);
		// With a null listener, any handlers already on a reused cell are left in place.
		if(onAppClickListener != null) {
			appView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAppClickListener.onAppClick(item);
				}
			});
			if(onAppClickListener.isLongClickEnabled(item.packageName)) {
				appView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						onAppClickListener.onLongAppClick(item, appView);
						return true;
					}
				});
			} else {
				// Long clicks are switched off for packages the listener does not accept.
				appView.setLongClickEnabled(false);
			}
		}

		try {
			String title = getName(item, mPackageManager, mTitleAppsCache, mIconUtilities);
			appView.bind(title, item, currentStat);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// The activity is gone: the slot is shown empty, not with the app it showed before.
			initEmptyView(appView);
		}
	}

	/**
	 * Returns the title cached under uniqueKey. On a miss it loads the activity's label, or uses
	 * the package name when the label is null, and caches the result. Throws NameNotFoundException
	 * when the activity is not found, and then caches nothing.
	 */
	public static String getName(App item, PackageManager packageManager, TitleAppsCache titleAppsCache, IconUtilities iconUtilities) throws PackageManager.NameNotFoundException {
		final String packageName = item.packageName;
		final String className = item.activityName;
		String name  = titleAppsCache.getNameFromCache(item.uniqueKey);
		if(name == null) {
				ComponentName componentName = new ComponentName(packageName,
						className);
				ActivityInfo info = packageManager.getActivityInfo(componentName,
						PackageManager.GET_ACTIVITIES);
				CharSequence title = info.loadLabel(packageManager);
				if (title != null) {
					name = title.toString();
				} else {
					name = packageName;
				}
				titleAppsCache.addNameToCache(item.uniqueKey, name);
		}
		return name;
	}
	

	/**
	 * Clears both listeners and binds nulls, so the cell shows nothing and ignores taps.
	 */
	private void initEmptyView(final PackageIconView appView) {
		appView.setOnClickListener(null);
		appView.setOnLongClickListener(null);
		appView.bind(null, null, null);
	}

	/**
	 * Replaces the map rather than merging it; each later initAppView reads the new one.
	 */
	public void setCategoriesBlock(HashMap<String, CategoryBlock> stringCategoryBlockMap) {
		mCategoriesBlock = stringCategoryBlockMap;
	}
}
