package com.oblezo.sip.stack;

import com.oblezo.sip.stack.transaction.ServerTransaction;

/**
 * A transaction server handles the new server transactions of the request methods it is added for.
 */
public interface TransactionServerInterface {

	/**
	 * Called with each new server transaction whose method this server was added for.
	 */
	public void incomingTransaction(ServerTransaction transaction);
}
