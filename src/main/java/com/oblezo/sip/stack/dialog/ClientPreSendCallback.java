package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Called before a request of a dialog is sent.
 */
public interface ClientPreSendCallback {

	/**
	 * @return false to not send the request
	 */
	public boolean preSend(Dialog dialog, ClientTransaction transaction, SipRequest request, TransportInfo ti);
}
