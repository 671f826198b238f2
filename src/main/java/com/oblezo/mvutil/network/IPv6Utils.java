package com.oblezo.mvutil.network;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP literals in text: parsing without name lookups, and the text form of an
 * address as written into SIP and SDP (IPv6 in the RFC 5952 short form, without
 * brackets and zone).
 */
public class IPv6Utils {

	/**
	 * Returns the 4 (IPv4) or 16 (IPv6) address bytes of an IP literal, or null if the
	 * text is not an IP literal (e.g. a host name). An IPv6 literal may be given in
	 * brackets and with a zone ("%eth0").
	 */
	public static byte[] parseIP(String host) {
		if (host == null || host.length() == 0)
			return null;
		// Without a ':' the text can only be IPv4 or a host name, and a host name gives null.
		if (host.indexOf(':') == -1)
			return parseIPv4(host);

		String s = host;
		if (s.startsWith("[") && s.endsWith("]"))
			s = s.substring(1, s.length() - 1);
		int zone = s.indexOf('%');
		if (zone != -1)
			s = s.substring(0, zone);
		// Only hex digits, ':' and '.' may remain, so getByName gets nothing it could look up as a
		// name. The '.' lets an IPv6 literal end in dotted IPv4.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.digit(c, 16) == -1 && c != ':' && c != '.')
				return null;
		}
		try {
			// a text with ':' is taken as a literal only, never looked up
			return InetAddress.getByName("[" + s + "]").getAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	private static byte[] parseIPv4(String host) {
		// The limit -1 keeps empty trailing parts, so "1.2.3." gives four parts and then fails on
		// the empty one.
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4)
			return null;
		byte[] result = new byte[4];
		for (int i = 0; i < 4; i++) {
			String p = parts[i];
			if (p.length() == 0 || p.length() > 3)
				return null;
			// At most three digits, so v stays below 1000 and cannot overflow. Leading zeros pass,
			// so "010" reads as 10.
			int v = 0;
			for (int j = 0; j < p.length(); j++) {
				char c = p.charAt(j);
				if (c < '0' || c > '9')
					return null;
				v = v * 10 + (c - '0');
			}
			if (v > 255)
				return null;
			result[i] = (byte) v;
		}
		return result;
	}

	/**
	 * Text form of the address: dotted IPv4, or IPv6 with the longest run of zero
	 * groups shortened to "::" (RFC 5952). Returns null for null.
	 */
	public static String toString(InetAddress address) {
		if (address == null)
			return null;
		if (!(address instanceof Inet6Address))
			return address.getHostAddress();

		byte[] b = address.getAddress();
		int[] groups = new int[8];
		for (int i = 0; i < 8; i++)
			groups[i] = ((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff);

		// longest run of at least two zero groups, the first one if several are as long
		int bestStart = -1, bestLength = 1;
		for (int i = 0; i < 8; ) {
			if (groups[i] == 0) {
				int j = i;
				while (j < 8 && groups[j] == 0)
					j++;
				if (j - i > bestLength) {
					bestStart = i;
					bestLength = j - i;
				}
				i = j;
			} else {
				i++;
			}
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLength - 1;
				continue;
			}
			// No ':' is added at the start or right after "::". Eight zero groups give just "::".
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':')
				sb.append(':');
			// Lower-case hex without leading zeros, as RFC 5952 asks.
			sb.append(Integer.toHexString(groups[i]));
		}
		return sb.toString();
	}
}
