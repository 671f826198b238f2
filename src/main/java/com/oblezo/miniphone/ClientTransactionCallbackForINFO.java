/*
 * Client transaction callbacks for an INFO request sent inside a session's dialog. Each callback
 * reads the Session that was stored as the transaction's user data. Timeouts and transport errors
 * are only logged. A 401 or 407 response makes the dialog rebuild the INFO with credentials and
 * send it in a new client transaction that reuses these callbacks and the same session.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClientTransactionCallbackForINFO implements ClientTransactionCallbacks {
	static final Logger log = LoggerFactory.getLogger("MfctcInfo");

	/**
	 * Invoked when any request is about to be sent (except ACK).
	 * @param request
	 * @param ti
	 */
	public boolean preSend(ClientTransaction transaction, SipRequest request,
			TransportInfo ti) {
		// do nothing
		return true;
	}

	/**
	 * Logs a proceeding timeout of the INFO transaction.
	 * @param transaction the client transaction
	 */
	public void proceedingTimeout(ClientTransaction transaction) {
		// The cast assumes the transaction was created with a Session as user data, as the retry
		// below does.
		Session session = (Session) transaction.getUserData();
		log.error("INFO proceeding timeout " + session);
	}

	public void response(ClientTransaction transaction, SipResponse response,
			TransportInfo ti) {
		Session session = (Session) transaction.getUserData();
		log.debug("INFO response " + response.toShortString(true) + session);
		int code = response.getStatusCode();

		// 401 and 407 are authentication challenges; any other code, success included, gets only
		// the debug log above.
		if (code == 401 || code == 407) {
			try {
				Dialog dialog = session.getDialog();
				SipRequest originalINFO = transaction.getInitialRequest();
				SipRequest newINFO = dialog
				.rebuildRequestWithAuthentication(originalINFO, 0L,
						response);
				// A null rebuild means the INFO is dropped with only this warning.
				if (newINFO == null) {
					log.warn("Can't rebuild INFO with authentication");
				} else {
					// Reusing these callbacks means a further challenge on the retry comes back
					// through this same method.
					dialog.createClientTransaction(newINFO,
							transaction.getCallbacks(), session);
				}
			} catch (SipException e) {
				log.error("Error during rebuilding INFO with authentication", e);
			}
		}
	}

	/**
	 * Logs a response timeout of the INFO transaction.
	 * @param transaction the client transaction
	 */
	public void responseTimeout(ClientTransaction transaction) {
		Session session = (Session) transaction.getUserData();
		log.error("INFO response timeout " + session);
	}

	public void transportError(ClientTransaction transaction, Throwable error) {
		Session session = (Session) transaction.getUserData();
		log.error("INFO transport error " + session);
	}
}
