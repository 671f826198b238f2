/*
 * Holds the state shared by every transaction: the initial request and its transport info, the id,
 * the state and substate, user data, and three SipTimer jobs for removal, timeout and
 * retransmission. Subclasses drive the state through setState and start or stop the jobs. Starting
 * a removal or timeout job replaces any pending job of that kind, while a second retransmission
 * job is refused. Static flags for forced Content-Length and default Max-Forwards apply to all
 * instances.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransmissionJob;
import com.oblezo.sip.stack.transport.TransportErrorInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of transactions.
 */
public abstract class Transaction implements TransportErrorInterface {

	/**
	 * A single logger named "Transaction" is shared by all subclasses.
	 */
	protected static final Logger log = LoggerFactory.getLogger("Transaction");

	/**
	 * When true, server responses get Content-Length forced even on non-stream transports.
	 */
	static boolean useAlwaisContentLength = false;
	static int defaultMaxForwards = 70;

	/**
	 * Set from outside via setInTransactionTable; toString shows it as '*'.
	 */
	boolean inTransactionTable;
	TransactionState state = TransactionState.CREATED;
	/**
	 * toString casts this to Enum, so any substate must be an enum constant or toString throws
	 * ClassCastException.
	 */
	Object substate;

	Object userData;

	SipRequest initialRequest;
	TransportInfo initialRequestTI;
	TransactionId transactionId;

	/**
	 * Each job field is null while nothing of that kind is scheduled; the stop methods remove the
	 * job from SipTimer and clear the field.
	 */
	RemoveTransactionJob removeTransactionJob;
	TimeoutJob timeoutJob;
	TransmissionJob transmissionJob;

	public static void setUseAlwaisContentLength(boolean set) {
		useAlwaisContentLength = set;
	}

	public static boolean getUseAlwaisContentLength() {
		return useAlwaisContentLength;
	}

	public static void setDefaultMaxForwards(int value) {
		defaultMaxForwards = value;
	}

	public static int getDefaultMaxForwards() {
		return defaultMaxForwards;
	}

	// ---------------------------------------------------------------

	/**
	 * For client transactions with a predefined route, the TI is taken from that route.
	 */
	Transaction(SipRequest initialRequest, TransactionId transactionId, TransportInfo initialRequestTI)
			throws SipException {
		// Store predefined route if necessary
		if (isClientTransaction() && SipUserAgent.hasPredefinedRoute()) {
			// isClientTransaction runs the subclass override before subclass fields are
			// initialised, so overrides must not read fields. The caller's TI is replaced by the
			// TI of the route's address.
			initialRequest.unlock();
			Route route = SipUserAgent.getPredefinedRoute();
			initialRequest.addHeader(route, true);
			initialRequestTI = TransportManager.getTI(route.getNameAddress().getAddress());
		}

		this.initialRequest = initialRequest;
		this.transactionId = transactionId;
		this.initialRequestTI = initialRequestTI;
	}

	public boolean isInTransactionTable() {
		return inTransactionTable;
	}

	public void setInTransactionTable(boolean inTransactionTable) {
		this.inTransactionTable = inTransactionTable;
	}

	public TransactionState getState() {
		return state;
	}

	public boolean isClientTransaction() {
		return false;
	}

	public boolean isServerTransaction() {
		return false;
	}

	public boolean isInviteTransaction() {
		return false;
	}

	public Object getSubstate() {
		return substate;
	}

	public void setState(TransactionState state, Object substate) {
		this.state = state;
		// A null substate keeps the previous substate, so setState(state, null) changes only the
		// state.
		if (substate != null)
			this.substate = substate;
	}

