/*
 * Before the app's context is attached, this waits out leftover background save threads from the
 * previous test, closes and drops the database singleton, and writes back the static fields the
 * app keeps across instances to the values a new process would hold. These fields include
 * singletons, task flags, held activities and dialogs, the blocking service's state, and size and
 * text caches. Order matters: saves are joined before the database helper is closed, and all
 * resets happen before super.attachBaseContext, so the app's own startup only ever sees this
 * test's state. onCreate then tears down Parse and the image loader before the app's onCreate sets
 * them up again. Private and final fields are reached through reflection.
 */
package com.dalbevel.kidslauncher.dexprotected;

import android.content.Context;

import com.dalbevel.kidslauncher.content.AppStat;
import com.dalbevel.kidslauncher.content.DatabaseHelper;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.content.LimitedTimeContent;
import com.dalbevel.kidslauncher.dexprotected.adapters.ExpandableAppsAdapter;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.auth.LogoutTask;
import com.dalbevel.kidslauncher.dexprotected.auth.OAuthTask;
import com.dalbevel.kidslauncher.dexprotected.auth.RemoteControlTask;
import com.dalbevel.kidslauncher.dexprotected.premium.CheckPremiumTask;
import com.dalbevel.kidslauncher.dexprotected.premium.PremiumHelper;
import com.dalbevel.kidslauncher.dexprotected.premium.SavePremiumTask;
import com.dalbevel.kidslauncher.dexprotected.receiver.AddonsAnswerReceiver;
import com.dalbevel.kidslauncher.dexprotected.service.AppScanner;
import com.dalbevel.kidslauncher.dexprotected.service.CheckPermission;
import com.dalbevel.kidslauncher.dexprotected.settings.LocatorHelper;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.AppsManageFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.TrackingFragment;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncAdapter;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncIcon;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncService;
import com.dalbevel.kidslauncher.dexprotected.utils.IconUtilities;
import com.dalbevel.kidslauncher.dexprotected.utils.ListAsGrid;
import com.dalbevel.kidslauncher.dexprotected.utils.PermissionsUtils;
import com.dalbevel.kidslauncher.dexprotected.utils.ScreenOrientationUtil;
import com.dalbevel.kidslauncher.dexprotected.utils.ScrollManager;
import com.dalbevel.kidslauncher.dexprotected.utils.TitleAppsCache;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.views.PackageIconView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseReset;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application Robolectric makes for each test: the app's own, after the app's static state
 * (singletons, caches, listeners, flags) and Parse are set back to how a new process finds them,
 * since they outlive one test's application in the class loader.
 */
