package com.oblezo.mvutil.base64;

import java.util.Base64;

/**
 * Base64 decoding (RFC 4648). Characters outside the Base64 alphabet, such as line
 * breaks, are skipped and the '=' padding is optional.
 */
public class Base64DecoderStream {

	/**
	 * Decodes Base64 text given as bytes.
	 * @throws IllegalArgumentException if the text is not valid Base64
	 */
	public static byte[] decode(byte[] encoded) {
		// An empty array gives an empty result; a lone trailing character that cannot form a byte
		// still throws IllegalArgumentException.
		return Base64.getMimeDecoder().decode(encoded);
	}
}
