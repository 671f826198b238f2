package com.oblezo.sip.stack.transport;

import static org.junit.Assert.assertEquals;

import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The INVITE dialog over SIP-over-WebSocket (RFC 7118): the stack is the WebSocket client, and a
 * small loopback WebSocket server in this test answers as the called UA.
 */
public class WebSocketTransportTest {

	static ServerSocket server;
	static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void start() throws Exception {
		SipTestStack.start();
		server = new ServerSocket(0, 5, SipTestStack.localhost);
		Thread acceptor = new Thread("WsTestServer") {
			public void run() {
				// Closing the server makes accept throw, and that ends the loop.
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread("WsTestConnection") {
							public void run() {
								serve(s);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		// A daemon thread, so it cannot keep the JVM alive after the tests.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@AfterClass
	public static void stop() throws IOException {
		server.close();
	}

	/**
	 * Opening handshake, then each text frame is a SIP request answered on the same connection:
	 * INVITE with 180 and 200, BYE with 200, ACK with nothing.
	 */
	static void serve(Socket s) {
		try {
			s.setSoTimeout(20000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String key = null;
			String line;
			// Reads the request headers up to the blank line. Only the key is needed for the
			// answer.
			while (!(line = readLine(in)).isEmpty()) {
				if (line.toLowerCase().startsWith("sec-websocket-key:"))
					key = line.substring(18).trim();
			}
			// The accept value is the base64 of the SHA-1 of the key followed by the fixed GUID of
			// the WebSocket handshake.
			String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
			// The sub-protocol sip confirms SIP over WebSocket to the stack.
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: " + accept + "\r\nSec-WebSocket-Protocol: sip\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			DataInputStream din = new DataInputStream(in);
			String tag = SipTestStack.unique("ws");
			while (true) {
				// The first byte holds FIN and the opcode. The second holds the mask bit and a
				// 7-bit length, where 126 means a 16-bit length follows.
				int b0 = din.readUnsignedByte();
				int b1 = din.readUnsignedByte();
				int len = b1 & 0x7F;
				if (len == 126)
					len = din.readUnsignedShort();
				// Client frames are masked, so the 4-byte mask is always read.
				byte[] mask = new byte[4];
				din.readFully(mask);
				byte[] payload = new byte[len];
				din.readFully(payload);
				// Unmasking XORs byte i with mask[i % 4].
				for (int i = 0; i < len; i++)
					payload[i] ^= mask[i % 4];
				// Opcode 8 is a close frame.
				if ((b0 & 0x0F) == 8)
					return;
				ByteArrayInputStream bin = new ByteArrayInputStream(payload);
				SipMessage message = SipMessage.parseHeaders(bin, false);
				message.parseBody(bin);
				SipRequest request = (SipRequest) message;
				requests.add(request.getMethod());
				if (request.getMethod().equals("INVITE")) {
					send(out, SipUtil.createResponse(request, 180, "Ringing", tag), request);
					SipResponse ok = SipUtil.createResponse(request, 200, "OK", tag);
					// The Contact makes this server, over ws, the remote target for the ACK and
					// the BYE.
					ok.setHeader(new SipHeader("Contact", "<sip:bob@127.0.0.1:" + server.getLocalPort()
							+ ";transport=ws>"));
					send(out, ok, request);
				} else if (!request.getMethod().equals("ACK")) {
					send(out, SipUtil.createResponse(request, 200, "OK", null), request);
				}
			}
		} catch (Exception e) {
			// connection ends
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static void send(OutputStream out, SipResponse response, SipRequest request) throws Exception {
		// The response carries the request's Vias, so the stack matches it to its client
		// transaction by branch.
		response.setVias(request.getVias());
		byte[] data = response.getMessageAsBytes();
		int len = response.getMessageLength();
		// 0x81 is FIN set with a text frame. Frames from the server are not masked.
		out.write(0x81);
		// A length under 126 fits in the second byte. Otherwise 126 is followed by two bytes of
		// length, since write keeps only the low 8 bits: 300 gives 126, 1, 44.
		if (len < 126) {
			out.write(len);
		} else {
			out.write(126);
			out.write(len >> 8);
			out.write(len);
		}
		out.write(data, 0, len);
		out.flush();
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Lines end at LF and CR is dropped. End of stream before LF is an error.
		while ((c = in.read()) != '\n') {
			if (c == -1)
				throw new IOException("EOF");
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	@Test
	public void inviteDialogOverWebSocket() throws Exception {
		String target = "sip:bob@127.0.0.1:" + server.getLocalPort() + ";transport=ws";
		SipTestStack.Call call = new SipTestStack.Call(SipTestStack.PASSWORD);
		SipRequest invite = SipTestStack.request("INVITE", target, SipTestStack.unique("c"), null);
		Dialog dialog = Dialog.createClientDialog(invite, TransportManager.getTI(invite.getRequestURL()), call, null,
				true);
		// poll returns null after 10 seconds, which fails the comparison.
		assertEquals("INVITE", requests.poll(10, TimeUnit.SECONDS));
		call.expectRingingAndOk();
		assertEquals("ACK", requests.poll(10, TimeUnit.SECONDS));
		dialog.close(true);
		assertEquals("BYE", requests.poll(10, TimeUnit.SECONDS));
		assertEquals("terminated CALLED_CLOSE", call.next());
	}
}
