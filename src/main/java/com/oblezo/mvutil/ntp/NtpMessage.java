package com.oblezo.mvutil.ntp;

import java.io.IOException;
import java.util.Calendar;

/**
 * An NTP/SNTP packet (RFC 4330): the 48 bytes header, of which a client request
 * sets mode 3 and its transmit time, and a server reply (mode 4) carries the
 * server's time in its transmit timestamp.
 * <p>
 * Timestamps are kept as seconds since 1 January 1900 (NTP era 0).
 */
public class NtpMessage {

	static final int LENGTH = 48;

	/* seconds between 1 January 1900 and 1 January 1970 */
	static final long SECONDS_1900_TO_1970 = 2208988800L;

	static final int MODE_CLIENT = 3;
	static final int MODE_SERVER = 4;

	int leapIndicator;
	/**
	 * Sent in bits 3 to 5 of the first byte. A reply overwrites it with the server's version.
	 */
	int version = 4;
	int mode;
	int stratum;
	double originateTimestamp;
	double receiveTimestamp;
	double transmitTimestamp;

	/**
	 * A client request stamped with the current time.
	 */
	NtpMessage() {
		mode = MODE_CLIENT;
		// For example, 1,000,000,000,000 ms gives 1e9 + 2208988800 = 3208988800 s.
		transmitTimestamp = System.currentTimeMillis() / 1000.0 + SECONDS_1900_TO_1970;
	}

	/**
	 * Reads a server reply.
	 * @throws IOException if it is shorter than an NTP header or is not a server reply
	 */
	NtpMessage(byte[] data, int length) throws IOException {
		// Checked before any index, so data must hold at least 48 valid bytes.
		if (length < LENGTH)
			throw new IOException("NTP reply too short: " + length + " bytes");
		// byte is signed, so the shifts sign-extend; the masks keep only the field bits.
		leapIndicator = (data[0] >> 6) & 0x3;
		version = (data[0] >> 3) & 0x7;
		mode = data[0] & 0x7;
		stratum = data[1] & 0xff;
		if (mode != MODE_SERVER)
			throw new IOException("NTP reply has mode " + mode + ", not server");
		originateTimestamp = readTimestamp(data, 24);
		receiveTimestamp = readTimestamp(data, 32);
		transmitTimestamp = readTimestamp(data, 40);
	}

	byte[] toByteArray() {
		byte[] p = new byte[LENGTH];
		// The layout is LI(2) VN(3) Mode(3), so the request byte is 0<<6 | 4<<3 | 3 = 0x23. Every
		// other field stays zero except the transmit timestamp, which the server copies into its
		// originate field.
		p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
		p[1] = (byte) stratum;
		writeTimestamp(p, 40, transmitTimestamp);
		return p;
	}

	/**
	 * A big-endian 32-bit unsigned seconds value, then a 32-bit fraction in units of 2^-32 s. A
	 * fraction of 0x80000000 is 0.5 s.
	 */
	static double readTimestamp(byte[] data, int offset) {
		long seconds = 0;
		for (int i = 0; i < 4; i++)
			seconds = (seconds << 8) | (data[offset + i] & 0xff);
		long fraction = 0;
		for (int i = 4; i < 8; i++)
			fraction = (fraction << 8) | (data[offset + i] & 0xff);
		return seconds + fraction / 4294967296.0;
	}

	static void writeTimestamp(byte[] data, int offset, double timestamp) {
		long seconds = (long) timestamp;
		long fraction = (long) ((timestamp - seconds) * 4294967296.0);
		for (int i = 3; i >= 0; i--) {
			// The (byte) casts keep the low 8 bits, written from the last byte backwards.
			data[offset + i] = (byte) seconds;
			seconds >>= 8;
		}
		for (int i = 7; i >= 4; i--) {
			data[offset + i] = (byte) fraction;
			fraction >>= 8;
		}
	}

	/**
	 * The server's time from the transmit timestamp, in milliseconds since 1970.
	 */
	long getTransmitTimeMillis() {
		// Any part below a millisecond is truncated toward zero.
		return (long) ((transmitTimestamp - SECONDS_1900_TO_1970) * 1000);
	}

	/**
	 * True if the time of this message is before the start (00:00 local time) of the
	 * given date.
	 * @param month 1 to 12
	 * @param day day of the month
	 * @param year e.g. 2015
	 */
	public boolean isBefore(int month, int day, int year) {
		Calendar date = Calendar.getInstance();
		// clear() zeroes the time fields, so the limit is midnight in the default time zone.
		// Calendar months count from 0.
		date.clear();
		date.set(year, month - 1, day);
		return getTransmitTimeMillis() < date.getTimeInMillis();
	}
}
