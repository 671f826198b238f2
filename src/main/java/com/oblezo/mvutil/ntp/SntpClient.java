package com.oblezo.mvutil.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for its time with one SNTP request (RFC 4330) over UDP.
 * The server port is 123, or the system property "ntp.port" when set.
 */
public class SntpClient {

	/**
	 * Read once when the class loads. A property that is not a number gives 123.
	 */
	static final int NTP_PORT = Integer.getInteger("ntp.port", 123);

	/* how long to wait for the reply */
	static final int TIMEOUT_MS = 5000;

	private final String server;

	public SntpClient(String server) {
		this.server = server;
	}

	/**
	 * Sends a request and returns the server's reply.
	 * @throws IOException if the server cannot be reached, does not answer in time or
	 *         answers with something that is not an NTP server reply
	 */
	public NtpMessage doRequest() throws IOException {
		// Created before the try, so finally closes it on every path, including a timeout.
		DatagramSocket socket = new DatagramSocket();
		try {
			// After 5 s, receive throws SocketTimeoutException, which is an IOException.
			socket.setSoTimeout(TIMEOUT_MS);
			InetAddress address = InetAddress.getByName(server);
			byte[] request = new NtpMessage().toByteArray();
			socket.send(new DatagramPacket(request, request.length, address, NTP_PORT));

			// Larger than the 48-byte header; any bytes after the header are ignored.
			byte[] buffer = new byte[512];
			DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
			socket.receive(reply);
			return new NtpMessage(reply.getData(), reply.getLength());
		} finally {
			socket.close();
		}
	}
}
