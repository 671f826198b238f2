package com.oblezo.sip.stack.transaction;

/**
 * States of a transaction, in the order they are passed (code compares their ordinals).
 */
public enum TransactionState {
	/**
	 * Adding or reordering a value changes every ordinal comparison.
	 */
	CREATED, TRYING, PROCEEDING, COMPLETED, CONFIRMED, TERMINATED
}
