package com.oblezo.android.notification;

import android.content.Context;
import android.content.Intent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

/**
 * Sets the count shown on the launcher icon of one of the application's activities, through the
 * badge broadcast the launchers listen to.
 */
public class BadgeManager {
	private static final String TAG = "BadgeManager";
	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
	private static final String[] ACTIVITIES = { "ChatIntentActivity" };

	public static void setPackageBadge(String activityName, int count) {
		Context context = AndroidAdapter.getContext();
		String packageName = context.getPackageName();
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", packageName);
		// The class name is built as package + "." + activityName, so activityName must name a
		// class directly in the application package, e.g. ChatIntentActivity.
		intent.putExtra("badge_count_class_name", packageName + "." + activityName);
		Log.d(TAG, "badge " + activityName + " = " + count);
		context.sendBroadcast(intent);
	}

	/**
	 * Sends a count of 0 for every name in ACTIVITIES.
	 */
	public static void resetAllBadges() {
		for (String activityName : ACTIVITIES) {
			setPackageBadge(activityName, 0);
		}
	}
}
