/*
 * Drives an expandable list of five fixed app categories, where each group's children are grid
 * rows drawn by the shared ListAsGrid from that group's own app cursor. The constructor restores
 * which groups are expanded from shared preferences and starts two loaders, one for per-category
 * block settings and one for today's app stats. Both results go to ListAsGrid. A group's app
 * loader, whose id is the group index, starts the first time the group is expanded or drawn as
 * expanded. Its cursor stays in mCursors until the loader resets or closeAllCursors runs. Expanded
 * state is saved on each expand or collapse, and a listener fires once as many group cursors have
 * arrived as groups are marked expanded.
 */
package com.dalbevel.kidslauncher.dexprotected.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.Util;
import com.dalbevel.kidslauncher.dexprotected.utils.ListAsGrid;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;

import java.util.Date;
import java.util.HashMap;

public class ExpandableAppsAdapter extends BaseExpandableListAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * These ids sit well above 0–4, which are the group indexes and also the ids of the per-group
     * app loaders. That gap lets onCreateLoader and onLoadFinished tell the loaders apart.
     */
    private final static int LOAD_CATEGORIES = 8000;
    private final static int LOAD_APPSTAT = 8010;
    private static final String PREFS_EXPANDED_STATE = "state";
    private ListAsGrid mListAsGrid;
    private LayoutInflater mLayoutInflater;

    private boolean mIsDragEnabled;

    public void setOnAllCursorLoadedListener(OnAllCursorsLoadedListener onAllCursorLoadedListener) {
        mOnAllCursorsLoadedListener = onAllCursorLoadedListener;
    }

    private OnAllCursorsLoadedListener mOnAllCursorsLoadedListener;

    /**
     * This counter is static, so every instance shares the count of arrived group cursors. It goes
     * back to zero each time the all-loaded listener fires.
     */
    private static int mLoadingCount = 0;

    /**
     * The index in this array is the group position, the group loader id, and the index into
     * mCursors, mInitializedCategories and mIsExpandedGroups. The last entry is the group that
     * also collects apps with no category.
     */
    private final static int[] mCategories = new int[]{
        R.string.games_category,
        R.string.growth_category,
        R.string.education_category,
        R.string.all_category,
        R.string.unavailable_category
    };

    private SharedPreferences mSharedPreferences;

    private HashMap<Long, AppStat> mAppStats = new HashMap<>();
    private OnGroupActionClick mOnGroupActionClick;
    private HashMap<String, CategoryBlock> mCategoryBlock = new HashMap<>();

    /**
     * Marks which group loaders have started, so initGroup starts each one only once.
     * onLoaderReset clears the mark so the group can load again.
     */
    private boolean[] mInitializedCategories = new boolean[]{false, false, false, false, false};
    /**
     * This array is static and shared by all instances. Every group starts expanded until
     * preferences say otherwise, and getExpandedGroups hands out this same array.
     */
    private static boolean[] mIsExpandedGroups = new boolean[] {true, true, true, true, true};

    private android.support.v4.app.LoaderManager mLoaderManager;

    /**
     * Holds the last header view drawn for each group, for getGroupViews.
     */
    private View[] mGroupViews;

    private Cursor[] mCursors = new Cursor[mCategories.length];
    private Context mContext;
    private OnAppClickListener mOnAppClickListener;
    private int mColNum = 1;

    public void setOnGroupActionClick(OnGroupActionClick onGroupActionClick) {
        mOnGroupActionClick = onGroupActionClick;
    }

    public ExpandableAppsAdapter(Context context, android.support.v4.app.LoaderManager loaderManager, int colNum) {
        mGroupViews = new View[ mCategories.length ];
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        restoreExpandedState();
        mListAsGrid = ListAsGrid.getInstance(mContext);
        mLayoutInflater = LayoutInflater.from(mContext);
        mLoaderManager = loaderManager;
        mColNum = colNum;
        mCategoryBlock.clear();
        mAppStats.clear();
        // restartLoader discards any earlier loader with the same id, so each new adapter gets
        // fresh block and stats data.
        loaderManager.restartLoader(LOAD_CATEGORIES, null, this);
        loaderManager.restartLoader(LOAD_APPSTAT, null, this);
    }

    public void setDragEnabled(boolean dragEnabled){
        mIsDragEnabled = dragEnabled;
    }

    public void setOnAppClickListener(OnAppClickListener onAppClickListener) {
        mOnAppClickListener = onAppClickListener;
    }

    public boolean[] getExpandedGroups(){
        return mIsExpandedGroups;
    }

    private void restoreExpandedState(){
        // The state is stored as comma-separated flags, so "1,0,1,1,0" expands groups 0, 2 and 3.
        // With no stored value the defaults stay as they are.
        String states = mSharedPreferences.getString(PREFS_EXPANDED_STATE, null);
        if (states != null) {
            String stateItems[] = states.split(",");
            int stateIndex = 0;
            for (String stateItem : stateItems) {
                // Any value other than "1" counts as collapsed.
                mIsExpandedGroups[stateIndex++] = "1".equals(stateItem);
            }
        }
    }

    private void saveStates() {
        String states = "";
        for(Boolean group : mIsExpandedGroups) {
            // This builds "1,0,1,...", one flag per group, and the next line strips the trailing
            // comma. The string is never empty because there are five groups.
            states += group ? "1," : "0,";
        }
        states = states.substring(0, states.length() - 1);
        // commit writes the preference synchronously before returning.
        mSharedPreferences.edit().putString(PREFS_EXPANDED_STATE, states).commit();
    }

    public void setColumnNumber(int colNum){
        mColNum = colNum;
    }

    @Override
    public int getGroupCount() {
        return mCategories.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // In drag mode each group reports exactly one child whatever its cursor holds. Otherwise
        // the row count rounds up, so 10 apps in 4 columns gives 3 rows, and a group whose cursor
        // has not loaded gives 0.
        return mIsDragEnabled ? 1 : (mCursors[groupPosition] != null ? (int) Math.ceil((double)mCursors[groupPosition].getCount() / mColNum) : 0);
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the category's resource name. The same name is the key into
        // mCategoryBlock and the selection argument of the group's app query.
        return Utils.getResName(mContext, mCategories[groupPosition]);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mCursors[groupPosition] != null ? mCursors[groupPosition].move(childPosition) : null;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // In drag mode, expanding does not change the remembered state, but the group's loader
        // still starts and the state is still saved.
        if(!mIsDragEnabled) {
            mIsExpandedGroups[groupPosition] = true;
        }
        initGroup(groupPosition);
        saveStates();
    }

    private void initGroup(int groupPosition){
        if (!mInitializedCategories[groupPosition]){
            mInitializedCategories[groupPosition] = true;
            mLoaderManager.restartLoader(groupPosition, null, this);
        }
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        if(!mIsDragEnabled) {
            mIsExpandedGroups[groupPosition] = false;
        }
        saveStates();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids start at 1.
        return groupPosition + 1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are offset past the group ids. For example, group 2, child 3 gives 5 + 1 + 3 ×
        // 3 = 15.
        return mCategories.length + 1 + (groupPosition + 1) * childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        View res = null;
        if (groupPosition < mIsExpandedGroups.length){
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.group_view, null);
            }

            // A group remembered as expanded is handled while its header is drawn. If the list
            // already shows it expanded but it has no cursor yet, its loader starts. Otherwise the
            // list is asked to expand it.
            if (mIsExpandedGroups[groupPosition] && !mIsDragEnabled) {
                final ExpandableListView listView = (ExpandableListView) viewGroup;
                if (listView.isGroupExpanded(groupPosition) && mCursors[groupPosition] == null) {
                    initGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition);
                }
            }

            // The header layout's children are read by position: 0 is the expander icon, 1 the
            // block icon, 2 the title and 3 the block button.
            ImageView expandedView = (ImageView)((ViewGroup)convertView).getChildAt(0);
            if (isExpanded) {
                expandedView.setImageResource(R.drawable.expander_open);
            } else {
                expandedView.setImageResource(R.drawable.expander_close);
            }

            ImageView blockIcon = (ImageView)((ViewGroup)convertView).getChildAt(1);
            // The icon is cleared first because convertView may be a recycled header from another
            // group.
            blockIcon.setImageDrawable(null);
            CategoryBlock categoryBlock = mCategoryBlock.get(Utils.getResName(mContext, mCategories[groupPosition]));
            if (categoryBlock != null){
                // A blocked category shows the block icon, which wins over the time-limit icon. A
                // category with no loaded CategoryBlock shows no icon.
                if (categoryBlock.isBlocked) {
                    blockIcon.setImageResource(R.drawable.icon_block);
                } else {
                    if (categoryBlock.isLimited()){
                        blockIcon.setImageResource(R.drawable.icon_time);
                    }
                }
            }

            TextView textView = (TextView)((ViewGroup)convertView).getChildAt(2);
            String categoryTitle = Utils.getCategoryTitle(mContext, mCategories[groupPosition]);
            textView.setText(categoryTitle);

            View blockGroup = ((ViewGroup)convertView).getChildAt(3);
            blockGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The map is read at click time, so the button sees block data that loaded
                    // after the header was drawn. The value passed on may be null if none has
                    // loaded.
                    CategoryBlock categoryBlock = mCategoryBlock.get(Utils.getResName(mContext, mCategories[groupPosition]));
                    mOnGroupActionClick.onBlockClick(categoryBlock);
                }
            });
            // The last group gets its own background and no block button.
            if (groupPosition == getGroupCount() -1 ){
                fixedSetBackgroundResource(convertView, R.drawable.last_group_header);
                blockGroup.setVisibility(View.GONE);
            } else {
                blockGroup.setVisibility(View.VISIBLE);
                fixedSetBackgroundResource(convertView, R.drawable.group_header);
            }

            mGroupViews[groupPosition] = convertView;
            res = convertView;
        }
        return res;
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's padding, so
     * the padding is saved beforehand and reapplied afterwards.
     */
    private void fixedSetBackgroundResource(View view, int resourceId) {
        int bottom = view.getPaddingBottom();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int left = view.getPaddingLeft();
        view.setBackgroundResource(resourceId);
        view.setPadding(left, top, right, bottom);
    }

    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        Cursor cursor = mCursors[groupPos];
        // The last-row and first-row flags use the group's row count, and true marks this as the
        // expandable use of ListAsGrid.
        return mListAsGrid.getView(mContext, childPos, convertView, cursor, childPos == getChildrenCount(groupPos) - 1, childPos == 0, true, mColNum, mOnAppClickListener);
    }

    public View[] getGroupViews() {
        return mGroupViews;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if ( i == LOAD_CATEGORIES ) {
            return new CursorLoader(mContext,
                    CategoryBlock.ContentDescription.CONTENT_URI,
                    CategoryBlock.ContentDescription.PROJECTION,
                    null,
                    null,
                    "_id ASC");
        } else if ( i == LOAD_APPSTAT ) {
            // Only today's stats are loaded, matched on the day value as a string.
            Long today = Util.truncToDay(new Date());
            return new CursorLoader(mContext,
                    AppStat.ContentDescription.CONTENT_URI,
                    AppStat.ContentDescription.PROJECTION,
                    "day=?",
                    new String[] {today.toString()},
                    null);
        } else {
            // The old cursor reference is dropped first, so the group shows no rows until
            // onLoadFinished stores the new one.
            mCursors[i] = null;
            // the last category also collects apps without a category
            return new CursorLoader(mContext,
                    App.ContentDescription.CONTENT_URI,
                    App.ContentDescription.PROJECTION,
                    "(category_id" + (i==mCategories.length-1?" is null OR category_id = ?":" = ?") + ")" +
                    " AND is_phone != 1 " +
                    " AND package_name!='" + mContext.getPackageName() + "'" ,
                    new String[]{(String) getGroup(i)},
                    "app_name ASC");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOAD_CATEGORIES) {
            // Block settings are keyed by category name, so a later row with the same name
            // overwrites an earlier one.
            if (cursor.moveToFirst()) {
                do {
                    CategoryBlock categoryBlock = new CategoryBlock(cursor);
                    mCategoryBlock.put(categoryBlock.category, categoryBlock);
                } while (cursor.moveToNext());
            }
            mListAsGrid.setCategoriesBlock(mCategoryBlock);
            notifyDataSetChanged();
        } else if ( loader.getId() == LOAD_APPSTAT ) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    AppStat item = new AppStat(cursor);
                    // Stats are keyed by app id, so a later row for the same app overwrites an
                    // earlier one.
                    mAppStats.put(item.appId, item);
                    cursor.moveToNext();
                } while(!cursor.isAfterLast());
            }
            mListAsGrid.setAppStats(mAppStats);
            notifyDataSetChanged();
        } else {
            // The group loader's id is the group index, so the cursor lands in that group's slot.
            mCursors[loader.getId()] = cursor;
            notifyDataSetChanged();
            if (mOnAllCursorsLoadedListener != null){
                // Counts the groups marked expanded and adds one arrival. Once arrivals reach that
                // count, the counter resets and the listener fires; with 3 expanded groups, it
                // fires on the third cursor. Arrivals are counted only while a listener is set.
                int expandedCount = 0;
                for (int i=0; i<mIsExpandedGroups.length; i++){
                    if(mIsExpandedGroups[i]){
                        expandedCount ++;
                    }
                }
                mLoadingCount++;
                if(mLoadingCount >= expandedCount) {
                    mLoadingCount = 0;
                    mOnAllCursorsLoadedListener.onAllCursorLoaded();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only group loaders own cursors in mCursors. The category and stats loaders are skipped
        // here. The closed cursor is dropped, so the group shows no rows until a new one arrives.
        if (loader.getId() < mCursors.length) {
            if (mCursors[loader.getId()] != null){
                mCursors[loader.getId()].close();
                mCursors[loader.getId()] = null;
            }
            mInitializedCategories[loader.getId()] = false;
        }
    }

    public void closeAllCursors() {
        // Cursors are closed but their references stay in mCursors.
        for (Cursor cursor : mCursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public interface OnAppClickListener {
        /**
         * Asked with a category so long presses can be allowed per category.
         */
        boolean isLongClickEnabled(String category);

        void onAppClick(App item);

        void onLongAppClick(App item, View view);
    }

    public interface OnGroupActionClick{
        void onBlockClick(CategoryBlock categoryBlock);
    }

    public interface OnAllCursorsLoadedListener {
        void onAllCursorLoaded();
    }
}
