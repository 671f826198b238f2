package com.ixlator.android.media;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the application comes to the foreground (its first activity starts)
 * and goes to the background (its last started activity stops). One instance per process,
 * following the activities of the context's application.
 */
class ForegroundDetectAC implements Application.ActivityLifecycleCallbacks {

	interface Listener {
		void onBecameForeground();

		void onBecameBackground();
	}

	private static ForegroundDetectAC instance;

	private final List<Listener> listeners = new ArrayList<Listener>();
	private int startedActivities = 0;

	/**
	 * Registers on the application context, not the given one, so the instance outlives any
	 * activity. If that context is not an Application, nothing is ever reported.
	 */
	static synchronized ForegroundDetectAC get(Context context) {
		if (instance == null) {
			instance = new ForegroundDetectAC();
			Context app = context.getApplicationContext();
			if (app instanceof Application) {
				((Application) app).registerActivityLifecycleCallbacks(instance);
			}
		}
		return instance;
	}

	synchronized void addListener(Listener listener) {
		listeners.add(listener);
	}

	synchronized void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		List<Listener> toTell;
		synchronized (this) {
			// Moving between activities starts the next one before stopping the previous, so the
			// count stays above zero and no event fires.
			startedActivities++;
			if (startedActivities != 1) {
				return;
			}
			// Listeners are copied under the lock and told outside it, so a listener may add or
			// remove listeners from its own callback.
			toTell = new ArrayList<Listener>(listeners);
		}
		for (Listener l : toTell) {
			l.onBecameForeground();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		List<Listener> toTell;
		synchronized (this) {
			// Kept from going below zero, for example when an activity started before registration
			// later stops.
			if (startedActivities > 0) {
				startedActivities--;
			}
			if (startedActivities != 0) {
				return;
			}
			toTell = new ArrayList<Listener>(listeners);
		}
		for (Listener l : toTell) {
			l.onBecameBackground();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
