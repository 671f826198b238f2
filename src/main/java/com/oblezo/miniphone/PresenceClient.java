package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the presence of one user: a "presence" subscription whose NOTIFY bodies (PIDF) are
 * reported to {@link PresenceCallbacks#presenceStatusChanged}.
 */
public class PresenceClient extends SubscriptionClient
{
	private static final Logger log = LoggerFactory.getLogger("MfPresClient");

	private final String userId;

	/**
	 * @param userId user@host to watch
	 * @param expiresSec subscription lifetime asked for
	 */
	public PresenceClient(Account account, String userId, int expiresSec) throws SipException
	{
		// Only the first entry of Phone.presenceAccept is used for this subscription.
		super(NOTIFY_CALLBACKS, "presence", account, userId, expiresSec, Phone.presenceAccept[0]);
		this.userId = userId;
	}

	/**
	 * Subscribes, or unsubscribes with false; a failure to send is only logged.
	 */
	@Override
	public void subscribe(boolean subscribe)
	{
		try
		{
			// Only SipException is caught, so callers need no try block; other exceptions still
			// propagate.
			super.subscribe(subscribe);
		}
		catch (SipException e)
		{
			log.error("cannot " + (subscribe ? "subscribe" : "unsubscribe") + " presence of " + userId, e);
		}
	}

	private static final SubscriptionCallbacks NOTIFY_CALLBACKS = new SubscriptionCallbacks()
	{
		@Override
		public void incomingNOTIFY(SubscriptionClient subsClient, SipRequest notify)
		{
			// The cast holds because these callbacks are only handed to PresenceClient instances.
			PresenceClient pc = (PresenceClient) subsClient;
			String basic;
			try
			{
				// Any failure while reading the body drops only this NOTIFY.
				basic = PIDF.getBasic(notify.getBodyAsBytes());
			}
			catch (Throwable e)
			{
				log.error("cannot read presence NOTIFY body", e);
				return;
			}
			// A NOTIFY without a body (pending subscription) tells nothing about the status.
			if (basic == null)
				return;
			// Any basic value other than "open" (in any case) is reported as closed.
			PresenceStatus status = new PresenceStatus("open".equalsIgnoreCase(basic)
					? PresenceStatus.PresenceValue.open : PresenceStatus.PresenceValue.closed);
			PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
			// With no callbacks registered, the status is read and then dropped.
			if (cb != null)
				cb.presenceStatusChanged(pc.getAccount(), pc.userId, status);
		}

		@Override
		public void subscriptionChanged(SubscriptionClient subsClient, boolean isSubscribed,
				SubscriptionCallbacks.Reason reason)
		{
			PresenceClient pc = (PresenceClient) subsClient;
			log.debug("presence subscription of " + pc.userId + " subscribed=" + isSubscribed + " " + reason);
			// A subscription ended by the notifier is dropped from the account.
			if (reason == SubscriptionCallbacks.Reason.NOTIFY_SUBSCRIPTION_TERMINATED)
				pc.getAccount().removePresenceClientFromMap(pc.userId);
		}
	};
}
