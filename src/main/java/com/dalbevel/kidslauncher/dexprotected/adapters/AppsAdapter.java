/*
 * Shows a cursor of apps as grid rows in a flat list, where each list row covers mColNum cursor
 * entries. Each row is drawn by the shared ListAsGrid instance, which also receives the app stats
 * and category block maps passed through this adapter. Swapping the cursor with changeCursor
 * triggers a redraw.
 */
package com.dalbevel.kidslauncher.dexprotected.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.dexprotected.utils.ListAsGrid;

import java.util.HashMap;

public class AppsAdapter extends BaseAdapter {

    private int mColNum = 1;

    private ListAsGrid mListAsGrid;

    private Context mContext;
    private ExpandableAppsAdapter.OnAppClickListener mOnAppClickListener;
    private Cursor mCursor;

    public AppsAdapter(Context context, Cursor cursor, int colNum) {
        mContext = context;
        mCursor = cursor;
        mColNum = colNum;
        mListAsGrid = ListAsGrid.getInstance(mContext);
    }

    public void setOnAppClickListener(ExpandableAppsAdapter.OnAppClickListener onAppClickListener) {
        mOnAppClickListener = onAppClickListener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself as disabled, so the list never selects or clicks a row as a
        // whole. App clicks are left to the listener handed to ListAsGrid in getView.
        return false;
    }

    public void changeCursor(Cursor cursor) {
        // The previous cursor is not closed here, so closing it stays with the caller.
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count rounds up so a partial last row still shows. For example, 7 apps in 3 columns
        // gives ceil(7/3) = 3 rows, and a null cursor gives 0.
        return mCursor != null ? (int) Math.ceil( (double) mCursor.getCount() / mColNum ) : 0;
    }

    public void setAppStats(HashMap<Long, AppStat> appStats) {
        mListAsGrid.setAppStats(appStats);
    }

    @Override
    public Object getItem(int position) {
        return mCursor != null ? mCursor.move(position) : null;
    }

    public void setCategoriesBlock(HashMap<String, CategoryBlock> categoryBlock) {
        mListAsGrid.setCategoriesBlock(categoryBlock);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passes the row index, last-row and first-row flags, false for the flag the expandable
        // adapter sets to true, the column count and the click listener. ListAsGrid reads the
        // row's entries from the cursor.
        return mListAsGrid.getView(mContext, position, convertView, mCursor, position == getCount() - 1, position == 0, false, mColNum, mOnAppClickListener);
    }
}
