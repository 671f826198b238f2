package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;

/**
 * Called with each message just before it is sent, while it can still be changed.
 */
public interface BeforeSendMessageInterface {

	public void beforeSendMessage(SipMessage message, TransportInfo ti, int flags);
}
