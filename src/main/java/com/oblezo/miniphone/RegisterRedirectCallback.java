package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipResponse;

/**
 * Receives a 3xx response to REGISTER; no failure is reported and no relogin is scheduled then.
 */
public interface RegisterRedirectCallback
{
	/**
	 * Whatever follows a 3xx to REGISTER is left to this callback.
	 */
	public void response3xx(Account account, SipResponse response);
}
