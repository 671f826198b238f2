package com.oblezo.miniphone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the next REGISTER of a registration client: the refresh before the binding expires, or
 * the relogin after a failure. A cancelled task does nothing when its timer fires.
 */
class RegistrationTimerTask implements Runnable
{
	private static final Logger log = LoggerFactory.getLogger("MfRegTimer");

	private final RegistrationClient client;
	/**
	 * volatile, so a cancel from another thread is seen by the timer thread.
	 */
	private volatile boolean cancelled;

	RegistrationTimerTask(RegistrationClient client)
	{
		this.client = client;
	}

	void cancel()
	{
		cancelled = true;
	}

	@Override
	public void run()
	{
		if (cancelled)
			return;
		try
		{
			log.debug("send REGISTER by timer " + client);
			client.sendRegister(true, false);
		}
		catch (Throwable e)
		{
			log.error("cannot send REGISTER by timer", e);
		}
	}
}
