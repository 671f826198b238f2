package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * The ACK of the 2xx to the initial INVITE of a server dialog.
 */
public interface ServerDialogCallbacks {

	/**
	 * Only the ACK of the initial INVITE arrives here; ACKs of re-INVITEs go to
	 * OpenDialogCallbacks.reinviteAck.
	 */
	public void ack(Dialog dialog, SipRequest ack, TransportInfo ti);
}
