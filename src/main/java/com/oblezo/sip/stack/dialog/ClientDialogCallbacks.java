package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Responses to the initial INVITE of a client dialog.
 */
public interface ClientDialogCallbacks {

	public void provisionalResponse(Dialog dialog, SipResponse response, TransportInfo ti);

	/**
	 * Called for the 2xx that sets up the dialog. This interface has no call for a failed INVITE.
	 */
	public void okResponse(Dialog dialog, SipResponse response, TransportInfo ti);
}
