/*
 * These tests check the rules behind the PIN gate, using PinGateTest's helpers. Each test seeds
 * the device row, the default preferences or the location table, opens the gate or the set-PIN
 * screen, and reads back field errors, dialog messages or provider rows. An error set by one click
 * stays on its field until cleared, so tests clear errors between tries.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode;

import static com.dalbevel.kidslauncher.dexprotected.pincode.PinGateTest.context;
import static com.dalbevel.kidslauncher.dexprotected.pincode.PinGateTest.deviceRow;
import static com.dalbevel.kidslauncher.dexprotected.pincode.PinGateTest.edit;
import static com.dalbevel.kidslauncher.dexprotected.pincode.PinGateTest.openGate;
import static com.dalbevel.kidslauncher.dexprotected.pincode.PinGateTest.restoreDialog;
import static com.dalbevel.kidslauncher.dexprotected.pincode.PinGateTest.shown;
import static com.dalbevel.kidslauncher.dexprotected.pincode.PinGateTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.Location;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetPinCodeFragment_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the PIN gate rests on: PIN lengths and equality, the restore window, its errors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PinRulesTest {

    /**
     * Returns null when the field has no error, so assertNull can test for its absence.
     */
    static String error(EditText field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void newPinNeedsSixDigitsTwiceAndEqual() {
        SetPinCodeActivity_ set = Robolectric.buildActivity(SetPinCodeActivity_.class).setup().get();
        Fragment step = shown(set);
        EditText pin = edit(step, R.id.pinCodeEditText);
        EditText repeat = edit(step, R.id.pinCodeRepeatEditText);
        View next = step.getView().findViewById(R.id.continueButton);

        // With both fields empty, both are flagged.
        next.performClick();
        assertEquals(set.getString(R.string.pin_code_error_empty), error(pin));
        assertEquals(set.getString(R.string.pin_code_error_empty), error(repeat));

        pin.setText("12345");
        repeat.setText("123456");
        // Errors from the last click stay on the fields. Without clearing them, the assertNull on
        // repeat would see the old empty error.
        pin.setError(null);
        repeat.setError(null);
        next.performClick();
        // Five digits against six: only the first field gets the length error, and the repeat is
        // not flagged.
        assertEquals(set.getString(R.string.pin_code_error_length), error(pin));
        assertNull(error(repeat));

        pin.setText("123456");
        repeat.setText("123465");
        // Only pin is cleared, because repeat got no error on the last click.
        pin.setError(null);
        next.performClick();
        assertNull(error(pin));
        // Six digits in each field but unequal: the not-equal error goes on repeat, and the step
        // does not advance.
        assertEquals(set.getString(R.string.pin_code_error_not_equal), error(repeat));
        assertTrue(shown(set) instanceof SetPinCodeFragment_);
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    @Test
    public void wrongPinIsFlaggedOnlyAtFullLength() {
        deviceRow("123456", "Rex", false);
        PinCodeActivity_ gate = openGate();
        EditText pin = edit(shown(gate), R.id.pinCodeEditText);
        // Five digits is short of full length, so no wrong-PIN error yet; the sixth digit triggers
        // it.
        pin.setText("12345");
        assertNull(error(pin));
        pin.setText("123457");
        assertEquals(gate.getString(R.string.pin_code_error_wrong), error(pin));
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void restoreByEmailAtMostOnceIn15Minutes() {
        deviceRow("123456", "", false);
        AccountsUtils.getInstance(context()).setAccount("parent@example.org");
        PinCodeActivity_ gate = openGate();
        String blocked = gate.getString(R.string.pin_code_restore_error, "parent@example.org");

        // 14 minutes ago is inside the window: the blocked message shows and the negative button
        // is hidden.
        setRestoreTime(System.currentTimeMillis() - 14 * 60 * 1000);
        AlertDialog dialog = restoreDialog(gate);
        assertEquals(blocked, shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        dialog.dismiss();

        // 15 minutes and 1 s ago is just outside the window, so the normal restore message shows.
        setRestoreTime(System.currentTimeMillis() - 15 * 60 * 1000 - 1000);
        dialog = restoreDialog(gate);
        assertEquals(gate.getString(R.string.pin_code_restore_message, "parent@example.org"),
                shadowOf(dialog).getMessage().toString());
    }

    static void setRestoreTime(long time) {
        // commit writes at once, so the gate reads the new time on the next click.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong("restore_time", time).commit();
    }

    @Test
    public void failedRestoreMailCanBeRetriedAtOnce() throws Exception {
        deviceRow("123456", "", false);
        // With no account, sending fails and the connection error toast is shown.
        AccountsUtils.getInstance(context()).clearAccount();
        PinCodeActivity_ gate = openGate();

        restoreDialog(gate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(gate.getString(R.string.internet_connection_error));
        // A failed send leaves no restore PIN.
        assertEquals("", gate.getRestorePinCode());

        AlertDialog retry = restoreDialog(gate);
        // The negative button is visible again, unlike the blocked dialog above, so a failed send
        // opens no waiting window.
        assertEquals(View.VISIBLE, retry.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void openingTheGateDropsLocationsOlderThanADay() throws Exception {
        long now = System.currentTimeMillis();
        // One fix is 25 hours old and one is 1 hour old, on either side of the one-day cut.
        long[] times = {now - 25 * 3600 * 1000L, now - 3600 * 1000L};
        for (long time : times) {
            android.location.Location fix = new android.location.Location("gps");
            fix.setTime(time);
            context().getContentResolver().insert(Location.ContentDescription.CONTENT_URI,
                    new Location(fix).toContentValues());
        }
        deviceRow("123456", "Rex", false);
        openGate();

        // -1 marks a count not yet taken. Polling runs up to 100 times, 20 ms apart, because
        // pruning does not finish within openGate; it stops once the old row is gone.
        int[] left = {-1, -1};
        for (int i = 0; i < 100 && left[0] != 0; i++) {
            Thread.sleep(20);
            for (int t = 0; t < times.length; t++) {
                Cursor cursor = context().getContentResolver().query(Location.ContentDescription.CONTENT_URI,
                        null, "time=?", new String[]{Long.toString(times[t])}, null);
                left[t] = cursor.getCount();
                cursor.close();
            }
        }
        // The day-old fix is dropped and the recent one is kept.
        assertEquals(0, left[0]);
        assertEquals(1, left[1]);
    }
}
