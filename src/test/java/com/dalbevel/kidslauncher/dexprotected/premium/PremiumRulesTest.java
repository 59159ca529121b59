/*
 * These tests check premium decisions at two levels. Some build Premium objects directly to test
 * the signature check and the type chosen by paid period. Others seed the premium or trial
 * preferences and then start SettingsActivity_, whose start runs the premium checks, and read the
 * result from its PremiumHelper. The database test sets rows by SQL and calls DatabaseHelper's
 * static switch-off and restore. settle gives background check work time to finish before
 * asserting.
 */
package com.dalbevel.kidslauncher.dexprotected.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dalbevel.kidslauncher.content.DatabaseHelper;
import com.dalbevel.kidslauncher.dexprotected.prefs.TrialPref_;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules premium rests on: the signed premium record, the premium type by paid period, the
 * one-day trial expiry, and switching the premium functions off and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PremiumRulesTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aRecordWithoutTheServerSignatureGivesNoPremium() throws Exception {
        long now = System.currentTimeMillis();
        // A year-long annual record with a made-up order id and a signature the server never made.
        JSONArray message = new JSONArray().put(now + 365 * DAY).put("device").put("parent@example.com")
                .put(now).put("GPA.forged").put(PremiumHelper.SKU_PREMIUM_ANNUAL27);
        Premium premium = new Premium(message.toString(), "00ff00ff");
        // The signature check fails, so no end time is taken from the message and the type is
        // free.
        assertNull(premium.untilTime);
        assertEquals(Premium.Type.free, premium.getPremiumType());

        // The same record written into the premium prefs is refused by the local check at start.
        JSONObject record = new JSONObject().put("message", message).put("hex_signature", "00ff00ff");
        // Stored encrypted by SecurityUtils, as premium prefs are, so only the signature is wrong.
        context.getSharedPreferences(PremiumHelper.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PremiumHelper.PREFS_PREM, SecurityUtils.encrypt(record.toString())).commit();
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        // The checks run partly off the main thread, so results are read only after settle.
        settle();
        assertFalse(settings.getPremiumHelper().isSubscriptionPremium());
        assertFalse(settings.getPremiumHelper().isPremium());
    }

    @Test
    public void premiumTypeFollowsThePaidPeriod() {
        // Worked thresholds: an until time of null or -1 gives free, and a purchase time of 0
        // gives free. A paid period of 9 days gives trial, 10 to 39 days give monthly, and 40 days
        // gives annual.
        long bought = 1500000000000L;
        assertEquals(Premium.Type.free, type(null, bought));
        assertEquals(Premium.Type.free, type(-1L, bought));
        assertEquals(Premium.Type.free, type(bought + 30 * DAY, 0L));
        assertEquals(Premium.Type.trial, type(bought + 9 * DAY, bought));
        assertEquals(Premium.Type.monthly, type(bought + 10 * DAY, bought));
        assertEquals(Premium.Type.monthly, type(bought + 39 * DAY, bought));
        assertEquals(Premium.Type.annual, type(bought + 40 * DAY, bought));
    }

    @Test
    public void oneDayTrialLastsUntilItsEndTime() {
        TrialPref_ trial = new TrialPref_(context);
        trial.isOneDayTrialEnabled().put(true);
        // The end time is a day ahead, so the trial counts as premium at start.
        trial.oneDayTrialEndTime().put(System.currentTimeMillis() + DAY);
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        settle();
        assertTrue(trial.isOneDayTrialEnabled().get());
        assertTrue(settings.getPremiumHelper().isPremium());

        // Enabled with no end time stored, it ends at the next check.
        trial.oneDayTrialEndTime().remove();
        // checkPremium is called directly to run the check again on the same activity.
        settings.checkPremium();
        assertFalse(trial.isOneDayTrialEnabled().get());
        assertFalse(settings.getPremiumHelper().isPremium());
    }

    @Test
    public void premiumFunctionsGoOffAndComeBackAsTheyWere() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Both tables start with everything allowed and is_dirty at 0, so the switch-off's changes
        // show.
        db.execSQL("UPDATE category_block SET is_weekday_allowed = ?, weekend_can_run = ?, is_dirty = ?",
                new Object[]{1, 1, 0});
        db.execSQL("UPDATE device SET weekday_can_run = ?, is_sync_enabled = ?, is_dirty = ?",
                new Object[]{1, 1, 0});

        DatabaseHelper.disablePremiumFunctions(context);
        // Switching off zeroes the allowed flags and sets is_dirty to 1.
        assertEquals("0,0,1", row(db, "SELECT is_weekday_allowed, weekend_can_run, is_dirty FROM category_block"));
        assertEquals("0,0,1", row(db, "SELECT weekday_can_run, is_sync_enabled, is_dirty FROM device"));
        // A second switch-off keeps the first copy, not the zeroed values.
        DatabaseHelper.disablePremiumFunctions(context);

        DatabaseHelper.restorePremiumData(context);
        assertEquals("1,1", row(db, "SELECT is_weekday_allowed, weekend_can_run FROM category_block"));
        assertEquals("1,1", row(db, "SELECT weekday_can_run, is_sync_enabled FROM device"));

        // The copy is used once: a later restore leaves the current values alone.
        db.execSQL("UPDATE device SET is_sync_enabled = ?", new Object[]{0});
        DatabaseHelper.restorePremiumData(context);
        assertEquals("0", row(db, "SELECT is_sync_enabled FROM device"));
    }

    private static Premium.Type type(Long untilTime, Long purchaseTime) {
        // Only the two time fields are set; the rest keep their defaults.
        Premium premium = new Premium();
        premium.untilTime = untilTime;
        premium.purchaseTime = purchaseTime;
        return premium.getPremiumType();
    }

    /** The values of the first row, comma separated. */
    private static String row(SQLiteDatabase db, String sql) {
        // Reads only the first row, every column as an int; on an empty result, getInt throws.
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
            values.append(i == 0 ? "" : ",").append(c.getInt(i));
        }
        c.close();
        return values.toString();
    }

    /** Lets the checks started with settings (background work included) finish. */
    private static void settle() {
        // 50 rounds of idling plus 20 ms sleeps, about 1 s, so tasks posted back by background
        // work run on the main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
