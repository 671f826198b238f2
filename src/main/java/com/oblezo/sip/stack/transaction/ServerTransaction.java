package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

/**
 * Base class for server transaction.
 */
public class ServerTransaction extends Transaction {

	/**
	 * Lifetime in milliseconds of a transaction that never sends a final response. The constructor
	 * arms it as a remove job.
	 */
	static int LIVE_WITHOUT_SEND_ANSWER_INTERVAL = 300000; // 5 min.

	/**
	 * Timer J in milliseconds. ServerTransaction is alive after send response.
	 */
	static int LIVE_AFTER_COMPLETED_INTERVAL = 32000;

	SipResponse response;
	TransportInfo responseTI;

	int liveWithoutSendAnswerInterval = LIVE_WITHOUT_SEND_ANSWER_INTERVAL;
	int liveAfterCompletedInterval = LIVE_AFTER_COMPLETED_INTERVAL;

	ServerTransactionCallbacks callbacks;
	/**
	 * Taken from the top Via of the initial request. It decides whether rport is rewritten when
	 * the UDP source changes.
	 */
	boolean hasRPort;

	public static int getDefaultLiveWithoutSendAnswerInterval() {
		return LIVE_WITHOUT_SEND_ANSWER_INTERVAL;
	}

	public static void setDefaultLiveWithoutSendAnswerInterval(int value) {
		LIVE_WITHOUT_SEND_ANSWER_INTERVAL = value;
	}

	public static int getDefaultLiveAfterCompletedInterval() {
		return LIVE_AFTER_COMPLETED_INTERVAL;
	}

	public static void setDefaultLiveAfterCompletedInterval(int value) {
		LIVE_AFTER_COMPLETED_INTERVAL = value;
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * It will store callbacks and start liveWithoutSendAnswerInterval timer.
	 */
	public ServerTransaction(SipRequest initialRequest, ServerTransactionId sti, TransportInfo initialRequestTI,
			ServerTransactionCallbacks callbacks) throws SipException {
		// The base constructor must not be given a client transaction, because predefined routes
		// apply only to client transactions.
		super(initialRequest, sti, initialRequestTI);
		this.callbacks = callbacks;
		setState(TransactionState.TRYING, ServerSubstate.RECEIVE_REQUEST);
		// getVia(true) is called on the initial request, so the request must carry at least one
		// Via.
		hasRPort = initialRequest.getVia(true).hasRPort();
		startRemoveTransactionJob(liveWithoutSendAnswerInterval);
	}

	public int getLiveAfterCompletedInterval() {
		return liveAfterCompletedInterval;
	}

	public void setLiveAfterCompletedInterval(int liveAfterCompletedInterval) {
		this.liveAfterCompletedInterval = liveAfterCompletedInterval;
	}

	@Override
	public void copyTimeoutsFrom(Transaction trn) {
		// The cast fails with ClassCastException unless trn is a ServerTransaction.
		ServerTransaction st = (ServerTransaction) trn;
		liveAfterCompletedInterval = st.liveAfterCompletedInterval;
	}

	/**
	 * 
	 * @return true if at least one response was sent
	 */
	public boolean wasResponse() {
		return response != null;
	}

	/**
	 * It returns that final response was sent that can be null if it was not sent yet.
	 */
	public SipResponse getFinalResponse() {
		// Before COMPLETED, any stored response is provisional, so null is returned.
		return (state.ordinal() < TransactionState.COMPLETED.ordinal()) ? null : this.response;
	}

	/**
	 * It returns that last response that can be null if it was not sent yet.
	 */
	public SipResponse getResponse() {
		return this.response;
	}

	/**
	 * @return TransportInfo of the final response, or null if it was not sent yet
	 */
	public TransportInfo getFinalResponseTI() {
		return (state.ordinal() < TransactionState.COMPLETED.ordinal()) ? null : this.responseTI;
	}

	public void setCallbacks(ServerTransactionCallbacks callbacks) {
		this.callbacks = callbacks;
		// A transport error that happened before callbacks were set left the transaction
		// TERMINATED. The error is reported now, but the original cause is lost.
		if (state == TransactionState.TERMINATED) // Now we know about
													// transport error
		{
			callbacks.transportError(this, new RuntimeException("(reason unspecified)"));
		}
	}

	/**
	 * Same as call ServerTransaction(initialRequest, ServerTransactionId.create(initialRequest), initialRequestTI,
	 * callbacks).
	 */
	public ServerTransaction(SipRequest initialRequest, TransportInfo initialRequestTI,
			ServerTransactionCallbacks callbacks) throws SipException {
		this(initialRequest, ServerTransactionId.create(initialRequest), initialRequestTI, callbacks);
	}

	// --------------------------------------------------------------

	public boolean isClientTransaction() {
		return false;
	}

	public boolean isServerTransaction() {
		return true;
	}

	// --------------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return toString(true);
	}

