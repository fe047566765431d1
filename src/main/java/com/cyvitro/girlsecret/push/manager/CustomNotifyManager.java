/*
 * Posts a status-bar notification with the given title, text and launcher icon. When tapped, it
 * either opens the given intent as an activity or sends it as a broadcast. Every call uses
 * notification id 1, so each new notification replaces the one shown before.
 */
package com.cyvitro.girlsecret.push.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.cyvitro.girlsecret.R;

/**
 * 通知栏通知
 * 
 * 
 */
public class CustomNotifyManager {

	public static void showNotification(Context context, String title, String content, Intent intent, boolean isBrocast) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setAutoCancel(true).setContentTitle(title).setContentText(content).setSmallIcon(R.drawable.ic_launcher)
				.setWhen(0);
		Notification notification = builder.build();
		PendingIntent pendingIntent;

		// The new-task flag is needed to start an activity from a non-activity context; it is
		// added to broadcast intents as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (isBrocast) {
			// Request code 0 is shared by every call, so FLAG_UPDATE_CURRENT replaces the extras
			// of any existing matching pending intent.
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// The tap action is attached to the already built notification rather than through the
		// builder.
		notification.contentIntent = pendingIntent;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, notification);
	}
}
