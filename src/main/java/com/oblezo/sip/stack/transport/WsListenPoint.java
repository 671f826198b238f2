package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

/**
 * WebSocket ListenPoint
 */
public class WsListenPoint extends ListenPoint {

    /**
     * No socket object is kept for a WS listen point, so this always returns null.
     */
    @Override
    public Object getSocket() {
        return null;
    }

    @Override
    public Transport getTransport() {
        return Transport.WS;
    }

	/**
	 * Create WebSocket listen point from specified {@link InetAddress} and port
	 * @param localHost {@link InetAddress}
	 * @param port      local TCP port
	 */
    public WsListenPoint(InetAddress localHost, int port) {
        this.localHost = localHost;
        this.localPort = port;
    }
}
