/*
 * Asks the Parse cloud function isPremium_v2 whether this device has premium access and returns
 * the answer in the caller's Bundle. execute runs one check at a time: a static flag blocks new
 * calls until loadInBackground clears it. The loader runs under a non-cancelable progress dialog
 * that reports to the given listener. loadInBackground sends the device id, the client premium
 * version and any stored order id. It then copies the verdict into the Bundle, plus the signature,
 * message and restore flag when premium, or an error message on a ParseException.
 */
package com.dalbevel.kidslauncher.dexprotected.premium;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.auth.AbstractTaskLoader;
import com.dalbevel.kidslauncher.dexprotected.auth.ITaskLoaderListener;
import com.dalbevel.kidslauncher.dexprotected.auth.TaskProgressDialogFragment;
import com.dalbevel.kidslauncher.dexprotected.prefs.UnlimitedPref_;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class CheckPremiumTask extends AbstractTaskLoader {

    private static TaskProgressDialogFragment dialog;
    /**
     * Static so that loadInBackground can read the stored order id through this activity; it is
     * set on each execute call before the loader runs.
     */
    private static AppCompatActivity mActivity;
    private static boolean mIsLoading = false;

    private Bundle arguments;

    public static void execute(AppCompatActivity activity, ITaskLoaderListener taskLoaderListener, Bundle args) {
        // Returns at once, with no dialog shown, while an earlier check has not finished;
        // loadInBackground resets the flag both on success and on a ParseException.
        if (mIsLoading) return;
        mIsLoading = true;
        mActivity = activity;
        CheckPremiumTask loader = new CheckPremiumTask(activity);
        loader.setArguments(args);
        dialog = new TaskProgressDialogFragment.Builder(
                activity, loader, activity.getString(R.string.sign_in_dialog_message))
                .setCancelable(false)
                .setTaskLoaderListener(taskLoaderListener)
                .show();
    }

    protected CheckPremiumTask(Context context) {
        super(context);
    }

    @Override
    public Bundle getArguments() {
        return arguments;
    }

    @Override
    public void setArguments(Bundle args) {
        arguments = args;
    }


    @Override
    public Object loadInBackground() {
        Bundle args = getArguments();
        // Drops an error left from an earlier run, because the Bundle passed to execute is filled
        // in place and returned as the result.
        args.remove("extra_error");
        args.putInt("extra_type", 3);

        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("deviceId", Utils.getUniqueId(getContext()));
            params.put("clientPremiumVersion", Premium.VERSION);
            params.put("ignoreTrial", true);

            UnlimitedPref_ pref = new UnlimitedPref_(mActivity);
            // orderId is sent only when one is stored and it is not empty.
            if (!TextUtils.isEmpty(pref.orderId().get())) {
                params.put("orderId", pref.orderId().get());
            }

            HashMap<String, Object> answer = ParseCloud.callFunction("isPremium_v2", params);
            boolean isPremium = (boolean) answer.get("isPremium");
            if (isPremium) {
                args.putString("extra_signature", (String) answer.get("sigValueHex"));
                args.putString("extra_message", (String) answer.get("message"));
                args.putBoolean("extra_restore", (boolean) answer.get("isRestore"));
            }
            args.putBoolean("extra_result", isPremium);

            mIsLoading = false;
        } catch (ParseException e) {
            mIsLoading = false;
            e.printStackTrace();

            args.putString("extra_error", e.getMessage());
            args.putBoolean("extra_result", false);
        }

        return args;
    }

}
