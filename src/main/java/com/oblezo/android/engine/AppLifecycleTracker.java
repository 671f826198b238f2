package com.oblezo.android.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.oblezo.mvutil.Log;

/**
 * Counts the started activities of the application and logs when it comes to the foreground and
 * when it goes to the background.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "AppLifecycleTracker";

	private int startedActivities = 0;

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment: only the start that moves the count from 0 to 1 logs foreground.
		if (startedActivities++ == 0) {
			Log.d(TAG, "application in foreground");
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Pre-decrement: only the stop that brings the count back to 0 logs background, so starts
		// and stops must pair up.
		if (--startedActivities == 0) {
			Log.d(TAG, "application in background");
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
