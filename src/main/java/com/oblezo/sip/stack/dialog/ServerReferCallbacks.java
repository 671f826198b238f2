package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * A REFER received in a dialog; id tells the refers apart.
 */
public interface ServerReferCallbacks {

	/**
	 * The REFER comes as a server transaction. The same id is later passed to
	 * referStopToSendNotify.
	 */
	public void referIncomingTransaction(Dialog dialog, String id, ServerTransaction refer);

	/**
	 * NOTIFYs for the refer must no longer be sent.
	 */
	public void referStopToSendNotify(Dialog dialog, String id, String reason, SipMessage message, TransportInfo ti);
}
