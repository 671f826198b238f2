package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;

import java.nio.charset.StandardCharsets;

/**
 * Collects the bytes of one start line or header; the capacity is the longest line accepted.
 */
public class ByteBuffer {

	private final byte[] buf;
	private int count;

	public ByteBuffer(int capacity) {
		buf = new byte[capacity];
	}

	public void write(int b) throws SipException {
		// The buffer never grows, so its capacity caps the line length and a longer line throws.
		if (count == buf.length) {
			throw new SipException("Line longer than " + buf.length + " bytes");
		}
		// Only the low 8 bits of b are kept.
		buf[count++] = (byte) b;
	}

	public int size() {
		return count;
	}

	public void reset() {
		// Keeps the array so that the buffer can be reused for the next line.
		count = 0;
	}

	public String readUTF8() {
		return readUTF8(0, count);
	}

	public String readUTF8(int offset, int len) {
		// The bytes are decoded as UTF-8; offset and len must lie within what was written.
		return new String(buf, offset, len, StandardCharsets.UTF_8);
	}
}
