package com.oblezo.android.notification;

import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

/**
 * Keeps a pushed commercial message for CommercialMessageReceiver and shows its notification.
 */
public class CommercialMessageUtils {
	private static final String TAG = "CommercialMessageUtils";

	public static void createCommercialMessage(CommercialMessageObject.CommercialMessageType type, String id, String action,
			String body, String title, String url) {
		CommercialMessageObject message = new CommercialMessageObject(type, id, action, body, title, url);
		Log.d(TAG, "createCommercialMessage " + message);
		// The message is stored before the notification is posted, so it is already in the
		// preferences once the notification can be tapped.
		Prefs2.setClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE, message);
		NotificationUtils.getInstance().addNotificationCommercialPopup(title, body);
	}
}
