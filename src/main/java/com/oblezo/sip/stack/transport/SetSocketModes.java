package com.oblezo.sip.stack.transport;

import javax.net.ssl.SSLSocket;

/**
 * Sets the modes of a new TLS client socket before it connects.
 */
public interface SetSocketModes {

	public void setSocketModes(SSLSocket socket);
}
