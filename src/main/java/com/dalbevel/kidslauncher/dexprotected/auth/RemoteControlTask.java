/*
 * Saves the device state to the Parse backend once, in the background, behind a progress dialog
 * the user cannot cancel. Before saving it copies the sync-enabled flag from the caller's
 * arguments. execute checks a static loading flag, so a second call while a save is running does
 * nothing. loadInBackground clears that flag on success and on a Parse or NP failure. The result
 * is the caller's own argument bundle, marked with a result flag and the remote task type.
 */
package com.dalbevel.kidslauncher.dexprotected.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.content.DeviceState;
import com.dalbevel.kidslauncher.dexprotected.settings.fragments.RemoteFragment;
import com.dalbevel.kidslauncher.dexprotected.utils.NPException;
import com.parse.ParseException;
import com.parse.ParseObject;

public class RemoteControlTask extends AbstractTaskLoader {

    /**
     * Static so that only one remote save can run at a time across instances: execute sets it and
     * loadInBackground clears it.
     */
    private static boolean mIsLoading = false;
    private Bundle arguments;
    private static AppCompatActivity mActivity;
    private static TaskProgressDialogFragment dialog;

    public static void execute(AppCompatActivity activity, ITaskLoaderListener taskLoaderListener, Bundle arguments) {
        if (!mIsLoading) {
            mIsLoading = true;
            mActivity = activity;

            RemoteControlTask loader = new RemoteControlTask(activity);
            loader.setArguments(arguments);
            dialog = new TaskProgressDialogFragment.Builder(activity, loader, activity.getString(R.string.sign_in_dialog_message))
                    .setCancelable(false)
                    .setTaskLoaderListener(taskLoaderListener)
                    .show();
        }
    }

    @Override
    public Bundle getArguments() {
        return arguments;
    }

    @Override
    public void setArguments(Bundle args) {
        this.arguments = args;
    }

    protected RemoteControlTask(Context context) {
        super(context);
    }

    @Override
    public Object loadInBackground() {
        Bundle args = getArguments();
        try {
            DeviceState deviceState = DeviceState.getInstance(getContext());
            // A missing sync flag in the arguments reads as false, which turns sync off.
            deviceState.isSyncEnabled = args.getBoolean(RemoteFragment.EXTRA_SYNC_ENABLED, false);

            ParseObject deviceStateParseObject = deviceState.toParseObject(getContext(), null);
            // save() blocks until the backend answers, which is why this runs in the loader's
            // background method.
            deviceStateParseObject.save();

            // Stores the server's update time in milliseconds, so the local copy carries the same
            // timestamp the backend recorded.
            deviceState.updatedAt = deviceStateParseObject.getUpdatedAt().getTime();
            deviceState.saveSync(getContext());
            mIsLoading = false;
            // The result goes back in the argument bundle itself.
            args.putBoolean(EXTRA_RESULT, true);
            args.putInt(EXTRA_TYPE, TYPE_REMOTE);
        } catch (ParseException | NPException e) {
            e.printStackTrace();
            mIsLoading = false;
            args.putBoolean(EXTRA_RESULT, false);
            args.putInt(EXTRA_TYPE, TYPE_REMOTE);
        }
        return args;
    }

}
