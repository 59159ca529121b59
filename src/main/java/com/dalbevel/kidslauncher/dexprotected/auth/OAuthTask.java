/*
 * Signs a user in with Google OAuth and then with the app's Parse backend, on a background loader
 * shown behind a progress dialog. loadInBackground gets or checks a Google access token and the
 * account email, then calls parseLogin, which logs into Parse and registers the device. After that
 * it stores any premium data the server returned and registers for push. Each step reports through
 * EXTRA_RESULT in one shared Bundle, and checkArgs stops the chain at the first error. Static
 * state blocks overlapping runs and holds the Activity that later steps need.
 */
package com.dalbevel.kidslauncher.dexprotected.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.Application;
import com.dalbevel.kidslauncher.dexprotected.prefs.UnlimitedPref_;
import com.dalbevel.kidslauncher.dexprotected.premium.Premium;
import com.dalbevel.kidslauncher.dexprotected.premium.PremiumHelper;
import com.dalbevel.kidslauncher.dexprotected.sync.ParseParams;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil;
import com.dalbevel.kidslauncher.dexprotected.utils.analytics.AnalyticsUtil_;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTask extends AbstractTaskLoader {

    /**
     * Parse error code that parseLogin treats as a dead token.
     */
    public static final int DEAD_TOKEN = 112;
    /**
     * Values of EXTRA_RESULT. STATUS_OK means success and STATUS_ERROR means a failed Parse login.
     * STATUS_ERROR_SEND covers no network, HTTP or reply-parsing failures, and a caller account
     * that does not match the token.
     */
    public static final String STATUS_OK = "ok";
    public static final String STATUS_ERROR_SEND = "error_send";
    public static final String STATUS_ERROR = "error";
    public static final String DISTINCT_ID = "distinctId";
    public static final String ANALYTICS_PARAMS = "analyticsParams";
    public static final String EXTRA_ACCOUNT_NAME = "account_name";
    public static final String STATUS_OLD_SERVICE = "old_service";
    private static final String IS_NEW = "isNew";
    /**
     * Charset for the form body bytes, also declared in the request headers.
     */
    private static String CHARSET = "UTF-8";

    /**
     * Class-wide guard: execute ignores calls while a sign-in runs, and each return from
     * loadInBackground clears it.
     */
    private static boolean sIsLoading;
    /**
     * Activity from the latest execute call. The loader uses it for preferences and push
     * registration, so execute must run before loadInBackground.
     */
    private static AppCompatActivity sActivity;

    static {
        sIsLoading = false;
    }

    /**
     * The caller's Bundle is both input and output: tokens, the account name and EXTRA_RESULT are
     * written into it, and it is returned as the result.
     */
    private Bundle mArguments;

    /**
     * Set at the start of loadInBackground; the private helpers rely on it being set.
     */
    private AccountsUtils mAccountsUtils;

    protected OAuthTask(Context context) {
        super(context);
    }

    static public void execute(AppCompatActivity activity, ITaskLoaderListener taskLoaderListener, Bundle arguments) {
        if (sIsLoading) return;
        sIsLoading = true;
        sActivity = activity;
        OAuthTask loader = new OAuthTask(activity);
        loader.setArguments(arguments);
        new TaskProgressDialogFragment.Builder(activity, loader, activity.getString(R.string.sign_in_dialog_message))
                .setCancelable(false)
                .setTaskLoaderListener(taskLoaderListener)
                .show();
    }

    @Override
    public Bundle getArguments() {
        return mArguments;
    }

    @Override
    public void setArguments(Bundle arguments) {
        this.mArguments = arguments;
    }

    /**
     * Per-instance flag for the re-entry guard in loadInBackground.
     */
    private boolean wasLaunched = false;

    @Override
    public Object loadInBackground() {
        Bundle args = getArguments();
        // A second call on the same instance, such as parseLogin's retry on DEAD_TOKEN, returns
        // args untouched and clears the running flag instead of repeating the sign-in.
        if (wasLaunched) {
            Log.d("OAuthTask", "magic double launch loadInBackground");
            sIsLoading = false;
            return args;
        } else {
            wasLaunched = true;
        }

        mAccountsUtils = AccountsUtils.getInstance(getContext());
        String access_token = null;
        String account_name = null;

        // Clearing the result of an earlier run keeps checkArgs from stopping on a stale error
        // when the same Bundle is reused.
        args.remove(EXTRA_ERROR);
        args.remove(EXTRA_RESULT);
        // With no network, the task fails as a send error before any request is made.
        if (!Utils.isOnline(getContext())) {
            sIsLoading = false;
            args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
            return args;
        }

        // There are two entry modes. Without access_token, getToken exchanges the caller's
        // authorization code for one. With access_token, checkToken validates it, refreshing if
        // needed, and supplies the account email.
        access_token = args.getString("access_token");
        if (access_token == null) {
            args = getToken(args);
            if (checkArgs(args)) {
                sIsLoading = false;
                return args;
            }
            access_token = args.getString("access_token");
        } else {
            account_name = args.getString(EXTRA_ACCOUNT_NAME);
            args = checkToken(args);
            if (checkArgs(args)) {
                sIsLoading = false;
                return args;
            }
            // checkToken has put a refreshed token into args, if it had to refresh.
            access_token = args.getString("access_token");
            // A caller-supplied account must match the email Google reports for the token.
            // checkToken has already overwritten EXTRA_ACCOUNT_NAME with that email.
            if (account_name != null) {
                String eMail = args.getString(EXTRA_ACCOUNT_NAME);
                if (!account_name.equals(eMail)) {
                    args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
                    sIsLoading = false;
                    return args;
                }
            }
        }
        //Получим почту

        if (args.getString(EXTRA_ACCOUNT_NAME) == null) {
            args = getEMail(args);
            if (checkArgs(args)) {
                sIsLoading = false;
                return args;
            }
        }
        //Авторизация на сервере приложения

        args = parseLogin(args, access_token);
        if (checkArgs(args)) {
            sIsLoading = false;
            return args;
        }

        // parseLogin leaves these two keys only for a premium user. When they are absent, local
        // premium state is left as it was.
        String premiumData = args.getString("extra_message");
        String sigValueHex = args.getString("extra_signature");
        if(null!=premiumData) {
            Premium premium = new Premium(premiumData, sigValueHex);
            UnlimitedPref_ unlimitedPref = new UnlimitedPref_(sActivity);
            // Unlimited status is recorded only for a subscription id in UNLIMITED_SKUs with a
            // non-empty order id. That order id is then sent back as orderId on the next
            // parseLogin.
            if (PremiumHelper.UNLIMITED_SKUs.contains(premium.subscriptionId) && !TextUtils.isEmpty(premium.orderId)) {
                unlimitedPref.isPremium().put(true);
                unlimitedPref.orderId().put(premium.orderId);
            }
            SharedPreferences preferences = sActivity.getSharedPreferences("prem_prefs", Context.MODE_PRIVATE);
            // A premium with an expiry time is stored in prem_prefs in the form Premium.toAES
            // produces. A null or -1 untilTime clears the whole prem_prefs file instead.
            if (premium.untilTime != null && premium.untilTime != -1) {
                preferences.edit().putString("premium", premium.toAES()).apply();
            } else {
                preferences.edit().clear().apply();
            }
        }
        // Push registration runs only after a successful login, because every failure path above
        // has already returned.
        Utils.registerPush(sActivity);


        sIsLoading = false;
        return args;
    }

    /**
     * Calls the login_v2 Cloud function with the Google access token and uses the email and
     * password it returns for ParseUser.logIn. It then sets up the analytics profile and creates a
     * fresh device record on the server. EXTRA_RESULT becomes STATUS_OK only if a current Parse
     * user exists at the end.
     */
    private Bundle parseLogin(Bundle args, String access_token) {
        HashMap<String,Object> params = new HashMap<>();
        params.put("token", access_token);
        params.put("cleardata", true);
        params.put("deviceId", Utils.getUniqueId(getContext()));
        params.put("clientPremiumVersion", "2");
        UnlimitedPref_ unlimitedPref = new UnlimitedPref_(sActivity);
        // orderId is included only when UnlimitedPref holds a non-empty one, such as the one
        // loadInBackground saves for an unlimited subscription.
        if (!TextUtils.isEmpty(unlimitedPref.orderId().get())) {
            params.put("orderId", unlimitedPref.orderId().get());
        }
        try {
            HashMap<String, Object> answer = ParseCloud.callFunction("login_v2", params);
            ParseUser.logIn((String) answer.get("email"), (String) answer.get("password"));
            // The signed premium message and its hex signature are copied only when isPremium is
            // true; loadInBackground reads them back from these keys.
            if(answer.get("isPremium")!=null && (boolean)answer.get("isPremium")) {
                args.putString("extra_message", (String) answer.get("message"));
                args.putString("extra_signature", (String) answer.get("sigValueHex"));
            }
            AnalyticsUtil analyticsUtil = AnalyticsUtil_.getInstance_(getContext());
            String email = (String) answer.get("email");
            // A new user gets a fresh analytics profile, whose params are saved on the server
            // through setAnalyticsParams. An existing user's profile is restored from the
            // analyticsParams field of the Parse user.
            if (answer.get(IS_NEW) != null && (boolean) answer.get(IS_NEW)) {
                JSONObject jsonObject = analyticsUtil.setNewUserProfile(email);
                HashMap<String, Object> distinct = new HashMap<>();
                distinct.put(ANALYTICS_PARAMS,jsonObject);
                ParseCloud.callFunction("setAnalyticsParams", ParseParams.of(distinct));
            } else {
                JSONObject jsonObject = ParseUser.getCurrentUser().getJSONObject(ANALYTICS_PARAMS);
                analyticsUtil.setExistingUserProfile(email, jsonObject);
            }

            if (ParseUser.getCurrentUser() != null) {
                DeviceState deviceState = DeviceState.getInstance(getContext());
                // objectId is cleared before conversion and filled from the saved object
                // afterwards, so local device state points at the object this login created. save
                // blocks until the server has stored it.
                deviceState.isDirty = false;
                deviceState.objectId = null;
                ParseObject parseDevice = deviceState.toParseObject(getContext(), null);
                parseDevice.save();
                deviceState.objectId = parseDevice.getObjectId();
                deviceState.saveSync(getContext(), true);
                args.putString(EXTRA_RESULT, STATUS_OK);
            } else {
                args.putString(EXTRA_RESULT, STATUS_ERROR);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            if (e.getCode() == DEAD_TOKEN) {
                args = (Bundle) loadInBackground();
                // That second call returns args as they are (wasLaunched), so the dead token ends
                // here as a Parse failure, not as a login.
                args.putString(EXTRA_RESULT, STATUS_ERROR);
            } else {
                e.printStackTrace();
                args.putString(EXTRA_RESULT, STATUS_ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
        }
        return args;
    }

    /**
     * Returns an unopened connection with form-encoded headers. For isPost it enables output,
     * which makes an HttpURLConnection send a POST once the caller writes the body. The caller
     * then reads the reply through getResponse.
     */
    private static URLConnection getUrlConnection(String urlText, boolean isPost) throws IOException {
        URL url = new URL(urlText);
        URLConnection urlConnection = url.openConnection();

        if (isPost) {
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
        }

        urlConnection.setRequestProperty("Accept-Charset", CHARSET);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + CHARSET);

        return urlConnection;
    }

    /**
     * Lines are joined without separators, which suits JSON bodies. HTTP errors surface as an
     * IOException from getInputStream. The reader is closed on a failed read too.
     */
    private static String getResponse(URLConnection urlConnection) throws IOException {
        //Просто имеем в виду, что если у нас прии этом нет ошибки, то все получилось
        BufferedReader in = new BufferedReader(
                new InputStreamReader(urlConnection.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();

        try {
            while ((inputLine = in.readLine()) != null)
                response.append(inputLine);
        } finally {
            in.close();
        }

        return response.toString();
    }

    /**
     * Exchanges the authorization code for tokens and stores both. A missing code or any failure
     * gives STATUS_ERROR_SEND. A reply without refresh_token (an account that consented before)
     * keeps the stored refresh token.
     */
    private Bundle getToken(Bundle args) {
        try {
            String code = args.getString("extra_google_oauth_code");
            if (code == null) {
                args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
            } else {
                URLConnection urlConnection = getUrlConnection(getContext().getString(R.string.google_token_url), true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("client_id", "YOUR_GOOGLE_CLIENT_ID")
                        .appendQueryParameter("client_secret", "YOUR_GOOGLE_CLIENT_SECRET")
                        .appendQueryParameter("redirect_uri", "http://localhost/oauth2callback")
                        .appendQueryParameter("grant_type", "authorization_code")
                        .appendQueryParameter("code", code);

                String query = builder.build().getEncodedQuery();
                // The body is the URL-encoded query without a leading question mark, written
                // before the reply is read.
                urlConnection.getOutputStream().write(query.getBytes(CHARSET));

                String response = getResponse(urlConnection);

                JSONObject responseJSON = new JSONObject(response);
                // access_token is required in the reply: without it getString throws, and the
                // exchange counts as failed.
                String access_token = responseJSON.getString("access_token");
                mAccountsUtils.setToken(access_token);
                args.putString("access_token", access_token);

                if (responseJSON.has("refresh_token")) {
                    String refresh_token = responseJSON.getString("refresh_token");
                    mAccountsUtils.setRefreshToken(refresh_token);
                }

            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
        }
        return args;
    }

    /**
     * Validates the token against userinfo. A refusal (HTTP 401) or a reply without an email counts
     * as an expired token: it is refreshed once, and the email is fetched with the new token.
     */
    private Bundle checkToken(Bundle args) {
        try {
            String access_token = args.getString("access_token");
            if (access_token == null) {
                args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
            } else {
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("access_token", access_token);

                String query = builder.build().getEncodedQuery();


                // The token is sent in the query string, URL-encoded by Uri.Builder.
                URLConnection urlConnection = getUrlConnection(getContext().getString(R.string.google_userinfo_url) + "?" + query, false);
                // Reading the status first lets a 401 become an empty JSON object, which takes the
                // refresh branch. For that status getResponse would throw an IOException from
                // getInputStream. Other error statuses still throw there and end as
                // STATUS_ERROR_SEND.
                String response = ((HttpURLConnection) urlConnection).getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ?
                        "{}" : getResponse(urlConnection);

                JSONObject responseJSON = new JSONObject(response);
                if (responseJSON.has("email")) {
                    String account_name = responseJSON.getString("email");
                    args.putString(EXTRA_ACCOUNT_NAME, account_name);
                    mAccountsUtils.setAccount(account_name);
                } else {

                    // refreshToken returns null on any failure, which ends this step as a send
                    // error.
                    access_token = refreshToken(mAccountsUtils);
                    if (access_token == null) {
                        args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
                    } else {
                        mAccountsUtils.setToken(access_token);
                        args.putString("access_token", access_token);
                        // getEMail fetches the address with the refreshed token. On failure it
                        // sets STATUS_ERROR_SEND, which loadInBackground checks next.
                        args = getEMail(args);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
        }
        return args;
    }

    /**
     * Reads the account email from Google userinfo using the access token in args, and stores it
     * both in args and in AccountsUtils. Unlike checkToken it does not treat a 401 specially: any
     * HTTP error, or a reply without an email, gives STATUS_ERROR_SEND.
     */
    private Bundle getEMail(Bundle args) {
        try {
            String access_token = args.getString("access_token");
            if (access_token == null) {
                args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
            } else {
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("access_token", access_token);


                String query = builder.build().getEncodedQuery();


                URLConnection urlConnection = getUrlConnection(getContext().getString(R.string.google_userinfo_url) + "?" + query, false);


                String response = getResponse(urlConnection);

                JSONObject responseJSON = new JSONObject(response);
                String account_name = responseJSON.getString("email");
                args.putString(EXTRA_ACCOUNT_NAME, account_name);
                mAccountsUtils.setAccount(account_name);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            args.putString(EXTRA_RESULT, STATUS_ERROR_SEND);
        }
        return args;
    }

    /**
     * True means stop: the Bundle is null, or EXTRA_RESULT holds STATUS_ERROR or
     * STATUS_ERROR_SEND. For example, STATUS_OK or no result at all returns false, and the sign-in
     * continues.
     */
    private boolean checkArgs(Bundle args) {
        if (args != null) {
            String result = args.getString(EXTRA_RESULT);
            return result != null && (STATUS_ERROR_SEND.equals(result) || STATUS_ERROR.equals(result));
        }
        return true;
    }

    /**
     * Trades the stored refresh token for a new access token at the Google token endpoint. It
     * returns that token, or null on any I/O or JSON failure. It does not store the new token;
     * checkToken does that. Being static, it reads the endpoint through Application.getContext().
     */
    public static String refreshToken(AccountsUtils accountsUtils) {
        String res = null;
        try {

            String refresh_token = accountsUtils.getRefreshToken();


            URLConnection urlConnection = getUrlConnection(Application.getContext().getString(R.string.google_token_url), true);


            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("refresh_token", refresh_token)
                    .appendQueryParameter("client_id", "YOUR_GOOGLE_CLIENT_ID")
                    .appendQueryParameter("client_secret", "YOUR_GOOGLE_CLIENT_SECRET")
                    .appendQueryParameter("redirect_uri", "http://localhost/oauth2callback")
                    .appendQueryParameter("grant_type", "refresh_token");
            String query = builder.build().getEncodedQuery();
            urlConnection.getOutputStream().write(query.getBytes(CHARSET));

            String response = getResponse(urlConnection);

            JSONObject responseJSON = new JSONObject(response);
            // getString throws JSONException when the reply has no access_token, so such a reply
            // also yields null.
            res = responseJSON.getString("access_token");

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }


        return res;
    }

}
