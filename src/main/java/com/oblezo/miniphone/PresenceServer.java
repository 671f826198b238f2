/*
 * Serves the notifier side of a presence subscription that starts with an incoming SUBSCRIBE. The
 * constructor builds a server dialog from that request's transaction and registers this object for
 * dialog callbacks and credential lookup. Each SUBSCRIBE in the dialog gets a 200 OK, then, if
 * presence callbacks are registered, a NOTIFY with a PIDF body, and the listener is told whether
 * the subscription was updated or removed. A failed NOTIFY closes the dialog, drops the entry
 * keyed by userId from the account's map and reports the reason.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresenceServer implements NIDialogCallbacks,
	NIDialogPreSendCallback, ClientAuthenticationCallbacks,
	ServerTransactionCallbacks
{
    /**
     * One fixed logger name is shared by every instance.
     */
    static final Logger log = LoggerFactory.getLogger( "MfPresServer" );
	
	/**
	 * Supplies extra headers, credentials, the current presence status and the outbound transport
	 * info.
	 */
	Account account;
	/**
	 * Key of this server in the account's map and the entity written into the PIDF body.
	 */
	String userId;
	NIDialog dialog;
	/**
	 * Set only by close(); notify checks this flag, not the dialog state.
	 */
	boolean isClosed;

	/**
	 * Server side of a presence subscription, created from an incoming SUBSCRIBE
	 * @param st
	 * @throws SipException
	 */
	public PresenceServer( Account account, String uid, ServerTransaction st ) throws SipException
	{
		this.account = account;
		// The dialog exists before userId is assigned, so the log line's toString() already shows
		// it.
		dialog = NIDialog.createServerDialog(st, this, null);
		dialog.setClientAuthenticationCallbacks( this );
		this.userId = uid;
		log.debug( "CREATED " + toString() );
	}
	
	public void useOutboundProxy() throws SipException
	{
		// Routes this dialog's outgoing requests through the account's transport info.
		dialog.setOutboundProxy( account.getTI() );
	}

	public void sendSubscribeResponse( ServerTransaction st )
		throws SipException
	{
		// A refresh already carries our To tag, so null keeps it; only a SUBSCRIBE without one
		// gets a new tag.
		SipRequest subscribe = st.getInitialRequest();
		SipResponse ok = SipUtil.createResponse( subscribe, 200, "OK",
				subscribe.getTo().hasTag()? null : MiniphoneUtils.generateTag() );
		// Record-Route is copied so the route set matches the request, and Expires echoes the
		// requested value.
		ok.setRecordRoutes( subscribe.getRecordRoutes() );
		ok.setExpires( subscribe.getExpires() );
		// Set before sending so CANCEL and transport errors on this transaction reach the empty
		// handlers below.
		st.setCallbacks( this );
		dialog.sendResponse( st, ok );
	}
	
	public Account getAccount()
	{
		return account;
	}
	
	public void close()
	{
		isClosed = true;
		if( dialog != null )
			dialog.close();
	}
	
	public boolean isClosed()
	{
		// Closed if close() ran, no dialog exists, or the stack has terminated the dialog.
		return isClosed || dialog == null
				|| dialog.getState() == DialogState.TERMINATED ;
	}

	public void notify( boolean terminate ) throws SipException
	{
		// A null status makes notify use the account's current presence status.
		notify( null, terminate );
	}

	public void notify(PresenceStatus status, boolean terminate )
			throws SipException
	{
		// Does nothing after close(). Subscription-State is terminated;reason=deactivated when
		// terminate is set. Otherwise it is terminated;reason=timeout if the dialog's remaining
		// time is zero or less, or active with that time, e.g. 1800 seconds left gives
		// active;expires=1800.
		if (!isClosed)
		{
			SipRequest r = new SipRequest();
			r.setMethod("NOTIFY");
			r.setUserAgent( Phone.getUserAgent() );
			r.setEvent( new Event( "presence" ) );
			SubscriptionState subsState = new SubscriptionState();
			int expires = dialog.getTimeUntilExpires();
			if( terminate )
			{
				subsState.setValue( "terminated" );
				subsState.setReason( "deactivated" );
			}
			else if( expires <= 0 )
			{
				subsState.setValue( "terminated" );
				subsState.setReason( "timeout" );
			}
			else
			{
				subsState.setValue( "active" );
				subsState.setExpires( expires );
			}
			r.setSubscriptionState( subsState );
			// The account may add headers configured under the key "NOTIFY/presence".
			account.insertAdditionalHeadersToMessage( "NOTIFY/presence", r );
			PresenceStatus status1 = status == null ? account.getPresenceStatus() : status;
			// getBytes() here uses the platform default charset.
			byte[] body = PIDF.generate( userId, status1.toString() ).getBytes();
			r.setBody( body, "application/pidf+xml" );
			// Final responses to this NOTIFY come back to incomingResponse, timeouts to
			// responseTimeout.
			dialog.createClientTransaction( r, true, this );
		}
	}

	@Override
	public String toString()
	{
		return "PresenceServer " + ( dialog != null ? dialog.toString() : " no dialog" );
	}

	/**
	 * subscribe callback (server)
	 */
	@Override
	public void incomingRequest(final NIDialog dialog, final ServerTransaction st,
		final SipRequest subscribe, final TransportInfo ti)
	{
		// The 200 goes out before any NOTIFY. Any Throwable is logged here and not passed back to
		// the caller.
		log.debug( "incoming SUBSCRIBE (within dialog) " + subscribe );
		try
		{
			sendSubscribeResponse(st);
			PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
			// With no presence callbacks registered, no NOTIFY is sent at all.
			if( cb != null )
			{
				// A SUBSCRIBE that ends the subscription gets a NOTIFY with
				// terminated;reason=deactivated.
				boolean terminated = NIDialog.isTerminatedSubscribe( subscribe );
				notify( terminated );
				if( NIDialog.isTerminatedSubscribe( subscribe ) )
					cb.serverSubscriptionRemoved( account, userId, 
							PresenceCallbacks.SrvSubsRemovedReason.UNSUBSCRIBBE_RECEIVED );
				else
					cb.serverSubscriptionUpdated( account, userId );
			}
		}
		catch (final Throwable e)
		{	
			log.error("error in incoming notify callback", e);
		}
	}

	@Override
	public void incomingResponse(NIDialog dialog, ClientTransaction trn,
		SipResponse response, TransportInfo ti)
	{
		int status = response.getStatusCode();
		// Provisional responses are ignored and 2xx is only logged; any other final code ends the
		// subscription.
		if( status >= 200 )
		{
			if( status >= 200 && status < 300 )
			{
				log.debug( "OK response to NOTIFY " );
			}
			else
			{
				PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
				// Closes the dialog and removes the map entry before the listener is told.
				dialog.close();
				account.removePresenceServerFromMap( userId );
				if( cb != null )
					cb.serverSubscriptionRemoved( account, userId,
						PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_BAD_ANSWER );
			}
		}
	}

	@Override
	public boolean responseTimeout(NIDialog dialog, ClientTransaction trn)
	{
		log.error( "notify - no response" );
		// Same cleanup as a non-2xx answer, with a timeout reason.
		PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
		dialog.close();
		account.removePresenceServerFromMap( userId );
		if( cb != null )
			cb.serverSubscriptionRemoved( account, userId, 
					PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_RESPONSE_TIMEOUT );
		return true;
	}

	@Override
	public boolean transportError(NIDialog dialog, Transaction trn)
	{
		log.debug( "notify - transport error" );
		// Same cleanup again, with a transport-error reason.
		PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
		dialog.close();
		account.removePresenceServerFromMap( userId );
		if( cb != null )
			cb.serverSubscriptionRemoved( account, userId,
				PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_TRANSPORT_ERROR );
		return true;
	}

	@Override
	public boolean preSend(NIDialog dialog, ClientTransaction transaction,
			SipRequest request, TransportInfo ti) 
	{
		// Lets every request go out as built.
		return true;
	}
	
	/**
	 * nolog
	 */
	@Override public void incomingCancel(ServerTransaction trn,
			SipMessage cancel, TransportInfo ti)
	{
	}

	/**
	 * nolog
	 */
	@Override
	public void transportError(ServerTransaction trn, Throwable e)
	{
	}

	@Override
	public SecurityTriad getSecurityTriad( String realm )
	{
		// Credential lookup by realm is delegated to the account.
		return account.getSecurityTriad( realm );
	}

	@Override
	public boolean resubscribeTimeout(NIDialog dialog)
	{
		// Runs when no refresh arrived in time. The map entry is removed first, then a final
		// NOTIFY is sent with a closed status. terminate is false, so the remaining dialog time
		// picks the Subscription-State. A SipException is only logged, so the listener is still
		// told.
		try
		{
			log.debug( "no resubscribe received within expires time" );
			account.removePresenceServerFromMap( userId );
			notify( new PresenceStatus(PresenceStatus.PresenceValue.closed), false );
		}
		catch (SipException e)
		{
			log.debug( "cannot send notify when server dialog expired", e );
		}
		PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
		if( cb != null )
			cb.serverSubscriptionRemoved( account, userId, 
					PresenceCallbacks.SrvSubsRemovedReason.SUBSCRIPTION_EXPIRED );
		return true;
	}
}
