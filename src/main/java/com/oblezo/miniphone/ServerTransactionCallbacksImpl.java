/*
 * Server transaction callbacks that log an arriving CANCEL or a transport error at error level and
 * take no other action.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ServerTransactionCallbacksImpl implements ServerTransactionCallbacks
{
	static final Logger log = LoggerFactory.getLogger( "MfStCallback" );
	
	@Override
	public void incomingCancel(final ServerTransaction trn, final SipMessage cancel, final TransportInfo ti)
	{
		log.error( "ServerTransactinCallbacks.incomingCancel " + cancel );
	}
	
	@Override
	public void transportError(final ServerTransaction trn, final Throwable error)
	{
		// Only the error's string form is logged, not the transaction.
		log.error( "ServerTransactionCallbacks.transportError " + error );
	}
}
