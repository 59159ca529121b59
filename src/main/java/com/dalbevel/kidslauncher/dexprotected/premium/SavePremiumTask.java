/*
 * Saves a finished purchase on the server. execute drops the call if a save is already running,
 * then shows a non-cancelable progress dialog that runs a new loader with the caller's Bundle.
 * loadInBackground reads the purchase fields from that Bundle and calls the savePremium cloud
 * function. It writes the answer or an error into the same Bundle, which is then returned to the
 * listener as the result.
 */
package com.dalbevel.kidslauncher.dexprotected.premium;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.auth.AbstractTaskLoader;
import com.dalbevel.kidslauncher.dexprotected.auth.ITaskLoaderListener;
import com.dalbevel.kidslauncher.dexprotected.auth.TaskProgressDialogFragment;
import com.dalbevel.kidslauncher.dexprotected.utils.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

/**
 * Sends a completed purchase to the server, which records it and answers with the signed premium
 * record. The answer goes back in the argument Bundle with extra_type TYPE_ENABLE_PREMIUM.
 */
public class SavePremiumTask extends AbstractTaskLoader {

    /**
     * Shared by all instances: set in execute and cleared on both the success and the
     * ParseException path of loadInBackground.
     */
    private static boolean mIsLoading = false;

    private Bundle arguments;

    public static void execute(AppCompatActivity activity, ITaskLoaderListener taskLoaderListener, Bundle args) {
        // A second call made while a save runs returns here, and its listener is never called.
        if (mIsLoading) return;
        mIsLoading = true;
        SavePremiumTask loader = new SavePremiumTask(activity);
        loader.setArguments(args);
        new TaskProgressDialogFragment.Builder(
                activity, loader, activity.getString(R.string.sign_in_dialog_message))
                .setCancelable(false)
                .setTaskLoaderListener(taskLoaderListener)
                .show();
    }

    protected SavePremiumTask(Context context) {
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
        // Removes an error left from an earlier use of the same Bundle, so it is not read as the
        // outcome of this call.
        args.remove(EXTRA_ERROR);
        args.putInt(EXTRA_TYPE, TYPE_ENABLE_PREMIUM);

        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("deviceId", Utils.getUniqueId(getContext()));
            params.put("clientPremiumVersion", Premium.VERSION);
            // Bundle getters give null, or 0 for buyTime, when a key is missing, and those values
            // are sent as they are.
            params.put("payload", args.getString("extra_payload"));
            params.put("buyTime", args.getLong("extra_buytime"));
            params.put("productId", args.getString("extra_productid"));
            params.put("orderId", args.getString("extra_orderid"));
            params.put("token", args.getString("extra_token"));

            HashMap<String, Object> answer = ParseCloud.callFunction("savePremium", params);
            // A missing isPremium counts as not premium.
            boolean isPremium = answer.get("isPremium") != null && (boolean) answer.get("isPremium");
            if (isPremium) {
                args.putString("extra_message", (String) answer.get("message"));
                args.putString("extra_signature", (String) answer.get("sigValueHex"));
            } else {
                // Without a signed record there is nothing to store; PremiumHelper reports it.
                args.putString(EXTRA_ERROR, "purchase not accepted");
            }
            // True only for a confirmed time-limit unlock; PremiumHelper then keeps its order id.
            args.putBoolean(EXTRA_RESULT, isPremium
                    && PremiumHelper.UNLIMITED_SKUs.contains(args.getString("extra_productid")));

            // Cleared here and in the catch, so after either outcome the next execute is allowed
            // again.
            mIsLoading = false;
        } catch (ParseException e) {
            mIsLoading = false;
            e.printStackTrace();

            args.putString(EXTRA_ERROR, e.getMessage());
            args.putBoolean(EXTRA_RESULT, false);
        }

        // The caller's own Bundle, now holding extra_type, extra_result and either the signed
        // message or extra_error.
        return args;
    }
}
