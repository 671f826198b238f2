package com.oblezo.android.infra.intentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock: the receiver that starts it takes
 * the lock with acquireStaticLock, and the lock is released when doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {

	private static final String LOCK_NAME = "com.oblezo.android.infra.intentservice.WakefulIntentService";
	/**
	 * Static, because the receiver that acquires it and the service that releases it are different
	 * objects.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	public abstract void doWakefulWork(Intent intent);

	public WakefulIntentService(String name) {
		super(name);
	}

	public static void acquireStaticLock(Context context) {
		// Call before starting the service, so the device stays awake until the intent is handled.
		getLock(context).acquire();
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			// Reference-counted: each acquireStaticLock is matched by one release per handled
			// intent.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// Creates the lock when the service was started without acquireStaticLock.
			PowerManager.WakeLock lock = getLock(this);
			// Without this check, releasing a reference-counted lock that is not held throws.
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
