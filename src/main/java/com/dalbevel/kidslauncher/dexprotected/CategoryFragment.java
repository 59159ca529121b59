/*
 * Home-screen fragment that shows four category tiles, optional phone and SMS buttons and a
 * settings button, and opens a category as an animated panel listing its apps. onResume restarts
 * loaders that fill two maps: today's app stats and per-category block state. Both maps are shared
 * by reference with one AppsAdapter. A tile tap goes through showFolderGrid, which needs the
 * category map to be non-empty. It inflates the panel and restarts the apps loader, and that
 * loader's delivery calls showCategory to attach and animate the panel. Launching an app passes
 * through CheckPermission first, and a first-run hint points at the settings button until settings
 * is opened.
 */
package com.dalbevel.kidslauncher.dexprotected;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.Util;
import com.dalbevel.kidslauncher.dexprotected.adapters.AppsAdapter;
import com.dalbevel.kidslauncher.dexprotected.adapters.ExpandableAppsAdapter;
import com.dalbevel.kidslauncher.dexprotected.pincode.PinCodeActivity_;
import com.dalbevel.kidslauncher.dexprotected.prefs.DayView_;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.utils.ScrollManager;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.views.BoundedLinearLayout;
import com.dalbevel.kidslauncher.dexprotected.views.Cling;
import com.dalbevel.kidslauncher.dexprotected.views.HighlightedView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment
public class CategoryFragment extends Fragment implements  View.OnClickListener, View.OnKeyListener,
        LoaderManager.LoaderCallbacks<Cursor>, ExpandableAppsAdapter.OnAppClickListener
{
	/**
	 * Stores the day-of-year on which onResume last ran, so the analytics event in onResume fires
	 * at most once per stored day.
	 */
	@Pref DayView_ dayView;

	private LayoutInflater mLayoutInflater;
	private ViewGroup  mParentLayout;
	/**
	 * Non-null from inflation in showFolderGrid until the posted reset in hideFolderLayout,
	 * including the time before the panel is attached. While non-null, showFolderGrid refuses to
	 * inflate another panel.
	 */
	private ViewGroup  mCurrentFolderLayout = null;
	/**
	 * Set only by setUserVisibleHint, and read by onKey to decide whether the back key is
	 * consumed.
	 */
	private boolean mIsVisible = false;
	/**
	 * View id of the tapped tile. It is saved in the instance state, and showCategory and
	 * hideFolderLayout use it to find the tile for positioning and animation pivots.
	 */
	private Integer mCurrentFolder = null;
	private AppsAdapter mCurrentAdapter = null;
	/**
	 * Full-size transparent view added to the parent just before the panel, so it sits under the
	 * panel and closes the folder on any tap outside it.
	 */
	private View mClickToHide = null;

	private static final int ANIM_DURATION = 200;
	private static final String KEY_CURRENT_FOLDER = "currentfolder";
	private static final String CATEGORY_NAME = "categoryname";

	/**
	 * Keyed by app id and filled only with today's rows (see LOADER_APPSTAT). The adapter receives
	 * this same map instance.
	 */
	private HashMap<Long, AppStat> mAppStats = new HashMap<Long, AppStat>();
	private ScrollManager mScrollManager = new ScrollManager();
	
	/**
	 * Keyed by category name such as "games_category". It is cleared on each resume and refilled
	 * by LOADER_CATEGORIES, and showFolderGrid does nothing while it is empty.
	 */
	private HashMap<String, CategoryBlock> mCategoryBlock = new HashMap<String, CategoryBlock>();

	// mHighlightView is a helper view which is used for providing visual feedback for the user
	// when he/she clicks on the view.
	private HighlightedView mHighlightedView;

	// OnTouchEvent handler
	private View.OnTouchListener mOnTouchViewListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			// The listener consumes every event it handles. The touched view's own click handling
			// therefore never runs, and performClick on ACTION_UP is the only way its
			// OnClickListener fires.
			int action = event.getAction();
			Rect globalVisibleRect = new Rect();

			v.getGlobalVisibleRect(globalVisibleRect);

			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					// A highlight already attached means another view is mid-gesture, so this
					// touch is refused and only one highlight exists at a time.
					if (mHighlightedView.getParent() != null) {
						return false;
					}
					BitmapDrawable bd;
					// Category tiles are FrameLayouts whose first child is a TextView with its
					// icon as the top compound drawable (index 1). The buttons are ImageViews with
					// the bitmap set directly.
					if(v instanceof FrameLayout) {
						FrameLayout fl = (FrameLayout) v;
						Drawable[] drawables = ((TextView)fl.getChildAt(0)).getCompoundDrawables();
						bd = (BitmapDrawable) drawables[1];
						mHighlightedView.setBitmap(bd, mParentLayout.getWidth() - v.getLeft(), false);
					} else {
						ImageView iv = (ImageView) v;
						bd = (BitmapDrawable) iv.getDrawable().getCurrent();
						mHighlightedView.setBitmap(bd, mParentLayout.getWidth() - v.getLeft(), true);
					}

					RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					// Centers the icon within the view. With a view 200 px wide and a 120 px icon,
					// the icon starts 40 px in, and the highlight's own left padding is subtracted
					// so its bitmap lands on the icon.
					rlParams.leftMargin = globalVisibleRect.left + (v.getWidth() - bd.getIntrinsicWidth()) / 2 - mHighlightedView.getHighlightPaddingLeft();
					rlParams.topMargin = globalVisibleRect.top - mHighlightedView.getHighlightPaddingTop();


					Rect parentRect = new Rect();
					mParentLayout.getGlobalVisibleRect(parentRect);

					// The margins come from global screen coordinates but apply inside
					// mParentLayout. When the parent does not start at the screen top, the status
					// bar height is removed from the top margin.
					if(parentRect.top > 0)
						rlParams.topMargin -= mHighlightedView.getStatusBarHeight();

					mParentLayout.addView(mHighlightedView);
					mHighlightedView.setLayoutParams(rlParams);
					return true;
				// While the finger stays inside the view the highlight remains. Once it leaves,
				// control falls through into ACTION_CANCEL and the highlight is removed.
				case MotionEvent.ACTION_MOVE:
					if (globalVisibleRect.contains((int) event.getRawX(),
							(int) event.getRawY()))
						return true;
				case MotionEvent.ACTION_CANCEL:
					mParentLayout.removeView(mHighlightedView);
					return true;
				case MotionEvent.ACTION_UP:
					// A release outside the view's rectangle removes the highlight without a
					// click.
					if (globalVisibleRect.contains((int) event.getRawX(), (int) event.getRawY()))
						v.performClick();
					mParentLayout.removeView(mHighlightedView);
					return true;
				default:
					return true;
			}
		}
	};

	public static CategoryFragment_ newInstance()
	{
		return new CategoryFragment_();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saved only while a folder is open. onViewCreated reads it back with -1 as the "none"
		// marker.
		if(mCurrentFolder != null)
			outState.putInt(KEY_CURRENT_FOLDER, mCurrentFolder);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Both maps are emptied before restartLoader so their contents come only from the fresh
		// query results delivered to onLoadFinished.
		mAppStats.clear();
		mCategoryBlock.clear();

		getActivity().getSupportLoaderManager().restartLoader(LOADER_APPSTAT, null, this);
		getActivity().getSupportLoaderManager().restartLoader(LOADER_CATEGORIES, null, this);
		updateSmsAndCallState();

		// Tile titles and icons are re-read from Utils on every resume, not once in onCreateView.
		String games = Utils.getCategoryTitle(getActivity(), R.string.games_category);
		TextView t = (TextView) mParentLayout.findViewById(R.id.games_category_text);
		t.setText(games);
		Drawable d = Utils.getCategoryIcon(getActivity(), R.string.games_category);
		t.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

		String growth= Utils.getCategoryTitle(getActivity(), R.string.growth_category);
		t = (TextView) mParentLayout.findViewById(R.id.growth_category_text);
		t.setText(growth);
		d = Utils.getCategoryIcon(getActivity(), R.string.growth_category);
		t.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

		String education = Utils.getCategoryTitle(getActivity(), R.string.education_category);
		t = (TextView) mParentLayout.findViewById(R.id.education_category_text);
		t.setText(education);
		d = Utils.getCategoryIcon(getActivity(), R.string.education_category);
		t.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

		String all = Utils.getCategoryTitle(getActivity(), R.string.all_category);
		t = (TextView) mParentLayout.findViewById(R.id.all_category_text);
		t.setText(all);
		d = Utils.getCategoryIcon(getActivity(), R.string.all_category);
		t.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

		// On the first resume whose day-of-year differs from the stored one, the day is stored and
		// a use-today event is logged. The cast requires the host activity to be a
		// PortraitIfPhoneActivity.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		if(today != dayView.day().get()) {
			dayView.day().put((long) today);

			//Analytics
			PortraitIfPhoneActivity activity = (PortraitIfPhoneActivity) getActivity();
			activity.analyticsUtil.addEventUseAppToday();
		}
	}

	/**
	 * Returns early when there is no device state or no view yet. Otherwise both buttons are shown
	 * with listeners only on a phone whose device state permits calls, and hidden with GONE in
	 * every other case.
	 */
	public void updateSmsAndCallState() {
		DeviceState deviceState = DeviceState.get(getActivity());
		if (deviceState == null) return;

		View v = getView();
		if (v == null) return;

		final View sms = v.findViewById(R.id.sms_button);
		final View phone = v.findViewById(R.id.phone_button);

		if (Utils.isPhone(getActivity()) && deviceState.permitCalls) {
			sms.setVisibility(View.VISIBLE);
			phone.setVisibility(View.VISIBLE);

			sms.setOnTouchListener(mOnTouchViewListener);
			phone.setOnTouchListener(mOnTouchViewListener);

			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					startActivitySafely(intent);
				}
			});

			sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// From KitKat on, a MAIN intent is limited to the default SMS app's package
					// when one is reported. Older versions pick the SMS app through the mms-sms
					// MIME type.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
						Intent sendIntent = new Intent(Intent.ACTION_MAIN);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (defaultSmsPackageName != null)
						{
							sendIntent.setPackage(defaultSmsPackageName);
						}
						startActivitySafely(sendIntent);
					} else {
						Intent sendIntent = new Intent(Intent.ACTION_MAIN);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sendIntent.setType("vnd.android-dir/mms-sms");
						startActivitySafely(sendIntent);
					}
				}
			});

		} else {
			sms.setVisibility(View.GONE);
			phone.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mLayoutInflater = inflater;
		// attachToRoot is false; the fragment manager attaches the returned view.
		mParentLayout = (ViewGroup) inflater.inflate(R.layout.category_select,
				container, false);

		Point p = Utils.getDisplaySize(getActivity());

		// In portrait mode adjust categories layout when more space is required
		// than available above the bottom buttons
		if (p.y > p.x) {
			BoundedLinearLayout layout = (BoundedLinearLayout) mParentLayout.findViewById(R.id.bounded_layout);
			int layoutMaxHeight = getResources().getDimensionPixelSize(R.dimen.categories_linear_max_height);
			int availableHeight = (p.y - getResources().getDimensionPixelOffset(R.dimen.wifi_bright_buttons_margin_bottom)
										- getResources().getDimensionPixelSize(R.dimen.wifi_bright_buttons_size));
			if (layoutMaxHeight > availableHeight) {
				// We have not enough space to show categories.
				// Adjust bottom margin of buttons layout
				View buttonsLayout = mParentLayout.findViewById(R.id.buttons_layout);
				RelativeLayout.LayoutParams buttonsLayoutParams = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
				buttonsLayoutParams.bottomMargin /= 2;
				buttonsLayout.requestLayout();

				// bottomMargin has already been halved here, so half of it is a quarter of the
				// original margin.
				int maxBounds = availableHeight + buttonsLayoutParams.bottomMargin/2;
				layout.setBoundedHeight(maxBounds);
			}
		}

		// Assign an on key listener to listen on the back key	
		mParentLayout.setOnKeyListener(this);

		// Init the HighlightedView
		mHighlightedView = new HighlightedView(getActivity());

		return mParentLayout;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		View educationCategory = view.findViewById(R.id.education_category);
		View gamesCategory = view.findViewById(R.id.games_category);
		View growthCategory = view.findViewById(R.id.growth_category);
		View allCategory = view.findViewById(R.id.all_category);

		mCurrentAdapter = new AppsAdapter(getActivity(), null,
				getResources().getInteger(R.integer.apps_grid_num));

		educationCategory.setOnClickListener(this);
		gamesCategory.setOnClickListener(this);
		growthCategory.setOnClickListener(this);
		allCategory.setOnClickListener(this);

		educationCategory.setOnTouchListener(mOnTouchViewListener);
		gamesCategory.setOnTouchListener(mOnTouchViewListener);
		growthCategory.setOnTouchListener(mOnTouchViewListener);
		allCategory.setOnTouchListener(mOnTouchViewListener);

		// mSettingsButton must be set before the hint runnable runs, since ClingRunnable reads its
		// position.
		mSettingsButton = view.findViewById(R.id.settings_button);
		mSettingsButton.setOnTouchListener(mOnTouchViewListener);
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening settings dismisses the hint and marks it complete, so
				// startCategorySelectCling will not show it again.
				hideCling();
				completeCategorySelectCling();

				Intent i = new Intent(getActivity(), PinCodeActivity_.class);
				startActivity(i);
			}
		});

		if(savedInstanceState != null)
		{
			// Restores the folder that was open when state was saved, by passing its tile id back
			// through showFolderGrid.
			int saved = savedInstanceState.getInt(KEY_CURRENT_FOLDER, -1);
			if(saved != -1)
			{
				showFolderGrid(saved);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Each tile's view id is the category key itself. showFolderGrid maps the three named ids
		// and sends any other id to all_category.
		showFolderGrid(v.getId());
	}

	void showFolderGrid(Integer category)
	{
		// Needs an attached activity and category data already loaded. The panel is only inflated
		// here; it goes on screen when LOADER_APPS delivers and onLoadFinished calls showCategory.
		if (getActivity() != null && mCategoryBlock != null && !mCategoryBlock.isEmpty()){
			//we don't want to recreate layout if we click twice
			if(category != null && mCurrentFolderLayout == null)
			{
				mCurrentFolder = category;
				if(mLayoutInflater == null)
				{
					mLayoutInflater = LayoutInflater.from(getActivity());
				}
				mCurrentFolderLayout = (ViewGroup) mLayoutInflater.inflate(
						R.layout.apps_grid, null);

				ListView grid = (ListView) mCurrentFolderLayout
						.findViewById(R.id.apps_grid);
				grid.setDivider(null);
				grid.setDividerHeight(0);

				TextView title = (TextView) mCurrentFolderLayout
						.findViewById(R.id.apps_grid_title);
				LoaderManager lm = getActivity().getSupportLoaderManager();
				Bundle data = new Bundle();
				CategoryBlock block;
				switch (category)
				{
					case R.id.education_category:
						block = mCategoryBlock.get("education_category");
						title.setText(Utils.getCategoryTitle(getActivity(), R.string.education_category));
						data.putString(CATEGORY_NAME,"education_category");
						break;
					case R.id.games_category:
						block = mCategoryBlock.get("games_category");
						title.setText(Utils.getCategoryTitle(getActivity(), R.string.games_category));
						data.putString(CATEGORY_NAME,"games_category");
						break;
					case R.id.growth_category:
						block = mCategoryBlock.get("growth_category");
						title.setText(Utils.getCategoryTitle(getActivity(), R.string.growth_category));
						data.putString(CATEGORY_NAME,"growth_category");
						break;
					default:
						block = mCategoryBlock.get("all_category");
						title.setText(Utils.getCategoryTitle(getActivity(), R.string.all_category));
						data.putString(CATEGORY_NAME,"all_category");
						break;
				}

				//TODO refactor -> on loader load Category State.
				if (block.day != null){
					if (!block.day.equals(Util.truncToDay(new Date())))
					{
						for (CategoryBlock cat : mCategoryBlock.values()){
							cat.addNewDay();
							cat.save(getActivity());
						}
					}
				}
				initCategoryState(block);


				// The category name travels in the loader args bundle, and onCreateLoader reads it
				// under CATEGORY_NAME.
				lm.restartLoader(LOADER_APPS, data, this);
				mCurrentAdapter.setOnAppClickListener(this);
				// The same adapter instance serves every folder, so stats and block maps set on it
				// earlier stay in effect.
				grid.setAdapter(mCurrentAdapter);

				mScrollManager.startWatching(grid, mCurrentAdapter);
			}
		}

	}
	/**
	 * Does nothing without a block. A blocked category gets the block icon and message. Otherwise
	 * the shown time is the smaller of the device-wide and category minutes left: 45 and 30 show
	 * 30, and 0 shows the time-end message.
	 */
	private void initCategoryState(CategoryBlock block) {
		//set categories status
		if (block != null) {
			String message = null;
			TextView timeLimit = (TextView)mCurrentFolderLayout.findViewById(R.id.apps_grid_time);
			if (block.isBlocked) {
				timeLimit.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_block), null, null, null);
				message = getString(R.string.category_blocked);
			} else {
				DeviceState deviceState = DeviceState.getInstance(getActivity());
				long timeTillBlockDevice = deviceState.getTimeInMinutesTillBlock(new ArrayList(mCategoryBlock.values()));
				long timeTillBlockCategory = block.getTimeInMinutesTillBlock(getActivity());
				long timeTillBlock = (timeTillBlockDevice < timeTillBlockCategory) ? timeTillBlockDevice : timeTillBlockCategory;

				// Long.MAX_VALUE marks no limit on either side. The label then gets no text and no
				// click listener.
				if (timeTillBlock == Long.MAX_VALUE) return;

				String time = Utils.minutesToTimeString((int)(timeTillBlock));
				timeLimit.setText(time);
				if (timeTillBlock == 0) {
					message = getString(R.string.category_time_end);
				} else {
					message = getString(R.string.categoryTimeTillBlock, time);
				}
			}

			// Tapping the time label repeats the status as a short toast.
			if (!TextUtils.isEmpty(message)) {
				final String onClickMessage = message;
				timeLimit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getActivity(), onClickMessage, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	/**
	 * Attaches the inflated panel near its tile and animates it open. The full-screen click
	 * catcher is added first so the panel sits above it.
	 */
	private void showCategory()
	{
		mClickToHide = new View(getActivity());
		mClickToHide.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mClickToHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				hideFolderLayout(true);
			}
		});

		mParentLayout.addView(mClickToHide);

		// Measured with AT_MOST so the panel never exceeds the parent's size.
		mCurrentFolderLayout.measure(View.MeasureSpec.makeMeasureSpec(
				mParentLayout.getWidth(), View.MeasureSpec.AT_MOST), 
				View.MeasureSpec.makeMeasureSpec(mParentLayout.getHeight(),
						View.MeasureSpec.AT_MOST));
		View currentFolder = (View) mParentLayout.findViewById(mCurrentFolder);
		Rect folderRect = new Rect();
		currentFolder.getGlobalVisibleRect(folderRect);

		int layoutHeight = mCurrentFolderLayout.getMeasuredHeight();
		int layoutWidth = mCurrentFolderLayout.getMeasuredWidth();
		int minTopMargin = getResources().getDimensionPixelOffset(R.dimen.apps_grid_min_margin_top);
		// The panel starts a quarter tile-height above the tile, never higher than the minimum top
		// margin, and is centered on the tile horizontally, never left of 0.
		int topMargin = Math.max(minTopMargin, folderRect.top - currentFolder.getHeight()/4);
		int leftMargin = Math.max(0, folderRect.centerX() - layoutWidth/2);

		// Overflow moves the panel back inside. With a parent 1080 px wide, an 800 px panel and a
		// tile center at x 900, the left margin of 500 leaves only 580 px, so it becomes 1080 -
		// 800 = 280.
		if (layoutHeight > mParentLayout.getHeight() - topMargin) {
			topMargin = Math.max(minTopMargin, mParentLayout.getHeight() - layoutHeight);
		}
		if (layoutWidth > mParentLayout.getWidth() - leftMargin) {
			leftMargin = Math.max(0, mParentLayout.getWidth() - layoutWidth);
		}

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				mCurrentFolderLayout.getMeasuredWidth(),
				mCurrentFolderLayout.getMeasuredHeight());

		rlParams.topMargin = topMargin;
		rlParams.leftMargin = leftMargin;

		mParentLayout.addView(mCurrentFolderLayout, rlParams);
		// Pivots are fractions of the panel's size, so scaling starts at the tile center. In the
		// example, (900 - 280) / 800 = 0.775.
		float pivotX = (float)(folderRect.centerX() - leftMargin) / layoutWidth;
		float pivotY = (float)(folderRect.centerY() - topMargin) / layoutHeight;

		Animation anim = getFolderAnimation(true, pivotX, pivotY);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation)
			{
				if(mCurrentFolderLayout != null)
				{
					View hint = mCurrentFolderLayout.findViewById(R.id.apps_grid_hint);
					// The hint stays visible only when the category has no apps in the adapter.
					if(hint != null && mCurrentAdapter.getCount() > 0)
					{
						hint.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(mCurrentFolderLayout != null)
				{
					// Clearing the animation here lets hideFolderLayout, which refuses to act
					// while an animation is attached, close the panel afterwards.
					mCurrentFolderLayout.clearAnimation();
					View grid = mCurrentFolderLayout.findViewById(R.id.apps_grid_holder);
					// Pins the grid holder to the pixel size it has after opening, replacing its
					// layout params from the inflated XML.
					if(grid != null)
						grid.setLayoutParams(new LinearLayout.LayoutParams(
							grid.getWidth(), grid.getHeight()));
				}
			}
		});
		mCurrentFolderLayout.startAnimation(anim);
	}

	void onBackButtonPressed()
	{
		hideFolderLayout(true);
	}

	/**
	 * Opening scales from 0.3 to 1 and fades from 0.4 to 1 alpha over 200 ms, and closing runs the
	 * reverse. Pivots are fractions of the panel's own size.
	 */
	private Animation getFolderAnimation(boolean opening, float pivotX, float pivotY)
	{
		Animation scale;
		if(!opening)
		{
			scale = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, ScaleAnimation.RELATIVE_TO_SELF, 
					pivotX, ScaleAnimation.RELATIVE_TO_SELF, pivotY);
		} else
		{
			scale = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 
					pivotX, ScaleAnimation.RELATIVE_TO_SELF, pivotY);
		}
		scale.setDuration(ANIM_DURATION);

		Animation transparency;
		if(!opening)
		{
			transparency = new AlphaAnimation(1.0f, 0.4f);
		} else
		{
			transparency = new AlphaAnimation(0.4f, 1.0f);
		}
		transparency.setDuration(ANIM_DURATION);

		AnimationSet set = new AnimationSet(getActivity(), null);
		set.addAnimation(scale);
		set.addAnimation(transparency);

		return set;
	}

	public void hideFolderLayout(boolean animate)
	{
		// Ignored when no panel exists or an animation is still attached. This includes the
		// closing animation, so a repeated back press cannot start a second close.
		if(mCurrentFolderLayout != null && mCurrentFolderLayout.getAnimation() == null)
		{
			mParentLayout.removeView(mClickToHide);
			mClickToHide = null;

			if(animate)
			{
				View currentFolder = (View) mParentLayout.findViewById(mCurrentFolder);
				Rect folderRect = new Rect();
				currentFolder.getGlobalVisibleRect(folderRect);
				Rect layoutRect = new Rect();
				mCurrentFolderLayout.getGlobalVisibleRect(layoutRect);

				// Pivots use the panel's current on-screen rectangle so it shrinks toward its
				// tile's center.
				float pivotX = (float)(folderRect.centerX() - layoutRect.left) / mCurrentFolderLayout.getWidth();
				float pivotY = (float)(folderRect.centerY() - layoutRect.top) / mCurrentFolderLayout.getHeight();

				Animation anim = getFolderAnimation(false, pivotX, pivotY);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Removal and the reset of both folder fields are posted to run after the
						// animation ends. Until then mCurrentFolderLayout stays non-null and no
						// new panel can be inflated.
						if(mParentLayout != null)
							mParentLayout.post(new Runnable() {

							@Override
							public void run()
							{
								if(mCurrentFolderLayout != null && mCurrentFolderLayout.getParent() != null)
									((ViewGroup)mCurrentFolderLayout.getParent()).removeView(mCurrentFolderLayout);
								mCurrentFolderLayout = null;
								mCurrentFolder = null;
							}
						});
					}
				});
				mCurrentFolderLayout.startAnimation(anim);
			} else
			{
				if(mCurrentFolderLayout.getParent() != null)
					((ViewGroup)mCurrentFolderLayout.getParent()).removeView(mCurrentFolderLayout);
				mCurrentFolderLayout = null;
				mCurrentFolder = null;
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean result = false;

		// Back is consumed whenever the fragment is user-visible, even if no folder is open.
		if(keyCode == KeyEvent.KEYCODE_BACK && mIsVisible)
		{
			onBackButtonPressed();
			result = true;
		}

		return result;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		mIsVisible = isVisibleToUser;
	}

	/**
	 * These ids share the activity's LoaderManager, since every call goes through
	 * getActivity().getSupportLoaderManager(), so they must not clash with the activity's other
	 * loaders.
	 */
	private static final int LOADER_APPS = 11;
	private static final int LOADER_APPSTAT = 12;
	private static final int LOADER_CATEGORIES = 8000;
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Loader<Cursor> loader = null;
		switch(id)
		{
			case LOADER_CATEGORIES: {
							loader = new CursorLoader (
									getActivity(),
									CategoryBlock.ContentDescription.CONTENT_URI,
									CategoryBlock.ContentDescription.PROJECTION,
									null,
									null,
									"_id ASC");
							break; }
			case LOADER_APPS:
				// args is non-null here only because showFolderGrid always passes a bundle. The
				// name "unavailable_category" becomes the literal string "null" before the URI is
				// built.
				String category = args.getString(CATEGORY_NAME);
				if("unavailable_category".equals(category)) {
					category="null";
				}
				// Excludes rows with is_phone = 1 and this launcher's own package, and sorts by
				// app name.
				String selection = "is_phone != 1  AND package_name!='" + getActivity().getPackageName() + "'";
				loader = new CursorLoader(getActivity(),
						App.ContentDescription.buildCategoryFilteredUri(category),
						App.ContentDescription.PROJECTION,
						selection,
						null,
						"app_name ASC");
				break;
			case LOADER_APPSTAT:
				// Only stat rows whose day column equals today's truncated timestamp are loaded.
				Long day = Util.truncToDay(new Date());
				String selectionAppStat = "day=?";
				String[] argsAppState = new String[]{day.toString()};
				loader = new CursorLoader(getActivity(),
						AppStat.ContentDescription.CONTENT_URI,
						AppStat.ContentDescription.PROJECTION,
						selectionAppStat,
						argsAppState,
						null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch(loader.getId())
		{
			case LOADER_APPS:
				mCurrentAdapter.changeCursor(data);
				// The loader delivers again when the home screen starts again. Only a folder that
				// is inflated and not yet on screen is shown.
				if (mCurrentFolderLayout != null && mCurrentFolderLayout.getParent() == null)
					showCategory();
				break;
			// The cursors stay open: their loaders own them, and deliver them again on a restart.
			case LOADER_APPSTAT:
				if (data != null && data.moveToFirst()) {
					do {
						// One AppStat per row is stored by appId, so a later row with the same id
						// replaces an earlier one.
						AppStat appStat = new AppStat(data);
						mAppStats.put(appStat.appId, appStat);
					} while (data.moveToNext());
				}
				// Hands over the map itself, so later clears and refills in onResume reach the
				// adapter.
				mCurrentAdapter.setAppStats(mAppStats);
				break;
			case LOADER_CATEGORIES:
				CategoryBlock cat;
				if (data != null && data.moveToFirst()) {
					do {
						cat = new CategoryBlock(data);
						// Once at least one row is stored here, showFolderGrid is allowed to open
						// folders.
						mCategoryBlock.put(cat.category, cat);
					} while (data.moveToNext());
				}
				mCurrentAdapter.setCategoriesBlock(mCategoryBlock);
				break;
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	@Override
	public void onAppClick(App app)
	{
		if (app != null) {
			// Nothing happens when the app's category has no loaded block. The stat may be null
			// when the app has no row for today, and it is passed as a one-element array either
			// way.
			CategoryBlock categoryBlock = mCategoryBlock.get(app.category);
			//TODO Fix for categories
			AppStat appStat = mAppStats.get(app.id);

			if (getActivity() != null && categoryBlock != null){
				CheckPermission.LockMessage message = CheckPermission.checkApp(getActivity(), app, categoryBlock, new AppStat[]{appStat},false);
				// Any lock type other than NONE shows a toast instead of launching.
				if(!message.lockType.equals(CheckPermission.LockType.NONE))
				{
					Utils.showBlockOrTimeOutToast(getActivity(), message);
				} else {
					ComponentName name = new ComponentName(app.packageName, app.activityName);
					Intent i = new Intent(Intent.ACTION_MAIN).setComponent(name);
					i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); //0x00100000
					// The panel is removed without animation before the launch.
					hideFolderLayout(false);
					startActivitySafely(i);
				}
			}
		}

	}

	@Override
	public void onLongAppClick(App item, View view)
	{
	}

	@Override
	public boolean isLongClickEnabled(String packageName) {
		return false; //No long clicks required
	}

	/**
	 * Adds NEW_TASK to every intent it launches. It returns true only when startActivity throws
	 * neither ActivityNotFoundException nor SecurityException; failures are only logged, and the
	 * callers here ignore the result.
	 */
	boolean startActivitySafely(Intent intent)
	{
		boolean startSucceed = false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			startActivity(intent);
			startSucceed = true;
		} catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
		} catch(SecurityException e)
		{
			e.printStackTrace();
		}

		return startSucceed;
	}



	//Shows hint on the first time for the user
	private SharedPreferences mPrefs;
	private Cling mCling;
	private ClingRunnable mClingRunnable = new ClingRunnable();
	private Handler mClingHandler = new Handler();

	private static final String CLING_PREFS_NAME = "cling_prefs";
	protected static final String CATEGORY_SELECT_CLING = "category_select_cling";

	private View mSettingsButton;

	/**
	 * Runs after a delay, so it re-checks that no hint exists and the fragment is still attached.
	 * It then anchors the hint at the settings button's center in screen coordinates.
	 */
	private class ClingRunnable implements Runnable {
		public int type;
		public void run() {
			if (mCling == null && getActivity() != null) {

				int[] location = new int[2];
				Rect visibleRect = new Rect();
				mSettingsButton.getGlobalVisibleRect(visibleRect);
				location[0] = visibleRect.centerX();
				location[1] = visibleRect.centerY();

				initCling(location, type);
			}
		}
	}

	/**
	 * Inflates the hint and adds it to the window's root view rather than to this fragment's
	 * layout, so it covers the whole screen. Its top padding equals the status bar height.
	 */
	private Cling initCling(int[] positionData, int clingType) {
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		mCling = (Cling) layoutInflater.inflate(R.layout.category_select_cling, null);
		if (mCling != null) {
			mCling.init(getActivity(), positionData, R.id.cling_manage_apps_hint, null, clingType);
			mCling.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mCling.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				mCling.setAlpha(1f);
			}

			mCling.setPadding(0, Utils.getStatusBarHeight(getActivity()), 0, 0);

			ViewGroup layoutView = (ViewGroup)mParentLayout.getRootView();
			layoutView.addView(mCling);
		}
		return mCling;
	}

	/**
	 * Removes the hint from the same root view it was added to and clears the field, so showCling
	 * can create a new one later.
	 */
	private void hideCling() {
		if (mCling != null) {
			ViewGroup layoutView = (ViewGroup)mParentLayout.getRootView();
			layoutView.removeView(mCling);
			mCling = null;
		}
	}

	private void completeCategorySelectCling() {
		mPrefs.edit().putBoolean(CATEGORY_SELECT_CLING, true).apply();
	}

	/**
	 * Shows the hint only while the completion flag in the hint preferences is false. The flag is
	 * set only by opening settings.
	 */
	public void startCategorySelectCling() {
		boolean complete = mPrefs.getBoolean(CATEGORY_SELECT_CLING, false);

		if (!complete) {
			// Hint pointing to the settings button
			showCling(Cling.TYPE_CATEGORY_SELECT);
		}
	}

	/**
	 * Removing any pending callback first keeps at most one hint runnable queued. It runs 200 ms
	 * later with the requested type.
	 */
	private void showCling(int type) {
		if (mCling == null) {
			mClingHandler.removeCallbacks(mClingRunnable);
			mClingRunnable.type = type;
			mClingHandler.postDelayed(mClingRunnable, 200);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = getActivity().getSharedPreferences(CLING_PREFS_NAME, Context.MODE_PRIVATE);
	}
}
