package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a server transaction.
 */
public interface ServerTransactionCallbacks {

	public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti);

	public void transportError(ServerTransaction transaction, Throwable error);
}
