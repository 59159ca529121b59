/*
 * Subclass of CheckPermission that supplies launcherNotificationManager when the service is
 * created, moves showBlockDialog onto the main thread, and offers an intent builder that targets
 * this class.
 */
package com.dalbevel.kidslauncher.dexprotected.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalbevel.kidslauncher.dexprotected.utils.LauncherNotificationManager_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class CheckPermission_
    extends CheckPermission
{

    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        // Runs before super.onCreate so the field is already set when the parent's creation code
        // runs.
        init_();
        super.onCreate();
    }

    private void init_() {
        launcherNotificationManager = LauncherNotificationManager_.getInstance_(this);
    }

    public static CheckPermission_.IntentBuilder_ intent(Context context) {
        return new CheckPermission_.IntentBuilder_(context);
    }

    @Override
    public void showBlockDialog(final CheckPermission.LockMessage lockMessage) {
        // Posting to the main-looper handler lets callers on any thread use this method; the
        // dialog is shown later, after the call has returned.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CheckPermission_.super.showBlockDialog(lockMessage);
            }

        });

    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<CheckPermission_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, CheckPermission_.class);
        }

    }

}
