/*
 * Worker that drains the shared UdpQueue: each TransportInfo it takes carries one raw datagram,
 * which is parsed, checked and handed to the core. Parse failures are logged and, for requests,
 * answered with a 400 over UDP. A null from the queue ends run(), which is how the queue retires
 * surplus parsers.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayInputStream;

import org.slf4j.Logger;

/**
 * UdpParserThread takes network packet from UdpQueue and parsing it and deliver
 * message to SipCore.
 * 
 * UdpParserThread calls UdpQueue.get() to take the next message from the
 * queue; a null result asks the thread to terminate.
 */
class UdpParserThread extends Thread {

	/**
	 * Shared counter used only to number thread names.
	 */
	static int incrementValue = 0;
	private static final Logger logParser = UdpTransport.logParser;
	private static final Logger logParserThread = UdpTransport.logParserThread;
	private final UdpQueue udpQueue;

	UdpParserThread(UdpQueue udpQueue) {
		super("UdpParserThread#" + (incrementValue++));
		this.udpQueue = udpQueue;
	}

	public void run() {
		if (logParserThread.isDebugEnabled()) {
			logParserThread.debug(getName() + " started");
		}
		for (;;) {
			TransportInfo ti = this.udpQueue.get();
			if (ti == null) {
				break;
			}
			// The bytes are taken out of the TransportInfo, so the same ti travels on without
			// holding the packet.
			byte[] buffer = (byte[]) ti.getData();
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			ti.setData(null);
			SipMessage message = null;
			try {
				// Headers and body come from one stream in order, so the body starts where header
				// parsing stopped.
				message = SipMessage.parseHeaders(bais, false);
				message.parseBody(bais);
				message.lock();
				message.messageCheck(); // this is done before user will access
										// to a message, so user is OK.
				if (message.isRequest()) {
					TransportManager.checkViaReceived((SipRequest) message, ti);
				}
			} catch (Throwable e) {
				// Any failure from parsing to the Via check lands here; message stays null if
				// header parsing itself failed, so no 400 can be built then.
				if (isKeepAliveMessage(buffer)) {
					if (logParser.isDebugEnabled()) {
						logParser.debug(getName() + " Seems keep alive message: ### " + viewFilter(buffer) + " ###");
					}
				} else {
					logParser.error(getName() + " Parsing Error, Message is: ### " + viewFilter(buffer) + " ###", e);
				}
				try {
					if (message != null && message.isRequest()) {
						SipResponse response = SipUtil.buildResponse400((SipRequest) message);
						// returning response to source address in case of
						// errors.
						Via lastVia = message.getVia(true);
						TransportInfo viaTI = TransportManager.createResponseTI(lastVia, ti);
						UdpTransport.sendMessage(response, viaTI, 0);
					}
				} catch (Throwable e2) {
					logParser.error("can't send 400 Bad Response", e2);
				}
				// Failed packets never reach the core.
				continue;
			}
			try {
				TransportManager.core.incomingMessage(message, ti); // check
																	// and
																	// handle
			} catch (Throwable e) {
				logParser.error(getName() + " Exception during processing sip message: ----------\r\n"
						+ new String(buffer) + "\r\n--------------\r\n", e);
			}
		}
		if (logParserThread.isDebugEnabled()) {
			logParserThread.debug(getName() + " stopped");
		}
	}

	static String viewFilter(byte[] buffer) {
		return (new String(buffer)).replace('\n', '.').replace('\r', ',');
	}

	/**
	 * True when the buffer has at most 10 bytes and every byte is CR, LF or NUL; an empty buffer
	 * also counts. For example CR LF CR LF gives true, while CR LF followed by 'A' stops at 'A'
	 * and gives false.
	 */
	static boolean isKeepAliveMessage(byte[] buffer) {
		boolean b = false;
		if (buffer.length <= 10) {
			b = true;
			for (int i = 0; i < buffer.length; i++) {
				b = buffer[i] == '\r' || buffer[i] == '\n' || buffer[i] == '\000';
				if (!b) {
					break;
				}
			}
		}
		return b;
	}

}
