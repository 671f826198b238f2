package com.oblezo.sip.stack.transport;

/**
 * Told when a message could not be sent; set as the data of the TransportInfo used to send it.
 */
public interface TransportErrorInterface {

	public void transportError(Throwable error);
}
