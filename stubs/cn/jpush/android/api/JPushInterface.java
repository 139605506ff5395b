// Stand-in for JPush's JPushInterface (cn.jpush.android.api), a push service whose servers are out
// of reach here: the intent names its receiver listens for, and local notifications shown through
// the NotificationManager. Nothing is pushed from outside.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static final String CHANNEL_ID = "jpush_local";

	public static void init(Context context) {
	}

	/** Nothing was pushed from outside, so there is nothing to report. */
	public static void reportNotificationOpened(Context context, String msgId) {
	}

	/**
	 * Shows the notification at its broadcast time. Opening it sends ACTION_NOTIFICATION_OPENED
	 * with its extras to the app, as a pushed one would.
	 */
	public static void addLocalNotification(Context context, final JPushLocalNotification notification) {
		final Context app = context.getApplicationContext();
		long delay = Math.max(0, notification.getBroadcastTime() - System.currentTimeMillis());
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "JPush",
						NotificationManager.IMPORTANCE_DEFAULT));
				int id = (int) notification.getNotificationId();
				Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName());
				opened.putExtra(EXTRA_NOTIFICATION_ID, id);
				opened.putExtra(EXTRA_EXTRA, notification.getExtras());
				PendingIntent pi = PendingIntent.getBroadcast(app, id, opened,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				int icon = app.getApplicationInfo().icon != 0 ? app.getApplicationInfo().icon
						: android.R.drawable.stat_notify_chat;
				Notification n = new Notification.Builder(app, CHANNEL_ID).setSmallIcon(icon)
						.setContentTitle(notification.getTitle()).setContentText(notification.getContent())
						.setContentIntent(pi).setAutoCancel(true).build();
				manager.notify(id, n);
			}
		}, delay);
	}
}
