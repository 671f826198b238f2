/*
 * Posts notifications through the v4 NotificationCompat builder and the system
 * NotificationManager, offering the same entry points of NotificationUtilsInterface with fewer
 * settings applied. The Class-based default overload wraps the activity in an Intent and delegates
 * to the Intent-based overload, while the custom variant fills a RemoteViews layout. Icons are
 * used exactly as given, and both posting paths share one lazily fetched static manager.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

public class NotificationUtilsOrig implements NotificationUtilsInterface {

	/**
	 * Static and set on the first getNotificationManager call; this cache belongs to this class
	 * alone.
	 */
	private static NotificationManager notificationManager = null;

	@Override
	public NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) AndroidAdapter.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

		}
		return notificationManager;
	}

	@Override
	public Notification addDefaultNotification(Class<?> cls, String main_text, String subtext1, int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID, int backgroundColor) {
		Intent notifyIntent;
		Context context = AndroidAdapter.getContext();
		new Intent(context, cls);
		notifyIntent = new Intent(context, cls);
		// The Intent passed on is never null, and bigImage is null.
		return addDefaultNotification(notifyIntent, main_text, subtext1, image, setOnlyAlertOnce, setOngoing, ID, backgroundColor, null);
	}
	

	@Override
	public Notification addDefaultNotification(Intent notifyIntent, String main_text, String subtext1, int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID, int backgroundColor, Bitmap bigImage) {
		NotificationCompat.Builder notificationBuilder;
		Notification notifcation;
		Context context = AndroidAdapter.getContext();
		notificationBuilder = new NotificationCompat.Builder(context);

		// The ID is the PendingIntent request code, and FLAG_CANCEL_CURRENT replaces an earlier
		// PendingIntent for that ID; setFlags first clears any caller flags.
		if (notifyIntent != null) {
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(context, ID, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setContentIntent(contentIntent);
		}
		notificationBuilder.setContentTitle(main_text);
		notificationBuilder.setContentText(subtext1);
		// A null Boolean for ongoing or alert-once is treated as false.
		notificationBuilder.setOngoing((setOngoing == null) ? false : setOngoing);
		notificationBuilder.setOnlyAlertOnce((setOnlyAlertOnce != null) ? setOnlyAlertOnce : false);
		if (image == 0) {
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		} else {
			// The image ID is used directly, with no "_l" variant lookup.
			notificationBuilder.setSmallIcon(image);

		}
		notifcation = notificationBuilder.build();
		getNotificationManager().notify(ID, notifcation);

		return notifcation;
	}

	
	@Override
	public Notification addCustomNotification(Class<?> cls, String main_text, String subtext1, String subtext2, int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID) {

		Context context = AndroidAdapter.getContext();
		RemoteViews contentView = new RemoteViews(PicoUtils.getMenifestPackageName(), R.layout.custom_notification);
		NotificationCompat.Builder notificationBuilder;
		Intent notifyIntent;

		notificationBuilder = new NotificationCompat.Builder(context);
		// Instantiate an Intent and define its intent filter

		if (cls != null) {
			notifyIntent = new Intent(context, cls);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(context, ID, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setContentIntent(contentIntent);
		}
		// Each null text hides its view with GONE rather than showing an empty line.
		if (main_text == null) {
			contentView.setViewVisibility(R.id.notification_main_text, View.GONE);
		} else {
			contentView.setTextViewText(R.id.notification_main_text, main_text);
		}
		if (subtext1 == null) {
			contentView.setViewVisibility(R.id.notification_subtext1, View.GONE);
		} else {
			contentView.setTextViewText(R.id.notification_subtext1, subtext1);
		}
		if (subtext2 == null) {
			contentView.setViewVisibility(R.id.notification_subtext2, View.GONE);
		} else {
			contentView.setTextViewText(R.id.notification_subtext2, subtext2);
		}
		// With no image the layout icon is hidden and the launcher icon becomes the small icon;
		// otherwise one ID serves both.
		if (image == 0) {
			contentView.setViewVisibility(R.id.notification_iv, View.GONE);
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		} else {
			contentView.setImageViewResource(R.id.notification_iv, image);
			notificationBuilder.setSmallIcon(image);

		}
		notificationBuilder.setOngoing((setOngoing == null) ? false : setOngoing);
		notificationBuilder.setOnlyAlertOnce((setOnlyAlertOnce == null) ? false : setOnlyAlertOnce);
		// No setAutoCancel here, so with the builder's default of off the notification stays after
		// a tap.
		notificationBuilder.setContent(contentView);
		Notification notifcation = notificationBuilder.build();
		// Posting under an existing ID replaces that notification.
		getNotificationManager().notify(ID, notifcation);

		return notifcation;
	}
}
