package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ServerTransaction;

/**
 * PRACK events of a server dialog that sent reliable provisional responses.
 */
public interface ServerDialogPRACKCallbacks {

	public void incomingPRACK(Dialog dialog, ServerTransaction prack, SipResponse response);

	/**
	 * No PRACK arrived in time for a reliable provisional response.
	 */
	public void PRACKTimeout(Dialog dialog);
}