public class TestApplication extends Application {
    /**
     * attachBaseContext runs before onCreate, so nothing the app does at startup can read a static
     * left by the previous test.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // This must come before the helper below is closed, so the last test's writes finish
        // against the database they started on.
        awaitBackgroundSaves();
        // The old helper is closed before its field is nulled; dropping the reference alone would
        // leave its database open.
        DatabaseHelper old = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (old != null) old.close();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // Reloaded after the database reset, so the device state is not carried over from the last
        // test.
        DeviceState.reload();
        // Singletons and sync hooks that would otherwise survive from the last test's application.
        ReflectionHelpers.setStaticField(ListAsGrid.class, "instance", null);
        ReflectionHelpers.setStaticField(IconUtilities.class, "instance", null);
        ReflectionHelpers.setStaticField(AccountsUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(LocatorHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
        ReflectionHelpers.setStaticField(SyncAdapter.class, "mSyncListener", null);
        ReflectionHelpers.setStaticField(SyncAdapter.class, "mSyncRunning", 0);
        SyncIcon.mRun = true;
        resetPremiumHelper();
        // The list is cleared while holding its own monitor, so code that synchronises on the same
        // list sees it either full or empty.
        synchronized (ownedPurchases()) {
            ownedPurchases().clear();
        }

        // Screens, tasks and receivers that keep an activity, dialog or listener.
        ReflectionHelpers.setStaticField(OAuthTask.class, "sActivity", null);
        ReflectionHelpers.setStaticField(OAuthTask.class, "sIsLoading", false);
        ReflectionHelpers.setStaticField(RemoteControlTask.class, "mActivity", null);
        ReflectionHelpers.setStaticField(RemoteControlTask.class, "dialog", null);
        ReflectionHelpers.setStaticField(RemoteControlTask.class, "mIsLoading", false);
        ReflectionHelpers.setStaticField(LogoutTask.class, "mIsLoading", false);
        ReflectionHelpers.setStaticField(CheckPremiumTask.class, "mActivity", null);
        ReflectionHelpers.setStaticField(CheckPremiumTask.class, "dialog", null);
        ReflectionHelpers.setStaticField(CheckPremiumTask.class, "mIsLoading", false);
        ReflectionHelpers.setStaticField(SavePremiumTask.class, "mIsLoading", false);
        ReflectionHelpers.setStaticField(AddonsAnswerReceiver.class, "sListener", null);
        ReflectionHelpers.setStaticField(AppScanner.class, "sListener", null);
        ReflectionHelpers.setStaticField(PermissionsUtils.class, "sSnackbar", null);
        // The home screen and the PIN screen each have their own isLaunch flag, and both are
        // reset.
        MainActivity.isLaunch = false;
        com.dalbevel.kidslauncher.dexprotected.pincode.MainActivity.isLaunch = false;
        TrackingFragment.showToast = true;
        AppsManageFragment.mNeedRestore = false;
        ReflectionHelpers.setStaticField(AppsManageFragment.class, "mScrollIndex", 0);
        ReflectionHelpers.setStaticField(AppsManageFragment.class, "mScrollTop", 0);
        ReflectionHelpers.setStaticField(ExpandableAppsAdapter.class, "mLoadingCount", 0);
        // A new five-element array is set rather than the old one refilled, so an adapter left
        // from the last test keeps its own copy.
        ReflectionHelpers.setStaticField(ExpandableAppsAdapter.class, "mIsExpandedGroups",
                new boolean[]{true, true, true, true, true});
        ReflectionHelpers.setStaticField(PackageIconView.class, "mWithOverlay", true);
        ScrollManager.mPendingCoversUpdate = true;

        // The blocking service's state.
        CheckPermission.isRunning = false;
        CheckPermission.isExistActionUsageAccessSettings = true;
        ReflectionHelpers.setStaticField(CheckPermission.class, "categories", null);
        ReflectionHelpers.setStaticField(CheckPermission.class, "category", null);
        ReflectionHelpers.setStaticField(CheckPermission.class, "sBlockDialog", null);
        ReflectionHelpers.setStaticField(CheckPermission.class, "isScreenOn", true);
        // Logger is nested in CheckPermission, and its log file field is reset separately from the
        // outer class.
        ReflectionHelpers.setStaticField(CheckPermission.Logger.class, "mLogFile", null);

        // Caches filled from the last test's context or qualifiers.
        ReflectionHelpers.setStaticField(Utils.class, "mLocationNotify", null);
        ReflectionHelpers.setStaticField(Utils.class, "mLastToast", null);
        ReflectionHelpers.setStaticField(Utils.class, "mStatusBarHeight", null);
        ReflectionHelpers.setStaticField(Utils.class, "sPrefsCategoryIcon", null);
        ReflectionHelpers.setStaticField(Utils.class, "sPrefsCategoryTitle", null);
        ReflectionHelpers.setStaticField(ScreenOrientationUtil.class, "mIsTablet", null);
        // The name map is emptied in place, so the map object the class holds stays the same.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(TitleAppsCache.class, "mAppNames").clear();
        ReflectionHelpers.setStaticField(IconUtilities.class, "mBlockDrawable", null);
        ReflectionHelpers.setStaticField(IconUtilities.class, "mTimeDrawable", null);
        // The same -1 goes into each of the six icon size fields, so sizes measured under the last
        // test's qualifiers are not reused.
        for (String size : new String[]{"mIconWidth", "mIconHeight", "mIconTextureWidth",
                "mIconTextureHeight", "mHighlightSize", "mHighlightPadding"}) {
            ReflectionHelpers.setStaticField(IconUtilities.class, size, -1);
        }
        // The base attach comes last, after every reset above has run.
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // Parse's static state is torn down before super.onCreate runs the app's startup on the
        // cleaned state.
        ParseReset.destroy();
        // Its configuration (and icon loader) keeps the last application; init would keep it.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        super.onCreate();
    }

    /**
     * The last test's rows that save() still writes on its own threads are written before this
     * test starts, so that none lands in this test's tables.
     */
    private static void awaitBackgroundSaves() {
        // Every live thread's stack is scanned. A thread counts as a pending save when one of its
        // frames is a run method of a nested or anonymous class of LimitedTimeContent or AppStat.
        // For example, "…AppStat$1" with method "run" matches, while AppStat itself does not,
        // because of the "$".
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if ("run".equals(frame.getMethodName()) && (name.startsWith(LimitedTimeContent.class.getName() + "$")
                        || name.startsWith(AppStat.class.getName() + "$"))) {
                    try {
                        // Each join waits at most 10 s, so a stuck thread delays setup by that
                        // much and setup then goes on.
                        thread.getKey().join(10000);
                    } catch (InterruptedException e) {
                        // An interrupt fails setup outright rather than starting the test with
                        // writes still in flight.
                        throw new AssertionError(e);
                    }
                    // Only the first matching frame of a thread matters, so each thread is joined
                    // at most once.
                    break;
                }
            }
        }
    }

    /**
     * The premium singleton is final: its fields are set to those of a new instance, but for the
     * listeners its initialisers make, which are bound to the instance that made them.
     */
    private static void resetPremiumHelper() {
        PremiumHelper current = PremiumHelper.getInstance();
        // The new instance is built reflectively and serves only as a source of default field
        // values.
        PremiumHelper fresh = ReflectionHelpers.callConstructor(PremiumHelper.class);
        try {
            for (Field f : PremiumHelper.class.getDeclaredFields()) {
                // Static fields are left alone, so only the held instance's own state is
                // rewritten.
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object value = f.get(fresh);
                // A value whose class is nested in PremiumHelper, such as an anonymous listener,
                // is skipped, so current keeps its own. Null values pass the check and are copied.
                if (value != null && value.getClass().getEnclosingClass() == PremiumHelper.class) continue;
                f.set(current, value);
            }
        } catch (IllegalAccessException e) {
            // setAccessible(true) was called first, so this path should not occur; if it does,
            // setup fails.
            throw new AssertionError(e);
        }
    }

    /** The billing stand-in's purchases, which only tests fill. */
    private static List<?> ownedPurchases() {
        // The class is loaded by name through this class's loader, so it is the same class the app
        // code sees under Robolectric.
        return ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(TestApplication.class.getClassLoader(),
                        "com.dalbevel.kidslauncher.dexprotected.premium.util.IabHelper"),
                "sOwnedPurchases");
    }
}
