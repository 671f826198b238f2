/*
 * Server INVITE transaction callbacks that only log. An ACK timeout, an arriving CANCEL or a
 * transport error is written at warn level with the transaction's string form. Nothing else
 * happens, so the transaction is left to the stack.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SITErrorCallbacks implements ServerInviteTransactionCallbacks
{
    private static final Logger log = LoggerFactory.getLogger("MfSitCallback");

	@Override
	public void ackTimeout(final ServerInviteTransaction trn)
	{
		log.warn( "ackTimeout " + trn );
	}

	@Override
	public void incomingCancel(final ServerTransaction trn, final SipMessage cancel, final TransportInfo ti)
	{
		log.warn( "incomingCancel " + trn );
	}

	@Override
	public void transportError(final ServerTransaction trn, final Throwable error)
	{
		// Logs the error before the transaction so the cause comes first.
		log.warn( "transportError " + error + " " + trn );		
	}

}
