/*
 * Shows installed apps in expandable category groups and lets the user drag an app icon to change
 * its category, to uninstall it, or to open its time limits. A long press creates a Draggable
 * whose listener highlights groups and the action-bar delete and block buttons while the pointer
 * moves, then applies the matching action on drop. The scroll position lives in static fields
 * shared by all instances; it is saved before drags and fragment switches and restored after the
 * adapter's cursors load or a drag ends. If blocking permission is missing, a help overlay links
 * to the usage-access settings screen. Once permission exists, a one-time hint (cling) can appear
 * over the first app icon.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.OnCustomDragListener;
import com.dalbevel.kidslauncher.dexprotected.adapters.ExpandableAppsAdapter;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsFragmentToActivity;
import com.dalbevel.kidslauncher.dexprotected.utils.Draggable;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.dalbevel.kidslauncher.dexprotected.utils.ScrollManager;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.views.ActionBarBlockPanel;
import com.dalbevel.kidslauncher.dexprotected.views.Cling;
import com.dalbevel.kidslauncher.dexprotected.views.ExpandableAppsListView;
import com.dalbevel.kidslauncher.dexprotected.views.HelpOverlay;
import com.dalbevel.kidslauncher.dexprotected.views.PackageIconView;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * The adapter calls back into this class for taps, long presses, group action clicks and the end
 * of cursor loading.
 */
