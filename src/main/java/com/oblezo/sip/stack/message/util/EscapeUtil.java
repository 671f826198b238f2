package com.oblezo.sip.stack.message.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * %HH escaping of the parts of a SIP URL (RFC 3261 section 25.1): each part keeps the characters
 * its grammar allows and escapes the others as UTF-8 bytes.
 */
public class EscapeUtil {

	private static final String UNRESERVED = "-_.!~*'()";

	/** user-unreserved without ';', which starts the user parameters here */
	private static final String USER_UNRESERVED = UNRESERVED + "&=+$,?/";

	private static final String PASSWORD_UNRESERVED = UNRESERVED + "&=+$,";

	private static final String PARAM_UNRESERVED = UNRESERVED + "[]/:&+$";

	private static final String HEADER_UNRESERVED = UNRESERVED + "[]/?:+$";

	public static String escapeUrlUserName(String s) {
		return escape(s, USER_UNRESERVED);
	}

	public static String escapeUrlPassword(String s) {
		return escape(s, PASSWORD_UNRESERVED);
	}

	public static String escapeUrlParam(String s) {
		return escape(s, PARAM_UNRESERVED);
	}

	public static String escapeUrlHeader(String s) {
		return escape(s, HEADER_UNRESERVED);
	}

	private static String escape(String s, String allowed) {
		if (s == null) {
			return null;
		}
		// The builder is created only at the first character that needs escaping; otherwise the
		// input string itself is returned.
		StringBuilder sb = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// c < 128 is needed because isLetterOrDigit also accepts non-ASCII letters, which must
			// be escaped.
			if (c < 128 && (Character.isLetterOrDigit(c) || allowed.indexOf(c) != -1)) {
				if (sb != null) {
					sb.append(c);
				}
				continue;
			}
			if (sb == null) {
				sb = new StringBuilder(s.substring(0, i));
			}
			int end = i + 1;
			// A surrogate pair is encoded as one code point, e.g. U+1F600 gives %F0%9F%98%80.
			if (Character.isHighSurrogate(c) && end < s.length()) {
				end++;
			}
			for (byte b : s.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
				// Hex digits are upper-case: a space gives %20 and 'é' gives %C3%A9.
				sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
			}
			// Skips the low surrogate that has already been encoded.
			i = end - 1;
		}
		return sb == null ? s : sb.toString();
	}

	/** Decodes %HH sequences as UTF-8; a '%' not followed by two hex digits stays as it is. */
	public static String unescape(String s) {
		// With no '%' the input is returned unchanged.
		if (s == null || s.indexOf('%') == -1) {
			return s;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			// i + 2 < length, so a "%4" at the end stays as it is.
			if (bytes[i] == '%' && i + 2 < bytes.length) {
				int hi = Character.digit(bytes[i + 1], 16);
				int lo = Character.digit(bytes[i + 2], 16);
				if (hi != -1 && lo != -1) {
					// The bytes are collected and decoded together, so %C3%A9 yields a single 'é'.
					out.write((hi << 4) | lo);
					i += 2;
					continue;
				}
			}
			out.write(bytes[i]);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
