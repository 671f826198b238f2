package com.ixlator.android.cmmsclient.util;

import android.content.Context;

/**
 * Reads the application's own version from the package manager.
 */
public class DeviceUtils extends com.oblezo.mvutil.device.DeviceUtils {

	/**
	 * One dot-separated part of the version name: index 0 is major, 1 is minor, 2 is patch, so
	 * "5.1.2" gives 5, 1 and 2. A missing or non-numeric part gives 0.
	 */
	public static int getVersion(Context context, int index) {
		// split takes a regular expression, so the dot is escaped; an unescaped "." would match
		// every character.
		String[] parts = getVersionName(context).split("\\.");
		int res = 0;
		// Only the upper bound is checked, so index must not be negative; "5.1-beta" gives 0 for
		// index 1.
		if (index < parts.length) {
			try {
				res = Integer.parseInt(parts[index].trim());
			} catch (NumberFormatException e) {
			}
		}
		return res;
	}
}
