/*
 * Lists statistics for the last seven days in a list with section headers, and shows a placeholder
 * when there are none. Each onResume computes the start day and restarts a cursor loader with it.
 * onCreateLoader turns that day into a query parameter on the statistics content URI.
 * onLoadFinished then swaps the cursor into StatisticAdapter and toggles the placeholder. The
 * adapter is created in onViewCreated, before onResume first restarts the loader.
 */
package com.dalbevel.kidslauncher.dexprotected.settings.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.Util;
import com.dalbevel.kidslauncher.dexprotected.settings.StatisticAdapter;

import java.util.Calendar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StatisticFragment extends SettingsFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "Statistic";
    /**
     * This id lives in the activity's loader manager, not the fragment's, so it is shared with any
     * loader the activity runs under the same id.
     */
    private static final int LOADER_STATISTIC = 1;
    /**
     * The number of days subtracted from today; for example, on the 10th the window starts on the
     * 3rd.
     */
    private static final int DAYS_COUNT = 7;
    /**
     * Created with no cursor, so the list stays empty until the first load finishes.
     */
    StatisticAdapter statisticAdapter;
    StickyListHeadersListView statisticList;

    private int getActionTitle() {
        return R.string.statistic_header;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.device_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Load statistics starting from the day DAYS_COUNT days ago
        Bundle bundle = new Bundle();
        Calendar statisticStartDay = Calendar.getInstance();
        // Calendar.add carries across month and year boundaries; for example, January 3 minus 7
        // days gives December 27 of the previous year.
        statisticStartDay.add(Calendar.DAY_OF_YEAR, -DAYS_COUNT);
        // The "day" key must match the key read back in onCreateLoader.
        bundle.putLong("day", Util.truncToDay(statisticStartDay.getTime()));
        // restartLoader, not initLoader, so every resume drops the previous query and reruns it
        // with a freshly computed start day.
        getActivity().getSupportLoaderManager().restartLoader(LOADER_STATISTIC, bundle, this);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statisticAdapter = new StatisticAdapter(getActivity(), null, 0);
        statisticList = (StickyListHeadersListView) view.findViewById(R.id.statisticList);
        // Headers scroll away with their rows instead of pinning to the top.
        statisticList.setAreHeadersSticky(false);
        statisticList.setAdapter(statisticAdapter);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The bundle comes from onResume, which always stores this key.
        long day = bundle.getLong("day");

        // The day goes in as a decimal string, with no projection, selection or sort order, so the
        // provider decides both the columns and the row order.
        return new CursorLoader(getActivity(), App.ContentDescription.CONTENT_APP_STAT_URI.buildUpon()
                .appendQueryParameter("day", Long.toString(day)).build(),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // A null cursor or zero rows shows the placeholder. Either way the cursor is swapped in,
        // since the loader closes the cursor it delivered before.
        if (cursor == null || cursor.getCount() == 0) {
            showNoItems();
        } else {
            hideNoItems();
        }
        statisticAdapter.swapCursor(cursor);
    }

    private void hideNoItems() {

        // A load can finish after the view is gone, in which case the placeholder is left alone.
        if (getView() != null) {
            getView().findViewById(R.id.noStatistic).setVisibility(View.GONE);
        }
    }

    private void showNoItems() {

        if (getView() != null) {
            getView().findViewById(R.id.noStatistic).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader closes its cursor, so the adapter lets go of it.
        statisticAdapter.swapCursor(null);
    }

    /**
     * Restores the same title that onResume sets, after the superclass resets the action bar.
     */
    @Override
    public void setActionBarThenMenuClosed() {

        super.setActionBarThenMenuClosed();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActionTitle());

    }
}