	public TransactionId getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(TransactionId transactionId) {
		this.transactionId = transactionId;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	/**
	 * Return message that start this transaction
	 */
	public SipRequest getInitialRequest() {
		return initialRequest;
	}

	/**
	 * Return TransportInfo that are used for initial sending
	 */
	public TransportInfo getInitialRequestTI() {
		return initialRequestTI;
	}

	/**
	 * It will stopTimeoutJob(), stopTransmissionJob(), stopRemoveTransactionJob().
	 */
	public void clean() {
		stopTimeoutJob();
		stopTransmissionJob();
		stopRemoveTransactionJob();
	}

	/**
	 * 
	 * @param time
	 *            in milliseconds
	 */
	public void startRemoveTransactionJob(int time) {
		// Stopping first keeps at most one removal job pending, and each call restarts the
		// countdown. For example, a 300000 ms job replaced by a 32000 ms one leaves only the 32000
		// ms timer.
		stopRemoveTransactionJob();
		removeTransactionJob = new RemoveTransactionJob(this);
		SipTimer.insert(removeTransactionJob, time);
	}

	void stopRemoveTransactionJob() {
		if (removeTransactionJob != null) {
			SipTimer.remove(removeTransactionJob);
			removeTransactionJob = null;
		}
	}

	void startTransmissionJob(SipMessage sipMessage, TransportInfo transportInfo, int interval, int maxInterval,
			int maxTransmissions) {
		// Callers must stop an existing job before starting another. The first retransmission
		// fires after interval ms.
		if (transmissionJob != null)
			throw new IllegalStateException("transmission job already started");

		transmissionJob = new TransmissionJob(sipMessage, transportInfo, interval, maxInterval, maxTransmissions);
		SipTimer.insert(transmissionJob, interval);
	}

	void setTransmissionIntervalToMax() {
		// Reading the field once into a local avoids a NullPointerException if stopTransmissionJob
		// clears it between the check and the call.
		TransmissionJob refTransmissionJob = transmissionJob;
		if (refTransmissionJob != null)
			refTransmissionJob.setIntervalToMax();
	}

	public void stopTransmissionJob() {
		if (transmissionJob != null) {
			SipTimer.remove(transmissionJob);
			transmissionJob = null;
		}
	}

	/**
	 * The base version only forgets the fired job; subclasses add the state handling.
	 */
	void timeoutCallback() {
		// End transactionTimeoutJob
		timeoutJob = null;

		// Overridden in derived transactions
	}

	void startTimeoutJob(int time) {
		// Any pending timeout is cancelled first, so only the latest timeout fires.
		stopTimeoutJob();
		timeoutJob = new TimeoutJob(this);
		SipTimer.insert(timeoutJob, time);
	}

	void stopTimeoutJob() {
		if (timeoutJob != null) {
			SipTimer.remove(timeoutJob);
			timeoutJob = null;
		}
	}

	/**
	 * Same as toString(true).
	 */
	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * Overridden in derived transactions.
	 */
	String toString(boolean withTimerJobs) {
		StringBuilder sb = new StringBuilder();
		// Produces text such as "INVITE id  [PROCEEDING* RECEIVE_REQUEST]", with the two spaces
		// coming from the two appends, followed by any job descriptions.
		sb.append(initialRequest.getMethod());
		sb.append(" ").append(getTransactionId()).append(" ");
		sb.append(" [");
		sb.append(state.name());
		sb.append(this.inTransactionTable ? '*' : ' '); // Transaction in
														// TransactionTable
		if (this.substate != null)
			sb.append(' ').append(((Enum<?>) this.substate).name());
		sb.append("]");
		if (withTimerJobs) {
			// Each job is read into a local so that a concurrent stop cannot null it between the
			// check and toString.
			RemoveTransactionJob remove = this.removeTransactionJob;
			if (remove != null) {
				sb.append(remove.toString());
			}
			TransmissionJob tj = this.transmissionJob;
			if (tj != null) {
				sb.append(tj.toString());
			}
			TimeoutJob to = this.timeoutJob;
			if (to != null) {
				sb.append(to.toString());
			}
		}
		return sb.toString();
	}

	/**
	 * Implemented in derived transactions.
	 */
	public abstract void incomingMessage(SipMessage sipMessage, TransportInfo transportInfo) throws SipException;

	/**
	 * Subclasses cast trn to their own type, so it must be a transaction of the same kind.
	 */
	public abstract void copyTimeoutsFrom(Transaction trn);

	/**
	 * Implemented in derived transactions.
	 */
	@Override
	public abstract void transportError(Throwable error);
}
