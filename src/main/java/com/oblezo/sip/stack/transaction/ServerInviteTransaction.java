/*
 * Runs the server side of an INVITE transaction. The constructor puts it in PROCEEDING,
 * sendResponse advances it by status code, and incomingMessage handles retransmitted INVITEs and
 * ACKs. A 1xx leaves the state unchanged. A 2xx terminates the transaction and removes it at once.
 * A 3xx-6xx moves it to COMPLETED, starts response retransmission on unreliable transports and
 * arms the ACK timer, which timeoutCallback handles. An ACK moves it to CONFIRMED and then either
 * schedules removal or removes it. A CANCEL that arrives before the final response is stored, and
 * setCallbacks replays it for callbacks set later.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

/**
 * Server INVITE transaction.
 */
public class ServerInviteTransaction extends ServerTransaction {

	/**
	 * Timer T1 default value for server. Retransmission interval for response.
	 * With UDP response will be retransmitted with this interval.
	 */
	static int FIRST_RETRANSMISSION_INTERVAL = 500;
	/**
	 * Timer T2 default value for server. Maximum retransmission interval for
	 * response.
	 */
	static int MAX_RETRANSMISSION_INTERVAL = 4000;
	/**
	 * Timer H default value for server. 64 * T1. ACK timeout interval.
	 */
	static int ACK_TIMEOUT_INTERVAL = 32000;
	/**
	 * Timer I default value for server. How long transaction was alive after ACK received.
	 */
	static int LIVE_AFTER_CONFIRMED_INTERVAL = 10000; // 10sec

	/**
	 * Set only when the CANCEL arrives before COMPLETED. setCallbacks reads them to fire
	 * incomingCancel for callbacks attached afterwards.
	 */
	SipRequest cancelRequest;
	TransportInfo cancelTI;

	/**
	 * Each instance copies the static defaults when it is constructed. Changing a default later
	 * affects only transactions created after that change.
	 */
	int firstRetransmissionInterval = FIRST_RETRANSMISSION_INTERVAL;
	int maxRetransmissionInterval = MAX_RETRANSMISSION_INTERVAL;
	int ackTimeoutInterval = ACK_TIMEOUT_INTERVAL;
	int liveAfterConfirmedInterval = LIVE_AFTER_CONFIRMED_INTERVAL;

	public static int getDefaultFirstRetransmissionInterval() {
		return FIRST_RETRANSMISSION_INTERVAL;
	}

	/**
	 * Each static setter changes the default only for instances built afterwards; existing
	 * transactions keep their copied values.
	 */
	public static void setDefaultFirstRetransmissionInterval(int firstRetransInterval) {
		FIRST_RETRANSMISSION_INTERVAL = firstRetransInterval;
	}

	public static int getDefaultMaxRetransmissionInterval() {
		return MAX_RETRANSMISSION_INTERVAL;
	}

	public static void setDefaultMaxRetransmissionInterval(int maxRetransInterval) {
		MAX_RETRANSMISSION_INTERVAL = maxRetransInterval;
	}

	public static int getDefaultAckTimeoutInterval() {
		return ACK_TIMEOUT_INTERVAL;
	}

	public static void setDefaultAckTimeoutInterval(int ackTimeoutInterval) {
		ACK_TIMEOUT_INTERVAL = ackTimeoutInterval;
	}

	public static int getDefaultLiveAfterConfirmedInterval() {
		return LIVE_AFTER_CONFIRMED_INTERVAL;
	}

	public static void setDefaultLiveAfterConfirmedInterval(int liveAfterConfirmedInterval) {
		LIVE_AFTER_CONFIRMED_INTERVAL = liveAfterConfirmedInterval;
	}

	// ---------------------------------------------------------------------------------------------------

