package com.oblezo.mvutil.device;

import android.content.Context;
import android.content.pm.PackageManager;

import com.oblezo.mvutil.Log;

/**
 * Reads facts about the installed application from the package manager.
 */
public class DeviceUtils {

	private static final String TAG = "DeviceUtils";

	/**
	 * The versionName of this package, e.g. "5.1.2", or "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getVersionName", e);
		}
		return versionName == null ? "" : versionName;
	}
}
