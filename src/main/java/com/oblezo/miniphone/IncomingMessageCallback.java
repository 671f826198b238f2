package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipMessage;

/**
 * Receives MESSAGE requests; account is null when no account matched (answered 404).
 */
public interface IncomingMessageCallback
{
	/**
	 * Must accept a null account; such a request has already been answered 404.
	 */
	public void incomingMessage(Account account, SipMessage message);
}
