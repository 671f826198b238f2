package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Progress of a REFER sent in a dialog; id tells the refers apart.
 */
public interface ClientReferCallbacks {

	/**
	 * Called for a 2xx to the REFER with this id.
	 */
	public void referOkResponse(Dialog dialog, String id, SipResponse response, TransportInfo ti);

	/**
	 * @param response null on a timeout or transport error
	 */
	public void referFailResponse(Dialog dialog, String id, SipResponse response, TransportInfo ti);

	/**
	 * A NOTIFY that reports on the refer with this id. It comes as a server transaction that still
	 * has to be answered.
	 */
	public void referIncomingNotify(Dialog dialog, String id, ServerTransaction notify);
}
