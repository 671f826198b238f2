/*
 * Drives the subscriber side of an event subscription. The constructor builds the initial
 * SUBSCRIBE, picks a transport from the account's preconfigured routes and creates a client
 * dialog, which stays unsent until subscribe(true). Later calls to subscribe send in-dialog
 * SUBSCRIBEs, with Expires 0 to unsubscribe. Answers, NOTIFYs and failures go to the
 * SubscriptionCallbacks. If a subscribing request times out or hits a transport error, it is
 * retried after FAILOVER_DELAY_MS, unless close() was called or retries are turned off.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionClient implements NIDialogCallbacks,
	NIDialogPreSendCallback, ClientAuthenticationCallbacks
{
	
    /**
     * 20000 ms, i.e. a retry 20 seconds after a failed subscribe.
     */
    static final long FAILOVER_DELAY_MS = 20000;
    static final Logger log = LoggerFactory.getLogger( "MfSubsClient" );

	String eventName;
	boolean isClosed;
	Account account;
	NIDialog dialog;
	SubscriptionCallbacks callbacks;
	/**
	 * Requested duration; a refresh sends it again, while unsubscribing sends 0.
	 */
	int expiresSec;
	/**
	 * Value of an optional Accept header; null omits the header.
	 */
	String accept;
	/**
	 * True by default; setTryAgain(false) stops scheduled retries.
	 */
	boolean tryAgain = true;

	/**
	 * @param eventName event package of the subscription
	 * @param account associated with this subscription
	 * @param toStr target address, or null to subscribe to the account's own address
	 * @throws SipException
	 */
	public SubscriptionClient( SubscriptionCallbacks callbacks,
			String eventName, Account account, String toStr,
			  int expiresSec,
			  String accept
			)
			throws SipException
	{
		this.eventName = eventName;
		this.account = account;
		this.expiresSec = expiresSec;
		this.accept = accept;
		SipRequest subscribe = createSubscribe( toStr );

		// The account may route the request and returns the transport info used for both the
		// dialog and the outbound proxy.
		TransportInfo ti = account.usePreconfRoutes( subscribe );
		dialog = NIDialog.createClientDialog( subscribe, ti, this, this, false );
		if( account.isUseOutboundProxy() )
			dialog.setOutboundProxy( ti );

		// With a mapped address, the Contact advertises that address on the current transport
		// instead of the local one.
		if (account.hasMappedSipAddress())
		{
			String userName = account.getUserName();
			Transport transport = ti.getCurrentAddressTransport();
			InetSocketAddress mappedSipAddress = account.getMappedSipAddress();
			Contact mappedContact = TransportManager.getLocalContact(transport,
					mappedSipAddress, userName);
			dialog.setLocalTarget(false, mappedContact);
		}

		dialog.setClientAuthenticationCallbacks( this );
		this.callbacks = callbacks;
		log.debug( "CREATED " + toString() );
	}

	public SubscriptionClient( SubscriptionCallbacks callbacks,
			String eventName, Account account, int expiresSec )
			throws SipException
	{
		// Subscribes to the account's own address with no Accept header.
		this( callbacks, eventName, account, null, expiresSec, null );
	}

	public void setTryAgain( boolean set )
	{
		tryAgain = set;
	}

	public void useOutboundProxy() throws SipException
	{
		dialog.setOutboundProxy( account.getTI() );
	}

	public Account getAccount()
	{
		return account;
	}
	
	public String getEventName()
	{
		return eventName;
	}
	
	public int getInitialSubscribeStatus()
	{
		// Returns 0 if there is no dialog or initial transaction, or no final answer has arrived
		// yet. A transaction terminated with no final response yields 408; otherwise the code of
		// the first recorded final response.
		int status = 0;
		if( dialog != null )
		{
			// Relies on a client dialog's initial transaction being a ClientTransaction.
			ClientTransaction trn = (ClientTransaction) dialog.getInitialTransaction();
			if( trn != null )
			{
				SipResponse[] responses = trn.getFinalResponses();
				if( responses.length == 0 )
				{
					if( trn.getState() == TransactionState.TERMINATED )
						status = 408; // timeout
				}
				else
					status = responses[0].getStatusCode();
			}
		}
		return status;
	}

	private SipRequest createSubscribe( String toStr ) throws SipException
	{
		SipURL toURL;
		NameAddress toNA;
		// A null target means the account's own address, with its display name. A given string is
		// parsed, forced to the sip protocol and given an empty display name.
		if( toStr == null )
		{
			toURL = new SipURL( account.getDomain() );
			toURL.setProtocol("sip");
			toURL.setUserName( account.getUserName() );
			toNA = new NameAddress( account.getDisplayName(), toURL );
		}
		else
		{
			toURL = new SipURL( toStr );
			toURL.setProtocol( "sip" );
			toNA = new NameAddress( "", toURL );
		}
		SipURL fromURL = new SipURL( account.getDomain() );
		fromURL.setProtocol( "sip" );
		fromURL.setUserName( account.getUserName() );
		NameAddress fromNA = new NameAddress( account.getDisplayName(), fromURL );
		SipRequest r = new SipRequest();
		r.setRequestURL( toURL );
		r.setMethod( "SUBSCRIBE" );
		From from = new From( fromNA );
		// Each instance gets a new From tag and Call-ID, and its CSeq starts at 100.
		from.setTag( MiniphoneUtils.generateTag() );
		r.setFrom( from );
		r.setTo( new To( toNA ) );
		r.setCallId( MiniphoneUtils.generateCallId( account.getSignature() ) );
		r.setCSeq( new CSeq( 100L, "SUBSCRIBE" ) );
		r.setUserAgent( Phone.getUserAgent() );
		r.setEvent( new Event( eventName ) );
		r.setExpires( new Expires( expiresSec ) );
		if( accept != null )
			r.addHeader( new SipHeader( "Accept", accept ), false );
		// Extra headers are looked up by event, e.g. "SUBSCRIBE/presence".
		account.insertAdditionalHeadersToMessage( "SUBSCRIBE/" + eventName, r );
		return r;
	}
	
	public void close()
	{
		isClosed = true;
		if( dialog != null )
			dialog.close();
	}

	public boolean isClosed() 
	{
		return isClosed || dialog == null
			|| dialog.getState() == DialogState.TERMINATED ;
	}
	
	public void subscribe( boolean subscribe ) 
		throws SipException
	{
		// Does nothing after close().
		if (!isClosed)
		{
			DialogState state = dialog.getState();
			// A dialog not yet started either sends its initial SUBSCRIBE or is closed without
			// sending anything.
			if( state == DialogState.CREATED )
			{
				if( subscribe )
					dialog.startClientDialog();
				else
					dialog.close();
			}
			else
			{
				SipRequest r = new SipRequest();
				r.setMethod( "SUBSCRIBE" );
				r.setUserAgent( Phone.getUserAgent() );
				r.setEvent( new Event( eventName ) );
				// For example, expiresSec 3600 refreshes for 3600 seconds, while false sends
				// Expires 0 to end the subscription.
				r.setExpires( new Expires( subscribe? expiresSec : 0L ) );
				if( accept != null )
					r.addHeader( new SipHeader( "Accept", accept ), false );
				account.insertAdditionalHeadersToMessage( "SUBSCRIBE/" + eventName, r );
				dialog.createClientTransaction( r, true, this );
			}
		}
	}

	@Override
	public String toString()
	{
		return "SubsClient " + eventName + " " + ( dialog != null ? dialog.toString() : " no dialog" );
	}

	/**
	 * notify callback (client)
	 */
	@Override
	public void incomingRequest(final NIDialog dialog, final ServerTransaction trn,
		final SipRequest request, final TransportInfo ti)
	{
		log.debug( "incoming NOTIFY (within dialog) " + request );
		try
		{
			// The 200 is sent before the listener runs, so a listener exception cannot hold back
			// the answer. The anonymous callbacks ignore CANCEL and transport errors on this
			// transaction.
			final SipResponse ok = SipUtil.createResponse( request, 200, "OK", null );
			trn.setCallbacks( new ServerTransactionCallbacks()
			{
				@Override
				public void incomingCancel(final ServerTransaction trn, final SipMessage cancel, final TransportInfo ti) { }
				@Override public void transportError(final ServerTransaction trn, final Throwable error) { }
			});
			trn.sendResponse( ok );
			callbacks.incomingNOTIFY( this, request );
			// A terminating NOTIFY is delivered first, then reported as the subscription going
			// inactive.
			if( NIDialog.isTerminatedNotify( request ) )
				callbacks.subscriptionChanged( this, false,
						SubscriptionCallbacks.Reason.NOTIFY_SUBSCRIPTION_TERMINATED );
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
		try
		{
			SipRequest subscribe = trn.getInitialRequest();
			// Answers to an unsubscribing SUBSCRIBE are not reported. Otherwise 2xx maps to
			// SUBSCRIBE_OK, 401 or 407 to SUBSCRIBE_AUTH_FAILED, and any other code to
			// SUBSCRIBE_BAD_ANSWER.
			if( ! NIDialog.isTerminatedSubscribe( subscribe ) )
			{
				int statusCode = response.getStatusCode();
				if( response.isStatusCode2xx() )
					callbacks.subscriptionChanged( this, true,
							SubscriptionCallbacks.Reason.SUBSCRIBE_OK );
				else if (statusCode == 401 || statusCode == 407)
					callbacks.subscriptionChanged(this, false,
							SubscriptionCallbacks.Reason.SUBSCRIBE_AUTH_FAILED);
				else
					callbacks.subscriptionChanged(this, false,
							SubscriptionCallbacks.Reason.SUBSCRIBE_BAD_ANSWER);
			}
		}
		catch (Throwable e)
		{
			log.error( "error during SUBSCRIBE OK processing", e );
		}
	}

	@Override
	public boolean responseTimeout(NIDialog dialog, ClientTransaction trn)
	{
		SipRequest subscribe = trn.getInitialRequest();
		boolean result = false;
		// Returns true only for an unsubscribing request. Otherwise it reports no answer,
		// schedules a retry and returns false.
		if( NIDialog.isTerminatedSubscribe( subscribe ) )
		{
			log.error( "subscription - no response" );
			result = true;
		}
		else
		{
			log.error( "subscription - no response" );
			callbacks.subscriptionChanged( this, false,
					SubscriptionCallbacks.Reason.SUBSCRIBE_NO_ANSWER );
			tryAgainLater();
		}
		return result;
	}

	@Override
	public boolean transportError(NIDialog dialog, Transaction trn)
	{
		SipRequest subscribe = trn.getInitialRequest();
		boolean result = false;
		// Same split as responseTimeout, reporting a transport error instead.
		if( NIDialog.isTerminatedSubscribe( subscribe ) )
		{
			log.error( "subscription - transport error" );
			result = true;
		}
		else
		{
			log.error( "subscription - transport error" );
			callbacks.subscriptionChanged( this, false, 
					SubscriptionCallbacks.Reason.SUBCRRIBE_TRANSPORT_ERROR );
			tryAgainLater();
		}
		return result;
	}
	
	private void tryAgainLater()
	{
		// Checks only the close() flag, not the dialog state, so a dialog the stack terminated is
		// still retried.
		if( ! isClosed && tryAgain )
		{
			log.error( "subscribe is failed, try again after 20 sec" );
			Runnable subscribeRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Runs once after the delay; any exception from subscribe is logged and
						// goes no further.
						subscribe( true );
					} catch( Throwable e )
					{
						log.error( "subscription exception", e );
					}
				}
			};
			
			MVRunnableTimerJob trn = new MVRunnableTimerJob( 
					subscribeRunnable , false, true );
			SipTimer.insert( trn, FAILOVER_DELAY_MS );
		}
	}

	@Override
	public boolean preSend(NIDialog dialog, ClientTransaction transaction,
			SipRequest request, TransportInfo ti)
	{
		// Lets every request go out as built.
		return true;
	}
	
	@Override
	public SecurityTriad getSecurityTriad( String realm )
	{
		return account.getSecurityTriad( realm );
	}

	@Override
	public boolean resubscribeTimeout(NIDialog dialog)
	{
		// Returns true and takes no other action.
		return true;
	}
}
