package com.dalbevel.kidslauncher.dexprotected.settings;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.dalbevel.kidslauncher.content.AppStat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Rows of joined app and appstat columns (the app_with_stat query), one StatisticItem each, under
 * a header per day.
 */
public class StatisticAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    public StatisticAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return StatisticItem_.build(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((StatisticItem) view).bind(cursor);
    }

    /**
     * Rows of one day share the header; the id is that day's value (local midnight in millis).
     */
    @Override
    public long getHeaderId(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndex(AppStat.ContentDescription.ColumnNames.DAY));
    }

    /**
     * The day's date, with its weekday.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView header = (TextView) convertView;
        if (header == null) {
            header = new TextView(parent.getContext());
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            header.setPadding(2 * padding, padding, 2 * padding, padding);
        }
        header.setText(DateUtils.formatDateTime(parent.getContext(), getHeaderId(position),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
        return header;
    }
}
