package com.oblezo.miniphone;

import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

/**
 * Sends CRLFCRLF to the proxy every {@link RegistrationClient#getUdpKeepAlive()} ms to keep the
 * NAT binding of the UDP registration open, until cancelled.
 */
class UdpKeepAliveTimerTask implements Runnable
{
	private final RegistrationClient client;
	/**
	 * volatile so that cancel() called on another thread is seen by the timer thread at its next
	 * run.
	 */
	private volatile boolean cancelled;

	UdpKeepAliveTimerTask(RegistrationClient client)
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
		client.sendUdpCrLf();
		int interval = RegistrationClient.getUdpKeepAlive();
		// The task re-inserts itself after every send; an interval of 0 or less ends the
		// keep-alive even without cancel().
		if (interval > 0)
			SipTimer.insert(new MVRunnableTimerJob(this, false, true), interval);
	}
}
