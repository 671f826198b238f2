/*
 * Holds the application Context and settings in static fields and wraps WifiManager calls that use
 * them. init must run before the Wi-Fi methods, since each one dereferences the stored context.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;

public class AndroidAdapter {
	static final String TAG = "MVAdapter";
	private static Context context;
	private static boolean useIntentService;
	private static WifiManager.WifiLock wifiLock;
	public static Resources originalResources;
	
	

	public static void init(Context context, boolean useIntentService) {
		AndroidAdapter.context = context;
		AndroidAdapter.useIntentService = useIntentService;
	}

	public static Context getContext() {
		return context;
	}

	public static boolean useIntentService() {
		return useIntentService;
	}

	public static synchronized boolean isWifiEnabled() {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wm.isWifiEnabled();
	}

	public static synchronized void enableWifi(boolean enable) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(enable);
	}

	/**
	 * Created once and acquired only when not held, so repeated calls leave a single acquisition
	 * for releaseWifiLock to undo.
	 */
	public static synchronized void acquireWifiLock() {
		if (wifiLock == null) {
			final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock("wifilock");
		}

		if (!wifiLock.isHeld()) {
			Log.d(TAG, "acquire Wifi lock");
			wifiLock.acquire();
		}
	}

	public static synchronized void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			Log.d(TAG, "release Wifi lock");
			wifiLock.release();
			// Dropping the lock means the next acquireWifiLock creates a new one.
			wifiLock = null;
		}
	}

}
