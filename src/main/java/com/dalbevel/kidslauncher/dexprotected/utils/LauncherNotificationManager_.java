package com.dalbevel.kidslauncher.dexprotected.utils;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.androidannotations.api.BackgroundExecutor;

public final class LauncherNotificationManager_
    extends LauncherNotificationManager
{

    private Context context_;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private LauncherNotificationManager_(Context context) {
        context_ = context;
    }

    /**
     * Every call builds a new instance; nothing is cached.
     */
    public static LauncherNotificationManager_ getInstance_(Context context) {
        return new LauncherNotificationManager_(context);
    }

    /**
     * Asynchronous: this returns before the notification is built.
     */
    @Override
    public void showKidsOrDefaultNotification(final Context base, final boolean isShowTicker) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LauncherNotificationManager_.super.showKidsOrDefaultNotification(base, isShowTicker);
                } catch (final Throwable e) {
                    // The executor would otherwise swallow the failure silently.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void showParentalOrDefaultNotification(final Context base) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LauncherNotificationManager_.super.showParentalOrDefaultNotification(base);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Asynchronous: the notification is posted from the UI thread after this returns.
     */
    @Override
    public void showNotification(final Context base, final Notification notification) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                LauncherNotificationManager_.super.showNotification(base, notification);
            }

        });
    }

}
