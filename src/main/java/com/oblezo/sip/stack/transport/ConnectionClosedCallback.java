package com.oblezo.sip.stack.transport;

/**
 * Told when a TCP, TLS or WebSocket connection is closed or fails.
 */
public interface ConnectionClosedCallback {

	public void connectionClosed(TransportInfo ti);
}
