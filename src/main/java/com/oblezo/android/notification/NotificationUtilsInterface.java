package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Builds and posts notifications; NotificationUtilsL for Lollipop and later, NotificationUtilsOrig
 * before.
 */
public interface NotificationUtilsInterface {

	NotificationManager getNotificationManager();

	/**
	 * The Class form opens the given activity class, while the Intent form takes a ready intent
	 * and is the only one with a big image.
	 */
	Notification addDefaultNotification(Class<?> cls, String main_text, String subtext1, int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID, int backgroundColor);

	Notification addDefaultNotification(Intent notifyIntent, String main_text, String subtext1, int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID, int backgroundColor, Bitmap bigImage);

	Notification addCustomNotification(Class<?> cls, String main_text, String subtext1, String subtext2, int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID);
}
