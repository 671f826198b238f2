package com.oblezo.miniphone;

/**
 * Presence events: subscriptions of others to our status (server side) and NOTIFYs about the
 * status of users we watch (client side).
 */
public interface PresenceCallbacks
{
	/**
	 * Why a watcher's subscription to our status ended; passed to serverSubscriptionRemoved.
	 */
	public enum SrvSubsRemovedReason
	{
		UNSUBSCRIBBE_RECEIVED, NOTIFY_BAD_ANSWER, NOTIFY_RESPONSE_TIMEOUT, NOTIFY_TRANSPORT_ERROR,
		SUBSCRIPTION_EXPIRED
	}

	/**
	 * @return true to let userId watch our status, false to refuse
	 */
	public boolean serverSubscriptionAdded(Account account, String userId);

	public void serverSubscriptionUpdated(Account account, String userId);

	/**
	 * userId is the watcher whose subscription was dropped.
	 */
	public void serverSubscriptionRemoved(Account account, String userId, SrvSubsRemovedReason reason);

	/**
	 * A NOTIFY brought the status of a watched user.
	 */
	public void presenceStatusChanged(Account account, String userId, PresenceStatus status);
}
