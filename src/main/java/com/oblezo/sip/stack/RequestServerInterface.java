package com.oblezo.sip.stack;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * A request server sees each new request of the methods it is added for, before any transaction
 * server.
 */
public interface RequestServerInterface {

	/**
	 * @return true if the request was handled, false to pass it on
	 */
	public boolean incomingRequest(SipRequest request, TransportInfo transportInfo);
}
