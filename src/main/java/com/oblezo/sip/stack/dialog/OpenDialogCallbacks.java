package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of an INVITE dialog after it is set up: re-INVITE (reinvite true) or UPDATE (reinvite
 * false) in both directions, other in-dialog messages and the end of the dialog.
 */
public interface OpenDialogCallbacks {

	public void reinviteRequest(Dialog dialog, boolean reinvite, SipRequest request, TransportInfo ti);

	/**
	 * Only a re-INVITE gets an ACK, since SIP has no ACK for UPDATE, so this call has no reinvite
	 * flag.
	 */
	public void reinviteAck(Dialog dialog, SipRequest ack, TransportInfo ti);

	public void reinviteProvisionalResponse(Dialog dialog, boolean reinvite, SipResponse response, TransportInfo ti);

	public void reinviteOkResponse(Dialog dialog, boolean reinvite, SipResponse response, TransportInfo ti);

	/**
	 * @param message the response or CANCEL that ended it, null on a timeout or transport error
	 */
	public void reinviteFail(Dialog dialog, boolean reinvite, ReinviteFail reason, SipMessage message,
			TransportInfo ti);

	/**
	 * Takes SipMessage, so any other in-dialog request or response can arrive here.
	 */
	public void incomingMessage(Dialog dialog, SipMessage message, TransportInfo ti);

	/**
	 * @param message the request or response that ended the dialog, or null
	 */
	public void terminated(Dialog dialog, DialogSubstate reason, SipMessage message, TransportInfo ti);
}
