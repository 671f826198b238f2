package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;

/**
 * The layer above the transports: it gets every SIP message received.
 */
public interface CoreInterface {

	public void incomingMessage(SipMessage message, TransportInfo transportInfo);
}
