/*
 * Covers a cold start end to end on a Robolectric device. installApps registers fake launchable
 * activities. startFromLauncher builds the splash activity, checks its handoff and builds the home
 * screen from the exact intent the splash sent. It then runs the recorded service starts by hand
 * through runStartedServices, so the app table is filled on the test thread. The test then reads
 * that table through the content provider, walks the visible view tree, polls for the posted
 * notification and renders the decor view to an image. installApps is also called by
 * BlockingServiceTest.
 */
package com.dalbevel.kidslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;
import com.dalbevel.kidslauncher.dexprotected.SplashScreen;
import com.dalbevel.kidslauncher.dexprotected.service.AppScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the launcher intent opens SplashScreen, which hands on to the home screen; the app
 * scanner fills the app table; the home screen shows its tiles and posts the ongoing notification.
 * It prints the visible texts and writes target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class AppStartTest {

    /**
     * Each entry becomes one launchable activity named after its package, for example
     * org.example.paint.Main.
     */
    static final String[] APPS = {"org.example.paint", "org.example.abc", "org.example.puzzle"};

    /** Installs launchable apps on the Robolectric device, as the input of a run. */
    public static void installApps(Context context, String... packages) {
        for (String pkg : packages) {
            ComponentName component = new ComponentName(pkg, pkg + ".Main");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
            // An activity with a MAIN action and LAUNCHER category filter is what a query for
            // launchable apps resolves to; without the filter the package would be installed but
            // not found as launchable.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /** Runs the services the app started (the app scanner) as the device would. */
    public static void runStartedServices(Context context) {
        Intent service;
        // Each call removes one recorded start, so the loop ends once the queue is empty. Starts
        // for services other than AppScanner are taken off the queue and dropped.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AppScanner.class.getName().equals(service.getComponent().getClassName())) {
                // handleIntent runs the IntentService's work on the calling thread, so the scan
                // has finished before the loop moves on.
                Robolectric.buildIntentService(AppScanner.class, service).create().handleIntent();
            }
        }
        // Runs anything the scan posted to the main looper before the caller reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher intent and returns the resumed home screen. */
    public static MainActivity_ startFromLauncher(Context context) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, SplashScreen.class);
        // setup() takes the activity through create, start, resume and visible. The splash has to
        // finish itself and record the next activity within that, or the assertions below fail.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        assertTrue(splash.isFinishing());
        // Robolectric records started activities but does not launch them, so the home screen is
        // built by hand from the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, next).setup().get();
        // Service starts recorded while the two activities came up are handled here, so the app
        // table is filled before the test queries it.
        runStartedServices(context);
        return main;
    }

    static void collectTexts(View view, List<String> out) {
        // A hidden view cuts off its whole subtree, since a child of an invisible or gone group is
        // not on screen either.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so blank labels do not appear in the printed list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void launcherIntentLeadsToHomeScreenWithScannedApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        installApps(context, APPS);

        MainActivity_ main = startFromLauncher(context);

        // No projection, selection or sort order, so every row and column of the app table comes
        // back.
        Cursor cursor = context.getContentResolver().query(App.ContentDescription.CONTENT_URI,
                null, null, null, null);
        List<String> packages = new ArrayList<String>();
        while (cursor.moveToNext()) {
            packages.add(cursor.getString(cursor.getColumnIndexOrThrow("package_name")));
        }
        cursor.close();
        // The table may hold other rows too; each installed package only has to be among them.
        for (String pkg : APPS) assertTrue(pkg + " in " + packages, packages.contains(pkg));

        View home = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(home, texts);
        System.out.println("Home screen texts: " + texts);
        for (int tile : new int[]{R.id.games_category, R.id.growth_category, R.id.education_category,
                R.id.all_category, R.id.settings_button}) {
            assertEquals(View.VISIBLE, main.findViewById(tile).getVisibility());
        }
        assertTrue(texts.contains(context.getString(R.string.games_category)));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Alternates 20 ms sleeps with idling the main looper for up to 50 rounds, about one
        // second, so that work which finishes on another thread and is then posted to the main
        // thread gets to run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = null;
        for (int i = 0; i < 50 && posted == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            posted = shadowOf(nm).getNotification(11);
        }
        assertNotNull(posted);
        System.out.println("Notification: " + shadowOf(posted).getContentTitle());

        // At mdpi one dp is one pixel, so a full-screen decor view on the configured 360x640 dp
        // screen gives a 360x640 pixel image.
        Bitmap bitmap = Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888);
        home.draw(new Canvas(bitmap));
        // A relative path, resolved against the directory the test runs in; mkdirs creates target
        // if it is missing.
        File png = new File("target/home-screen.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Wrote " + png.getAbsolutePath());
    }
}
