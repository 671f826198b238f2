package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * This class represents a job used for removing a transaction from the TransactionManager
 * through <b>SIP-Timer</b> utility
 */
public class RemoveTransactionJob extends MVTimerJob {

	Transaction transaction;

	public RemoveTransactionJob(Transaction transaction) {
		super(false, false);
		this.transaction = transaction;
	}

	@Override
	public String toString() {
		return isCancelled() ? " RemoveTransaction: canceled" : " RemoveTransaction after: " + leftoverTime();
	}

	@Override
	public long process() {
		TransactionManager.removeTransaction(transaction);
		// Returning 0 stops the job, so the removal runs once, after the delay the job was
		// scheduled with.
		return 0;
	}
}
