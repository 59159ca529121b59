/*
 * These tests drive the parent's PIN gate through Robolectric activities. Each test writes the
 * device row with deviceRow, builds PinCodeActivity_ or SetPinCodeActivity_, and reads the
 * fragment in the PIN container after idling the main looper. It then types into fields or clicks
 * buttons and checks field errors, the next started activity, toasts and the saved row. Where the
 * app works on other threads, the helpers poll: savedRowWithPin waits for the row, waitForToast
 * waits for the toast, and get reads back the mail a local HTTP endpoint recorded. PinRulesTest
 * imports these static helpers.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalbevel.kidslauncher.AppStartTest;
import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.ChildSettingsFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.PinCodeFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SecretAnswerFragment;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetPinCodeFragment_;
import com.dalbevel.kidslauncher.dexprotected.pincode.fragments.SetSecretAnswerFragment_;
import com.dalbevel.kidslauncher.dexprotected.prefs.KidsInfo_;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity_;
import com.dalbevel.kidslauncher.dexprotected.viewgroup.SetKidsInfoViewGroup_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The parent's PIN gate, each job from PinCodeActivity_ (what the home screen opens), with the
 * device row as input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PinGateTest {

    /**
     * Read anew on each call, because Robolectric makes a new application for each test.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the device row the gate reads: PIN, secret answer, wallpapers permitted. */
    static void deviceRow(String pin, String secret, boolean permitWallpapers) {
        // isDefaultBackground is always set opposite to isPermitWallpapers. For example,
        // deviceRow("", "", false) stores no PIN and keeps the default background, which sends the
        // gate to registration.
        DeviceState device = DeviceState.getInstance(context());
        device.pinCode = pin;
        device.secret = secret;
        device.isPermitWallpapers = permitWallpapers;
        device.isDefaultBackground = !permitWallpapers;
        // saveSync writes at once. reload then makes the gate's next read see this row, not a
        // cached instance.
        device.saveSync(context());
        DeviceState.reload();
    }

    static void idle() {
        // Runs tasks posted to the main looper, such as pending fragment transactions, so later
        // lookups see their result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainActivity activity) {
        idle();
        // Returns null when the container holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.pin_code_fragment_container);
    }

    static PinCodeActivity_ openGate() {
        // setup takes the activity through create, start, resume and visible, so its first
        // fragment is in place.
        return Robolectric.buildActivity(PinCodeActivity_.class).setup().get();
    }

    static void assertStarted(Class<?> cls, android.app.Activity from) {
        // Each call takes the next started intent off the shadow's list and returns null when none
        // is left, so a second check of the same start fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", next);
        // The class names are compared exactly, so the generated underscore subclass must be the
        // one started.
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    static EditText edit(Fragment fragment, int id) {
        // Needs the fragment's view to exist; a view under that id that is not an EditText throws
        // ClassCastException.
        return (EditText) fragment.getView().findViewById(id);
    }

    /** Polls the device row, written on a background thread by save(). */
    static DeviceState savedRowWithPin(String pin) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, for about 2 s. It returns the last row read even
        // when the PIN never matched, so the caller's assertEquals shows the actual value.
        DeviceState row = null;
        for (int i = 0; i < 100; i++) {
            row = DeviceState.get(context());
            if (pin.equals(row.pinCode)) break;
            Thread.sleep(20);
        }
        return row;
    }

    @Test
    public void registrationSetsPinAndAnswerThenOpensSettings() {
        // No PIN and no answer: the device counts as unregistered.
        deviceRow("", "", false);
        MainActivity_ home = AppStartTest.startFromLauncher(context());
        // The menu key on the home screen is what asks for the gate.
        home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Intent gateIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(PinCodeActivity_.class.getName(), gateIntent.getComponent().getClassName());

        // Built from the intent the home screen sent, so the gate sees the same extras.
        PinCodeActivity_ gate = Robolectric.buildActivity(PinCodeActivity_.class, gateIntent).setup().get();
        // With nothing to check, the gate finishes at once and hands over to registration.
        assertTrue(gate.isFinishing());
        Intent registration = shadowOf(gate).getNextStartedActivity();
        assertEquals(SetPinCodeActivity_.class.getName(), registration.getComponent().getClassName());

        SetPinCodeActivity_ set = Robolectric.buildActivity(SetPinCodeActivity_.class, registration).setup().get();
        Fragment pinStep = shown(set);
        assertTrue(pinStep instanceof SetPinCodeFragment_);
        edit(pinStep, R.id.pinCodeEditText).setText("123456");
        edit(pinStep, R.id.pinCodeRepeatEditText).setText("123456");
        pinStep.getView().findViewById(R.id.continueButton).performClick();

        Fragment answerStep = shown(set);
        assertTrue(answerStep instanceof SetSecretAnswerFragment_);
        EditText answer = edit(answerStep, R.id.secretAnswerEditText);
        // Continuing with an empty answer sets the error and stays on the step.
        answerStep.getView().findViewById(R.id.continueButton).performClick();
        assertEquals(set.getString(R.string.pin_code_secret_empty), answer.getError().toString());
        answer.setText("Rex");
        answerStep.getView().findViewById(R.id.continueButton).performClick();

        // Read without polling, so this relies on the answer step having written the row before
        // the click returns.
        DeviceState row = DeviceState.get(context());
        assertEquals("123456", row.pinCode);
        assertEquals("Rex", row.secret);
        assertStarted(SettingsActivity_.class, set);
        assertTrue(set.isFinishing());
    }

    @Test
    public void closeItemLeavesTheLauncher() {
        SetPinCodeActivity_ set = Robolectric.buildActivity(SetPinCodeActivity_.class).setup().get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(set).clickMenuItem(R.id.action_close_app));

        // The most recent start comes first: the home intent, then the home screen told to finish.
        assertTrue(shadowOf(set).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        Intent kill = shadowOf(set).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), kill.getComponent().getClassName());
        assertTrue(kill.getBooleanExtra(com.dalbevel.kidslauncher.dexprotected.MainActivity.KILL_MAIN_ACTIVITY, false));
        assertTrue(set.isFinishing());
        // The home screen component is disabled, so the launcher no longer answers the home
        // intent.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context(), MainActivity_.class)));
    }

    @Test
    public void rightPinOpensSettingsWrongPinIsRefused() {
        deviceRow("123456", "Rex", false);
        PinCodeActivity_ gate = openGate();
        Fragment pinScreen = shown(gate);
        assertTrue(pinScreen instanceof PinCodeFragment);
        EditText pin = edit(pinScreen, R.id.pinCodeEditText);

        // A wrong PIN at full length is flagged as it is typed, with no button pressed, and
        // nothing is started.
        pin.setText("654321");
        assertEquals(gate.getString(R.string.pin_code_error_wrong), pin.getError().toString());
        assertNull(shadowOf(gate).getNextStartedActivity());

        // The right PIN is accepted on typing alone.
        pin.setText("123456");
        assertStarted(SettingsActivity_.class, gate);
        assertTrue(gate.isFinishing());
    }

    @Test
    public void secretAnswerLetsTheParentSetANewPin() throws Exception {
        deviceRow("123456", "Rex", false);
        PinCodeActivity_ gate = openGate();
        // With a secret answer stored, the restore link opens the answer screen instead of the
        // mail dialog used by restoreDialog.
        shown(gate).getView().findViewById(R.id.pin_code_restore).performClick();

        Fragment restore = shown(gate);
        assertTrue(restore instanceof SecretAnswerFragment);
        EditText answer = edit(restore, R.id.pin_code_secret_answer);
        answer.setText("Max");
        restore.getView().findViewById(R.id.pin_code_finish).performClick();
        // A wrong answer sets the error and keeps the restore screen.
        assertEquals(gate.getString(R.string.pin_code_wrong_answer), answer.getError().toString());
        answer.setText("Rex");
        restore.getView().findViewById(R.id.pin_code_finish).performClick();

        Fragment newPin = shown(gate);
        assertTrue(newPin instanceof SetPinCodeFragment_);
        edit(newPin, R.id.pinCodeEditText).setText("222222");
        edit(newPin, R.id.pinCodeRepeatEditText).setText("222222");
        newPin.getView().findViewById(R.id.continueButton).performClick();

        assertStarted(SettingsActivity_.class, gate);
        // Unlike registration, this path writes the row on a background thread, so it is polled.
        assertEquals("222222", savedRowWithPin("222222").pinCode);
    }

    static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body; an empty body throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /** Clicks the restore link (no secret answer) and returns the dialog it shows. */
    static AlertDialog restoreDialog(PinCodeActivity_ gate) {
        shown(gate).getView().findViewById(R.id.pin_code_restore).performClick();
        // The latest alert dialog shown anywhere in this test; the cast assumes the restore link
        // produced it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void waitForToast(String text) throws InterruptedException {
        // Up to 500 tries, 20 ms apart, for about 10 s. The looper is idled on each try so a toast
        // posted from a background thread gets shown. On timeout, the final assert reports the
        // last toast seen.
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailedPinIsAcceptedAndBecomesThePin() throws Exception {
        // An empty secret answer makes restore go by email.
        deviceRow("123456", "", false);
        // nanoTime makes the address unique, so the count of one below is not thrown off by mails
        // to earlier addresses.
        String email = "parent" + System.nanoTime() + "@example.org";
        AccountsUtils.getInstance(context()).setAccount(email);
        PinCodeActivity_ gate = openGate();

        AlertDialog dialog = restoreDialog(gate);
        assertEquals(gate.getString(R.string.pin_code_restore_message, email),
                shadowOf(dialog).getMessage().toString());
        // The positive button sends the restore mail.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(gate.getString(R.string.email_success, email));

        JSONArray mails = new JSONArray(get("http://127.0.0.1:1337/stub/mails?to="
                + URLEncoder.encode(email, "UTF-8")));
        assertEquals(1, mails.length());
        JSONObject mail = mails.getJSONObject(0);
        String sent = mail.getString("pin");
        // The mailed PIN must be exactly six digits; the assert message shows it on failure.
        assertTrue(sent, sent.matches("\\d{6}"));
        assertEquals(java.util.Locale.getDefault().getLanguage(), mail.getString("locale"));
        // The gate holds the same PIN it mailed, to compare against what the parent types.
        assertEquals(sent, gate.getRestorePinCode());

        edit(shown(gate), R.id.pinCodeEditText).setText(sent);
        // Typing the mailed PIN is enough: it is accepted and confirmed by a toast.
        assertEquals(gate.getString(R.string.pincode_changed), ShadowToast.getTextOfLatestToast());
        assertStarted(SettingsActivity_.class, gate);
        // The restore PIN is emptied once used, so it cannot be typed again.
        assertEquals("", gate.getRestorePinCode());
        assertEquals(sent, savedRowWithPin(sent).pinCode);
    }

    @Test
    public void childSettingsChangeWallpaperThenGoOnToThePin() {
        // With wallpapers permitted, the gate opens on the child settings screen, titled as
        // settings.
        deviceRow("123456", "Rex", true);
        PinCodeActivity_ gate = openGate();
        Fragment child = shown(gate);
        assertTrue(child instanceof ChildSettingsFragment);
        Toolbar toolbar = (Toolbar) gate.findViewById(R.id.toolBar);
        assertEquals(gate.getString(R.string.settings), toolbar.getTitle().toString());

        ListView list = (ListView) child.getView().findViewById(android.R.id.list);
        // Item 0 is clicked with a view made by the adapter, and it starts the wallpaper chooser.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chooser = shadowOf(gate).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent wallpaper = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SET_WALLPAPER, wallpaper.getAction());
        // Returning RESULT_OK from the chooser makes the gate restart the home screen with
        // needRestart set.
        shadowOf(gate).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        Intent restart = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("needRestart", false));

        // The parent settings item switches to the PIN screen and changes the toolbar title.
        assertTrue(shadowOf(gate).clickMenuItem(R.id.parent_settings));
        assertTrue(shown(gate) instanceof PinCodeFragment);
        assertEquals(gate.getString(R.string.login_as_parent), toolbar.getTitle().toString());
    }

    @Test
    public void settingsAsksForKidsInfoUntilItIsGiven() {
        deviceRow("123456", "Rex", false);
        // Settings is built directly, without the gate, and with no kids info stored it shows the
        // info dialog.
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        SetKidsInfoViewGroup_ info = (SetKidsInfoViewGroup_) shadowOf(dialog).getView();
        View finish = info.findViewById(R.id.finishButton);
        Spinner year = (Spinner) info.findViewById(R.id.birthdaySpinner);
        Spinner gender = (Spinner) info.findViewById(R.id.genderSpinner);

        // A birth year alone leaves Finish disabled. The looper is idled after each selection so
        // spinner listeners run before the check.
        year.setSelection(3);
        idle();
        assertFalse(finish.isEnabled());
        // Gender index 2 is the girl entry, as the stored value checked below shows; with both
        // set, Finish is enabled.
        gender.setSelection(2);
        idle();
        assertTrue(finish.isEnabled());
        finish.performClick();

        assertFalse(dialog.isShowing());
        // Reads back the preferences the dialog saved.
        KidsInfo_ kidsInfo = new KidsInfo_(settings);
        assertEquals(year.getSelectedItem().toString(), kidsInfo.Birthday().get());
        assertEquals(settings.getString(R.string.gender_girl), kidsInfo.Gender().get());

        // Reset, so the first activity's dialog is not returned as the latest one.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(SettingsActivity_.class).setup();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // This passes when no dialog is shown, or when the dialog is not the kids info form.
        assertTrue(again == null || !(shadowOf(again).getView() instanceof SetKidsInfoViewGroup_));
    }
}