	@Override
	String toString(boolean withTimerJobs) {
		return "server transaction " + super.toString(withTimerJobs);
	}

	// ---------------------------------------------------------------------------------------------------

	@Override
	public synchronized void transportError(Throwable error) {
		// The state is set and the transaction removed before the user callback runs, so the
		// callback sees a finished transaction.
		setState(TransactionState.TERMINATED, ServerSubstate.TRANSPORT_ERROR);
		TransactionManager.removeTransaction(this);
		log.error(toString(false) + " transport error");

		if (callbacks != null)
			callbacks.transportError(this, error);
	}

	// ---------------------------------------------------------------------------------------------------

	/**
	 * Sends a response. Throws SipException if a final response was already sent.
	 */
	public synchronized void sendResponse(SipResponse response) throws SipException {
		// After a final response no further response is allowed. A 2xx also moves the state to
		// COMPLETED in this class.
		if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
			throw new SipException(toString(false) + " illegal state to send response: "
					+ response.toShortString(true));
		}

		if (log.isDebugEnabled())
			log.debug(toString(true) + " send response:\n" + response.toString());

		if (!response.hasVia()) {
			response.unlock();
			response.setVias(initialRequest.getVias());
		}
		if (initialRequestTI.isStream() || useAlwaisContentLength) {
			response.forceContentLength();
		}

		// Set transaction in response TransportInfo data field
		TransportInfo viaResponseTI = TransportManager.createResponseTI(initialRequest, initialRequestTI);
		viaResponseTI.setData(this);

		// Send response
		responseTI = TransportManager.sendResponse(response, initialRequestTI, viaResponseTI);
		this.response = response;

		int statusCode = response.getStatusCode();
		if (statusCode < 200) {
			setState(TransactionState.PROCEEDING, ServerSubstate.SEND_1xx);
		} else {
			ServerSubstate substate;
			if (statusCode < 300)
				substate = ServerSubstate.SEND_OK;
			else if (statusCode == 401
					|| statusCode == 407)
				substate = ServerSubstate.SEND_407;
			else
				substate = ServerSubstate.SEND_NON_OK;
			setState(TransactionState.COMPLETED, substate);
			// Timer J: on an unreliable transport the transaction stays to answer retransmitted
			// requests for 32 s by default. Otherwise it is removed at once.
			if (initialRequestTI.isNotReliable())
				startRemoveTransactionJob(liveAfterCompletedInterval);
			else
				TransactionManager.removeTransaction(this);
		}
	}

	// ---------------------------------------------------------------------------------------------------

	public synchronized void incomingMessage(SipMessage message, TransportInfo transportInfo) throws SipException {
		if (message instanceof SipResponse) {
			log.error(toString(false) + " incoming response ignored\nResponse:\n" + message.toString());
		} else {
			// Any request here is treated as a retransmission of the initial one, and gets the
			// last response sent.
			if (response != null) {
				// Request retransmission: if the sender address changed on UDP,
				// answer to the new address.
				if (responseTI.isUDP()) {
					TransportInfo newResponseTI = TransportManager.createResponseTI((SipRequest) message,
							transportInfo);
					TransportHostPort newAddr = newResponseTI.getCurrentAddress();
					TransportHostPort curAddr = responseTI.getCurrentAddress();
					if (!curAddr.equals(newAddr))
					{
						responseTI = newResponseTI;
						if (hasRPort)
						{
							// In order to update rport in response.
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
		}
	}

}
