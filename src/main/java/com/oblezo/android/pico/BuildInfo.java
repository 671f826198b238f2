package com.oblezo.android.pico;

/**
 * Values the build puts into the application. KSP is the TLS key store password used when the
 * tls_certificate_password resource is empty; this build sets none.
 */
public class BuildInfo {
	private static final String KSP = "";

	/**
	 * getBytes encodes with the platform default charset and returns a new array on every call.
	 */
	public static byte[] getKSP() {
		return KSP.getBytes();
	}
}
