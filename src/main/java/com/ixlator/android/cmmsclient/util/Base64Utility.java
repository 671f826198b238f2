package com.ixlator.android.cmmsclient.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for the HTTP Basic authorization header.
 */
public class Base64Utility {

	/**
	 * Encodes the UTF-8 bytes of the text on a single line, e.g. "user:pass" gives "dXNlcjpwYXNz".
	 */
	public static String encode(String text) {
		// NO_WRAP keeps the result on one line; the default flags add line breaks that would split
		// a header value.
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
