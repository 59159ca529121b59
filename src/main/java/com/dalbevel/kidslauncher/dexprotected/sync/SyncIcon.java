/*
 * Uploads launcher app icons to a Parse "Icon" class, one per app unique key, from a background
 * IntentService that SyncAdapter starts after a successful upload. onHandleIntent reads the apps
 * whose icons are still unchecked and passes their keys on. checkIconIntoParse asks the backend
 * which keys already have an icon. Those are only marked checked; the rest are rendered to PNG,
 * saved as a ParseFile plus an Icon object, and then marked checked. The static mRun flag is read
 * before starting and around each save attempt, so clearing it stops the work.
 */
package com.dalbevel.kidslauncher.dexprotected.sync;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.dexprotected.utils.IconUtilities;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SyncIcon extends IntentService {


    public static final String ACTIVITY_LIST = "activityList";
    /**
     * Shared by all instances. When false, onHandleIntent skips the upload, and an upload in
     * progress stops retrying and returns.
     */
    public static boolean mRun = true;
    PackageManager packageManager;
    Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate because the service has no usable context before it; onHandleIntent
        // always runs after onCreate.
        packageManager = getPackageManager();
        context = getApplicationContext();
    }

    public SyncIcon() {
        super("SyncIconService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("mySLog", "Started !!!");
        // IntentService runs this on a worker thread, one intent at a time, so the network calls
        // below stay off the main thread.
        List<App> apps = App.getByUncheckedIcon(getApplicationContext());
        if (apps.size() > 0 && mRun) {

            ArrayList<String> names = getUniqueKeys(apps);
            checkIconIntoParse(names);
        }
        Log.d("mySLog", "Stoped !!!");
    }


    /**
     * Keys keep the order of the apps and include duplicates if two apps share a key.
     */
    private ArrayList<String> getUniqueKeys(List<App> apps) {
        ArrayList<String> names = new ArrayList<>();
        for (App app : apps) {
            names.add(app.uniqueKey);
        }
        return names;
    }

    private void checkIconIntoParse(ArrayList<String> names) {
        try {
            ParseQuery query = new ParseQuery("Icon");
            IconUtilities iconUtilities = IconUtilities.getInstance(this);
            // Asks for up to 1000 matching Icon rows in one network query.
            query.setLimit(1000);
            query.whereContainedIn("appName", names);
            List<ParseObject> exists = query.find();
            List<String> uploadedAppNames = new ArrayList<>();

            for (ParseObject obj : exists) {
                uploadedAppNames.add(obj.getString("appName"));
            }

            for (String name : names) {
                // Icons already on the backend are only marked checked locally, so they are not
                // uploaded again.
                if (uploadedAppNames.contains(name)) {
                    App.markIconAsChecked(getApplicationContext(), name);
                } else {
                    App app = App.getByUniqueKey(context, name);
                    // The app was removed since the list was read, so it has no icon to upload.
                    if (app == null) {
                        continue;
                    }
                    ComponentName componentName = new ComponentName(app.packageName, app.activityName);
                    try {
                        ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_ACTIVITIES);
                        Drawable d = iconUtilities.getIconForDensity(context, packageManager, activityInfo);
                        if (d == null) {
                            // When no density icon is found, the system default app icon is used,
                            // read through Resources below LOLLIPOP_MR1 and through the Context
                            // method from that version on.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                                d = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                            } else {
                                d = getDrawable(android.R.drawable.sym_def_app_icon);
                            }
                        }
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        Bitmap bitmap;
                        if (d instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable) d).getBitmap();
                        } else {
                            // Icons that are no bitmap (adaptive icons, Android 8 and later) are
                            // drawn into one.
                            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            d.draw(new Canvas(bitmap));
                        }
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] image = stream.toByteArray();
                        boolean error = true;
                        // A ParseException just repeats the attempt with no wait, so this loop
                        // ends only on success or when mRun turns false.
                        while (error && mRun) {
                            try {
                                ParseFile file = new ParseFile(app.packageName, image);
                                // The file is saved first so the Icon object can reference the
                                // stored copy. A failed icon.save repeats both saves.
                                file.save();
                                ParseObject icon = new ParseObject("Icon");
                                icon.put("appName", name);
                                icon.put("file", file);
                                icon.save();
                                error = false;
                                App.markIconAsChecked(context, name);

                            } catch (ParseException pe) {
                                pe.printStackTrace();
                                error = true;
                            }
                        }
                        // A stop request ends all remaining work, including the names not yet
                        // processed.
                        if (!mRun) {
                            return;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // An app whose activity can't be found is skipped and left unchecked.
                        e.printStackTrace();
                    }
                }
            }
        } catch (ParseException e) {
            // A failed Icon query ends the run before any app is marked checked.
            e.printStackTrace();
        }
    }
}
