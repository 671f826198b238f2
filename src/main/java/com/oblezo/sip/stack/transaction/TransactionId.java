package com.oblezo.sip.stack.transaction;

/**
 * Key of a transaction in the TransactionManager tables. Subclasses give equals and hashCode.
 */
public abstract class TransactionId {

	/**
	 * Branch of the top Via
	 */
	String branch;
	/**
	 * CSeq method; for a server transaction ACK is kept as INVITE, so the ACK of a non-2xx
	 * response finds its INVITE transaction.
	 */
	String method;
}
