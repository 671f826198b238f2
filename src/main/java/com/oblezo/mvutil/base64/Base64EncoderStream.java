package com.oblezo.mvutil.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes given to it as Base64 text (RFC 4648, one line) to the
 * underlying stream. Each full group of 3 bytes is written at once; flush() writes
 * a pending partial group with its '=' padding.
 */
public class Base64EncoderStream extends FilterOutputStream {

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private final byte[] group = new byte[3];
	/**
	 * Bytes waiting in group; 0 to 2 between calls, since 3 is encoded at once and reset.
	 */
	private int pending = 0;

	public Base64EncoderStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		group[pending++] = (byte) b;
		if (pending == 3) {
			encodeGroup();
		}
	}

	@Override
	public void flush() throws IOException {
		// The padding is written here, so flush only after the last byte; bytes written later
		// would follow the '='.
		if (pending > 0) {
			encodeGroup();
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		out.close();
	}

	private void encodeGroup() throws IOException {
		// Example: the single byte 0x4D gives bits 0x4D0000 and the output "TQ==".
		int bits = (group[0] & 0xff) << 16;
		if (pending > 1)
			bits |= (group[1] & 0xff) << 8;
		if (pending > 2)
			bits |= group[2] & 0xff;
		out.write(ALPHABET[(bits >> 18) & 0x3f]);
		out.write(ALPHABET[(bits >> 12) & 0x3f]);
		out.write(pending > 1 ? ALPHABET[(bits >> 6) & 0x3f] : '=');
		out.write(pending > 2 ? ALPHABET[bits & 0x3f] : '=');
		pending = 0;
	}
}