	public ServerInviteTransaction(SipRequest initialRequest, ServerTransactionId sti, TransportInfo initialRequestTI,
			ServerInviteTransactionCallbacks inviteCallbacks) throws SipException {
		super(initialRequest, sti, initialRequestTI, inviteCallbacks);
		// Replaces the TRYING state set by the ServerTransaction constructor, because INVITE
		// server transactions start in PROCEEDING. The super constructor has already armed removal
		// after liveWithoutSendAnswerInterval.
		setState(TransactionState.PROCEEDING, ServerSubstate.RECEIVE_REQUEST);
	}

	public int getFirstRetransmissionInterval() {
		return firstRetransmissionInterval;
	}

	public void setFirstRetransmissionInterval(int firstRetransmissionInterval) {
		this.firstRetransmissionInterval = firstRetransmissionInterval;
	}

	public int getMaxRetransmissionInterval() {
		return maxRetransmissionInterval;
	}

	public void setMaxRetransmissionInterval(int maxRetransmissionInterval) {
		this.maxRetransmissionInterval = maxRetransmissionInterval;
	}

	public int getAckTimeoutInterval() {
		return ackTimeoutInterval;
	}

	public void setAckTimeoutInterval(int ackTimeoutInterval) {
		this.ackTimeoutInterval = ackTimeoutInterval;
	}

	public int getLiveAfterConfirmedInterval() {
		return liveAfterConfirmedInterval;
	}

	public void setLiveAfterConfirmedInterval(int liveAfterConfirmedInterval) {
		this.liveAfterConfirmedInterval = liveAfterConfirmedInterval;
	}

	/**
	 * New values apply only to timers started after this call, because each start passes the int
	 * value at that moment.
	 */
	public void setTimers(int firstRetransmissionInterval, int maxRetransmissionInterval, int ackTimeoutInterval,
			int liveAfterConfirmedInterval) {
		this.firstRetransmissionInterval = firstRetransmissionInterval;
		this.maxRetransmissionInterval = maxRetransmissionInterval;
		this.ackTimeoutInterval = ackTimeoutInterval;
		this.liveAfterConfirmedInterval = liveAfterConfirmedInterval;
	}

	@Override
	public void copyTimeoutsFrom(Transaction trn) {
		super.copyTimeoutsFrom(trn);
		// Throws ClassCastException unless trn is a ServerInviteTransaction. Only
		// liveAfterCompletedInterval (via super) and liveAfterConfirmedInterval are copied; the
		// retransmission and ACK timeout intervals stay as they are.
		ServerInviteTransaction sit = (ServerInviteTransaction) trn;
		this.liveAfterConfirmedInterval = sit.liveAfterConfirmedInterval;
	}

	@Override
	public boolean isInviteTransaction() {
		return true;
	}

	/**
	 * Same as call ServerInviteTransaction(initialRequest, ServerTransactionId.create(initialRequest),
	 * initialRequestTI, inviteCallbacks).
	 */
	public ServerInviteTransaction(SipRequest initialRequest, TransportInfo initialRequestTI,
			ServerInviteTransactionCallbacks inviteCallbacks) throws SipException {
		this(initialRequest, ServerTransactionId.create(initialRequest), initialRequestTI, inviteCallbacks);
	}

	// ---------------------------------------------------------------------------------------------------

	public void setCallbacks(ServerInviteTransactionCallbacks inviteCallbacks) {
		callbacks = inviteCallbacks;
		// Replays a stored CANCEL only while still PROCEEDING, so a CANCEL received before any
		// callbacks existed is not lost. Any TERMINATED state is reported as a transport error
		// with a generic exception, because the real cause is not kept.
		if (cancelRequest != null && state == TransactionState.PROCEEDING) {
			// Fire incomingCancel callback
			inviteCallbacks.incomingCancel(this, cancelRequest, cancelTI);
		} else if (state == TransactionState.TERMINATED) // Now we know about
															// transport error
		{
			// Fire transportError callback
			inviteCallbacks.transportError(this, new RuntimeException("(unspecified reason)"));
		}
	}

