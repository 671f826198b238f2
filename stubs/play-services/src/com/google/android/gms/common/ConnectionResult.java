/* Stand-in for Google Play services (not available here): answers as a device without Play services. Only the members the app calls. */
package com.google.android.gms.common;


public class ConnectionResult {
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
