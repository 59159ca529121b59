/*
 * Drives the settings activity under Robolectric to check the premium screen, the buy buttons, the
 * premium check run when settings opens, and restore. Each test builds SettingsActivity_ through
 * openSettings and drains the main looper. Purchase and server answers come from background work,
 * so the tests poll with waitUntil or waitForServerCheck. Premium cases are set up by writing
 * TrialPref_ and UnlimitedPref_ directly, or by payFor. payFor adds an owned purchase to
 * IabHelper's static list and creates a matching server row through backend, then keeps the row's
 * objectId in paidObjectId for the @After cleanup.
 */
package com.dalbevel.kidslauncher.dexprotected.premium.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DatabaseHelper;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_;
import com.dalbevel.kidslauncher.dexprotected.prefs.UnlimitedPref_;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity_;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.TimeLimitsFragment;
import com.dalbevel.kidslauncher.dexprotected.utils.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Premium from the settings screens (reached after the parent's PIN): the premium screen, buying
 * through the billing stand-in (unpaid; this test class, in the stand-in's package, is the only
 * code that makes a purchase paid), the premium checks run at the start of settings, and restore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PremiumTest {

    /**
     * Application context shared by the preference objects, resource lookups and the database
     * helper in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * objectId of the server row that payFor created; it stays null when a test paid for nothing,
     * so unpay then sends no DELETE.
     */
    private String paidObjectId;

    /**
     * JUnit runs this after every test, pass or fail, so the paid row created by payFor does not
     * outlive the test that made it.
     */
    @After
    public void unpay() throws Exception {
        if (paidObjectId != null) {
            backend("DELETE", "classes/StandInPaidPurchase/" + paidObjectId, null);
        }
    }

    @Test
    public void premiumScreenShowsFallbackPricesAndTitle() throws Exception {
        SettingsActivity_ settings = openSettings();
        // The returned view is the root of the premium screen, so every later findViewById looks
        // across the whole shown screen.
        View screen = openPremiumScreen(settings);

        assertEquals(context.getString(R.string.premium_title), text(screen, R.id.premium_title));
        // Each buy button's text is a fixed prefix followed by the default price string from
        // resources.
        assertEquals("Monthly: " + context.getString(R.string.monthly_price_default),
                text(screen, R.id.buy_monthly_subscription));
        assertEquals("Yearly: " + context.getString(R.string.annual_price_default),
                text(screen, R.id.buy_annual_subscription));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.subscription_restore).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.premium_review).getVisibility());
        // With no trial and no paid unlock, the drawer's premium item ends with the expired label.
        assertTrue(((TextView) settings.findViewById(R.id.menu_premium)).getText().toString()
                .endsWith(context.getString(R.string.menu_premium_expired)));

        // The one-day trial the share flow grants counts as premium: the title tells the days left.
        TrialPref_ trial = new TrialPref_(context);
        // 86400000 ms is 24 hours, so the trial ends one day from now.
        trial.oneDayTrialEndTime().put(System.currentTimeMillis() + 86400000L);
        trial.isOneDayTrialEnabled().put(true);
        // A new activity is opened so that its premium check sees the trial that was just stored.
        settings = openSettings();
        screen = openPremiumScreen(settings);
        // The expected title uses the helper's own day count, so the assert holds however the
        // remaining 24 hours round to days.
        int days = settings.getPremiumHelper().getDaysLeft();
        assertEquals(context.getResources().getQuantityString(R.plurals.premium_days_left, days, days),
                text(screen, R.id.premium_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.premium_review).getVisibility());
    }

    @Test
    public void buyingStopsAtTheUnpaidGateAndAPaidUnlockOpensTheControls() throws Exception {
        SettingsActivity_ settings = openSettings();
        View screen = openPremiumScreen(settings);

        // Each click is followed by a wait for the logged purchase error that names its sku, so
        // the two flows are checked one after the other.
        screen.findViewById(R.id.buy_monthly_subscription).performClick();
        waitForPurchaseError("monthly_3dollar");
        screen.findViewById(R.id.buy_annual_subscription).performClick();
        waitForPurchaseError("annual_27dollars");

        TimeLimitsFragment limits = openTimeLimits(settings);
        buyButton(limits).performClick();
        // Because the sku is matched with contains, an A/B sku with a prefix, such as
        // 3dollars_unlock_time_limits, also satisfies this wait.
        waitForPurchaseError("dollars_unlock_time_limits"); // of the A/B group
        // The failed purchases leave premium off: the buy row is still there and the title is
        // unchanged.
        assertFalse(settings.getPremiumHelper().isPremium());
        assertNotNull(limits.findPreference("limits_buy_premium"));
        assertEquals(context.getString(R.string.premium_title),
                text(openPremiumScreen(settings), R.id.premium_title));

        // The test pays for the unlock: the billing inventory owns it and the server knows it.
        final String orderId = "GPA.test-" + UUID.randomUUID();
        payFor("3dollars_unlock_time_limits", orderId);
        // The time limits screen is opened again so its buy row is built after the purchase became
        // owned.
        limits = openTimeLimits(settings);
        buyButton(limits).performClick();
        final UnlimitedPref_ unlimited = new UnlimitedPref_(context);
        // The unlock counts as stored only once UnlimitedPref_ holds this order id; an id from
        // another run would not match.
        waitUntil("the unlock is stored", new Callable<Boolean>() {
            public Boolean call() {
                return orderId.equals(unlimited.orderId().get());
            }
        });
        assertTrue(unlimited.isPremium().get());
        assertTrue(settings.getPremiumHelper().isPremium());
        // Once premium is on, the time limits screen drops its buy row.
        assertNull(limits.findPreference("limits_buy_premium"));
    }

    @Test
    public void checksSwitchPremiumFunctionsOffAndALaterPositiveAnswerRestoresThem() throws Exception {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Both columns are set to 1 first, so a later reading of "0,0" can only come from the
        // premium check clearing them.
        db.execSQL("UPDATE device SET is_weekday_allowed = ?, weekday_can_run = ?", new Object[]{1, 1});
        // reload makes DeviceState pick up the row that was changed directly in the database.
        DeviceState.reload();
        TrialPref_ trial = new TrialPref_(context);
        trial.isOneDayTrialEnabled().put(true);
        // The trial ended one second ago, so it is expired when settings opens.
        trial.oneDayTrialEndTime().put(System.currentTimeMillis() - 1000);
        AccountsUtils.getInstance(context).setAccount("parent@example.com");

        // The expired one-day trial and the server's negative answer switch the functions off.
        SettingsActivity_ settings = openSettings();
        waitForServerCheck();
        assertFalse(trial.isOneDayTrialEnabled().get());
        // deviceLimits returns "is_weekday_allowed,weekday_can_run"; "0,0" shows that both flags
        // set to 1 above were switched off.
        assertEquals("0,0", deviceLimits());
        assertFalse(settings.getPremiumHelper().isPremium());

        // A paid unlock stored as SavePremiumTask stores it: the next check answers positive.
        UnlimitedPref_ unlimited = new UnlimitedPref_(context);
        // The preferences are written directly, and no purchase flow runs.
        unlimited.orderId().put("GPA.earlier-unlock");
        unlimited.isPremium().put(true);
        settings = openSettings();
        waitForServerCheck();
        // Both flags are back at 1 once the check answers positive.
        assertEquals("1,1", deviceLimits());
        assertTrue(settings.getPremiumHelper().isPremium());
    }

    @Test
    public void restoreWithNothingBoughtChangesNothing() throws Exception {
        SettingsActivity_ settings = openSettings();
        View screen = openPremiumScreen(settings);

        // The restore answer arrives as a toast, so the wait polls until any toast has been shown.
        screen.findViewById(R.id.subscription_restore).performClick();
        waitUntil("the restore answer", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(context.getString(R.string.you_have_no_premium), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.getPremiumHelper().isPremium());
        // Restore stored no premium preferences, and the title still shows no premium.
        assertFalse(settings.getPremiumHelper().hasPremiumPrefs());
        assertEquals(context.getString(R.string.premium_title), text(screen, R.id.premium_title));
    }

    private SettingsActivity_ openSettings() {
        // setup() takes the activity through create, start and resume without the PIN screen. The
        // idle() call then runs the work those callbacks posted.
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        idle();
        return settings;
    }

    private static View openPremiumScreen(SettingsActivity_ settings) {
        // Clicks the drawer item and drains the looper so the fragment transaction has run before
        // the title is looked up.
        settings.findViewById(R.id.menu_premium).performClick();
        idle();
        return settings.findViewById(R.id.premium_title).getRootView();
    }

    private static TimeLimitsFragment openTimeLimits(SettingsActivity_ settings) {
        settings.findViewById(R.id.menu_times_limits).performClick();
        idle();
        // The screen that the drawer shows is the fragment in the mdContent container.
        return (TimeLimitsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.mdContent);
    }

    /** The buy button the time limits screen shows while there is no premium. */
    private static View buyButton(TimeLimitsFragment limits) {
        Preference buy = limits.findPreference("limits_buy_premium");
        // getView with no view to reuse inflates the preference's row. Because findPreference
        // returns null once the buy row is removed, this helper only works while premium is off.
        return buy.getView(null, (ViewGroup) limits.getView());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The stand-in store fails every purchase flow; PremiumHelper logs it, ending in the sku. */
    private static void waitForPurchaseError(final String sku) throws Exception {
        // Every poll scans all PREMIUM log lines. The space after the sku keeps "monthly_3dollar"
        // from matching a line for a longer sku such as "monthly_3dollars".
        waitUntil("the purchase flow of " + sku, new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PREMIUM")) {
                    if (item.msg.startsWith("Error purchasing") && item.msg.contains(sku + " ")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** isParsePremium answers in the background; let it run and its answer reach the screen. */
    private static void waitForServerCheck() throws Exception {
        // This is a fixed wait of 100 rounds, each a 20 ms sleep and a looper drain, about two
        // seconds in all. It has no early exit, so callers assert only afterwards.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private String deviceLimits() {
        // Reads the first row of the device table and returns its two flags as "a,b", for example
        // "1,1".
        Cursor c = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT is_weekday_allowed, weekday_can_run FROM device", null);
        c.moveToFirst();
        String limits = c.getInt(0) + "," + c.getInt(1);
        c.close();
        return limits;
    }

    /** Makes a purchase paid: owned in the stand-in store and registered with the master key. */
    private void payFor(String sku, String orderId) throws Exception {
        // The same token string goes into the owned purchase and the server row, so both name one
        // purchase.
        JSONObject purchase = new JSONObject().put("orderId", orderId).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", "token-" + orderId);
        // The add takes the list's own monitor, the same lock that every synchronized user of this
        // static list takes.
        synchronized (IabHelper.sOwnedPurchases) {
            IabHelper.sOwnedPurchases.add(new Purchase("inapp", purchase.toString(), "test"));
        }
        JSONObject row = new JSONObject().put("orderId", orderId).put("productId", sku)
                .put("token", "token-" + orderId).put("ACL", new JSONObject());
        // The objectId from the POST answer is kept so unpay can delete exactly this row.
        paidObjectId = new JSONObject(backend("POST", "classes/StandInPaidPurchase", row.toString()))
                .getString("objectId");
    }

    private String backend(String method, String path, String body) throws Exception {
        // The MASTER_KEY environment variable is used when set; otherwise the fixed literal is
        // used.
        String masterKey = System.getenv("MASTER_KEY") != null ? System.getenv("MASTER_KEY") : "stand-in-master-key";
        HttpURLConnection conn = (HttpURLConnection) new URL(
                context.getString(R.string.parse_server_url) + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("X-Parse-Application-Id", Constants.PARSE_APP_ID);
        conn.setRequestProperty("X-Parse-Master-Key", masterKey);
        // Only requests that have a body send a JSON content type and open the output stream; the
        // DELETE sends neither.
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // Integer division maps every 2xx status to 2, for example 201 / 100 = 2. Any other status
        // fails the test, with the method and path as the message.
        assertEquals(method + " " + path, 2, conn.getResponseCode() / 100);
        InputStream in = conn.getInputStream();
        // The \A delimiter makes Scanner return the whole body as one token; an empty body would
        // make next() throw.
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return answer;
    }

    static void idle() {
        // Runs every task queued on the main looper up to now, including results posted from
        // background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Checks before the first sleep, so a condition that already holds returns at once.
        // Otherwise it polls up to 500 times at 20 ms, about ten seconds, and fails with the given
        // description.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
