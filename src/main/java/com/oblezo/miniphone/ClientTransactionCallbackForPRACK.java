/*
 * Handles the outcomes of PRACK client transactions for a call session, whose Session travels as
 * the transaction's user data. Timeouts and transport errors are only logged. A 401 or 407 makes
 * the session's dialog rebuild the PRACK with credentials and send it in a new transaction that
 * reuses these callbacks and the same session, so that transaction's responses also come back
 * here.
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

/**
 * Handles responses on PRACK
 */
class ClientTransactionCallbackForPRACK implements ClientTransactionCallbacks {

	static final Logger log = LoggerFactory.getLogger("MfctcPrack");

	public boolean preSend(ClientTransaction transaction, SipRequest request,
			TransportInfo ti) {
		// Every PRACK is sent unchanged.
		return true;
	}

	public void proceedingTimeout(ClientTransaction transaction) {
		Session session = (Session) transaction.getUserData();
		log.error("PRACK proceeding timeout " + session);
	}

	public void response(ClientTransaction transaction, SipResponse response,
			TransportInfo ti) {
		// implements rebuild with authorization after 401, 407
		Session session = (Session) transaction.getUserData();
		log.debug("PRACK response " + response.toShortString(true) + session

		);
		int code = response.getStatusCode();
		// Only authentication challenges are acted on; every other status code is just logged at
		// debug level above.
		if (code == 401 || code == 407) {
			try {
				Dialog dialog = session.getDialog();
				SipRequest originalPRACK = transaction.getInitialRequest();
				SipRequest newPRACK = dialog.rebuildRequestWithAuthentication(
						originalPRACK, 0L, response);
				// When the rebuild yields null, the challenge goes unanswered and nothing more is
				// sent.
				if (newPRACK == null) {
					log.warn("Can't rebuild PRACK with authentication");
				} else {
					dialog.createClientTransaction(newPRACK, transaction
							.getCallbacks(), session);
				}
			} catch (SipException ex) {
				log
						.error("Error during rebuilding PRACK with authentication",
								ex);
			}
		}
	}

	public void responseTimeout(ClientTransaction transaction) {
		Session session = (Session) transaction.getUserData();
		log.error("PRACK response timeout " + session);
	}

	public void transportError(ClientTransaction transaction, Throwable error) {
		Session session = (Session) transaction.getUserData();
		log.error("PRACK transport error " + session);
	}

}
