package com.oblezo.mvutil.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;

import com.oblezo.mvutil.Log;

/**
 * Reads facts about the installed application and the device.
 */
public class DeviceUtils {

	private static final String TAG = "DeviceUtils";

	/**
	 * The versionName of this package, e.g. "5.1.2", or "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			// versionName can be null when the manifest sets none; it is mapped to "" below.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getVersionName", e);
		}
		// Never null, so callers may split or concatenate the result without a check.
		return versionName == null ? "" : versionName;
	}

	/**
	 * One number of the versionName: index 0 the major, 1 the minor, 2 the patch, e.g. 1 of "5.1.2"
	 * gives 1. A missing or non-numeric part gives 0.
	 */
	public static int getVersion(Context context, int index) {
		String[] parts = getVersionName(context).split("\\.");
		try {
			// The regex cuts each part at its first non-digit, e.g. "2-beta" gives 2; "" or "beta"
			// fail to parse and give 0. A negative index is not caught and throws.
			return index < parts.length ? Integer.parseInt(parts[index].replaceAll("[^0-9].*", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * True when the platform API level is sdk or lower.
	 */
	public static boolean isCurrentVersionLowerOrEqualTo(int sdk) {
		return Build.VERSION.SDK_INT <= sdk;
	}

	/**
	 * The physical display size in pixels, e.g. "1080x1920".
	 */
	public static String getDeviceResolution(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics counts the system bars too, so this can be larger than
		// getScreenResolution.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	/**
	 * The size the application draws in, in pixels, and the density, e.g. "1080x1794 (420dpi)".
	 */
	public static String getScreenResolution(Activity activity) {
		// The resource metrics leave out areas taken by system decorations such as the navigation
		// bar.
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels + " (" + metrics.densityDpi + "dpi)";
	}

	/**
	 * null when the property is not set.
	 */
	public static String getKernelVersion() {
		return System.getProperty("os.version");
	}

	public static String getArchitecture() {
		return System.getProperty("os.arch");
	}

	/**
	 * The type of the active network, e.g. "WIFI" or "MOBILE", or "NONE".
	 */
	public static String getNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// cm is null when the service is unavailable; no active network also gives "NONE". Reading
		// it needs the ACCESS_NETWORK_STATE permission.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null ? "NONE" : info.getTypeName();
	}

	public static String getCarrierName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// "" when the device has no telephony service; the operator name itself may also be empty.
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	/**
	 * True when a su binary is found in the usual places.
	 */
	public static boolean isDeviceRooted() {
		// Only existence is tested; the first path found returns true, and paths this app cannot
		// see count as absent.
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	/**
	 * Writes one log line naming the application version, the build number and the device.
	 */
	public static void banner(Context context, String tag, String buildNumber) {
		// getVersionName never returns null, so the line is always written, with "" for an
		// unreadable version.
		Log.i(tag, "=== version " + getVersionName(context) + " build " + buildNumber + " on " + Build.MANUFACTURER + " "
				+ Build.MODEL + " Android " + Build.VERSION.RELEASE + " ===");
	}
}
