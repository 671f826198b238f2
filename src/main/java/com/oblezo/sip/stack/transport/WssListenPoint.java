package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicLong;

/**
 * WebSocket Secure listen point
 */
public class WssListenPoint extends ListenPoint {

	/**
	 * These counters are separate from the counters in WebSocketTransport and are not updated by
	 * the code shown.
	 */
	static final AtomicLong sendMessagesNumber = new AtomicLong();
	static final AtomicLong receiveMessagesNumber = new AtomicLong();

    @Override
    public Object getSocket() {
        // As for WS, no socket object is kept, so this always returns null.
        return null;
    }

    @Override
    public Transport getTransport() {
        return Transport.WSS;
    }

	/**
	 * Create WebSocket Secure listen point from specified {@link InetAddress} and port
	 *
	 * @param localHost {@link InetAddress}
	 * @param localPort local TCP port
	 */
    public WssListenPoint(InetAddress localHost, int localPort) {
        this.localHost = localHost;
        this.localPort = localPort;
    }
}
