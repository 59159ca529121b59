package com.dalbevel.kidslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;
import com.dalbevel.kidslauncher.dexprotected.pincode.OAuthGoogleActivity_;
import com.dalbevel.kidslauncher.dexprotected.settings.SettingsActivity_;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.RemoteFragment;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.SignInFragment;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Sign-in from settings against the backend stand-in (stubs/server): Remote without an account
 * shows SignInFragment, Sign in opens the OAuth page, its callback code is swapped for tokens,
 * login_v2 signs the Parse user in and the device state is stored on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class SignInTest {

    /** Idles the main looper until the condition holds (background work ends on it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    public static Fragment content(SettingsActivity_ settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.mdContent);
    }

    /** The callback URL the authorize page redirects to (its Location header, not followed). */
    static String authorize(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location;
    }

    /**
     * Remote in the drawer, Sign in, and the OAuth page: the page's final redirect (to the
     * callback URL, given with the email's code, or as rewritten by pageEnd) goes to the
     * activity's WebViewClient; its result goes back to SignInFragment.
     */
    public static void signIn(SettingsActivity_ settings, String email, boolean badCode) throws Exception {
        settings.findViewById(R.id.menu_remote).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment signIn = content(settings);
        assertTrue(signIn instanceof SignInFragment);
        signIn.getView().findViewById(R.id.sign_in_sign_in).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(OAuthGoogleActivity_.class.getName(), started.getComponent().getClassName());

        OAuthGoogleActivity_ oauth = Robolectric.buildActivity(OAuthGoogleActivity_.class, started).setup().get();
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(settings.getString(R.string.google_oauth_url)));
        String callback = authorize(page + "&login_hint=" + email);
        if (badCode) callback = callback.replaceFirst("code=[^&]*", "code=not-issued");
        shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
        assertTrue(oauth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        shadowOf(settings).receiveResult(started, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
    }

    public static String newEmail() {
        return "parent" + System.nanoTime() + "@example.test";
    }

    @Test
    public void signInFromRemoteLogsInKeepsAccountAndStoresDevice() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        String email = newEmail();

        signIn(settings, email, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return content(settings) instanceof RemoteFragment;
            }
        });

        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertEquals(email, AccountsUtils.getInstance(context).getAccount());
        assertNotNull(AccountsUtils.getInstance(context).getRefreshToken());
        DeviceState device = DeviceState.getInstance(context);
        assertNotNull(device.objectId);
        ParseObject stored = ParseQuery.getQuery("DeviceState_2").get(device.objectId);
        assertEquals(Utils.getUniqueId(context), stored.getString(DeviceState.KEY_DEVICE_ID));
        // Remote control is off, so no sync account is made.
        assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
    }

    /** Signs in from settings and returns the settings once the remote screen shows. */
    static SettingsActivity_ signedIn() throws Exception {
        final SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        signIn(settings, newEmail(), false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return content(settings) instanceof RemoteFragment;
            }
        });
        return settings;
    }

    @Test
    public void expiredTokenOfEarlierSignInIsRefreshedWhenHomeStarts() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        signedIn();
        // A device from an earlier version: PIN and account kept, expired token, no device record.
        AccountsUtils.getInstance(context).setToken("ya29.expired");
        DeviceState device = DeviceState.getInstance(context);
        final String first = device.objectId;
        device.objectId = null;
        device.pinCode = "1234";
        device.saveSync(context);

        // The home screen signs in again with a refreshed token and stores a new device record.
        // The stored row is read: the cached state may be one the screen read before the login.
        Robolectric.buildActivity(MainActivity_.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String id = DeviceState.get(context).objectId;
                return id != null && !id.equals(first);
            }
        });
        assertFalse("ya29.expired".equals(AccountsUtils.getInstance(context).getToken()));
    }

    @Test
    public void deviceIdSentAtSignInStaysWhenPhoneStatePermissionGoes() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSimSerialNumber("8901410321111851072");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        signedIn();
        String sent = ParseQuery.getQuery("DeviceState_2").get(DeviceState.getInstance(context).objectId)
                .getString(DeviceState.KEY_DEVICE_ID);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(sent, Utils.getUniqueId(context));
    }

    @Test
    public void badCodeEndsInErrorDialogAndSignInStays() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();

        signIn(settings, newEmail(), true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.send_error_to_developer), shadowOf(dialog).getMessage().toString());
        assertNull(ParseUser.getCurrentUser());
        assertNull(AccountsUtils.getInstance(context).getAccount());
        assertTrue(content(settings) instanceof SignInFragment);
        assertEquals(View.VISIBLE, content(settings).getView().findViewById(R.id.sign_in_sign_in).getVisibility());
    }
}
