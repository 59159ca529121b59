/*
 * Process-wide store for the sign-in state: the access token, the refresh token and the account
 * name, kept in the private SharedPreferences file sign_in_prefs. A single instance is created on
 * the first getInstance call and reused afterwards. Setters write with apply, so later reads see
 * the new value at once while the disk write finishes in the background.
 */
package com.dalbevel.kidslauncher.dexprotected.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountsUtils {

    public static final String TAG = "AccountsUtils";
    public static final String SIGN_IN_PREFS_NAME = "sign_in_prefs";
    public static final String SIGN_IN_PREFS_TOKEN = "token";
    public static final String SIGN_IN_PREFS_REFRESH_TOKEN = "refresh_token";
    public static final String SIGN_IN_PREFS_ACCOUNT = "account";

    private static AccountsUtils instance;


    private SharedPreferences mSharedPreferences;

    private AccountsUtils(Context context) {
        mSharedPreferences = context.getSharedPreferences(SIGN_IN_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AccountsUtils getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to whichever
            // Activity or Service asked first.
            instance = new AccountsUtils(context.getApplicationContext());
        }
        return instance;
    }

    public void setToken(String access_token) {
        mSharedPreferences.edit().putString(SIGN_IN_PREFS_TOKEN, access_token).apply();
    }

    public String getToken() {
        // Null means no token has been stored yet, or clearAccount has run since.
        return mSharedPreferences.getString(SIGN_IN_PREFS_TOKEN, null);
    }

    public void setRefreshToken(String refresh_token) {
        mSharedPreferences.edit().putString(SIGN_IN_PREFS_REFRESH_TOKEN, refresh_token).apply();
    }


    public String getRefreshToken() {
        return mSharedPreferences.getString(SIGN_IN_PREFS_REFRESH_TOKEN, null);
    }

    public void clearAccount() {
        // One edit removes all three keys together.
        mSharedPreferences.edit().remove(SIGN_IN_PREFS_TOKEN).remove(SIGN_IN_PREFS_REFRESH_TOKEN).remove(SIGN_IN_PREFS_ACCOUNT).apply();
    }

    public String getAccount() {
        return mSharedPreferences != null ? mSharedPreferences.getString(SIGN_IN_PREFS_ACCOUNT,null):null;
    }

    public void setAccount(String account) {
        if (mSharedPreferences != null)
            mSharedPreferences.edit().putString(SIGN_IN_PREFS_ACCOUNT,account).apply();
    }
}
