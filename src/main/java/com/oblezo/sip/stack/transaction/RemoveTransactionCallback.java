package com.oblezo.sip.stack.transaction;

/**
 * Told about each transaction that TransactionManager removes from its tables.
 */
public interface RemoveTransactionCallback {

	public void removeTransaction(Transaction transaction);
}
