/*
 * Drives a device signed in through settings across the cloud features, using Robolectric and the
 * Parse client. The remote-control task adds or removes the app's sync account. A hand-started
 * sync adapter moves rows between the local content provider and the server classes. Push, token
 * refresh, icon upload, logout and the analytics endpoints are each checked on both the device and
 * the server. Each test calls signedIn first, which stores the settings activity that
 * remoteControl and fragmentEvent later use; runSync and syncRequests read the first sync account,
 * so they need remoteControl(true) first.
 */
package com.dalbevel.kidslauncher;

import static com.dalbevel.kidslauncher.SignInTest.content;
import static com.dalbevel.kidslauncher.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.auth.RemoteControlTask;
import com.dalbevel.kidslauncher.dexprotected.receiver.PushReceiver;
import com.dalbevel.kidslauncher.dexprotected.service.InstanceIDListenerService;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity_;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.RemoteFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.SignInFragment;
import com.dalbevel.kidslauncher.dexprotected.shared_pref.Settings_;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncAdapter;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncIcon;
import com.dalbevel.kidslauncher.dexprotected.sync.SyncService;
import com.dalbevel.kidslauncher.dexprotected.widgets.CheckBoxPreference;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Remote control, sync, icons, push, logout and analytics against the backend stand-in, each
 * from a device signed in through settings (SignInTest.signIn).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class CloudSyncTest {

    /**
     * Robolectric's application context, read anew for each test; accounts, the content resolver
     * and preferences are all reached through it.
     */
    private Context context;
    /**
     * Assigned only in signedIn; remoteControl and the fragmentEvent calls dereference it, so
     * calling them before signedIn throws a NullPointerException.
     */
    private SettingsActivity_ settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the AppStartTest sample apps, starts the launcher and then signs in, in that order.
     * The cast holds only while the settings content after sign-in is a RemoteFragment; otherwise
     * it throws ClassCastException.
     */
    private RemoteFragment signedIn() throws Exception {
        AppStartTest.installApps(context, AppStartTest.APPS);
        AppStartTest.startFromLauncher(context);
        settings = SignInTest.signedIn();
        return (RemoteFragment) content(settings);
    }

    /**
     * Sync accounts of the app's own account type: an empty array means sync is off, and one entry
     * means remoteControl(true) took effect.
     */
    private Account[] syncAccounts() {
        return AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
    }

    /** What the remote control switch runs past its gate; SettingsActivity takes the result. */
    private void remoteControl(boolean on) throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean(RemoteFragment.EXTRA_SYNC_ENABLED, on);
        // Runs the task straight from test code, so the premium lock that stops the real switch is
        // never consulted; the settings activity is passed for both activity arguments.
        RemoteControlTask.execute(settings, settings, extras);
        // The task changes accounts asynchronously, so the wait polls until the count matches: 1
        // after turning on, 0 after turning off.
        final int expected = on ? 1 : 0;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return syncAccounts().length == expected;
            }
        });
    }

    private int syncRequests() {
        // Reads the count of requestSync calls that Robolectric recorded for the first account and
        // the app's provider authority; with no sync account, the [0] index throws.
        return ShadowContentResolver.getStatus(syncAccounts()[0], context.getString(R.string.sync_content_provider)).syncRequests;
    }

    /** Runs a requested sync as the system does: binds SyncService and starts its adapter. */
    private void runSync() throws Exception {
        // This action is the one sync adapter services are bound with, so onBind below hands back
        // the adapter's binder.
        Intent bind = new Intent("android.content.SyncAdapter");
        // create() runs onCreate before onBind, so the adapter exists when the binder is
        // requested.
        SyncService service = Robolectric.buildService(SyncService.class, bind).create().get();
        // Counted down only from onFinished, so the wait below ends when the adapter reports that
        // the sync has finished, not when startSync returns.
        final CountDownLatch done = new CountDownLatch(1);
        // The adapter takes a start only from the system (the sync manager).
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The adapter is reached through its AIDL stub as the sync manager would reach it; the
        // anonymous ISyncContext only records the end of the sync.
        ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, context.getString(R.string.sync_content_provider), syncAccounts()[0], new Bundle());
        // Restores the calling uid right after the start, so later binder checks in the test do
        // not run as the system.
        ShadowBinder.reset();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.getCount() == 0;
            }
        });
    }

    private ParseObject serverDevice() throws ParseException {
        // Looks up the server row by the objectId held in the local DeviceState; get throws
        // ParseException if the server has no such row.
        return ParseQuery.getQuery("DeviceState_2").get(DeviceState.getInstance(context).objectId);
    }

    @Test
    public void remoteControlStopsAtPremiumGateAndItsTaskSwitchesSyncAccount() throws Exception {
        RemoteFragment remote = signedIn();
        // Looked up by its preference key; the cast relies on the widget type declared for that
        // key.
        CheckBoxPreference pref = (CheckBoxPreference) remote.findPreference("remote_control");
        // Unpaid: the switch is replaced by the premium lock and ignores a change.
        assertFalse(pref.isPremium());
        // setChecked on an unpaid switch must leave it unchecked and create no account, which the
        // next two checks confirm.
        pref.setChecked(true);
        assertFalse(pref.isChecked());
        assertEquals(0, syncAccounts().length);

        // Turning sync on must show in three places: the local flag, the server row and a sync
        // account named after the signed-in account.
        remoteControl(true);
        assertTrue(DeviceState.getInstance(context).isSyncEnabled);
        assertTrue(serverDevice().getBoolean(DeviceState.ContentDescription.ColumnNames.IS_SYNC_ENABLED));
        assertEquals(AccountsUtils.getInstance(context).getAccount(), syncAccounts()[0].name);
        // Turning sync on also queued at least one sync request for the new account.
        assertTrue(syncRequests() > 0);

        remoteControl(false);
        // Turning sync off is pushed to the server row as well.
        assertFalse(serverDevice().getBoolean(DeviceState.ContentDescription.ColumnNames.IS_SYNC_ENABLED));
    }

    @Test
    public void syncUploadsDirtyRowsAndSavesServerChanges() throws Exception {
        signedIn();
        // The sync account must exist before runSync, which reads it at index 0.
        remoteControl(true);
        runSync();

        // Every app (but the launcher itself) and category went up and came back clean with its
        // server id.
        for (Cursor c : new Cursor[]{
                context.getContentResolver().query(App.ContentDescription.CONTENT_URI, null,
                        "package_name!=?", new String[]{context.getPackageName()}, null),
                context.getContentResolver().query(CategoryBlock.ContentDescription.CONTENT_URI, null, null, null, null)}) {
            // Each cursor needs rows, or the loop below would pass without checking anything.
            assertTrue(c.getCount() > 0);
            while (c.moveToNext()) {
                assertNotNull(c.getString(c.getColumnIndexOrThrow("objectId")));
                assertEquals(0, c.getInt(c.getColumnIndexOrThrow("is_dirty")));
            }
            c.close();
        }
        List<ParseObject> apps = ParseQuery.getQuery("App_2").find();
        // The count equals AppStartTest.APPS.length, which fits the local query above that left
        // out the launcher's own package.
        assertEquals(AppStartTest.APPS.length, apps.size());
        assertTrue(DeviceState.get(context).isSyncComplete);

        // The parent changes the device name, blocks a category and adds a new one on the server.
        ParseObject device = serverDevice();
        device.put(DeviceState.ContentDescription.ColumnNames.DEVICE_NAME, "Tablet of Ann");
        // Setting is_dirty on the server row is what marks it as changed, so the next sync pulls
        // it down to the device.
        device.put("is_dirty", true);
        device.save();
        ParseObject games = ParseQuery.getQuery("CategoryBlock_2")
                .whereEqualTo(CategoryBlock.ContentDescription.ColumnNames.CATEGORY, "games_category").getFirst();
        games.put("is_blocked", true);
        games.put("is_dirty", true);
        games.save();
        ParseObject added = new ParseObject("CategoryBlock_2");
        added.put(CategoryBlock.ContentDescription.ColumnNames.CATEGORY, "music_category");
        // Links the new category to this device through a pointer to its server device row.
        added.put("deviceId", ParseObject.createWithoutData("DeviceState_2", device.getObjectId()));
        added.put("is_dirty", true);
        added.save();

        // Requests a second round; runSync then performs it in full.
        SyncAdapter.requestDataSync(context);
        runSync();
        assertEquals("Tablet of Ann", DeviceState.getInstance(context).deviceName);
        // The device push after the rounds keeps the parent's change on the server.
        assertEquals("Tablet of Ann", serverDevice().getString(DeviceState.ContentDescription.ColumnNames.DEVICE_NAME));
        assertTrue(CategoryBlock.get(context, "games_category").isBlocked);
        CategoryBlock music = CategoryBlock.get(context, "music_category");
        assertNotNull(music);
        // fetch reloads the server row, so the two checks below see what the sync wrote back.
        added.fetch();
        // The local row id is written back to the server under PARSE_ID_ALIAS, and the server's
        // is_dirty flag is cleared.
        assertEquals(music.id.longValue(), added.getLong(CategoryBlock.PARSE_ID_ALIAS));
        assertFalse(added.getBoolean("is_dirty"));
        // The pending-sync flag must be stored as false after the round; the default of true makes
        // a missing key fail this check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SyncAdapter.REQUEST_SYNC, true));
    }

    @Test
    public void uploadSendsTheCategoryDayAndTheDeviceChangeTime() throws Exception {
        signedIn();
        remoteControl(true);
        // The parent sets a new PIN: the device row is written on a background thread, stamped
        // with the time of the change.
        final DeviceState device = DeviceState.getInstance(context);
        // Set on the cached instance before the event, so the save that the event triggers writes
        // the new PIN.
        device.pinCode = "2468";
        settings.fragmentEvent("SetPinCodeFragment");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DeviceState stored = DeviceState.get(context);
                // Comparing localUpdatedAt with the in-memory value shows that the stored row
                // carries the stamp set on the instance, not a later one.
                return "2468".equals(stored.pinCode) && device.localUpdatedAt.equals(stored.localUpdatedAt);
            }
        });
        runSync();
        ParseObject games = ParseQuery.getQuery("CategoryBlock_2")
                .whereEqualTo(CategoryBlock.ContentDescription.ColumnNames.CATEGORY, "games_category").getFirst();
        // The day value uploaded for the category equals the local one, read as a long on both
        // sides.
        assertEquals(CategoryBlock.get(context, "games_category").day.longValue(), games.getLong("day"));
    }

    @Test
    public void saveAndSyncTheBackendRefusesAreNotShownAsDone() throws Exception {
        signedIn();
        remoteControl(true);
        // The device's session ends on the server, so the backend refuses what the device sends.
        ParseCloud.callFunction("logout_v2_0", new HashMap<String, Object>());
        settings.fragmentEvent("SetPinCodeFragment");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A refused save must show the unsuccessfully_saved toast rather than a success
                // message.
                return context.getString(R.string.unsuccessfully_saved).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        runSync();
        // A sync that the server refuses must leave isSyncComplete false.
        assertFalse(DeviceState.get(context).isSyncComplete);
    }

    @Test
    public void iconsOfSyncedAppsGoUp() throws Exception {
        // The nanoTime suffix makes the package name different in each run, so the whereStartsWith
        // query below finds only this run's icon.
        String fresh = "org.example.icon" + System.nanoTime();
        AppStartTest.installApps(context, fresh);
        signedIn();
        remoteControl(true);
        runSync();
        Intent started;
        Intent icons = null;
        // Drains every service start recorded during the sync and keeps the last one aimed at
        // SyncIcon.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SyncIcon.class.getName().equals(started.getComponent().getClassName())) icons = started;
        }
        assertNotNull(icons);
        // Robolectric does not run the intent service on its own; handleIntent runs its work on
        // this thread before the queries below.
        Robolectric.buildIntentService(SyncIcon.class, icons).create().handleIntent();

        List<ParseObject> uploaded = ParseQuery.getQuery("Icon").whereStartsWith("appName", fresh).find();
        assertEquals(1, uploaded.size());
        assertTrue(uploaded.get(0).getParseFile("file").getData().length > 0);
        // No app is left waiting for an icon check once the upload has finished.
        assertEquals(0, App.getByUncheckedIcon(context).size());
    }

    @Test
    public void pushAsksForSyncAndTokenRefreshLandsInDeviceState() throws Exception {
        signedIn();
        remoteControl(true);
        int before = syncRequests();
        new PushReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE"));
        // One push message must add exactly one sync request and set the stored REQUEST_SYNC flag.
        assertEquals(before + 1, syncRequests());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SyncAdapter.REQUEST_SYNC, false));

        // Seeds both the preference and the in-memory state with the same old token, so any
        // refreshed value is bound to differ from it.
        new Settings_(context).pushToken().put("stale-token");
        DeviceState.getInstance(context).regId = "stale-token";
        // Starts the token-refresh service with flags 0 and start id 1; the new token is stored on
        // another thread, so the wait below polls for it.
        Robolectric.buildService(InstanceIDListenerService.class).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Drops the cached instance, so getInstance reads the stored row each time the
                // condition is checked.
                DeviceState.reload();
                String regId = DeviceState.getInstance(context).regId;
                return regId != null && !regId.equals("stale-token");
            }
        });
        DeviceState device = DeviceState.getInstance(context);
        // A new token marks the device dirty, which makes the next sync upload it.
        assertTrue(device.isDirty);
        runSync();
        assertEquals(device.regId, serverDevice().getString(DeviceState.ContentDescription.ColumnNames.REG_ID));
    }

    @Test
    public void logoutEndsSessionAndResetsLocalAccount() throws Exception {
        RemoteFragment remote = signedIn();
        remoteControl(true);
        // The token is kept so the end of the test can prove that the server no longer accepts it.
        String session = ParseUser.getCurrentUser().getSessionToken();

        Preference logout = remote.findPreference("account_logout");
        // Calls the click listener directly; the logout only happens after the confirmation dialog
        // it opens is accepted.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return content(settings) instanceof SignInFragment;
            }
        });

        assertNull(ParseUser.getCurrentUser());
        assertNull(AccountsUtils.getInstance(context).getAccount());
        assertEquals(0, syncAccounts().length);
        // Reloads so the checks below read the stored device state, not the instance cached before
        // logout.
        DeviceState.reload();
        assertNull(DeviceState.getInstance(context).objectId);
        assertFalse(DeviceState.getInstance(context).isSyncEnabled);
        try {
            ParseUser.become(session);
            // Thrown inside the try but not caught, because the catch takes only ParseException;
            // it fails the test when become succeeds.
            throw new AssertionError("session still valid");
        } catch (ParseException e) {
            assertEquals(ParseException.INVALID_SESSION_TOKEN, e.getCode());
        }
    }

    @Test
    public void analyticsGoToTheSettingEndpointsAndParamsAreStoredOnTheUser() throws Exception {
        MPConfig config = MPConfig.getInstance(context);
        // The Mixpanel endpoints come from the app's string resources and are checked before any
        // sign-in.
        assertEquals(context.getString(R.string.mixpanel_events_url), config.getEventsEndpoint());
        assertEquals(context.getString(R.string.mixpanel_people_url), config.getPeopleEndpoint());
        assertEquals(context.getString(R.string.mixpanel_decide_url), config.getDecideEndpoint());

        signedIn();
        ParseUser user = ParseUser.getCurrentUser();
        // fetch pulls the user's server copy, where sign-in stored the analyticsParams object.
        user.fetch();
        assertTrue(user.getJSONObject("analyticsParams").has("ab"));
    }
}
