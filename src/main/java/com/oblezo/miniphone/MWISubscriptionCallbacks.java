/*
 * Turns message-waiting NOTIFY bodies for one account into calls on the phone's MWI callback.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MWISubscriptionCallbacks implements SubscriptionCallbacks
{
	Account account;
	private static final Logger log = LoggerFactory.getLogger("MfSubsCallback");
	
	public MWISubscriptionCallbacks(Account account)
	{
		this.account = account;
	}
	
	public void incomingNOTIFY(SubscriptionClient subsClient,
			SipRequest notify) {
		MWIParser mwiParser;
		// Any parse failure, even an Error, is logged and the NOTIFY is dropped.
		try {
			mwiParser = new MWIParser(notify.getBodyAsBytes());
		} catch (Throwable e) {
			log.error("cannot parse NOTIFY MWI body",e);
			return;
		}
		// With no callback registered, the parsed result is discarded.
		MWICallback mwiCallback = Phone.instance().getMWICallback();
		if (mwiCallback != null)
			mwiCallback.mwiNotification(account, mwiParser);
	}

	/**
	 * Subscription state changes are ignored.
	 */
	public void subscriptionChanged(SubscriptionClient subsClient,
			boolean isSubscribed, Reason reason) {
	}};
