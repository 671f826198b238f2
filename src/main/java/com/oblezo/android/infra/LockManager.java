package com.oblezo.android.infra;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.oblezo.mvutil.Log;

/**
 * The wake locks of the application: while it runs, during a call (with the Wi-Fi kept up), the
 * screen turned off by the proximity sensor in a call, and the wake-up timer until registration.
 * Acquiring a held lock and releasing a free one do nothing.
 */
public class LockManager {
	private static final String TAG = "LockManager";

	private static PowerManager.WakeLock programRunningLock;
	private static PowerManager.WakeLock activeCallLock;
	private static WifiManager.WifiLock activeCallWifiLock;
	private static PowerManager.WakeLock activeCallLockEx;
	private static PowerManager.WakeLock proximitySensorScreenLock;
	private static PowerManager.WakeLock wakeupTimerLock;

	private static PowerManager getPowerManager() {
		return (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
	}

	private static PowerManager.WakeLock acquire(PowerManager.WakeLock lock, int levelAndFlags, String name) {
		if (lock == null) {
			lock = getPowerManager().newWakeLock(levelAndFlags, name);
			// Not reference-counted: one release frees the lock however often it was acquired.
			lock.setReferenceCounted(false);
		}
		// A held lock is not acquired again, so repeated calls neither log nor stack.
		if (!lock.isHeld()) {
			Log.d(TAG, "acquire " + name);
			lock.acquire();
		}
		return lock;
	}

	private static void release(PowerManager.WakeLock lock) {
		if (lock != null && lock.isHeld()) {
			lock.release();
		}
	}

	public static synchronized void acquireProgramRunningLock() {
		programRunningLock = acquire(programRunningLock, PowerManager.PARTIAL_WAKE_LOCK, "MVProgramRunning");
	}

	public static synchronized void acquireActiveCallLock() {
		activeCallLock = acquire(activeCallLock, PowerManager.PARTIAL_WAKE_LOCK, "MVActiveCall");
		if (activeCallWifiLock == null) {
			WifiManager wifiManager = (WifiManager) AndroidAdapter.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// High-performance mode keeps the Wi-Fi radio fully up for the call's media.
			activeCallWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MVActiveCallWifi");
			activeCallWifiLock.setReferenceCounted(false);
		}
		if (!activeCallWifiLock.isHeld()) {
			activeCallWifiLock.acquire();
		}
	}

	public static synchronized void releaseActiveCallLock() {
		release(activeCallLock);
		if (activeCallWifiLock != null && activeCallWifiLock.isHeld()) {
			activeCallWifiLock.release();
		}
	}

	/**
	 * The in-call lock of the call screens; with keepScreenOn the screen stays lit (dimmed).
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void acquireActiveCallLockEx(boolean keepScreenOn) {
		// A wake lock's level is fixed when it is created, and keepScreenOn may differ between
		// calls, so the old lock is released and a new one made each time.
		release(activeCallLockEx);
		activeCallLockEx = null;
		activeCallLockEx = acquire(null, keepScreenOn ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK, "MVActiveCallEx");
	}

	public static synchronized void releaseActiveCallLockEx() {
		release(activeCallLockEx);
	}

	public static synchronized void acquireProximitySensorScreenLock() {
		// On devices without this level nothing is acquired, and the release below does nothing.
		if (getPowerManager().isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			proximitySensorScreenLock = acquire(proximitySensorScreenLock, PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MVProximity");
		}
	}

	public static synchronized void releaseProximitySensorScreenLock() {
		release(proximitySensorScreenLock);
	}

	public static synchronized void releaseWakeupTimerLock() {
		release(wakeupTimerLock);
	}

	public static synchronized void releaseAllLocks() {
		// The lock objects are kept, so later acquires reuse them; releaseActiveCallLock re-enters
		// the same monitor, which Java allows.
		release(programRunningLock);
		releaseActiveCallLock();
		release(activeCallLockEx);
		release(proximitySensorScreenLock);
		release(wakeupTimerLock);
	}
}
