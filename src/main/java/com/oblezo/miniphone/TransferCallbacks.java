package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.List;
import java.util.Map;

/**
 * Call transfer (REFER, RFC 3515) events.
 */
public interface TransferCallbacks
{
	/**
	 * Our REFER succeeded: the transfer target answered (NOTIFY with 2xx).
	 */
	public void transferSuccessCallback(Session session, SipRequest referNotify);

	/**
	 * Progress of our REFER: its 2xx response or a NOTIFY with a provisional status.
	 */
	public void transferProgressCallback(Session session, int responseCode, boolean isFinal, SipMessage response);

	/**
	 * The peer asks us to call referTo; additionalHeaders holds headers for the new INVITE
	 * (Replaces of an attended transfer).
	 */
	public void transferIncomingREFERCallback(Session session, String referTo, String referToDisplayName,
			Map<String, List<SipHeader>> additionalHeaders, SipRequest refer);

	/**
	 * Our REFER failed: error response, or NOTIFY with an error status.
	 */
	public void transferFailedCallback(Session session, int responseCode, boolean isFinal, SipMessage response);
}
