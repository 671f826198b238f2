package com.oblezo.sip.stack.transport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Input stream of a TCP or TLS socket. The sockets have a short read timeout; a read that times
 * out is tried again here, so an idle connection is not taken as broken and a message may arrive
 * slowly. A closed socket still ends the read with an exception.
 */
public class InputStreamWrapper extends FilterInputStream {

	public InputStreamWrapper(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		// A read that keeps timing out blocks this thread until data arrives, the stream ends (-1)
		// or another IOException is thrown.
		while (true) {
			try {
				return in.read();
			} catch (SocketTimeoutException e) {
				// try again
			}
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		while (true) {
			try {
				return in.read(b, off, len);
			} catch (SocketTimeoutException e) {
				// try again
			}
		}
	}
}
