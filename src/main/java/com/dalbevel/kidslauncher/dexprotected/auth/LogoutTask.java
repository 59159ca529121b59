/*
 * Signs the device out in the background. It calls the logout_v2_0 Parse Cloud function with the
 * device id and then resets the locally stored account data of App, DeviceState and CategoryBlock.
 * execute starts the task behind a non-cancelable progress dialog. The returned arguments Bundle
 * carries EXTRA_RESULT set to true or false.
 */
package com.dalbevel.kidslauncher.dexprotected.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.App;
import com.dalbevel.kidslauncher.content.CategoryBlock;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class LogoutTask extends AbstractTaskLoader {

    /**
     * Shared by all instances: while a logout runs, further execute calls return without doing
     * anything. loadInBackground clears the flag on both success and Parse failure.
     */
    private static boolean mIsLoading;

    static {
        mIsLoading = false;
    }

    private Bundle arguments;

    static public void execute(AppCompatActivity activity, ITaskLoaderListener taskLoaderListener, Bundle arguments) {
        if (mIsLoading) return;
        mIsLoading = true;
        LogoutTask loader = new LogoutTask(activity);
        loader.setArguments(arguments);
        new TaskProgressDialogFragment.Builder(activity, loader, activity.getString(R.string.sign_in_dialog_message))
                .setCancelable(false)
                .setTaskLoaderListener(taskLoaderListener)
                .show();
    }

    protected LogoutTask(Context context) {
        super(context);
    }

    @Override
    public Bundle getArguments() {
        return arguments;
    }

    @Override
    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    @Override
    public Object loadInBackground() {
        Bundle args = getArguments();
        // Callers may preset EXTRA_TYPE; otherwise TYPE_LOGOUT is filled in.
        if (args.get(EXTRA_TYPE) == null) {
            args.putInt(EXTRA_TYPE, TYPE_LOGOUT);
        }
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("deviceId", Utils.getUniqueId(getContext()));
            ParseCloud.callFunction("logout_v2_0", params);
            // Local resets run only after the server call succeeds; a ParseException skips them
            // and leaves local data as it was.
            App.resetAccount(getContext());
            DeviceState.resetAccount(getContext());
            CategoryBlock.resetAccount(getContext());
            mIsLoading = false;
            args.putBoolean(EXTRA_RESULT, true);
        } catch (ParseException e) {
            e.printStackTrace();
            mIsLoading = false;
            args.putBoolean(EXTRA_RESULT, false);
        }
        return args;
    }
}
