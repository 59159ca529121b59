/*
 * Row view for app usage statistics. bind reads one cursor row into an App and an AppStat, then
 * fills the name, icon and time views. Both helpers read the same cursor, so each row must carry
 * the app columns and the stat columns together. Titles come from ListAsGrid.getName with a shared
 * title cache, and icons load asynchronously by URL.
 */
package com.dalbevel.kidslauncher.dexprotected.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.dexprotected.utils.IconUtilities;
import com.dalbevel.kidslauncher.dexprotected.utils.ListAsGrid;
import com.dalbevel.kidslauncher.dexprotected.utils.TitleAppsCache;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.statistic_item)
public class StatisticItem extends RelativeLayout {

    @ViewById
    TextView appStatName;

    @ViewById
    TextView appStatTime;

    @ViewById
    ImageView appStatIcon;
    /**
     * The system default app icon is shown while an image loads, when the URL is empty and when
     * loading fails. Loaded images are cached both in memory and on disk.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(android.R.drawable.sym_def_app_icon)
            .showImageForEmptyUri(android.R.drawable.sym_def_app_icon)
            .showImageOnFail(android.R.drawable.sym_def_app_icon)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
    private TitleAppsCache mTitleAppsCache = TitleAppsCache.INSTANCE;
    private PackageManager mPackageManager;
    private IconUtilities mIconUtilities;


    public StatisticItem(Context context) {
        super(context);
        mPackageManager = context.getPackageManager();
        mIconUtilities = IconUtilities.getInstance(context);
    }

    public void bind(Cursor cursor) {
        App app = getApp(cursor);
        AppStat appStat = getAppStat(cursor);


        try {
            // A NameNotFoundException here skips the rest of the block, so the icon, name and time
            // views keep their earlier contents.
            String title = ListAsGrid.getName(app, mPackageManager, mTitleAppsCache, mIconUtilities);
            ImageLoader.getInstance().displayImage(app.getIconUrl(), new ImageViewAware(appStatIcon), options);
            appStatName.setText(title);
            // The duration is divided by 60 and passed on as minutes, which means it is read as
            // seconds. Integer division drops the remainder, so 150 gives 2.
            appStatTime.setText(Utils.minutesToTimeString((int) (appStat.duration.longValue() / 60)));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads only the app id, day and duration columns, and bind uses only the duration.
     */
    private AppStat getAppStat(Cursor cursorAppStat) {
        Long id = cursorAppStat.getLong(cursorAppStat.getColumnIndex(AppStat.ContentDescription.ColumnNames.APP_ID));
        AppStat appStat = new AppStat(id);
        appStat.day = cursorAppStat.getLong(cursorAppStat.getColumnIndex(AppStat.ContentDescription.ColumnNames.DAY));
        appStat.duration = cursorAppStat.getLong(cursorAppStat.getColumnIndex(AppStat.ContentDescription.ColumnNames.DURATION));
        return appStat;
    }

    /**
     * Builds an App from four string columns, with the fourth constructor argument always set to
     * false.
     */
    private App getApp(Cursor cursorApp) {
        String pack = cursorApp.getString(cursorApp.getColumnIndex(App.ContentDescription.ColumnNames.PACKAGE_NAME));
        String activity = cursorApp.getString(cursorApp.getColumnIndex(App.ContentDescription.ColumnNames.ACTIVITY_NAME));
        String categoryId = cursorApp.getString(cursorApp.getColumnIndex(App.ContentDescription.ColumnNames.CATEGORY));
        String name = cursorApp.getString(cursorApp.getColumnIndex(App.ContentDescription.ColumnNames.APP_NAME));
        return new App(pack, activity, categoryId, false, name);

    }

}
