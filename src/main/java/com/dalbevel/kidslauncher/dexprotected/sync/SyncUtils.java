package com.dalbevel.kidslauncher.dexprotected.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.auth.AccountsUtils;

/**
 * The sync account (of this app's own account type) that lets the system run SyncAdapter for the
 * provider's authority. It exists only while remote control (DeviceState.isSyncEnabled) is on.
 */
public class SyncUtils {

    /**
     * Periodic sync every 10 minutes, in seconds.
     */
    private static final long SYNC_FREQUENCY = 600;

    /**
     * Adds the account when remote control is on and there is none yet: syncable for the
     * provider, synced automatically and every SYNC_FREQUENCY seconds, and synced once at once.
     * With remote control off it does nothing.
     */
    public static void CreateSyncAccount(Context context) {
        DeviceState deviceState = DeviceState.getInstance(context);
        if (deviceState == null || !deviceState.isSyncEnabled) {
            return;
        }
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager.getAccountsByType(context.getString(R.string.account_type)).length > 0) {
            return;
        }
        Account account = new Account(getAccountName(context), context.getString(R.string.account_type));
        String authority = context.getString(R.string.sync_content_provider);
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
            ContentResolver.addPeriodicSync(account, authority, new Bundle(), SYNC_FREQUENCY);
            TriggerRefresh(context);
        }
    }

    /**
     * Removes every account of this app's type, which ends its syncs.
     */
    public static void DeleteSyncAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(context.getString(R.string.account_type))) {
            accountManager.removeAccountExplicitly(account);
        }
    }

    /**
     * Asks for a manual, expedited sync on the app's account. Without an account nothing runs.
     */
    public static void TriggerRefresh(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
        if (accounts.length > 0) {
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(accounts[0], context.getString(R.string.sync_content_provider), extras);
        }
    }

    /**
     * The signed-in email, or the app's name before anyone has signed in.
     */
    private static String getAccountName(Context context) {
        String name = AccountsUtils.getInstance(context).getAccount();
        return name != null ? name : context.getString(R.string.app_name);
    }
}