	public void incomingCancel(SipRequest cancelRequest, TransportInfo transportInfo) throws SipException {
		// Storing only before COMPLETED means a CANCEL arriving after the final response does not
		// replace the stored one. The callback fires in every state whenever callbacks are set.
		if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
			this.cancelTI = transportInfo;
			this.cancelRequest = cancelRequest;
		}
		if (callbacks != null)
			callbacks.incomingCancel(this, cancelRequest, cancelTI);

	}

	public synchronized void sendResponse(SipResponse response) throws SipException {
		if (log.isDebugEnabled())
			log.debug(toString(false) + " send response:\n" + response.toString());

		// Ordinals follow TransactionState declaration order. After a 3xx-6xx (COMPLETED) or a 2xx
		// (TERMINATED), any further response is rejected.
		if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
			throw new SipException(toString(false) + " illegal state to send response: " + response.toShortString(true));
		}

		if (callbacks == null) {
			throw new SipException("Please set callbacks before call sendResponse(...)");
		}

		// The response has no Via, so it takes the request's Vias. unlock() comes first, as before
		// every change to a message in this code.
		if (!response.hasVia()) {
			response.unlock();
			response.setVias(initialRequest.getVias());
		}
		// Stream transports need Content-Length to frame messages, so it is forced there or when
		// the global flag is on.
		if (initialRequestTI.isStream() || useAlwaisContentLength) {
			response.forceContentLength();
		}

		// This TI is built from the request's Via and carries this transaction as its data. It is
		// handed to the transport together with the original request TI.
		TransportInfo viaResponseTI = TransportManager.createResponseTI(initialRequest, initialRequestTI);
		viaResponseTI.setData(this);

		int statusCode = response.getStatusCode();
		// A 1xx is sent and kept as the last response without a state change, so an INVITE
		// retransmission resends it.
		if (statusCode <= 199) {
			// Send response until error occurs
			responseTI = TransportManager.sendResponse(response, initialRequestTI, viaResponseTI);
			this.response = response;
		} else if (statusCode < 300) {
			// 2xx response is final for INVITE transaction
			// so we must remove it
			if (!response.getTo().hasTag())
				throw new SipException("Final response that open the dialog must have to-tag");
			// A 2xx without a To tag throws before any state change, so the transaction stays
			// PROCEEDING. Otherwise the transaction is terminated and removed before sending, and
			// this class does not retransmit the 2xx.
			setState(TransactionState.TERMINATED, ServerSubstate.SEND_OK);
			TransactionManager.removeTransaction(this);
			// Send response until error occurs
			responseTI = TransportManager.sendResponse(response, initialRequestTI, viaResponseTI);
			this.response = response;
		} else {
			// 3xx-6xx
			setState(TransactionState.COMPLETED,
					statusCode == 401
							|| statusCode == 407 ? ServerSubstate.SEND_407
							: ServerSubstate.SEND_NON_OK);

			// Send response until error occurs
			responseTI = TransportManager.sendResponse(response, initialRequestTI, viaResponseTI);
			// 401 and 407 are marked SEND_407 so that a later ACK yields SEND_407_ACK_RECV; other
			// 3xx-6xx are marked SEND_NON_OK.
			this.response = response;
			// Reached only once, since the state is now COMPLETED; a second startTransmissionJob
			// would throw. The job gets the first and maximum intervals (defaults 500 and 4000 ms)
			// and a cap of 11 sends. The ACK timer, 32000 ms by default, runs on every transport.
			if (responseTI.isNotReliable()) {
				// Start retransmission task
				startTransmissionJob(response, responseTI, firstRetransmissionInterval, maxRetransmissionInterval,
						11 /* 64*T1 */);
			}

			// Start ACK receiving timeout timer
			startTimeoutJob(ackTimeoutInterval);
		}
	}

	// ---------------------------------------------------------------------------------------------------

	public synchronized void incomingMessage(SipMessage message, TransportInfo transportInfo) throws SipException {
		// Server transactions never consume responses, so a response is logged and dropped.
		if (message instanceof SipResponse) {
			log.error(toString(false) + " incoming response ignored, the response:\n" + message.toString());
		} else {
			SipRequest request = (SipRequest) message;
			// request INVITE
			if (request.getMethod().equals("INVITE")) {
				if (log.isDebugEnabled())
					log.debug(toString(false) + " incoming INVITE:\n" + request.toString());
				// If no response has been sent yet, a retransmitted INVITE produces nothing.
				// Otherwise the last response is resent.
				if (response != null) {
					// If unreliable endpoint - check its address
					if (responseTI.isUDP()) {
						// On UDP, a retransmission from a new source address redirects this and
						// all later responses to that address.
						TransportInfo newResponseTI = TransportManager.createResponseTI(request, transportInfo);
						TransportHostPort newAddr = newResponseTI.getCurrentAddress();
						TransportHostPort curAddr = responseTI.getCurrentAddress();
						if (!curAddr.equals(newAddr)) {
							responseTI = newResponseTI;
							// With rport, the response's Vias are replaced by the new request's
							// Vias when the recorded rport differs from the new port, so the
							// response reflects the current source port.
							if (hasRPort)
							{
								// In order to update rport in response
								if (response.getVia(true).getRPort() != newAddr.getPort()) {
									response.unlock();
									response.setVias(message.getVias());
								}
							}
						}
					}
					// Send response as client transaction retransmission
					TransportManager.sendMessage(response, responseTI, 2);
				}
			} else if (request.getMethod().equals("ACK")) {
				if (log.isDebugEnabled())
					log.debug(toString(false) + " incoming ACK:\n" + request.toString());
				// An ACK in PROCEEDING is ignored because no final response has been sent.
				// Otherwise the ACK and retransmission jobs stop, and a repeated ACK finds them
				// already null.
				if (state != TransactionState.PROCEEDING) {
					stopTimeoutJob();
					stopTransmissionJob();
					if (state.ordinal() < TransactionState.CONFIRMED.ordinal()) {
						// The SEND_407 substate is carried into the ACK-received substate so
						// observers can tell an authentication challenge from other rejections.
						ServerSubstate substate = (getSubstate() == ServerSubstate.SEND_407) ? ServerSubstate.SEND_407_ACK_RECV
								: ServerSubstate.SEND_NON_OK_ACK_RECV;
						setState(TransactionState.CONFIRMED, substate);
						// On UDP the transaction stays alive for liveAfterConfirmedInterval (10000
						// ms by default) to absorb ACK retransmissions. On other transports it is
						// removed at once.
						if (initialRequestTI.isUDP()) {
							// Start timer 'I' (stop and zerro receiving
							// ACK-retransmission)
							startRemoveTransactionJob(liveAfterConfirmedInterval);
						} else {
							TransactionManager.removeTransaction(this);
						}
					}
				}
			} else {
				// Not INVITE, ACK
				log.error("ServerInviteTransaction, request (non-INVITE/CANCEL/ACK) ignored\nRequest:\n"
						+ request.toString());
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------

	@Override
	void timeoutCallback() {
		// Before COMPLETED, the transaction ends as RESPONSE_DID_NOT_SEND without any callback.
		if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
			// Some error occurred before response was sent - terminate
			// ServerTransaction
			setState(TransactionState.TERMINATED, ServerSubstate.RESPONSE_DID_NOT_SEND);
			TransactionManager.removeTransaction(this);
		} else if (state == TransactionState.COMPLETED) {
			// Transaction got timeout
			// ACK was not received from client transaction for a too long time
			// (by default 32 sec.) - terminate ServerTransaction
			setState(TransactionState.TERMINATED, ServerSubstate.ACK_TIMEOUT);
			TransactionManager.removeTransaction(this);
			// ackTimeout is skipped for 487 (Request Terminated), the response to a cancelled
			// INVITE. callbacks is cast to ServerInviteTransactionCallbacks here.
			if (response.getStatusCode() != 487) // if not 487
			{
				((ServerInviteTransactionCallbacks) callbacks).ackTimeout(this);
			}
		}
	}

}
