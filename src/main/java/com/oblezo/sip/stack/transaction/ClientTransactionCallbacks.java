package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a client transaction.
 */
public interface ClientTransactionCallbacks {

	/**
	 * Called before the initial request is sent.
	 * @return false to not send the request
	 */
	public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti);

	public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti);

	public void responseTimeout(ClientTransaction transaction);

	public void proceedingTimeout(ClientTransaction transaction);

	public void transportError(ClientTransaction transaction, Throwable error);
}
