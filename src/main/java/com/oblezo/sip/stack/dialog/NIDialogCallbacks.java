package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a non-INVITE dialog (SUBSCRIBE/NOTIFY).
 */
public interface NIDialogCallbacks {

	public void incomingRequest(NIDialog dialog, ServerTransaction transaction, SipRequest request, TransportInfo ti);

	/**
	 * transaction is the client transaction this response belongs to.
	 */
	public void incomingResponse(NIDialog dialog, ClientTransaction transaction, SipResponse response, TransportInfo ti);

	/**
	 * @return true to close the dialog
	 */
	public boolean responseTimeout(NIDialog dialog, ClientTransaction transaction);

	/**
	 * @return true to close the dialog
	 */
	public boolean transportError(NIDialog dialog, Transaction transaction);

	/**
	 * The subscription expired.
	 * @return true to close the dialog
	 */
	public boolean resubscribeTimeout(NIDialog dialog);
}
