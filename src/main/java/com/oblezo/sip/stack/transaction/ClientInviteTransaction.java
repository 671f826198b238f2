/*
 * Implements the client side of an INVITE transaction on top of ClientTransaction, reacting to
 * each incoming response by moving through PROCEEDING, COMPLETED and TERMINATED. Provisional
 * responses restart a timeout job whose length depends on whether an 18x was seen. A 2xx
 * terminates and unregisters the transaction at once. A 300–699 response gets an ACK that is built
 * once, saved per To tag in responsesTable and resent when that response is retransmitted. The
 * static defaults are read when an instance is built, so changing them affects only later
 * transactions.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

public class ClientInviteTransaction extends ClientTransaction {

    /**
     * Copied into liveAfterCompletedInterval by the constructor, so the setter below does not
     * change transactions that already exist.
     */
    static int INVITE_LIVE_AFTER_COMPLETED_INTERVAL = 32000; // ms
    /**
     * 120 * 1000 = 120000 ms, that is two minutes.
     */
    static int RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL = 120 * 1000; // ms

    /**
     * Per-instance copy of the static default, taken at construction; it is used instead of the
     * provisional timeout once an 18x arrives.
     */
    int responseTimeoutAfterRingingResponseInterval = RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL;

    /**
     * Set when an 18x arms the ringing timeout, so that later 18x responses in PROCEEDING do not
     * restart it.
     */
    boolean wasRingingResponse = false;

    /**
     * Retrieves default value for the time interval a client transaction will live in COMPLETED state.
     *
     * @return duration in ms
     */
    public static int getDefaultInviteLiveAfterCompletedInterval() {
        return INVITE_LIVE_AFTER_COMPLETED_INTERVAL;
    }

    /**
     * Overrides default value for the time interval a client transaction will live in COMPLETED state.
     *
     * @param val the duration time in ms
     */
    public static void setDefaultInviteLiveAfterCompletedInterval(int val) {
        // The value is stored without any range check.
        INVITE_LIVE_AFTER_COMPLETED_INTERVAL = val;
    }

    public static int getDefaultResponseTimeoutAfterRinging() {
        return RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL;
    }

    public static void setDefaultResponseTimeoutAfterRinging(int val) {
        RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL = val;
    }

    /**
     * Create client INVITE transaction for sending requests and receiving responses.
     *
     * @param initialRequest   the request sent by this transaction
     * @param initialRequestTI transport info for the initial request
     * @param cb               callbacks to handle responses and transaction events
     * @throws SipException if the transaction can't be created
     */
    public ClientInviteTransaction(SipRequest initialRequest, TransportInfo initialRequestTI,
                                   ClientTransactionCallbacks cb) throws SipException {
        super(initialRequest, initialRequestTI, cb);
        // Runs after super, replacing the inherited lifetime with the INVITE-specific default.
        liveAfterCompletedInterval = INVITE_LIVE_AFTER_COMPLETED_INTERVAL;
    }

    @Override
    public boolean isInviteTransaction() {
        return true;
    }

    public void setResponseTimeoutAfterRinging(int timeout) {
        responseTimeoutAfterRingingResponseInterval = timeout;
    }

    public int getResponseTimeoutAfterRinging() {
        return responseTimeoutAfterRingingResponseInterval;
    }

    @Override
    public void copyTimeoutsFrom(Transaction trn) {
        super.copyTimeoutsFrom(trn);
        // The cast throws ClassCastException if trn is not a ClientInviteTransaction.
        ClientInviteTransaction cit = (ClientInviteTransaction) trn;
        responseTimeoutAfterRingingResponseInterval = cit.responseTimeoutAfterRingingResponseInterval;
    }

    /**
     * Handles a response received by this client transaction.
     * Incoming requests are ignored.
     *
     * @param message   the response received
     * @throws SipException if an error occurs when response handled by transaction
     */
    @Override
    public synchronized void incomingMessage(SipMessage message, TransportInfo transportInfo) throws SipException {
        if (message instanceof SipRequest) {
            log.error("ClientInviteTransaction: incoming request is ignored !" +
                    "\nRequest:" + message.toString());
        } else {
            SipResponse response = (SipResponse) message;
            wasResponse = true;
            // Any response, provisional or final, stops retransmission of the request.
            stopTransmissionJob();

            int statusCode = response.getStatusCode();
            String toTag = response.getTo().getTag();

            if (statusCode >= 100 && statusCode < 200) { // 1xx
                // Only a 1xx arriving at or before TRYING moves the state to PROCEEDING and arms a
                // timeout; for example, 100 arms the provisional timeout, and a later 180 takes
                // the else-if branch and switches to the ringing timeout once.
                if (state.ordinal() <= TransactionState.TRYING.ordinal()) {
                    setState(TransactionState.PROCEEDING, ClientSubstate.RECEIVE_1xx);
                    if (response.isStatusCode18x()) {
                        startTimeoutJob(responseTimeoutAfterRingingResponseInterval);
                        wasRingingResponse = true;
                    } else {
                        startTimeoutJob(responseTimeoutAfterProvisionalResponseInterval);
                    }
                    // A CANCEL that was requested before any provisional response is created only
                    // now.
                    if (cancelState == CancelState.CANCEL_WILL_BE_SEND) {
                        createCancelTransaction();
                    }
                } else if (response.isStatusCode18x() && !wasRingingResponse) {
                    startTimeoutJob(responseTimeoutAfterRingingResponseInterval);
                    wasRingingResponse = true;
                }
                if (log.isDebugEnabled()) {
                    log.debug(toString(false) + " got provisional response: " + response.toShortString(true));
                }
                // A late 1xx after a final response is still logged, but it is not passed to the
                // callbacks.
                if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
                    callbacks.response(this, response, transportInfo);
                }
            } else if (statusCode >= 200 && statusCode <= 299) { // 2xx
                // Keying by To tag separates a retransmitted 2xx from a 2xx carrying a different
                // tag.
                SavedInviteResponse sir = getSavedInviteResponse(toTag);
                if (sir == null) {
                    responsesTable.add(new SavedInviteResponse(toTag, response));
                }

                // The transaction terminates immediately on a 2xx, and no ACK is built here.
                setState(TransactionState.TERMINATED, ClientSubstate.RECEIVE_OK);
                TransactionManager.removeTransaction(this);

                // Retransmitted 2xx responses are not passed to the callbacks.
                if (sir == null) {
                    if (log.isDebugEnabled()) {
                        log.debug(toString(false) + " got response 2xx (transaction terminated): " + response.toString());
                    }
                    callbacks.response(this, response, transportInfo);
                } else {
                    log.debug(toString(false) + " DUPLICATE 2xx response - ignored");
                }
            } else {
                // Remember previous state
                TransactionState prevState = state;

                // 300 - 699
                setState(TransactionState.COMPLETED,
                        statusCode == 401 || statusCode == 407 ?
                                ClientSubstate.RECEIVE_407 : ClientSubstate.RECEIVE_NON_OK);

                // After a final response there is no response left to wait for, so the timeout job
                // is stopped.
                stopTimeoutJob();
                SavedInviteResponse sir = getSavedInviteResponse(toTag);

                // The first response with this To tag builds, saves and sends an ACK; a
                // retransmission only resends the saved ACK in the else branch.
                if (sir == null) {
                    // Auto sending ACK
                    ClientInviteTransaction.SavedInviteResponse sir1 = new ClientInviteTransaction.SavedInviteResponse(toTag, response);
                    try {
                        sir1.ack = SipUtil.buildACK(initialRequest, response);
                        // Content-Length is forced on stream transports, or always when
                        // useAlwaisContentLength is set.
                        if (initialRequestTI.isStream() || useAlwaisContentLength) {
                            sir1.ack.forceContentLength();
                        }
                        sir1.ackTI = initialRequestTI;
                    } catch (SipException ex) {
                        // If the ACK can't be built, the transaction ends without notifying the
                        // callbacks.
                        setState(TransactionState.TERMINATED, ClientSubstate.BUILD_ACK_ERROR);
                        TransactionManager.removeTransaction(this);
                        log.error(toString(false) + " can't build ack to 300-699 final response:" + ex);
                        return;
                    }
                    responsesTable.add(sir1);

                    TransportManager.sendMessage(sir1.ack, sir1.ackTI, 2);

                    // Retry the request with the next remote address
                    if (arrayContains(transportErrorResponses, statusCode) && searchRoundTransportInfo()) {
                        if (log.isDebugEnabled()) {
                            log.debug(toString(false) + "response: " + statusCode +
                                    " treated as transport error.\nRebuild transaction with next remote address:" + initialRequestTI);
                        }
                        TransactionManager.removeTransaction(this);
                        resetState();
                        try {
                            startInitialRequestTransmission();
                            return;
                        } catch (Throwable e) {
                            log.error("Can't switch to next remote address", e);
                        }
                    }

                    // On stream transports the transaction terminates at once; otherwise it lives
                    // in COMPLETED for liveAfterCompletedInterval, and the remove job is scheduled
                    // only if none exists.
                    if (initialRequestTI.isStream()) {
                        setState(TransactionState.TERMINATED, null);
                        TransactionManager.removeTransaction(this);
                    } else if (removeTransactionJob == null) {
                        startRemoveTransactionJob(liveAfterCompletedInterval);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug(toString(false) + " got 3xx-6xx response: " + response.toString());
                    }
                    // For example, a 486 arriving in PROCEEDING is reported, while a 486 with a
                    // new To tag arriving in COMPLETED is ACKed but not reported.
                    if (prevState.ordinal() < TransactionState.COMPLETED.ordinal()) {
                        callbacks.response(this, response, transportInfo);
                    }
                } else {
                    TransportManager.sendMessage(sir.ack, sir.ackTI, 2);
                }
            }
        }
    }

    /**
     * The cast assumes saved entries are SavedInviteResponse instances, which both add sites in
     * this class use.
     */
    private ClientInviteTransaction.SavedInviteResponse getSavedInviteResponse(String toTag) {
        return (ClientInviteTransaction.SavedInviteResponse) getSavedResponse(toTag);
    }

    public static ClientInviteTransaction create(SipRequest request, TransportInfo transportInfo,
                                                 ClientTransactionCallbacks clientTransactionCallbacks,
                                                 boolean sendIt, Object userTransactionData) throws SipException {
        String method = request.getMethod();
        // Any method other than INVITE is rejected before a transaction is built.
        if (!method.equals("INVITE")) {
            throw new IllegalArgumentException("Can't create client transaction for method " + method);
        }
        // The result is cast, so the base factory must yield a ClientInviteTransaction for INVITE
        // requests.
        return (ClientInviteTransaction) ClientTransaction.create(request, transportInfo,
                clientTransactionCallbacks, sendIt, userTransactionData);
    }

    /**
     * Pairs a saved final response with its ACK; entries saved for a 2xx keep ack and ackTI null.
     */
    public static class SavedInviteResponse extends ClientTransaction.SavedResponse {

        public SipRequest ack; // ACK sent for the final response; resent when the response is retransmitted
        /**
         * Taken from initialRequestTI when the ACK is built, and reused for every resend of the
         * ACK.
         */
        public TransportInfo ackTI;

        public SavedInviteResponse(String to_tag, SipResponse final_response) {
            super(to_tag, final_response);
        }
    }

}
