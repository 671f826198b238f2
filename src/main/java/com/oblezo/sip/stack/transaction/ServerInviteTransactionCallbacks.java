package com.oblezo.sip.stack.transaction;

/**
 * Events of a server INVITE transaction.
 */
public interface ServerInviteTransactionCallbacks extends ServerTransactionCallbacks {

	/**
	 * No ACK came for a final non-2xx response.
	 */
	public void ackTimeout(ServerInviteTransaction transaction);
}