public class AppsManageFragment extends SettingsFragment
        implements ExpandableAppsAdapter.OnAppClickListener, ExpandableAppsAdapter.OnGroupActionClick,
        ExpandableAppsAdapter.OnAllCursorsLoadedListener {

    public static final String TAG = "appmanagefragment";
    private static final String ITEM_POSITION_KEY = "itemPosition";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String HELP_TAG = "accessUsageStatsHelp";

    /**
     * These three statics outlive any one instance, so a new instance created after returning from
     * another fragment still sees them. mNeedRestore lets restoreScrollPosition act only once per
     * request.
     */
    public static boolean mNeedRestore = false;
    private static int mScrollIndex = 0;
    private static int mScrollTop = 0;

    private View helpOverlay;
    private ExpandableAppsListView mListView;
    private ExpandableAppsAdapter mAdapter;
    private Draggable mDraggable;
    private ActionBarBlockPanel mActionBarBlockPanel = null;

    private Cling mCling;
    private SharedPreferences mPrefs;

    /**
     * At most one of the two "over" flags is true, because onDragUpdate clears the other whenever
     * it sets one. mPreventSavingScrollPosition is a one-shot flag that the next
     * saveScrollPosition call consumes.
     */
    private boolean mIsOverRemoveButton = false;
    private boolean mIsOverBlockButton = false;
    private boolean mIsBlockAppComplete = false;
    private boolean mPreventSavingScrollPosition = false;

    private ScrollManager mScrollManager;
    private View mMainView;

    public static AppsManageFragment newInstance() {
        return new AppsManageFragment();
    }

    private int getActionTitle() {
        return R.string.menu_applications;
    }

    public AppsManageFragment() {
        mScrollManager = new ScrollManager();
    }

    /**
     * Posted with a delay, so the list has laid out its rows before the stored index and pixel
     * offset are applied.
     */
    private Runnable mRestoreScroll = new Runnable() {
        @Override
        public void run() {
            mListView.setSelectionFromTop(mScrollIndex, mScrollTop);
        }
    };


    /**
     * Saves only while no Draggable exists. onLongAppClick saves the position itself before it
     * creates one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mDraggable == null) {
            saveScrollPosition();
        }
    }

    /**
     * Makes the next saveScrollPosition call skip saving, which keeps the position recorded when
     * the drag began.
     */
    private void preventSavingScrollPosition() {
        mPreventSavingScrollPosition = true;
    }

    /**
     * Looks up the list view again from the current view; if getView is null, the field set in
     * onCreateView stays. Once blocking permission is present, for example after the user returns
     * from the settings screen, the help overlay is removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
        getInterfaceToActivity().onFragmentChanged(getTag());
        View view = getView();
        if (view != null) {
            mListView = (ExpandableAppsListView) view.findViewById(R.id.settings_expandable_apps_list);
        }

        // mListView must already be set here, either just above or in onCreateView.
        mAdapter = (ExpandableAppsAdapter) mListView.getExpandableListAdapter();
        mAdapter.notifyDataSetChanged();
        mScrollManager.startWatching(mListView, mAdapter);

        if (Utils.isPermissionForBlocking(getActivity())) {
            HelpOverlay.hideOverlay(HELP_TAG, (ViewGroup) mMainView, helpOverlay, null);
            helpOverlay = null;
        }
    }

    /**
     * The cling preferences hold the flag that records whether the block hint has already been
     * completed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = getActivity()
                .getSharedPreferences(Cling.CLING_PREFS, Context.MODE_PRIVATE);
        CheckPermission.checkActionUsageAccessSettings(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses an adapter already attached to the list if there is one; otherwise it builds one
        // with the activity's loader manager and the column count from resources.
        mMainView = inflater.inflate(R.layout.manage_apps, container, false);
        mListView = (ExpandableAppsListView) mMainView.findViewById(R.id.settings_expandable_apps_list);
        mAdapter = (ExpandableAppsAdapter) mListView.getExpandableListAdapter();

        if (mAdapter == null) {
            mAdapter = new ExpandableAppsAdapter(getActivity(),
                    getActivity().getSupportLoaderManager(),
                    getResources().getInteger(R.integer.apps_grid_num));
        }

        mAdapter.setOnAllCursorLoadedListener(this);
        mAdapter.setOnAppClickListener(this);
        mAdapter.setOnGroupActionClick(this);

        // The block panel wraps a view from the activity layout, not from this fragment's layout.
        mActionBarBlockPanel = new ActionBarBlockPanel(getActivity().findViewById(R.id.custom_action_mode));
        mListView.setAdapter(mAdapter);

        // Values from a saved state overwrite the static scroll fields before the first restore.
        if (savedInstanceState != null) {
            mScrollIndex = savedInstanceState.getInt(LIST_POSITION_KEY);
            mScrollTop = savedInstanceState.getInt(ITEM_POSITION_KEY);
        }
        mIsBlockAppComplete = mPrefs.getBoolean(Cling.CLING_BLOCK_APP_COMPLETE, false);
        // HelpOverlay.showOverlay can return null, and the button is wired only when an overlay
        // was actually shown.
        if (!Utils.isPermissionForBlocking(getActivity())) {
            helpOverlay = HelpOverlay.showOverlay((ViewGroup) mMainView, HELP_TAG, R.layout.view_enable_usage_stats, null);
            if (helpOverlay != null) {
                View turnOnButton = helpOverlay.findViewById(R.id.turnOnButton);
                turnOnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onClick(View v) {
                        // The usage-access settings action is only available from API 21, which
                        // the annotation declares.
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                });
            }
        }

        return mMainView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * While the drawer menu is open the store item is hidden; an empty menu is left alone.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.size() != 0 && getIsMenuOpen()) {
            menu.findItem(R.id.google_play).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.app_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.google_play:
                // Opens the store app by package name rather than by a URL.
                launchGooglePlayApp("com.android.vending");
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * getLaunchIntentForPackage returns null when the package is missing or has no launcher entry.
     */
    private void launchGooglePlayApp(String packageName) {
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        // Without the store app installed there is nothing to launch.
        if (launchIntent != null) {
            startActivitySafely(launchIntent);
        }
    }

    /**
     * The position is saved first, so the bundle carries the latest values, or the ones from the
     * drag start while a Draggable exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDraggable == null) {
            saveScrollPosition();
        }
        outState.putInt(LIST_POSITION_KEY, mScrollIndex);
        outState.putInt(ITEM_POSITION_KEY, mScrollTop);
    }

    /**
     * Collapses every group with drag mode switched on and then off, the same sequence onDragStart
     * uses, and then tears down any drag state and the block panel.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ExpandableAppsAdapter adapter = (ExpandableAppsAdapter) mListView.getExpandableListAdapter();
        int count = adapter.getGroupCount();

        adapter.setDragEnabled(true);
        for (int i = 0; i < count; i++) {
            mListView.collapseGroup(i);
        }
        adapter.setDragEnabled(false);
        destroyDraggable();
    }

    @Override
    public void onAppClick(final App item) {
        // An explicit component from the stored package and activity names; a failed launch is
        // swallowed by startActivitySafely.
        ComponentName component = new ComponentName(item.packageName, item.activityName);
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(component);
        startActivitySafely(intent);
    }

    /**
     * Packages whose name starts with this app's own package name cannot be dragged. That includes
     * the launcher itself and any package whose name extends it.
     */
    @Override
    public void onLongAppClick(final App item, final View appView) {
        // skip the launcher's own packages
        if (!item.packageName.startsWith(getActivity().getPackageName())) {
            saveScrollPosition();
            mDraggable = new Draggable(getActivity(), (ViewGroup) mListView.getRootView(),
                    ((PackageIconView) appView).getDraggedIcon());
            // The Y correction is the action bar height minus half the icon height. For example, a
            // 56 px bar and a 96 px icon give 56 - 48 = 8.
            int correction = (int) (appView.getHeight() / 2f);
            mDraggable.setYCorrection(((AppCompatActivity) getActivity()).getSupportActionBar().getHeight() - correction);
            ((PackageIconView) appView).setDispatchTarget(mDraggable);
            // The parents of the panel's buttons serve as hit targets. Their enabled state is the
            // highlight, with disabled meaning "pointer is over it", so both start out enabled and
            // both flags start cleared.
            final View deleteAppButton = (View) mActionBarBlockPanel.getDeleteButton().getParent();
            final View blockAppButton = (View) mActionBarBlockPanel.getBlockButton().getParent();
            deleteAppButton.setEnabled(true);
            blockAppButton.setEnabled(true);
            mIsOverRemoveButton = false;
            mIsOverBlockButton = false;

            mDraggable.setOnCustomDragListener(new OnCustomDragListener() {
                @Override
                public void onDragStart(View dragView, int x, int y) {
                    getInterfaceToActivity().disableMenu();
                    mListView.disableScrolling();
                    mAdapter.setDragEnabled(true);
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        mListView.collapseGroup(i);
                    }

                    showCustomActionBar();
                }

                @Override
                public void onDragEnd(View dragView, int x, int y) {
                    mListView.enableScrolling();

                    if (getActivity() != null) {
                        getInterfaceToActivity().enableMenu();
                        int i;
                        Rect rect = new Rect();
                        View[] groupViews = mAdapter.getGroupViews();

                        // Takes the first group header whose visible rect contains the drop point.
                        // When nothing is hit, i ends equal to the number of group views.
                        for (i = 0; i < groupViews.length; i++) {
                            if (isOnView(groupViews[i], rect, x, y)) {
                                changeAppGroup(item, (String) mAdapter.getGroup(i));
                                groupViews[i].setEnabled(true);
                                break;
                            }
                        }

                        // collapse the groups from the drop target onwards
                        for (; i < mAdapter.getGroupCount(); i++) {
                            mListView.collapseGroup(i);
                        }
                        mAdapter.setDragEnabled(false);
                        // After drag mode ends, every group the adapter reports as expanded is
                        // opened again.
                        boolean[] expandedGroups = mAdapter.getExpandedGroups();
                        for (i = 0; i < expandedGroups.length; i++) {
                            if (expandedGroups[i]) {
                                mListView.expandGroup(i);
                            }
                        }

                        // On the delete button the panel animates away and the system uninstall
                        // prompt opens. On the block button the saved position is protected from
                        // the pause that follows, the hint is marked done, and time limits open.
                        // Any other drop requests a scroll restore.
                        if (mIsOverRemoveButton) {
                            hideCustomActionBar(true);
                            deleteApp(item);
                        } else if (mIsOverBlockButton) {
                            preventSavingScrollPosition();
                            hideCustomActionBar(false);
                            completeAppBlockCling();
                            blockApp(item);
                        } else {
                            hideCustomActionBar(true);
                            mNeedRestore = true;

                        }
                        mIsOverRemoveButton = false;
                        mIsOverBlockButton = false;
                        // Has an effect only when the hint is complete and a restore was
                        // requested.
                        restoreScrollPosition();
                    }
                }

                @Override
                public void onDragUpdate(View dragView, int x, int y) {
                    boolean overlaps = false;
                    Rect rect = new Rect();
                    View[] groupViews = mAdapter.getGroupViews();
                    // highlight the group under the pointer
                    for (View group : groupViews) {
                        if (!overlaps && isOnView(group, rect, x, y)) {
                            group.setEnabled(false);
                            overlaps = true;
                        } else {
                            group.setEnabled(true);
                        }
                    }

                    if (!overlaps && isOnView(deleteAppButton, rect, x, y)) {
                        if (!mIsOverRemoveButton) {
                            // show the delete icon in the dragged view
                            Bitmap icon = ((PackageIconView) appView).getDeleteIcon(item);
                            mDraggable.setImageBitmap(icon);
                            deleteAppButton.setEnabled(false);
                            mIsOverRemoveButton = true;
                            blockAppButton.setEnabled(true);
                            mIsOverBlockButton = false;
                        }
                    } else if (!overlaps && isOnView(blockAppButton, rect, x, y)) {
                        if (!mIsOverBlockButton) {
                            // show the block icon in the dragged view
                            mDraggable.setImageBitmap(((PackageIconView) appView).getBlockIcon(item));
                            blockAppButton.setEnabled(false);
                            mIsOverBlockButton = true;
                            deleteAppButton.setEnabled(true);
                            mIsOverRemoveButton = false;
                        }
                    } else if (mIsOverRemoveButton || mIsOverBlockButton) {
                        mDraggable.setImageBitmap(((PackageIconView) appView).getDraggedIcon());
                        deleteAppButton.setEnabled(true);
                        blockAppButton.setEnabled(true);
                        mIsOverRemoveButton = false;
                        mIsOverBlockButton = false;
                    }
                }
            });
            mDraggable.startDrag(((PackageIconView) appView).getTouchPoint().x,
                    ((PackageIconView) appView).getTouchPoint().y);
        }
    }

    /**
     * Long presses are allowed for every package; onLongAppClick does its own filtering.
     */
    @Override
    public boolean isLongClickEnabled(String packageName) {
        return true;
    }

    /**
     * Stores the adapter position of the first visible row and the top of that row's view, which
     * is negative when the row is partly scrolled off. For example, index 12 and top -30 restore
     * as setSelectionFromTop(12, -30). With no child views the old values stay.
     */
    private void saveScrollPosition() {
        if (mListView != null) {
            if (mPreventSavingScrollPosition) {
                mPreventSavingScrollPosition = false;
            } else {
                if (mListView.getChildAt(0) != null) {
                    mScrollIndex = mListView.getFirstVisiblePosition();
                    mScrollTop = mListView.getChildAt(0).getTop();
                }
            }
        }
    }

    /**
     * Clears the request and removes any pending restore before posting, so repeated calls lead to
     * one scroll 80 ms later.
     */
    private void restoreScrollPosition() {
        if (mIsBlockAppComplete) {
            if (mNeedRestore) {
                mNeedRestore = false;
                mListView.removeCallbacks(mRestoreScroll);
                mListView.postDelayed(mRestoreScroll, 80);
            }
        }
    }

    /**
     * Hides the panel without animation and returns the list and adapter to normal scrolling and
     * non-drag mode.
     */
    private void destroyDraggable() {
        hideCustomActionBar(false);
        if (mDraggable != null) {
            mDraggable.destroyDraggable();
        }
        mListView.enableScrolling();
        mAdapter.setDragEnabled(false);
    }

    @SuppressWarnings("deprecation")
    private void deleteApp(App app) {
        Intent intent = new Intent(Intent.ACTION_DELETE,
                Uri.fromParts("package", app.packageName, null));
        getActivity().startActivity(intent);
    }

    /**
     * Requests a scroll restore for when this screen is shown again, then puts the time limits
     * screen for this app in its place.
     */
    private void blockApp (App item) {
        mNeedRestore = true;
        TimeLimitsFragment timeLimitsFragment = TimeLimitsFragment.newInstance(item);
        ((SettingsActivity) getActivity()).replaceFragment(timeLimitsFragment, true, TimeLimitsFragment.TAG);
    }

    /**
     * rect is scratch space that each call overwrites with the view's global visible bounds.
     */
    private boolean isOnView(View v, Rect rect, int x, int y) {
        v.getGlobalVisibleRect(rect);
        return rect.contains(x, y);
    }


    //change app category on drop
    private boolean changeAppGroup(App item, String categoryId) {
        boolean changed = false;
        // reload the app from the local store
        App app = App.get(getActivity(), item.id);
        if (app.category != null || !categoryId.equals(App.CATEGORY_UNAVAILABLE)) {
            // if new category isn't the same as the old category
            if (!categoryId.equals(app.category)) {

                if (categoryId.equals(App.CATEGORY_UNAVAILABLE)) {
                    app.category = null;
                } else {
                    app.category = categoryId;
                }

                mNeedRestore =  true;

                try {
                    app.saveToParse(getActivity(), getInterfaceToActivity().isSyncEnabled(DeviceState.getInstance(getActivity())));
                } catch (NPException e) {
                    e.printStackTrace();
                }
                changed = true;
            }

        }
        return changed;
    }

    /**
     * Opening the panel also removes any visible cling and records the block hint as completed.
     */
    public void showCustomActionBar() {
        mActionBarBlockPanel.start();
        hideCling();
        completeAppBlockCling();
    }


    public void hideCustomActionBar(boolean animate) {
        mActionBarBlockPanel.finish(animate);
    }

    /**
     * Returns the last Draggable created, or null before the first long press.
     */
    public View getDraggable() {
        return mDraggable;
    }


    /**
     * Saves the position before leaving, so returning to this screen can restore it.
     */
    @Override
    public void onBlockClick(CategoryBlock block) {

        saveScrollPosition();
        mNeedRestore = true;
        TimeLimitsFragment fragment = TimeLimitsFragment.newInstance(block);

        ((SettingsActivity) getActivity()).replaceFragment(fragment,
                true, TimeLimitsFragment.TAG);
    }


    /**
     * Cursor loading is complete, so the rows exist to scroll to and to anchor the hint on.
     */
    @Override
    public void onAllCursorLoaded() {
        restoreScrollPosition();
        startAppBlockCling();
    }

    /**
     * Both the field and the stored preference must say the hint is not done. Blocking permission
     * is also required.
     */
    private void startAppBlockCling() {
        if (getActivity() != null) {
            if (Utils.isPermissionForBlocking(getActivity())) {
                if (!mIsBlockAppComplete
                        && !mPrefs.getBoolean(Cling.CLING_BLOCK_APP_COMPLETE, false)) {
                    showCling(Cling.TYPE_APP_BLOCK);
                }
            }
        }
    }

    /**
     * apply writes asynchronously, and the in-memory preference value changes at once.
     */
    private void completeAppBlockCling() {
        mPrefs.edit()
                .putBoolean(Cling.CLING_BLOCK_APP_COMPLETE, true)
                .apply();
    }

    /**
     * Debounces requests: a new call cancels the pending one and waits 200 ms. Nothing is
     * scheduled while a cling exists, while the menu is not closed, or while the fragment is not
     * resumed.
     */
    private void showCling(int type) {


        if (getInterfaceToActivity() != null) {
            // Only one cling is shown, and only while the menu is closed and the fragment is
            // resumed.
            if (mCling == null && getInterfaceToActivity().getMenuState() == MenuDrawer.STATE_CLOSED) {
                if (isResumed()) {
                    mClingHandler.removeCallbacks(mClingRunnable);
                    mClingRunnable.type = type;
                    mClingHandler.postDelayed(mClingRunnable, 200);
                }
            }
        }
    }

    /**
     * A single runnable instance is reused, so the type from the latest request wins.
     */
    private Handler mClingHandler = new Handler();
    private ClingRunnable mClingRunnable = new ClingRunnable();

    private class ClingRunnable implements Runnable {
        public int type;

        public void run() {
            int[] clingPosition = new int[2];
            // Each check runs again at execution time because state may have changed during the
            // delay. If any check fails the hint is silently skipped until showCling is called
            // again.
            if (mListView != null && mListView.getChildCount() > 0) {

                if (getActivity() != null
                        && ((SettingsFragmentToActivity) getActivity()).getMenuState() == MenuDrawer.STATE_CLOSED) {

                    ViewGroup parent = (ViewGroup) mListView.findViewById(R.id.apps_child_view);
                    if (parent != null) {
                        Rect visible = new Rect();
                        parent.getGlobalVisibleRect(visible);
                        // The apps grid must show at least one icon's height on screen before the
                        // hint can point at it.
                        if (visible.bottom - visible.top >= getActivity().getResources().
                                getDimensionPixelSize(R.dimen.icon_size)) {
                            if (mCling == null) {
                                // The app block type opens the block panel, and that also writes
                                // cling_block_complete. Setting mIsBlockAppComplete keeps this
                                // fragment from showing the cling again.
                                if (type == Cling.TYPE_APP_BLOCK) {
                                    showCustomActionBar();
                                    mIsBlockAppComplete = true;
                                }
                                // Centers the hint on the first icon of the grid. For example,
                                // bounds (100,300)-(196,396) give the point (148,348).
                                View view = parent.getChildAt(0);
                                Rect rect = new Rect();
                                view.getGlobalVisibleRect(rect);
                                clingPosition[0] = rect.centerX();
                                clingPosition[1] = rect.centerY();
                                initCling(clingPosition, type);
                                // The menu stays locked while the cling is up; hideCling unlocks
                                // it.
                                getInterfaceToActivity().disableMenu();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-enables the menu even when no cling was shown.
     */
    private void hideCling() {
        if (mCling != null) {
            ((ViewGroup) mMainView.getRootView()).removeView(mCling);
        }
        mCling = null;
        getInterfaceToActivity().enableMenu();
    }

    /**
     * Adds NEW_TASK to the caller's intent. Returns false instead of throwing when no activity
     * matches or the launch is refused.
     */
    boolean startActivitySafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {

        } catch (SecurityException e) {

        }
        return false;
    }

    private Cling initCling(int[] positionData, int type) {
        // Inflated without a parent and added to the window's root view, so it covers the whole
        // screen. The top padding equals the status bar height.
        mCling = (Cling) getActivity().getLayoutInflater().inflate(R.layout.apps_grouping_cling, null);
        if (mCling != null) {
            mCling.init(getActivity(), positionData, R.id.cling_manage_apps_hint,
                    null, type);
            mCling.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mCling.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mCling.setAlpha(1f);
            }
            mCling.setPadding(0, Utils.getStatusBarHeight(getActivity()), 0,0);
            ((ViewGroup)mMainView.getRootView()).addView(mCling);
        }
        return mCling;
    }

    /**
     * Sets this screen's title again once the drawer menu has closed.
     */
    @Override
    public void setActionBarThenMenuClosed() {
        super.setActionBarThenMenuClosed();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
    }
}
