package com.oblezo.mvutil.base64;

import java.io.IOException;

/**
 * Base64 decoding with the failure reported as an IOException.
 */
public class Base64Utility {

	public static byte[] decode(byte[] encoded) throws IOException {
		try {
			return Base64DecoderStream.decode(encoded);
		} catch (IllegalArgumentException e) {
			// The IllegalArgumentException is kept as the cause, so its message is not lost.
			throw new IOException(e);
		}
	}
}
