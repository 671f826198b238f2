package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * This class represents a job used for calling the timeout callback of a transaction through
 * <b>SIP-Timer</b> utility
 */
public class TimeoutJob extends MVTimerJob {

	Transaction transaction;

	public TimeoutJob(Transaction transaction) {
		super(false, false);
		this.transaction = transaction;
	}

	@Override
	public String toString() {
		return isCancelled() ? " Timeout: canceled" : " Timeout after: " + leftoverTime();
	}

	@Override
	public long process() {
		// Runs once.
		transaction.timeoutCallback();
		return 0;
	}
}
