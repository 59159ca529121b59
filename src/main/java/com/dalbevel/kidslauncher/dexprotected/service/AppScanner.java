package com.dalbevel.kidslauncher.dexprotected.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.dexprotected.auth.ITaskLoaderListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Brings the app table in line with the launchable activities on the device: new ones are added
 * without a category, ones that are gone are marked deleted. After the first scan (the table was
 * empty before it) the listener gets a Bundle with "app_scanner" = true on the main thread.
 */
public class AppScanner extends IntentService {

    public static final String EXTRA_APP_SCANNER = "app_scanner";

    /**
     * Weak, so a destroyed home screen is not kept alive by this static field.
     */
    private static WeakReference<ITaskLoaderListener> sListener;

    public AppScanner() {
        super("AppScanner");
    }

    public static void setTaskLoaderListener(ITaskLoaderListener listener) {
        sListener = listener == null ? null : new WeakReference<ITaskLoaderListener>(listener);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        HashMap<String, App> storedApps = App.getAll(this);
        boolean isFirstScan = storedApps.isEmpty();

        PackageManager pm = getPackageManager();
        HashSet<String> phonePackages = getPhonePackages(pm);

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = pm.queryIntentActivities(mainIntent, 0);

        long now = new Date().getTime();
        HashSet<String> foundKeys = new HashSet<String>();
        ArrayList<App> newApps = new ArrayList<App>();
        for (ResolveInfo info : activities) {
            String packageName = info.activityInfo.packageName;
            String activityName = info.activityInfo.name;
            String uniqueKey = packageName + activityName;
            foundKeys.add(uniqueKey);
            if (!storedApps.containsKey(uniqueKey)) {
                // A new app has no category until the parent puts it in one.
                App app = new App(packageName, activityName, null, phonePackages.contains(packageName),
                        info.loadLabel(pm).toString());
                app.createdAt = now;
                app.updatedAt = now;
                app.localUpdatedAt = now;
                newApps.add(app);
            }
        }
        App.bulkInsert(this, newApps);

        // The provider only marks these rows deleted and dirty, so the deletion reaches the server.
        for (App app : storedApps.values()) {
            if (!foundKeys.contains(app.uniqueKey)) {
                getContentResolver().delete(App.ContentDescription.CONTENT_URI, "_id=?",
                        new String[]{app.id.toString()});
            }
        }

        if (isFirstScan) {
            notifyFirstScanDone();
        }
    }

    /**
     * Packages that handle dialing or SMS; their activities are stored as phone entries.
     */
    private HashSet<String> getPhonePackages(PackageManager pm) {
        HashSet<String> result = new HashSet<String>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0)) {
            result.add(info.activityInfo.packageName);
        }
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), 0)) {
            result.add(info.activityInfo.packageName);
        }
        return result;
    }

    private void notifyFirstScanDone() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ITaskLoaderListener listener = sListener == null ? null : sListener.get();
                if (listener != null) {
                    Bundle result = new Bundle();
                    result.putBoolean(EXTRA_APP_SCANNER, true);
                    listener.onLoadFinished(result);
                }
            }
        });
    }
}
