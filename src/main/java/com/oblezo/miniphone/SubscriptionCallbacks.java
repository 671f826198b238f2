package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipRequest;

/**
 * Events of a {@link SubscriptionClient}.
 */
public interface SubscriptionCallbacks
{
	public enum Reason
	{
		SUBSCRIBE_OK, SUBSCRIBE_AUTH_FAILED, SUBSCRIBE_BAD_ANSWER, SUBSCRIBE_NO_ANSWER,
		SUBCRRIBE_TRANSPORT_ERROR, NOTIFY_SUBSCRIPTION_TERMINATED
	}

	/**
	 * A NOTIFY arrived within the subscription; it has already been answered 200.
	 */
	public void incomingNOTIFY(SubscriptionClient subsClient, SipRequest notify);

	/**
	 * isSubscribed is the state after the change; reason names the event behind it, such as
	 * NOTIFY_SUBSCRIPTION_TERMINATED.
	 */
	public void subscriptionChanged(SubscriptionClient subsClient, boolean isSubscribed, Reason reason);
}
