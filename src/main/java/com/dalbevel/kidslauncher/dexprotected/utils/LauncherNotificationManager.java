/*
 * Builds and posts the launcher's ongoing notification, always under one id, so each post replaces
 * the previous one. The notification shown depends on whether SetDefaultUtil reports this launcher
 * as default. If it does, a kids-mode or parental-mode notification is used; otherwise a
 * default-launcher one, whose intent carries EXTRA_DEFAULT. The show methods build on a background
 * thread and post through showNotification on the UI thread. Those annotations only take effect on
 * the subclass AndroidAnnotations generates for this bean.
 */
package com.dalbevel.kidslauncher.dexprotected.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dalbevel.kidslauncher.R;
import com.dalbevel.kidslauncher.dexprotected.MainActivity_;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class LauncherNotificationManager {

	/**
	 * Shared by all three notifications: notify with it replaces whichever is shown, and cancel
	 * removes it.
	 */
	private static final int NOTIFICATION_ID = 11;
	public static final String EXTRA_DEFAULT = "extra_default_launcher";
	
	public static  int getNotificationId(){
		return NOTIFICATION_ID;
	}
	@Background
	public void showKidsOrDefaultNotification(Context base, boolean isShowTicker) {
		Notification notification = getKidsOrDefaultNotification(base, isShowTicker);
		showNotification(base, notification);
	}

	/**
	 * Builds only; nothing is posted until showNotification is called.
	 */
	public Notification getKidsOrDefaultNotification(Context base, boolean isShowTicker) {
		Notification notification = null;
		if (SetDefaultUtil.isOurLauncherDefault(base)) {
			notification = getKidsModeNotification(base, isShowTicker);
		}else{
			notification = getDefaultLauncherNotification(base);
		}
		return notification;
	}

	@Background
	public void showParentalOrDefaultNotification(Context base) {
		Notification notification = getParentalOrDefaultNotification(base);
		showNotification(base, notification);
	}

	public Notification getParentalOrDefaultNotification(Context base) {
		Notification notification = null;
		if (SetDefaultUtil.isOurLauncherDefault(base)) {
			notification = getParentalModeNotification(base);
		}else{
			notification = getDefaultLauncherNotification(base);
		}
		return notification;
	}

	private Notification getKidsModeNotification(Context base, boolean isShowTicker) {
		Intent intent = new Intent(base, MainActivity_.class);
		// All three builders use request code 1 and FLAG_UPDATE_CURRENT, and their intents differ
		// only in extras. Each build therefore updates the same PendingIntent, and the extras of
		// the latest build apply to a tap.
		PendingIntent contentIntent = PendingIntent.getActivity(base, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String ticker = base.getString(R.string.set_kids_mode_text_notification);
		Notification notification = new NotificationCompat.Builder(base)
				.setContentTitle(base.getString(R.string.set_kids_mode_title_notification))
				.setContentText(ticker)
				.setSmallIcon(R.drawable.ic_stat_icon)
				.setTicker(isShowTicker ? ticker: null)
				.setAutoCancel(false).setContentIntent(contentIntent)
				.setOngoing(true).build();
		// FLAG_NO_CLEAR keeps a clear-all from removing the notification.
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		return notification;
	}

	private Notification getParentalModeNotification(Context base) {
		Intent intent = new Intent(base, MainActivity_.class);
		PendingIntent contentIntent = PendingIntent.getActivity(base, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(base)
				.setContentTitle(base.getString(R.string.set_parental_mode_title_notification))
				.setContentText(base.getString(R.string.set_parental_mode_text_notification))
				.setSmallIcon(R.drawable.ic_stat_icon)
				.setTicker(base.getString(R.string.set_parental_mode_text_notification))
				.setAutoCancel(false).setContentIntent(contentIntent)
				.setOngoing(true).build();
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		return notification;
	}
	
	private Notification getDefaultLauncherNotification(Context base) {
		Intent intent = new Intent(base, MainActivity_.class);
		// Only this notification's intent carries EXTRA_DEFAULT set to true.
		intent.putExtra(EXTRA_DEFAULT, true);
		PendingIntent contentIntent = PendingIntent.getActivity(base, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(base)
				.setContentTitle(base.getString(R.string.set_default_title_notification))
				.setContentText(base.getString(R.string.set_default_text_notification))
				.setSmallIcon(R.drawable.ic_stat_icon)
				.setTicker(base.getString(R.string.set_default_text_notification))
				.setAutoCancel(false).setContentIntent(contentIntent)
				.setOngoing(true).build();
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		return notification;
	}
	
	/**
	 * Posted to the main thread by the generated bean, whichever thread calls it.
	 */
	@UiThread
	public void showNotification(Context base, Notification notification) {
		NotificationManager notificationManager = (NotificationManager) base.
				getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Static, so it needs no bean instance; it cancels by the shared id.
	 */
	public static void hideNotification(Context base) {
		NotificationManager notificationManager = (NotificationManager) base.
				getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
