/*
 * Implements one SIP INVITE dialog on either side. As client it builds and sends the initial
 * INVITE, follows provisional and final responses and sends the ACK. As server it answers the
 * initial INVITE held in a ServerInviteTransaction and waits for the ACK. Once open, the same
 * object receives in-dialog requests and responses through incomingMessage and drives re-INVITE,
 * UPDATE, BYE, REFER/NOTIFY and PRACK exchanges, reporting to the user through the client, server,
 * open, refer and PRACK callback objects. The state moves between CREATED, OPENING, EARLY, OPEN,
 * MODIFYING and TERMINATED through setState, and most entry points check it first. Every outgoing
 * in-dialog request is completed by fillClientTransactionRequest from shared fields (tags, CSeq
 * counter, route set, remote target), while a session timer job refreshes or closes the session.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.message.Allow;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.MinSE;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.RetryAfter;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SessionExpires;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.TransmissionJob;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.PrackUtil;
import com.oblezo.sip.stack.util.ReferUtil;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dialog extends AbstractDialog implements ServerInviteTransactionCallbacks,
		ClientTransactionCallbacks {
	private static final Logger log = LoggerFactory.getLogger("Dialog");

	private static final int ABS_MIN_SESSION_TIMER = 90;

	/**
	 * True when fillClientDialog built the dialog and false for fillServerDialog. It decides which
	 * transaction type initialTransaction holds, and whether getInitialAllows reads the INVITE or
	 * the final response.
	 */
	boolean isOpenAsClient;
	/**
	 * User callbacks. The fill methods pick them out of one callbacks object by instanceof, so a
	 * single object may fill several roles. clean() clears only the client and server ones, so
	 * openCallbacks can still receive terminated reports afterwards.
	 */
	ClientDialogCallbacks clientCallbacks;
	ServerDialogCallbacks serverCallbacks;
	OpenDialogCallbacks openCallbacks;
	ClientReferCallbacks clientReferCallbacks;

	ServerTransactionCallbacks notifyServerTransactionCallbacks;
	/**
	 * Created lazily by createReferClientTransaction and shared by every REFER of this dialog;
	 * sendReferUnsubscribe also passes it to its SUBSCRIBE.
	 */
	ClientTransactionCallbacks referClientTransactionCallbacks;
	/**
	 * Created lazily by sendNotify. Any failure of a NOTIFY is turned into referStopToSendNotify
	 * on serverReferCallbacks.
	 */
	NotifyClientTransactionCallbacks notifyClientTransactionCallbacks;

	/**
	 * Transaction of the INVITE that created the dialog: a ClientInviteTransaction when the dialog
	 * opened as client, a ServerInviteTransaction when it opened as server. A 401/407/422 retry
	 * replaces it, and when cleanTransactions is on it is set to null after the ACK or 2xx, so
	 * readers check for null.
	 */
	Transaction initialTransaction;

	/**
	 * At most one of each timer job exists, because each start method first removes the previous
	 * job from SipTimer. clean() stops all of them.
	 */
	RemoveDialogJob removeDialogJob;
	SessionTimerJob sessionTimerJob;
	DialogTimeoutJob timeoutJob;
	/**
	 * Current re-INVITE, either client (we sent it) or server (we received it). Its presence and
	 * direction decide how close(), CANCEL, retransmitted re-INVITEs and ACKs are handled.
	 */
	Transaction reinviteTransaction;
	/**
	 * Current UPDATE in either direction. A new UPDATE, outgoing or incoming, is refused while
	 * this one is below COMPLETED.
	 */
	Transaction updateTransaction;
	/**
	 * CSeq of the last INVITE accepted from the peer. incomingWithinDialogACK acts on an ACK only
	 * when its CSeq equals this value.
	 */
	long lastReceivedInviteCSeq;

	/**
	 * Set when a re-INVITE arrives while the dialog is still OPENING, EARLY or MODIFYING and is
	 * postponed through DelayedInviteJob. While it is set, incomingReINVITE no longer postpones
	 * and answers at once.
	 */
	boolean delayedInvite;

	/**
	 * -1 means no CSeq known yet. fillClientTransactionRequest advances localCSeq for each
	 * outgoing request; remoteCSeq holds the highest CSeq seen in incoming requests.
	 */
	long remoteCSeq = -1L;
	long localCSeq = -1L;
	/**
	 * Identity used to rebuild From (local) and To (remote) on outgoing requests. The tags come
	 * from dialogId, not from these parameter maps.
	 */
	NameAddress remoteNA = null;
	Map<String, String> remoteParams = null;
	NameAddress localNA = null;
	Map<String, String> localParams = null;
	/**
	 * Route set taken from Record-Route, or null when there was none. routeSet[0] decides between
	 * loose routing (lr parameter present) and strict routing in fillACK and
	 * fillClientTransactionRequest.
	 */
	Route[] routeSet = null;

	/**
	 * Keeps each sent ACK with its TransportInfo. When a 2xx is retransmitted,
	 * incomingWithinDialogResponse resends the ACK for that CSeq without involving the user.
	 */
	ResendAckQueue resendAckQueue = new ResendAckQueue();

	// Local debug
	StringBuffer debugLog;

	/**
	 * Appends one line prefixed with getWorkTime() divided by 1000. The buffer is created on first
	 * use and is printed at the end of every toString.
	 */
	public void addDebugLog(String s) {
		if (debugLog == null) {
			debugLog = new StringBuffer();
		}
		debugLog.append(getWorkTime() / 1000).append(": ");
		debugLog.append(s);
		debugLog.append('\n');
	}

	/**
	 * Produces the age part, plus the accumulated log only when entries exist; used as the tail of
	 * toString.
	 */
	private String printDebugLog() {
		StringBuilder sb = new StringBuilder();
		long age = getWorkTime() / 1000;
		sb.append(" age=").append(age);
		if (debugLog != null && debugLog.length() > 0) {
			sb.append("\nlog:").append(debugLog.toString());
		}
		return sb.toString();
	}

	// Dialog treatments
	short requestTreatmentMask = DEFAULT_TREATMENT;

	/**
	 * As a short, -1 has all sixteen bits set, so the default mask enables every treatment below.
	 * A method whose bit is cleared is not handled by the dialog and goes to
	 * openCallbacks.incomingMessage instead.
	 */
	public static final short DEFAULT_TREATMENT = -1;
	public static final short TREATMENT_INVITE = 0x0001;
	public static final short TREATMENT_UPDATE = 0x0002;
	public static final short TREATMENT_ACK = 0x0004;
	public static final short TREATMENT_BYE = 0x0008;
	public static final short TREATMENT_CANCEL = 0x0010;
	public static final short TREATMENT_PRACK = 0x0020;
	public static final short TREATMENT_REFER = 0x0040;

	/**
	 * ORs bits into the mask. Starting from the default of -1 this changes nothing, so it only
	 * matters after removeRequestTreatment has cleared bits.
	 */
	public void setRequestTreatment(short requestTreatment) {
		requestTreatmentMask |= requestTreatment;
	}

	public void removeRequestTreatment(short requestTreatment) {
		// Clears the given bits. Example: removing TREATMENT_BYE (0x0008) from -1 leaves 0xFFF7,
		// so an incoming BYE reaches openCallbacks.incomingMessage instead of
		// incomingWithinDialogBYE. The cast is needed because the bitwise result is an int.
		requestTreatmentMask = (short) (requestTreatmentMask & ~requestTreatment);
	}

	/**
	 * True if any bit of the argument is set in the mask. NOTIFY, SUBSCRIBE and REFER all test the
	 * same TREATMENT_REFER bit, so they are switched on or off together.
	 */
	private boolean isTreatment(short requestTreatment) {
		return (requestTreatmentMask & requestTreatment) != 0;
	}

	// Default values for new dialog properties
	private static boolean defaultSupportedSessionTimer = true;
	/**
	 * Static defaults, in seconds where they are times. They are read only by the instance field
	 * initializers, so a change affects dialogs created after it and never existing ones. A
	 * preferred Session-Expires of 0 means no session timer runs unless the peer asks for one.
	 */
	private static int defaultPreferredSE = 0;
	private static int defaultSupportedMinSE = 90;
	private static boolean defaultClientUseMinSE = false;
	private static boolean defaultServerPreferRefresherUAS = false;
	private static boolean defaultClientUseRefresherUAC = false;
	private static boolean defaultAllowUPDATE = false;
	private static boolean defaultSupportedPRACK = true;
	private static boolean defaultSendCancelOnResponseTimeout = true;
	private static boolean defaultAutoSendPRACK = true;

	public static boolean getDefaultSupportedSessionTimer() {
		return defaultSupportedSessionTimer;
	}

	public static void setDefaultSupportedSessionTimer(boolean set) {
		defaultSupportedSessionTimer = set;
	}

	public static int getDefaultPreferredSessionExpires() {
		return defaultPreferredSE;
	}

	public static void setDefaultPreferredSessionExpires(int sec) {
		defaultPreferredSE = sec;
	}

	public static int getDefaultSupportedMinSE() {
		return defaultSupportedMinSE;
	}

	public static void setDefaultSupportedMinSE(int sec) {
		defaultSupportedMinSE = sec;
	}

	public static boolean getDefaultClientUseMinSE() {
		return defaultClientUseMinSE;
	}

	public static void setDefaultClientUseMinSE(boolean sec) {
		defaultClientUseMinSE = sec;
	}

	public static boolean getDefaultClientUseRefresherUAC() {
		return defaultClientUseRefresherUAC;
	}

	public static void setDefaultClientUseRefresherUAC(boolean uac) {
		defaultClientUseRefresherUAC = uac;
	}

	public static boolean getDefaultServerPreferRefresherUAS() {
		return defaultServerPreferRefresherUAS;
	}

	public static void setDefaultServerPreferRefresherUAS(boolean uas) {
		defaultServerPreferRefresherUAS = uas;
	}

	public static void setDefaultAllowUpdate(boolean set) {
		defaultAllowUPDATE = set;
	}

	public static boolean getDefaultAllowUpdate() {
		return defaultAllowUPDATE;
	}

	public static void setDefaultSupported100Rel(boolean set) {
		defaultSupportedPRACK = set;
	}

	public static boolean getDefaultSupported100Rel() {
		return defaultSupportedPRACK;
	}

	public static void setDefaultSendCancelOnResponseTimeout(boolean set) {
		defaultSendCancelOnResponseTimeout = set;
	}

	public static boolean getDefaultSendCancelOnResponseTimeout() {
		return defaultSendCancelOnResponseTimeout;
	}

	public static void setDefaultAutoSendPRACK(boolean set) {
		defaultAutoSendPRACK = set;
	}

	public static boolean getDefaultAutoSendPRACK() {
		return defaultAutoSendPRACK;
	}

	/**
	 * When true, the dialog drops its reference to an initial, re-INVITE or UPDATE transaction
	 * once that exchange is finished. Methods that read those fields, such as buildACK or
	 * getInitialAllows, then see null.
	 */
	private static boolean cleanTransactions = false;

	public static boolean getCleanTransactions() {
		return cleanTransactions;
	}

	public static void setCleanTransactins(boolean set) {
		cleanTransactions = set;
	}

	// Forking settings
	private static boolean incomingRequestForking = false;
	/**
	 * incomingRequestForking is passed to the DialogId built from an incoming INVITE. With
	 * outgoingRequestForking on, setClientDialogEnv registers a client dialog only once a remote
	 * tag is known.
	 */
	private static boolean outgoingRequestForking = false;

	public static boolean getIncomingRequestForking() {
		return incomingRequestForking;
	}

	public static void setIncomingRequestForking(boolean set) {
		incomingRequestForking = set;
	}

	public static boolean getOutgoingRequestForking() {
		return outgoingRequestForking;
	}

	public static void setOutgoingRequestForking(boolean set) {
		outgoingRequestForking = set;
	}

	/**
	 * Per-dialog copies of the static defaults, taken once at construction. The instance setters
	 * below change only this dialog.
	 */
	boolean supportedSessionTimer = defaultSupportedSessionTimer;
	int preferredSE = defaultPreferredSE;
	int supportedMinSE = defaultSupportedMinSE;
	boolean clientUseMinSE = defaultClientUseMinSE;
	boolean serverPreferRefresherUAS = defaultServerPreferRefresherUAS;
	boolean clientUseRefresherUAC = defaultClientUseRefresherUAC;
	boolean allowUPDATE = defaultAllowUPDATE;
	boolean supportedPRACK = defaultSupportedPRACK;
	boolean sendCancelOnResponseTimeout = defaultSendCancelOnResponseTimeout;
	boolean autoSendPRACK = defaultAutoSendPRACK;

	/**
	 * When true, the Contact of an incoming re-INVITE or UPDATE, or of a 2xx to our re-INVITE, no
	 * longer replaces remoteTarget.
	 */
	boolean remoteTargetRefreshDisabled = false;
	/**
	 * When false, the dialog never adds itself to or removes itself from DialogManager, and no
	 * delayed removal job is scheduled.
	 */
	boolean workWithDialogTableEnabled = true;

	public boolean getSupportedSessionTimer() {
		return supportedSessionTimer;
	}

	public void setSupportedSessionTimer(boolean set) {
		supportedSessionTimer = set;
	}

	public int getPreferredSessionExpires() {
		return preferredSE;
	}

	public void setPreferredSessionExpires(int sec) {
		preferredSE = sec;
	}

	public int getSupportedMinSE() {
		return supportedMinSE;
	}

	public void setSupportedMinSE(int sec) {
		supportedMinSE = sec;
	}

	public boolean getClientUseMinSE() {
		return clientUseMinSE;
	}

	public void setClientUseMinSE(boolean set) {
		clientUseMinSE = set;
	}

	public boolean getClientUseRefresherUAC() {
		return clientUseRefresherUAC;
	}

	public void setClientUseRefresherUAC(boolean uac) {
		clientUseRefresherUAC = uac;
	}

	public boolean getServerPreferRefresherUAS() {
		return serverPreferRefresherUAS;
	}

	public void setServerPreferRefresherUAS(boolean uas) {
		serverPreferRefresherUAS = uas;
	}

	public void setAllowUpdate(boolean set) {
		allowUPDATE = set;
	}

	public boolean getAllowUpdate() {
		return allowUPDATE;
	}

	/**
	 * Set when the peer lists UPDATE in Allow, either in its initial INVITE or in a response.
	 * Together with allowUPDATE it makes the session refresh use UPDATE instead of re-INVITE.
	 */
	boolean otherSideAllowUPDATE;

	public void setOtherSideAllowUpdate(boolean set) {
		otherSideAllowUPDATE = set;
	}

	public boolean getOtherSideAllowUpdate() {
		return otherSideAllowUPDATE;
	}

	public void setSupported100Rel(boolean set) {
		supportedPRACK = set;
	}

	public boolean getSupported100Rel() {
		return supportedPRACK;
	}

	/**
	 * State for reliable provisional responses, created by PrackUtil.createServerUnackPR. While it
	 * is non-null, sendResponse sends reliable 1xx through PrackUtil and checks a 2xx with
	 * PrackUtil.checkIf2xxCanBeUsed.
	 */
	Object reliableProvRespData;

	public Object getReliablePRData() {
		return reliableProvRespData;
	}

	public void setReliablePRData(Object o) {
		reliableProvRespData = o;
	}

	/**
	 * Guard for sendBYE, which sets it true before creating the first BYE. At most one BYE is
	 * generated unless the setter clears the flag, and setting it in advance suppresses BYE
	 * altogether.
	 */
	boolean doNotSendBye = false;

	public void setDoNotSendBYE(boolean set) {
		doNotSendBye = set;
	}

	public boolean getDoNotSendBYE() {
		return doNotSendBye;
	}

	public Transaction getInitialTransaction() {
		return initialTransaction;
	}

	public void setInitialTransaction(Transaction t) {
		initialTransaction = t;
	}

	public Transaction getReinviteTransaction() {
		return reinviteTransaction;
	}

	public Transaction getUpdateTransaction() {
		return updateTransaction;
	}

	public void setUpdateTransaction(Transaction t) {
		updateTransaction = t;
	}

	public void setReinviteTransaction(Transaction t) {
		reinviteTransaction = t;
	}

	/**
	 * Returns the initial request of the re-INVITE transaction when reinvite is true, otherwise of
	 * the UPDATE transaction. The chosen transaction field must be non-null.
	 */
	public SipRequest getReinviteOrUpdateRequest(boolean reinvite) {
		return (reinvite ? getReinviteTransaction().getInitialRequest()
				: getUpdateTransaction().getInitialRequest());
	}

	public NameAddress getRemoteNA() {
		return remoteNA;
	}

	public NameAddress getLocalNA() {
		return localNA;
	}

	public void setRemoteNA(NameAddress na) {
		remoteNA = na;
	}

	public void setLocalNA(NameAddress na) {
		localNA = na;
	}

	public Map<String, String> getRemoteParams() {
		return remoteParams;
	}

	public Map<String, String> getLocalParams() {
		return localParams;
	}

	/**
	 * The map is kept by reference and the tag entry is removed from it in place. The callers here
	 * pass the result of getParametersClone().
	 */
	public void setRemoteParams(Map<String, String> remoteParams) {
		this.remoteParams = remoteParams;
		// To/From tags doesn't use for dialog, so delete them
		if (this.remoteParams != null) {
			this.remoteParams.remove("tag");
		}
	}

	public void setLocalParams(Map<String, String> localParams) {
		this.localParams = localParams;
		// To/From tags doesn't use for dialog, so delete them
		if (this.localParams != null) {
			this.localParams.remove("tag");
		}
	}

	/**
	 * Overrides the counter, so the next outgoing in-dialog request gets this value plus one. A
	 * value of -1 makes fillClientTransactionRequest take the request's own CSeq, or 100 if it has
	 * none.
	 */
	public void setLocalCSeq(long cseq) {
		localCSeq = cseq;
	}

	/**
	 * Incoming requests only raise remoteCSeq (Math.max), so a value set here acts as a floor.
	 */
	public void setRemoteSeq(long cseq) {
		remoteCSeq = cseq;
	}

	// Status code of the response sent when closing an unanswered server dialog
	short closeStatusCode = 410;

	/**
	 * Stored as a short. close() uses it as the status code of the final response sent to a
	 * still-proceeding incoming INVITE or re-INVITE.
	 */
	public void setCloseStatusCode(int sc) {
		closeStatusCode = (short) sc;
	}

	public int getCloseStatusCode() {
		return closeStatusCode;
	}

	// Last bodies
	byte[] lastLocalBody, lastRemoteBody;
	/**
	 * Last bodies sent and received, with their content types. The local pair is resent unchanged
	 * by the session-timer refresh in sessionTimerStartRefresher.
	 */
	String lastLocalContentType, lastRemoteContentType;

	public byte[] getLastLocalBody() {
		return lastLocalBody;
	}

	public String getLastLocalContentType() {
		return lastLocalContentType;
	}

	public byte[] getLastRemoteBody() {
		return lastRemoteBody;
	}

	public String getLastRemoteContentType() {
		return lastRemoteContentType;
	}

	/**
	 * Replaces the stored body only when the message carries one, so a bodiless ACK or response
	 * keeps the previous body. Any failure is logged; if reading the content type fails after the
	 * body was stored, the body is updated but the type keeps its old value.
	 */
	public void saveLocalBody(SipMessage msg) {
		try {
			byte[] b = msg.getBodyAsBytes();
			if (b != null) {
				lastLocalBody = b;
				lastLocalContentType = msg.getContentType().getBody();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			log.error("saveLocalBody", ex);
		}
	}

	/**
	 * Same rule as saveLocalBody, applied to bodies received from the peer.
	 */
	private void saveRemoteBody(SipMessage msg) {
		try {
			byte[] b = msg.getBodyAsBytes();
			if (b != null) {
				lastRemoteBody = b;
				lastRemoteContentType = msg.getContentType().getBody();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			log.error("saveRemoteBody", ex);
		}
	}

	/**
	 * When true, fillClientTransactionRequest asks AuthPass to add credentials from earlier
	 * challenges to every outgoing in-dialog request.
	 */
	static boolean useSavedChallenges = true;

	public static void setUseSavedChallenges(boolean set) {
		useSavedChallenges = set;
	}

	public static boolean getUseSavedChallenges() {
		return useSavedChallenges;
	}
	
	public void setSendCancelOnResponseTimeout(boolean set) {
		sendCancelOnResponseTimeout = set;
	}

	public boolean getSendCancelOnResponseTimeout() {
		return sendCancelOnResponseTimeout;
	}

	public void setAutoSendPRACK(boolean set) {
		autoSendPRACK = set;
	}

	public boolean getAutoSendPRACK() {
		return autoSendPRACK;
	}

	/**
	 * Protected: instances come from createDialog, and then fillClientDialog or fillServerDialog
	 * sets the role, callbacks and identity.
	 */
	protected Dialog() {
	}

	/*******************************************
	 * Methods for client dialog
	 *******************************************/
	public static Dialog createClientDialog(SipRequest invite,
			TransportInfo ti, Object callbacks, Object userData, boolean start)
			throws SipException {
		// Builds and fills a client dialog. With start false, the caller must later call
		// startClientDialog to send the INVITE.
		Dialog dialog = createDialog();
		return dialog.fillClientDialog(invite, ti, callbacks, userData, start);
	}

	/*******************************************
	 * Methods for server dialog
	 *******************************************/
	public static Dialog createServerDialog(ServerInviteTransaction it,
			ServerDialogCallbacks callbacks, Object userData)
			throws SipException {
		// Builds a server dialog around an INVITE server transaction that already exists.
		Dialog dialog = createDialog();
		return dialog.fillServerDialog(it, callbacks, userData);
	}

	/**
	 * Factory used by both create methods.
	 */
	public static Dialog createDialog() {
		return new Dialog();
	}

	/**
	 * Prepares the outgoing INVITE and its client transaction. Headers are added only when absent:
	 * Contact from the listen point, session-timer headers if supported, default Allow when UPDATE
	 * is allowed, and Supported: 100rel when PRACK is supported. Local and remote identity and the
	 * local CSeq are taken from the INVITE, so later in-dialog requests continue its CSeq
	 * numbering.
	 */
	public Dialog fillClientDialog(SipRequest invite, TransportInfo ti,
			Object callbacks, Object userData, boolean start)
			throws SipException {
		isOpenAsClient = true;
		setUserData(userData);

		// A usable current address is required before anything is built. After that check, a
		// configured outbound proxy replaces the given TransportInfo for the INVITE.
		String error = ti.checkCurrentAddress();
		if (error != null) {
			throw new SipException(error);
		} else if (outboundProxy != null) {
			ti = outboundProxy;
		}

		if (!invite.hasContact()) {
			setLocalContact(invite, ti.getCurrentAddressListenPoint(), true);
		}
		if (supportedSessionTimer) {
			if (!invite.hasSessionExpires()) {
				// Min-SE is requested only when clientUseMinSE is set, because passing 0 omits it.
				// Example: with supportedMinSE 90 and clientUseMinSE on, the INVITE gets Min-SE:
				// 90; otherwise it gets no Min-SE header.
				addSessionTimerToMessage(invite, preferredSE,
						clientUseRefresherUAC ? Boolean.FALSE : null, clientUseMinSE ? supportedMinSE
								: 0);
			}
		}
		if (!invite.hasAllow()) {
			if (allowUPDATE) {
				setDefaultAllows(invite, false);
			}
		}
		if (supportedPRACK) {
			if (!Supported.hasOption(invite.getSupported(), "100rel")) {
				invite.addHeader(new Supported("100rel"), false);
			}
		}

		// The transaction is created without sending. startClientDialog starts transmission, so
		// callbacks and state are in place before any response can arrive.
		ClientInviteTransaction it = ClientInviteTransaction.create(invite, ti,
				null, false, null);
		this.initialTransaction = it;
		// One object may implement several callback interfaces, and each matching one is
		// registered.
		if (callbacks instanceof ClientDialogCallbacks) {
			setClientDialogCallbacks((ClientDialogCallbacks) callbacks);
		}
		if (callbacks instanceof OpenDialogCallbacks) {
			setOpenDialogCallbacks((OpenDialogCallbacks) callbacks);
		}
		if (callbacks instanceof ClientReferCallbacks) {
			setClientReferCallbacks((ClientReferCallbacks) callbacks);
		}
		if (callbacks instanceof ClientPreSendCallback) {
			setClientPreSendCallback((ClientPreSendCallback) callbacks);
		}
		if (callbacks instanceof ClientAuthenticationCallbacks) {
			setClientAuthenticationCallbacks((ClientAuthenticationCallbacks) callbacks);
		}
		localCSeq = invite.getCSeq().getSequenceNumber();
		From from = invite.getFrom();
		localNA = from.getNameAddress();
		setLocalParams(from.getParametersClone());

		To to = invite.getTo();
		remoteNA = to.getNameAddress();
		setRemoteParams(to.getParametersClone());

		// Responses, timeouts and transport errors of the INVITE transaction come back to this
		// dialog's ClientTransactionCallbacks methods.
		it.setCallbacks(this);
		saveLocalBody(invite);
		if (start) {
			startClientDialog();
		}

		return this;
	}

	public void setServerDialogCallbacks(ServerDialogCallbacks serverCallbacks) {
		this.serverCallbacks = serverCallbacks;
	}

	public void setClientDialogCallbacks(ClientDialogCallbacks clientCallbacks) {
		this.clientCallbacks = clientCallbacks;
	}

	public void setOpenDialogCallbacks(OpenDialogCallbacks openCallbacks) {
		this.openCallbacks = openCallbacks;
	}

	public void setClientAuthenticationCallbacks(
			ClientAuthenticationCallbacks cb) {
		this.clientAuthenticationCallback = cb;
	}

	public void setClientPreSendCallback(ClientPreSendCallback cb) {
		this.clientPreSendCallback = cb;
	}

	public ServerDialogCallbacks getServerDialogCallbacks() {
		return serverCallbacks;
	}

	public ClientDialogCallbacks getClientDialogCallbacks() {
		return clientCallbacks;
	}

	public OpenDialogCallbacks getOpenDialogCallbacks() {
		return openCallbacks;
	}

	public ClientAuthenticationCallbacks getClientAuthenticationCallbacks() {
		return clientAuthenticationCallback;
	}

	/**
	 * Requires state CREATED, the client role and both client and open callbacks, because the
	 * response handlers call those callbacks without checking for null. The state becomes OPENING
	 * before transmission starts.
	 */
	public void startClientDialog() throws SipException {
		if (state != DialogState.CREATED) {
			throw new SipException("Illegal dialog state:" + state.name()
					+ " for startClientDialog()");
		}
		if (!isOpenAsClient())
			throw new SipException("The dialog isn't opening as client");
		if (clientCallbacks == null)
			throw new SipException("Client dialog callbacks doesn't set");
		if (openCallbacks == null)
			throw new SipException("Open dialog callbacks doesn't set");

		setState(DialogState.OPENING, DialogSubstate.INIT);
		ClientInviteTransaction cit = (ClientInviteTransaction) initialTransaction;
		if (cit == null) {
			throw new SipException("initial client transaction is null");
		}
		cit.startInitialRequestTransmission();
	}

	/**
	 * Builds an ACK from the first final response and sends it; a null body gives an ACK without a
	 * body.
	 */
	public void sendACK(byte[] body, String contentType) throws SipException {
		SipRequest ack = buildACK(body, contentType);
		sendACK(ack);
	}

	/**
	 * Sends the ACK for a 2xx to the initial INVITE. It is allowed only for a client dialog in
	 * OPENING or EARLY whose INVITE transaction has reached TERMINATED. A caller-built ACK must
	 * use method ACK, and its To tag must match one of the transaction's final responses, which
	 * matters when forked 2xx responses carry different tags. If it has no Via, it gets a copy of
	 * the INVITE's top Via with a new branch.
	 */
	public void sendACK(SipRequest ack) throws SipException {
		if (!isOpenAsClient()) {
			throw new SipException("Let call sendACK() only for client dialog");
		}
		ClientInviteTransaction it = (ClientInviteTransaction) initialTransaction;
		if (it == null) {
			throw new SipException("Let call sendACK() only after receiving 2xx");
		}
		if (state != DialogState.OPENING && state != DialogState.EARLY) {
			throw new SipException("sendACK works only in OPENING/EARLY state");
		}
		if (it.getState() != TransactionState.TERMINATED) {
			throw new SipException("illegal client transaction state:" + it);
		}
		if (ack != null) {
			saveLocalBody(ack);
		}
		SipRequest invite = it.getInitialRequest();
		if (ack == null) {
			ack = buildACK(null, null);
		} else {
			if (!ack.getMethod().equals("ACK")) {
				throw new SipException("sendACK can send only method ACK !");
			}
			String toTag = ack.getTo().getTag();
			if (it.getFinalResponse(toTag) == null) {
				throw new SipException("ACK for no-existed OK with tag="
						+ toTag);
			}
			ack.unlock();
			if (!ack.hasVia()) {
				Via iv = invite.getVia(true);
				Via via = (Via) iv.clone();
				via.setBranch(TransportManager.generateUniqueBranch(null));
				ack.setVia(via);
			}
		}
		// fillACK overwrites the Request-URI and routes with the dialog's current target and route
		// set, so any values the caller put there are replaced.
		fillACK(ack, invite);
		if (ack.hasBody()) {
			saveLocalBody(ack);
		}
		// The next hop is the first route when a route set exists, otherwise the remote target.
		// searchFirstUsableAddress is seeded with the INVITE's TransportInfo.
		SipURL sendTo = null;
		if (routeSet == null) {
			sendTo = remoteTarget;
		} else {
			sendTo = routeSet[0].getNameAddress().getAddress();
		}
		TransportInfo ackTI;
		if (outboundProxy == null) {
			ackTI = TransportManager.getTI(sendTo);
			TransportInfo iti = it.getInitialRequestTI();
			ackTI.searchFirstUsableAddress(iti);
		} else {
			ackTI = outboundProxy;
		}
		// A predefined route, if configured, is added on top of the ACK and its address becomes
		// the next hop, overriding both the route set and the outbound proxy.
		if (SipUserAgent.hasPredefinedRoute()) {
			Route route = SipUserAgent.getPredefinedRoute();
			ack.addHeader(route, true);
			ackTI = TransportManager.getTI(route.getNameAddress()
					.getAddress());
			TransportInfo iti = it.getInitialRequestTI();
			ackTI.searchFirstUsableAddress(iti);
		}
		String error = ackTI.checkCurrentAddress();
		if (error != null) {
			throw new SipException("Can't set listen points for ackTI: "
					+ ackTI);
		}
		// Stream transports need a Content-Length header, and the transaction-wide setting can
		// demand it for every transport.
		if (ackTI.isStream() || Transaction.getUseAlwaisContentLength()) {
			ack.forceContentLength();
		}
		// Before send ack store it for possible resending
		ackTI.setData(this);
		// The state becomes OPEN and the ACK is queued before it is sent, so a 2xx retransmission
		// that arrives right after the send is already matched by resendAckQueue.
		setState(DialogState.OPEN, DialogSubstate.SEND_ACK);
		resendAckQueue.add(ack, ackTI);
		TransportManager.sendMessage(ack, ackTI, 2);
		// With cleanTransactions on, the INVITE transaction is released once the ACK is sent;
		// buildACK and sendACK then throw because initialTransaction is null.
		if (cleanTransactions) {
			if (log.isDebugEnabled()) {
				log.debug("Released initial (client) transaction "
						+ this.toString());
			}
			initialTransaction = null;
		}
	}

	/**
	 * Public builder for the initial ACK. It needs a client dialog whose INVITE transaction has at
	 * least one final response, and the result still lacks dialog routing, which sendACK adds
	 * through fillACK.
	 */
	public SipRequest buildACK(byte[] body, String contentType)
			throws SipException {
		if (!isOpenAsClient()) {
			throw new SipException(
					"Call buildACK() for non-client dialog");
		}
		ClientInviteTransaction it = (ClientInviteTransaction) initialTransaction;
		if (it == null) {
			throw new SipException("Call buildACK() only after receiving 2xx");
		}
		SipResponse[] finalResponses = it.getFinalResponses();
		if (finalResponses.length == 0) {
			throw new SipException("Can't build ACK there isn't final responses");
		}
		return buildACK(body, contentType, it);
	}

	/**
	 * Builder for the ACK of our own re-INVITE; it needs a client re-INVITE transaction that has a
	 * final response.
	 */
	public SipRequest buildReinviteACK(byte[] body, String contentType)
			throws SipException {
		if (reinviteTransaction == null) {
			throw new SipException(
					"Can't build reinvite ACK: reinviteTransaction is null");
		}
		if (reinviteTransaction.isServerTransaction()) {
			throw new SipException(
					"Can't build reinvite ACK: reinviteTransaction is server");
		}
		ClientInviteTransaction it = (ClientInviteTransaction) reinviteTransaction;
		SipResponse[] finalResponses = it.getFinalResponses();
		if (finalResponses.length == 0) {
			throw new SipException("Can't build ACK there isn't final responses");
		}
		return buildACK(body, contentType, it);
	}

	/**
	 * Always acknowledges the first stored final response. SipUtil.buildACK derives the ACK
	 * headers from the INVITE and that response.
	 */
	private SipRequest buildACK(byte[] body, String contentType,
			ClientInviteTransaction it) throws SipException {
		SipRequest invite = it.getInitialRequest();
		SipResponse ok = it.getFinalResponses()[0];
		SipRequest ack = SipUtil.buildACK(invite, ok);
		if (body != null) {
			ack.setBody(body, contentType);
		}
		return ack;
	}

	/**
	 * Applies dialog routing to an ACK. With a loose first route, the Request-URI is the remote
	 * target and the whole route set is copied. With a strict first route, the Request-URI is that
	 * route reduced to a URL, and the Route headers are the remaining routes followed by the
	 * remote target. Require and Proxy-Require are copied from the INVITE.
	 */
	private void fillACK(SipRequest ack, SipRequest invite) throws SipException {
		ack.unlock();
		if (remoteTarget != null) {
			ack.setRequestURL(remoteTarget);
		}
		// if first route has strict router syntax
		if (routeSet != null
				&& !routeSet[0].getNameAddress().getAddress()
						.hasParameter("lr")) {
			ack.setRequestURL(SipUtil.stripRouteToRequestURL(routeSet[0]));
		}
		// if first route has loose router syntax, then add route set
		if (routeSet != null) {
			if (routeSet[0].getNameAddress().getAddress().hasParameter("lr")) {
				ack.setRoutes(routeSet);
			} else {
				// strict router: remaining routes, then remote target as the
				// bottom route
				ack.removeRoutes();
				for (int i = 1; i < routeSet.length; i++) {
					ack.addHeader(routeSet[i], false);
				}
				Route bottomRoute = new Route();
				bottomRoute.setNameAddress(new NameAddress(remoteTarget));
				ack.addHeader(bottomRoute, false);
			}
		}
		if (invite.hasRequire()) {
			ack.setRequires(invite.getRequires());
		}
		if (invite.hasProxyRequire()) {
			ack.setProxyRequires(invite.getProxyRequires());
		}
	}

	/*******************************************
	 * Methods for server dialog
	 *******************************************/
	public Dialog fillServerDialog(ServerInviteTransaction it,
			ServerDialogCallbacks serverCallbacks, Object userData)
			throws SipException {
		// Sets up a server dialog from an incoming INVITE: the peer's identity comes from From,
		// ours from To, and the remote CSeq from the INVITE. The dialog is registered with
		// DialogManager under an id built from the INVITE, before any local tag exists, and it
		// ends in OPENING.
		initialTransaction = it;
		TransportInfo ti = initialTransaction.getInitialRequestTI();
		isOpenAsClient = false;
		setUserData(userData);
		this.serverCallbacks = serverCallbacks;
		// Terminated, re-INVITE and unhandled-message reports all go through openCallbacks, so
		// server callbacks that do not also implement that interface are refused.
		if (serverCallbacks instanceof OpenDialogCallbacks) {
			openCallbacks = (OpenDialogCallbacks) serverCallbacks;
		} else {
			throw new SipException(
					"callbacks must implements ServerDialogCallbacks and OpenDialogCallbacks");
		}
		if (serverCallbacks instanceof ClientReferCallbacks) {
			setClientReferCallbacks((ClientReferCallbacks) serverCallbacks);
		}
		if (serverCallbacks instanceof ClientAuthenticationCallbacks) {
			setClientAuthenticationCallbacks((ClientAuthenticationCallbacks) serverCallbacks);
		}
		if (serverCallbacks instanceof ClientPreSendCallback) {
			setClientPreSendCallback((ClientPreSendCallback) serverCallbacks);
		}
		it.setCallbacks(this);

		SipRequest invite = it.getInitialRequest();
		remoteCSeq = invite.getCSeq().getSequenceNumber();
		// incomingWithinDialogACK matches the ACK for the initial INVITE against this CSeq.
		lastReceivedInviteCSeq = remoteCSeq;
		From from = invite.getFrom();
		remoteNA = from.getNameAddress();
		setRemoteParams(from.getParametersClone());

		To to = invite.getTo();
		localNA = to.getNameAddress();
		setLocalParams(to.getParametersClone());

		Transport transport = ti.getCurrentAddressTransport();
		ListenPoint lp = ti.getCurrentAddressListenPoint();
		// A listen point is required, because local Contact headers for the responses are built
		// from it.
		if (lp == null) {
			throw new SipException("fillServerDialog: " + transport.name()
					+ " listenPoint isn't set in server transaction ");
		}

		// set remote target
		Contact contact = invite.getContact(true);
		// Without a Contact, the From URI becomes the remote target, so later in-dialog requests
		// still have a Request-URI.
		if (contact != null) {
			setRemoteTarget(contact.getNameAddress().getAddress());
		} else {
			log.error("incoming INVITE don't have Contact ! (used header From)"
					+ invite);
			setRemoteTarget(invite.getFrom().getNameAddress().getAddress());
		}
		if (Allow.hasMethod(invite.getAllows(), "UPDATE")) {
			otherSideAllowUPDATE = true;
		}
		saveRemoteBody(invite);
		// create dialog id
		dialogId = new DialogId(invite, true, incomingRequestForking);

		// A non-null result from addDialog is treated as a duplicate registration and aborts with
		// SipException.
		if (workWithDialogTableEnabled && DialogManager.addDialog(this, dialogId) != null) {
			throw new SipException(
					"DialogManager can't add dialog, it's already added:"
							+ this.toString());
		}
		setState(DialogState.OPENING, DialogSubstate.INIT);
		return this;
	}

	/**
	 * Called when a 1xx above 100 or a 2xx is sent. It takes the route set from the INVITE's
	 * Record-Route, copies those headers into the response, and records our name-address from the
	 * response's To. When the flag is set, it also stores the local parameters and registers the
	 * dialog under an id that now contains the local tag.
	 */
	public void setServerDialogEnv(SipResponse response,
			boolean store_localTag_and_add_dialog) throws SipException {
		if (initialTransaction == null) {
			throw new IllegalStateException(
					"setServerDialogEnv initialTransaction is null");
		}
		SipRequest invite = initialTransaction.getInitialRequest();
		RecordRoute[] recordRoutes = invite.getRecordRoutes();
		if (recordRoutes.length == 0) {
			routeSet = null;
		} else {
			routeSet = SipUtil.createRoutes(recordRoutes, true);
			response.unlock();
			response.setRecordRoutes(recordRoutes);
		}
		To to = response.getTo();
		localNA = to.getNameAddress();

		if (store_localTag_and_add_dialog) {
			setLocalParams(response.getTo().getParametersClone());
			dialogId = new DialogId(response, false);
			if (workWithDialogTableEnabled && DialogManager.addDialog(this, dialogId) != null) {
				throw new SipException(
						"setServerDialogEnv: can't add dialog, it's already added:"
								+ this.toString());
			}
		}
	}

	/**
	 * Repeats the Allow list of the dialog's opening message; if that message had none, the
	 * defaults for an established dialog are added.
	 */
	private void setReinviteAllows(SipMessage msg) throws SipException {
		Allow[] allows = getInitialAllows();
		if (allows.length != 0) {
			msg.setAllow(allows);
		} else {
			log.warn("no initial Allow, so use default");
			setDefaultAllows(msg, false);
		}
	}

	/**
	 * Client dialogs read Allow from their INVITE and server dialogs from their final response. An
	 * empty array is returned when the transaction, or the server's final response, is absent, for
	 * example after cleanTransactions released it.
	 */
	private Allow[] getInitialAllows() throws SipException {
		Allow[] allows;
		if (initialTransaction == null) {
			allows = new Allow[0];
		} else {
			SipMessage msg;
			if (isOpenAsClient) {
				msg = initialTransaction.getInitialRequest();
			} else {
				msg = ((ServerInviteTransaction) initialTransaction)
						.getFinalResponse();
			}
			allows = (msg == null ? new Allow[0] : msg.getAllows());
		}
		return allows;
	}

	/**
	 * Adds INVITE, ACK and CANCEL, then OPTIONS and BYE outside the initial stage, then UPDATE if
	 * it is allowed. Example: a 180 with allowUPDATE gets INVITE, ACK, CANCEL and UPDATE, while a
	 * 2xx gets all six.
	 */
	private void setDefaultAllows(SipMessage message, boolean isInitialStage)
			throws SipException {
		message.addHeader(new Allow("INVITE"), false);
		message.addHeader(new Allow("ACK"), false);
		message.addHeader(new Allow("CANCEL"), false);
		if (!isInitialStage) {
			message.addHeader(new Allow("OPTIONS"), false);
			message.addHeader(new Allow("BYE"), false);
		}
		if (allowUPDATE) {
			message.addHeader(new Allow("UPDATE"), false);
		}
	}

	/**
	 * Send response to initial server INVITE transaction
	 */
	public void sendResponse(SipResponse response) throws SipException {
		// Answers the initial incoming INVITE. It is allowed only in OPENING or EARLY and only for
		// a dialog opened as server.
		if (!(state == DialogState.OPENING || state == DialogState.EARLY)) {
			throw new SipException("Can't send response in dialog state: "
					+ state.name());
		}
		if (!isOpenAsServer()) {
			throw new SipException(
					"Can't send response, dialog did not open as server");
		}
		ServerInviteTransaction it = (ServerInviteTransaction) initialTransaction;
		if (it == null) {
			throw new SipException(
					"Can't send response, initial transaction is null");
		}
		ListenPoint initialRequestListenPoint = it.getInitialRequestTI()
				.getCurrentAddressListenPoint();
		int sc = response.getStatusCode();
		// True when this response introduces the To tag: the dialog id has no local tag yet and
		// the response has one.
		boolean setDialogId = (!dialogId.hasLocalTag() && response.getTo()
				.hasTag());
		if (sc < 200) {
			// Codes below 100 go straight to the transaction. A 100 itself only gets the Allow
			// default and, if it is the first to carry a To tag, the dialog id.
			if (sc < 100) {
				it.sendResponse(response);
				return;
			}
			if (!response.hasAllow()) {
				if (allowUPDATE) {
					setDefaultAllows(response, true);
				}
			}
			// The first provisional response above 100 moves the dialog to EARLY and fixes the
			// route set and, if present, the local tag. Later 1xx set the dialog id only when they
			// are the first to carry a To tag.
			if (state == DialogState.OPENING && sc > 100) {
				setServerDialogEnv(response, setDialogId);
				saveLocalBody(response);
				setState(DialogState.EARLY, DialogSubstate.SEND_1XX);
			} else if (setDialogId) {
				setServerDialogEnv(response, true);
				saveLocalBody(response);
			}
			// A provisional response is reliable when it is 183, or when it is above 100 and has
			// Require: 100rel. Example: a 180 with Require: 100rel is reliable, a plain 180 is
			// not, and a 183 always is.
			boolean reliable = (sc == 183 || (sc > 100 && Require.hasOption(
					response.getRequires(), "100rel")));
			if (reliable) {
				if (!response.hasContact()) {
					setLocalContact(response, initialRequestListenPoint, false);
				}
				SipRequest invite = it.getInitialRequest();
				// Reliable delivery is set up only when the INVITE supports or requires 100rel and
				// PRACK callbacks exist. serverPRACKCallbacks starts as a no-op default, so only
				// an explicit null turns this off.
				boolean prack_required = (PrackUtil
						.hasSupported100rel(invite) || PrackUtil
						.hasRequire100rel(invite));
				if (getReliablePRData() == null && serverPRACKCallbacks != null
						&& prack_required) {
					setReliablePRData(PrackUtil.createServerUnackPR());
				}
				// With reliable state present, PRACK is added to Allow (after the defaults if the
				// response had no Allow). PrackUtil then sends and tracks the response, bypassing
				// the transaction's sendResponse.
				if (getReliablePRData() != null) {
					boolean alreadyAllowPrack = Allow.hasMethod(response.getAllows(), "PRACK");
					if (!response.hasAllow()) {
						setDefaultAllows(response, true);
					}
					if (!alreadyAllowPrack) {
						response.addHeader(new Allow("PRACK"), false);
					}
					PrackUtil.sendReliablePR(this, response);
					return;
				}
			}
			it.sendResponse(response);
		} else {
			// Every final response carries the INVITE's Record-Route headers.
			response.unlock();

			RecordRoute[] recordRoutes = it.getInitialRequest()
					.getRecordRoutes();
			response.setRecordRoutes(recordRoutes);

			// A non-2xx final response ends the dialog at once; the state change and table removal
			// happen before the response is sent.
			if (!response.isStatusCode2xx()) {
				setState(DialogState.TERMINATED,
						DialogSubstate.SEND_NON_OK);
				if (workWithDialogTableEnabled) {
					DialogManager.removeDialog(this);
				}
				it.sendResponse(response);
			} else {
				if (!response.getTo().hasTag()) {
					throw new SipException(
							"UAS opening dialog: 2xx response must have to-tag");
				}
				// While reliable provisionals are tracked, PrackUtil checks whether the 2xx may be
				// sent now.
				if (getReliablePRData() != null) {
					PrackUtil.checkIf2xxCanBeUsed(this);
				}
				if (!response.hasAllow()) {
					if (allowUPDATE) {
						setDefaultAllows(response, false);
					}
				}
				setServerDialogEnv(response, true);
				if (!response.hasContact()) {
					setLocalContact(response, initialRequestListenPoint, false);
				}
				saveLocalBody(response);
				// The session-timer step edits the response before it is sent, and it starts the
				// refresh or expiry job.
				if (supportedSessionTimer) {
					sessionTimer_serverSendOK(
							it.getInitialRequest(), response, true);
				}
				it.sendResponse(response);
				TransportInfo ti2xx = it.getFinalResponseTI();
				// Over an unreliable transport the dialog retransmits the 2xx itself: the first
				// repeat comes after 500 ms (t1), with t2 4000 and 11 attempts handed to
				// TransmissionJob. incomingACKtoInitialINVITE stops it.
				if (ti2xx.isNotReliable()) {
					ti2xx.setData(this);
					startTransmissionJob(response, ti2xx, 500, 4000, 11);
				}
				// The ACK wait is armed only after the 2xx has been handed to the transaction, and
				// the ACK handlers stop it.
				startTimeoutJob(32000);
				if (cleanTransactions) {
					if (log.isDebugEnabled()) {
						log.debug("Released initial (server) transaction "
								+ this.toString());
					}
					initialTransaction = null;
				}
			}
		}
	}

	/*******************************************
	 * Methods for ReINVITE/UPDATE management
	 *******************************************/
	/**
	 * If you want to save information about your own BYE request within dialog,
	 * then you can create it and put in this property. By default, dialog
	 * automatically creates BYE request when dialog terminating.
	 */
	SipRequest userDefinedBYE = null;

	public void setUserDefinedBYE(SipRequest bye) {
		userDefinedBYE = bye;
	}

	public SipRequest getUserDefinedBYE() {
		return userDefinedBYE;
	}

	/**
	 * Send reinvite request
	 */
	public ClientInviteTransaction sendReinviteRequest(byte[] body,
			String contentType) throws SipException {
		return sendReinviteRequest(body, contentType, true);
	}

	public ClientInviteTransaction sendReinviteRequest(byte[] body,
			String contentType, boolean sendImmediately) throws SipException {
		SipRequest reinvite = buildReinviteRequest(body, contentType);
		return sendReinviteRequest(reinvite, sendImmediately);
	}

	/**
	 * Allowed only from OPEN. The state becomes MODIFYING before the transaction exists, so an
	 * incoming re-INVITE in the meantime is postponed. With sendImmediately false the caller
	 * starts transmission itself, as sessionTimerStartRefresher does after recording the CSeq.
	 */
	public ClientInviteTransaction sendReinviteRequest(SipRequest reinvite,
			boolean sendImmediately) throws SipException {
		if (state != DialogState.OPEN) {
			throw new SipException("Can't send reinvite in state:"
					+ state.name());
		}
		if (reinvite.hasBody()) {
			saveLocalBody(reinvite);
		}
		setState(DialogState.MODIFYING, DialogSubstate.SEND_REINV);
		enableUpdateAuthentication();
		reinviteTransaction = createClientTransaction(reinvite, this,
				sendImmediately, null);
		return (ClientInviteTransaction) reinviteTransaction;
	}

	/**
	 * Builds a bare INVITE; From, To, CSeq, Call-ID and routing are added later by
	 * fillClientTransactionRequest. The session-timer headers reuse the negotiated interval, and
	 * the uas argument is the inverse of lastRefresher, so a side that refreshed before asks to
	 * keep refreshing.
	 */
	public SipRequest buildReinviteRequest(byte[] body, String contentType)
			throws SipException {
		SipRequest reinvite = new SipRequest();
		reinvite.setMethod("INVITE");
		if (supportedSessionTimer) {
			// minSE is taken from supportedMinSE only when nothing was negotiated and
			// clientUseMinSE is set.
			if (minSE == 0 && clientUseMinSE) {
				minSE = supportedMinSE;
			}
			addSessionTimerToMessage(reinvite, curSE,
					(lastRefresher ? false : true), minSE);
		}
		if (body != null) {
			reinvite.setBody(body, contentType);
		}
		setReinviteAllows(reinvite);
		return reinvite;
	}

	/**
	 * Send ACK request to reinvite final response
	 */
	public void sendReinviteACK(byte[] body, String contentType)
			throws SipException {
		SipRequest ack = buildReinviteACK(body, contentType);
		sendReinviteACK(ack);
	}

	/**
	 * Counterpart of sendACK for our re-INVITE. It requires MODIFYING and a client re-INVITE
	 * transaction in TERMINATED, routes the ACK like any in-dialog request, returns the dialog to
	 * OPEN and queues the ACK for 2xx retransmissions.
	 */
	public void sendReinviteACK(SipRequest ack) throws SipException {
		if (state != DialogState.MODIFYING) {
			throw new SipException("Can't send reinvite ACK in state:"
					+ state.name());
		}
		if (reinviteTransaction == null) {
			throw new SipException("reinviteTransaction is null");
		}
		if (reinviteTransaction.isServerTransaction()) {
			throw new SipException(
					"Can't send reinvite ACK for server reinvite transaction");
		}
		ClientInviteTransaction it = (ClientInviteTransaction) reinviteTransaction;
		if (it.getState() != TransactionState.TERMINATED) {
			throw new SipException("illegal reinvite client transaction state:" + it + " to send ACK");
		}

		SipRequest invite = it.getInitialRequest();
		fillACK(ack, invite);
		if (ack.hasBody()) {
			saveLocalBody(ack);
		}
		SipURL sendTo = null;
		if (routeSet == null) {
			sendTo = remoteTarget;
		} else {
			sendTo = routeSet[0].getNameAddress().getAddress();
		}
		TransportInfo ackTI;
		if (outboundProxy == null) {
			ackTI = TransportManager.getTI(sendTo);
			TransportInfo iti = it.getInitialRequestTI();
			ackTI.searchFirstUsableAddress(iti);
		} else {
			ackTI = outboundProxy;
		}
		if (SipUserAgent.hasPredefinedRoute()) {
			Route route = SipUserAgent.getPredefinedRoute();
			ack.addHeader(route, true);
			ackTI = TransportManager.getTI(route.getNameAddress().getAddress());
			TransportInfo iti = it.getInitialRequestTI();
			ackTI.searchFirstUsableAddress(iti);
		}
		String error = ackTI.checkCurrentAddress();
		if (error != null) {
			throw new SipException(error);
		}
		if (ackTI.isStream() || Transaction.getUseAlwaisContentLength()) {
			ack.forceContentLength();
		}
		// Before send ack we store it for possible resending
		ackTI.setData(this);
		// As in sendACK, the state returns to OPEN and the ACK is queued before sending.
		setState(DialogState.OPEN, DialogSubstate.SEND_REINV_ACK);
		resendAckQueue.add(ack, ackTI);
		TransportManager.sendMessage(ack, ackTI, 2);
		if (cleanTransactions) {
			if (log.isDebugEnabled()) {
				log.debug("Released reinvite (client) transaction "
						+ this.toString());
			}
			reinviteTransaction = null;
		}
	}

	/**
	 * Send response for incoming reinvite request
	 */
	public void sendReinviteResponse(SipResponse response) throws SipException {
		// Answers the incoming re-INVITE held in reinviteTransaction while MODIFYING. A 1xx goes
		// straight out, and any final response releases the transaction when cleanTransactions is
		// set. A non-2xx returns to OPEN. A 2xx gets Contact, session timer and the opening Allow
		// list, stays in MODIFYING, and is retransmitted over unreliable transports until
		// incomingACKtoReINVITE returns the dialog to OPEN.
		if (state != DialogState.MODIFYING) {
			throw new SipException(
					"Can't send response to reinvite in state: "
							+ state.name());
		}
		if (reinviteTransaction == null) {
			throw new SipException("reinvite transaction is null");
		}
		if (reinviteTransaction.isClientTransaction()) {
			throw new SipException(
					"Can't send response to reinvite client transaction");
		}
		ServerInviteTransaction it = (ServerInviteTransaction) reinviteTransaction;
		TransportInfo ti = it.getInitialRequestTI();
		ListenPoint lp = ti.getCurrentAddressListenPoint();
		if (response.isStatusCode1xx()) {
			it.sendResponse(response);
		} else {
			if (cleanTransactions) {
				if (log.isDebugEnabled()) {
					log.debug("Released (server) reinvite transaction "
							+ this.toString());
				}
				reinviteTransaction = null;
			}
			if (!response.isStatusCode2xx()) {
				setState(DialogState.OPEN,
						DialogSubstate.SEND_REINV_RESPONSE);
				it.sendResponse(response);
			} else {
				if (!response.getTo().hasTag()) {
					throw new SipException("reinvite response without to-tag");
				}
				if (!response.hasContact()) {
					setLocalContact(response, lp, false);
				}
				SipRequest reinvite = it.getInitialRequest();
				saveLocalBody(response);
				if (supportedSessionTimer) {
					sessionTimer_serverSendOK(
							reinvite, response, false);
				}
				setReinviteAllows(response);
				it.sendResponse(response);
				TransportInfo ti2xx = it.getFinalResponseTI();
				if (ti2xx.isNotReliable()) {
					ti2xx.setData(this);
					startTransmissionJob(response, ti2xx, 500, 4000, 11);
				}
				startTimeoutJob(32000);
			}
		}
	}

	/**
	 * Same session-timer handling as buildReinviteRequest, except that no Allow list is added.
	 */
	public SipRequest buildUpdateRequest(byte[] body, String contentType)
			throws SipException {
		SipRequest update = new SipRequest();
		update.setMethod("UPDATE");
		if (supportedSessionTimer) {
			if (minSE == 0 && clientUseMinSE) {
				minSE = supportedMinSE;
			}
			addSessionTimerToMessage(update, curSE,
					(lastRefresher ? false : true), minSE);
		}
		if (body != null) {
			update.setBody(body, contentType);
		}
		return update;
	}

	/**
	 * Send UPDATE request within established dialog
	 */
	public ClientTransaction sendUpdateRequest(byte[] body, String contentType,
			boolean sendImmediately) throws SipException {
		SipRequest update = buildUpdateRequest(body, contentType);
		return sendUpdateRequest(update, sendImmediately);
	}

	/**
	 * Allowed in OPEN and EARLY. Unlike a re-INVITE, sending an UPDATE does not change the dialog
	 * state; its outcome is reported through UpdateClientTransactionCallbacks.
	 */
	public ClientTransaction sendUpdateRequest(SipRequest update,
			boolean sendImmediately) throws SipException {
		if (!(state == DialogState.OPEN || state == DialogState.EARLY)) {
			throw new SipException("Can't send update in state:"
					+ state.name());
		}
		// Only one UPDATE may run at a time: any earlier UPDATE, sent or received, whose state
		// ordinal is below COMPLETED blocks a new one.
		if (updateTransaction != null
				&& updateTransaction.getState().ordinal() < TransactionState.COMPLETED
						.ordinal()) {
			throw new SipException("Previous UPDATE isn't completed");
		}
		saveLocalBody(update);
		enableUpdateAuthentication();
		// One callbacks object serves every UPDATE this dialog sends.
		if (updateClientTransactionCallbacks == null)
			updateClientTransactionCallbacks = new UpdateClientTransactionCallbacks(
					this);
		updateTransaction = createClientTransaction(update,
				updateClientTransactionCallbacks, sendImmediately, null);
		return (ClientTransaction) updateTransaction;
	}

	/**
	 * Send response for incoming UPDATE request
	 */
	public void sendUpdateResponse(SipResponse response) throws SipException {
		// Answers the incoming UPDATE stored by incomingWithinDialogUPDATE, while its transaction
		// is still below COMPLETED. A 2xx gets a Contact and its body is saved; the session-timer
		// step runs before sending, and the dialog state is left as it is.
		if (updateTransaction == null) {
			throw new SipException("No UPDATE transaction");
		}
		if (updateTransaction.isClientTransaction()) {
			throw new SipException("Can't send UPDATE response, isn't server transaction");
		}
		ServerTransaction it = (ServerTransaction) updateTransaction;
		TransportInfo ti = it.getInitialRequestTI();
		ListenPoint lp = ti.getCurrentAddressListenPoint();
		if (it.getState().ordinal() >= TransactionState.COMPLETED.ordinal()) {
			throw new SipException(
					"Update transaction: wrong state to send response:"
							+ updateTransaction);
		}
		if (response.isStatusCode2xx()) {
			if (!response.hasContact()) {
				setLocalContact(response, lp, false);
			}
			saveLocalBody(response);
		}
		if (supportedSessionTimer) {
			sessionTimer_serverSendOK(it.getInitialRequest(),
					response, false);
		}
		it.sendResponse(response);
	}

	/*******************************************
	 * Dialog close method
	 *******************************************/
	boolean useTerminatedCallbackWhenClose = false;

	/**
	 * Clear and close dialog
	 * 
	 * @param useTerminatedCallback
	 */
	public void close(boolean useTerminatedCallback) {
		// Closes the dialog only once, because closeCalled is set before anything else. The
		// argument decides whether the user still gets a terminated() report for this close; the
		// other handlers suppress their own report when closeCalled is set and
		// useTerminatedCallbackWhenClose is false.
		if (closeCalled)
			return;
		closeCalled = true;
		useTerminatedCallbackWhenClose = useTerminatedCallback;
		switch (state) {
		// A dialog that never opened is terminated, its timers are stopped and, if requested, the
		// report is given at once.
		case CREATED:
			setState(DialogState.TERMINATED,
					DialogSubstate.CALLED_CLOSE);
			clean();
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}
			if (useTerminatedCallbackWhenClose) {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this,
						DialogSubstate.CALLED_CLOSE, null, null);
			}
			break;
		case TERMINATED:
			// may be dialog already terminated, but not removed yet
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}
			break;
		// Before the final exchange, the INVITE is cancelled or rejected, or finished with ACK and
		// BYE if it already completed. RemoveDialogJob is scheduled after 10 s instead of removing
		// the dialog at once, so late responses still find it.
		case OPENING:
		case EARLY: {
			// Close before we got final response, to abort ringing, we may
			// initialize CANCEL
			// or we may send response 'Gone', if we are server
			Transaction it = initialTransaction;
			if (it != null) {
				if (it.isServerTransaction()) {
					closeDialogWithActiveServerTransaction((ServerInviteTransaction) it);
				} else {
					closeDialogWithActiveClientTransaction((ClientInviteTransaction) it);
				}
			}
			if (workWithDialogTableEnabled) {
				startRemoveDialogJob(10 * 1000);
			}
			break;
		}
		// During a re-INVITE, that transaction is settled first and then BYE is sent; sendBYE
		// still accepts MODIFYING.
		case MODIFYING: {
			Transaction it = reinviteTransaction;
			if (it != null) {
				if (it.isServerTransaction()) {
					closeDialogWithActiveServerTransaction((ServerInviteTransaction) it);
				} else {
					closeDialogWithActiveClientTransaction((ClientInviteTransaction) it);
				}
			}
			sendBYE();
			if (workWithDialogTableEnabled) {
				startRemoveDialogJob(10 * 1000);
			}
			break;
		}
		// The BYE is created while the dialog is still OPEN, since sendBYE refuses other states,
		// and only then does the state become TERMINATED. The BYE's final response reaches
		// byeResponse, which gives the requested report.
		case OPEN: {
			sendBYE();
			setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}
		}
		}
	}

	// close() called after incoming INVITE, before final response:
	// reject it with closeStatusCode and report terminated() if requested
	private void closeDialogWithActiveServerTransaction(
			ServerInviteTransaction it) {
		// Only a PROCEEDING transaction can still take a final response. It gets closeStatusCode
		// (410 by default) with our local tag if one was chosen. A TERMINATED transaction is ended
		// with BYE instead, and other states need no action.
		if (it.getState() == TransactionState.PROCEEDING) {
			try {
				SipRequest invite = it.getInitialRequest();
				String toTag = null;
				if (dialogId != null) {
					toTag = dialogId.getLocalTag();
				}
				SipResponse response = SipUtil.createResponse(invite,
						closeStatusCode, null, toTag);
				it.sendResponse(response);
				if (useTerminatedCallbackWhenClose) {
					useTerminatedCallbackWhenClose = false;
					openCallbacks.terminated(this,
							DialogSubstate.SEND_NON_OK, null, null);
				}
			} catch (SipException e) {
				log.error("Can't send 'Gone' response", e);
			}
		} else if (it.getState() == TransactionState.TERMINATED) {
			sendBYE();
		}
	}

	private void closeDialogWithActiveClientTransaction(
			ClientInviteTransaction cit) {
		// ACK may be already send or not
		TransactionState ctState = cit.getState();
		// States up to PROCEEDING mean no final response has arrived, so CANCEL is sent. In
		// TERMINATED the matching ACK (re-INVITE or initial, chosen by dialog state) goes first,
		// then BYE, then removal after 10 s. Other states, such as COMPLETED, need no action.
		if (ctState.ordinal() <= TransactionState.PROCEEDING.ordinal()) {
			// No final response, so cancel it
			try {
				cit.sendCancel();
			} catch (SipException e) {
				log.error("try to send CANCEL failed:", e);
			}
		} else if (ctState == TransactionState.TERMINATED) {
			try {
				if (state == DialogState.MODIFYING) {
					sendReinviteACK(null, null);
				} else if (state == DialogState.OPENING || state == DialogState.EARLY) {
					sendACK(null, null);
				}
				sendBYE();
				setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
				if (workWithDialogTableEnabled) {
					startRemoveDialogJob(10 * 1000);
				}
			} catch (SipException e) {
				log.error("close: send ACK, BYE", e);
			}
		}
		// The requested report is given here whichever branch ran, and only once, because the flag
		// is cleared first.
		if (useTerminatedCallbackWhenClose) {
			useTerminatedCallbackWhenClose = false;
			openCallbacks.terminated(this, DialogSubstate.CALLED_CLOSE, null,
					null);
		}
	}

	/**
	 * doNotSendBye is set before the BYE is built, so even a failure does not lead to a second
	 * attempt. Only EARLY, OPEN and MODIFYING qualify. A userDefinedBYE is reused if present and
	 * unlocked so fillClientTransactionRequest can rewrite its dialog headers. Responses return to
	 * this dialog's response() and byeResponse().
	 */
	private void sendBYE() {
		if (!doNotSendBye
				&& (state == DialogState.EARLY || state == DialogState.OPEN || state == DialogState.MODIFYING)) {
			doNotSendBye = true;
			try {
				// may be user set his own message
				if (userDefinedBYE == null) {
					userDefinedBYE = new SipRequest();
					userDefinedBYE.setMethod("BYE");
				} else {
					userDefinedBYE.unlock();
				}
				enableUpdateAuthentication();
				createClientTransaction(userDefinedBYE, this, null);
			} catch (SipException e) {
				log.error(
						"Can't create client BYE transaction within the dialog",
						e);
			}
		}
	}

	/*******************************************
	 * Methods for client transaction
	 *******************************************/
	/**
	 * Fills dialog headers, request URI and routes of the request
	 * 
	 * @param request
	 * @return TransportInfo to use for sending message
	 * @throws SipException
	 */
	public TransportInfo fillClientTransactionRequest(SipRequest request)
			throws SipException {
		// Any method is allowed in OPEN, EARLY and MODIFYING. In TERMINATED only BYE is allowed,
		// which is how byeResponse can build an authenticated BYE retry after termination. CREATED
		// and OPENING are refused.
		String method = request.getMethod();
		if (method == null) {
			throw new SipException("Please set method for the request");
		}
		if (state == DialogState.OPEN || state == DialogState.EARLY
				|| state == DialogState.MODIFYING) {
			// any request allowed
		} else if (state == DialogState.TERMINATED) {
			if (!method.equals("BYE")) {
				throw new SipException(
						"Can't fill client transaction request within dialog in state:"
								+ state.name());
			}
		} else {
			throw new SipException(
					"Can't fill client transaction request within dialog in state:"
							+ state.name());
		}
		request.unlock();
		// From and To are rebuilt from the stored name-addresses and parameters, and their tags
		// come only from dialogId.
		From from = new From(localNA, localParams);
		To to = new To(remoteNA, remoteParams);
		if (dialogId.hasLocalTag()) {
			from.setTag(dialogId.getLocalTag());
		}
		if (dialogId.hasRemoteTag()) {
			to.setTag(dialogId.getRemoteTag());
		}
		request.setFrom(from);
		request.setTo(to);
		// The counter is incremented; if it was never set, the request's own CSeq is used, or 100
		// when it has none. Example: after an initial INVITE with CSeq 1, the next in-dialog
		// request gets CSeq 2.
		if (localCSeq != -1) {
			localCSeq++;
		} else {
			CSeq cseq = request.getCSeq();
			if (cseq != null) {
				localCSeq = cseq.getSequenceNumber();
			} else {
				localCSeq = 100;
			}
		}
		request.setCSeq(new CSeq(localCSeq, method));
		request.setCallId(getDialogId().getCallId());
		// With no route set, the request goes straight to the remote target. A loose first route
		// keeps the remote target as Request-URI and sends to that route. A strict first route
		// becomes the Request-URI, followed by the remaining routes and the remote target as the
		// last Route.
		SipURL sendTo = null;
		if (routeSet == null) {
			if (remoteTarget == null) {
				throw new SipException(
						"fillClientTransactionRequest: remoteTarget is null");
			}
			request.setRequestURL(remoteTarget);
			sendTo = remoteTarget;
		} else if (routeSet[0].getNameAddress().getAddress()
				.hasParameter("lr")) {
			request.setRequestURL(remoteTarget);
			request.setRoutes(routeSet);
			sendTo = routeSet[0].getNameAddress().getAddress();
		} else {
			sendTo = SipUtil.stripRouteToRequestURL(routeSet[0]);
			request.setRequestURL(sendTo);
			request.removeRoutes();
			for (int i = 1; i < routeSet.length; i++) {
				request.addHeader(routeSet[i], false);
			}
			Route bottomRoute = new Route();
			bottomRoute.setNameAddress(new NameAddress(remoteTarget));
			request.addHeader(bottomRoute, false);
		}
		// A configured outbound proxy overrides the next hop chosen above.
		TransportInfo ti;
		if (outboundProxy == null) {
			ti = TransportManager.getTI(sendTo);
		} else {
			ti = outboundProxy;
		}
		// BYE is sent without Contact; every other request gets a local Contact if it lacks one.
		if (!method.equals("BYE")) {
			if (!request.hasContact()) {
				setLocalContact(request, ti.getCurrentAddressListenPoint(),
						true);
			}
		}
		if (useSavedChallenges) {
			useLastAuthentications(request);
		}
		return ti;
	}

	public ClientTransaction createClientTransaction(SipRequest request,
			ClientTransactionCallbacks callbacks, Object userData)
			throws SipException {
		return createClientTransaction(request, callbacks, true, userData);
	}

	/**
	 * Every in-dialog client request passes through here: fillClientTransactionRequest completes
	 * the request and picks the TransportInfo, then the transaction is created with
	 * sendImmediately passed on.
	 */
	public ClientTransaction createClientTransaction(SipRequest request,
			ClientTransactionCallbacks callbacks, boolean sendImmediately,
			Object userData) throws SipException {
		TransportInfo ti = fillClientTransactionRequest(request);
		return ClientTransaction.create(request, ti, callbacks,
				sendImmediately, userData);
	}

	/*******************************************
	 * Methods for refer management
	 *******************************************/
	public void setClientReferCallbacks(
			ClientReferCallbacks clientReferCallbacks) {
		this.clientReferCallbacks = clientReferCallbacks;
	}

	/**
	 * send refer and call ClientReferCallbacks to report about progress
	 * 
	 * @param refer
	 * @param sendImmediately
	 * @throws SipException
	 */
	public ClientTransaction createReferClientTransaction(SipRequest refer,
			boolean sendImmediately) throws SipException {
		// Returns null, with a warning, once close() was called. Otherwise clientReferCallbacks is
		// required, since ReferClientTransactionCallbacks reports every REFER outcome there.
		ClientTransaction transaction = null;
		if (closeCalled) {
			log.warn("sendRefer dialog is closed");
		} else {
			if (clientReferCallbacks == null) {
				throw new SipException("ClientReferCallbacks doesn't set");
			}
			if (referClientTransactionCallbacks == null) {
				referClientTransactionCallbacks = new ReferClientTransactionCallbacks(
						this);
			}
			TransportInfo ti = fillClientTransactionRequest(refer);
			enableUpdateAuthentication();
			transaction = ClientTransaction.create(refer, ti,
					referClientTransactionCallbacks, sendImmediately, null);
		}
		return transaction;
	}

	/**
	 * If user for some reason didn't close dialog but want unsubscribe it
	 * 
	 * @param referId
	 * @throws SipException
	 */
	public void sendReferUnsubscribe(String referId) throws SipException {
		// Sends SUBSCRIBE with Event: refer (plus the id when given) and Expires: 0, which ends
		// the refer subscription. Allowed only in OPEN and before close().
		if (state != DialogState.OPEN || closeCalled) {
			throw new SipException("sendReferUnsubscribe() - illegal state:"
					+ state.name() + " or closeCalled:" + closeCalled);
		}
		SipRequest subscribe = new SipRequest();
		subscribe.setMethod("SUBSCRIBE");
		Event event = new Event();
		event.setEventType("refer");
		if (referId != null) {
			event.setParameter("id", referId);
		}
		subscribe.setEvent(event);
		Expires expires = new Expires(0L);
		subscribe.setExpires(expires);
		createClientTransaction(subscribe, referClientTransactionCallbacks, null);
	}

	ServerReferCallbacks serverReferCallbacks;

	public void setServerReferCallbacks(
			ServerReferCallbacks serverReferCallbacks) {
		this.serverReferCallbacks = serverReferCallbacks;
	}

	/**
	 * Reports refer progress to the peer with a NOTIFY carrying Event: refer (and the id), a
	 * message/sipfrag body and the given Subscription-State. Allowed in OPEN or MODIFYING, and any
	 * failure reaches serverReferCallbacks through NotifyClientTransactionCallbacks.
	 */
	public void sendNotify(String referId, String substate, String body)
			throws SipException {
		if (state != DialogState.OPEN && state != DialogState.MODIFYING) {
			throw new SipException("sendNotify() - illegal state:"
					+ state.name());
		}
		if (notifyClientTransactionCallbacks == null) {
			notifyClientTransactionCallbacks = new NotifyClientTransactionCallbacks(
					this);
		}

		SipRequest notify = new SipRequest();
		notify.setMethod("NOTIFY");
		Event event = new Event();
		event.setEventType("refer");
		if (referId != null) {
			event.setParameter("id", referId);
		}
		notify.setEvent(event);
		notify.setBody(body, "message/sipfrag");
		SubscriptionState ss = new SubscriptionState(substate);
		notify.setSubscriptionState(ss);

		createClientTransaction(notify, notifyClientTransactionCallbacks, null);
	}

	/*******************************************
	 * Methods for PRACK management
	 *******************************************/
	ServerDialogPRACKCallbacks serverPRACKCallbacks = defaultServerDialogPRACKCallbacks;

	/**
	 * Null turns off both the sending of reliable provisional responses and the handling of
	 * incoming PRACK, which then goes to openCallbacks.incomingMessage.
	 */
	public void setServerDialogPRACKCallbacks(
			ServerDialogPRACKCallbacks pracks) {
		this.serverPRACKCallbacks = pracks;
	}

	public ServerDialogPRACKCallbacks getServerDialogPRACKCallbacks() {
		return serverPRACKCallbacks;
	}

	/*******************************************
	 * Clean and stop methods
	 *******************************************/
	@Override
	public void clean() {
		// Stops every timer job of the dialog and those of its re-INVITE and UPDATE transactions,
		// then drops the client and server callbacks. openCallbacks stays, so later terminated
		// reports still work.
		if (reinviteTransaction != null) {
			reinviteTransaction.stopTransmissionJob();
		}
		if (updateTransaction != null) {
			updateTransaction.stopTransmissionJob();
		}
		stopTransmissionJob();
		stopTimeoutJob();
		stopRemoveDialogJob();
		stopSessionTimerJob();
		serverCallbacks = null;
		clientCallbacks = null;
	}

	TransmissionJob transmissionJob;

	/**
	 * Schedules retransmission of msg, first after t1 ms. Starting while a job already runs throws
	 * IllegalStateException, so a restart must stop the old job first, as incomingInitialINVITE
	 * does.
	 */
	public void startTransmissionJob(SipMessage msg, TransportInfo ti, int t1,
			int t2, int attemptsCount) {
		if (transmissionJob != null) {
			throw new IllegalStateException("transmission job already started");
		}
		transmissionJob = new TransmissionJob(msg, ti, t1, t2, attemptsCount);
		SipTimer.insert(transmissionJob, t1);
	}

	public void stopTransmissionJob() {
		if (transmissionJob != null) {
			SipTimer.remove(transmissionJob);
			transmissionJob = null;
		}
	}

	// Timeout waiting for ACK after sending 2xx; on expiry the dialog sends
	// BYE and reports 'terminated' with timeout reason
	public void startTimeoutJob(int delay) {
		// Restarting replaces any timeout that is still pending.
		stopTimeoutJob();
		timeoutJob = new DialogTimeoutJob(this);
		SipTimer.insert(timeoutJob, delay);
	}

	public void stopTimeoutJob() {
		if (timeoutJob != null) {
			SipTimer.remove(timeoutJob);
			timeoutJob = null;
		}
	}

	/**
	 * Delayed removal used on close paths, so the dialog can still be found by late messages for
	 * the given delay. Restarting replaces the earlier job.
	 */
	public void startRemoveDialogJob(int delay) {
		stopRemoveDialogJob();
		removeDialogJob = new RemoveDialogJob(this);
		SipTimer.insert(removeDialogJob, delay);
	}

	public void stopRemoveDialogJob() {
		if (removeDialogJob != null) {
			SipTimer.remove(removeDialogJob);
			removeDialogJob = null;
		}
	}

	/*******************************************
	 * toString
	 *******************************************/
	private DialogId getOpeningDialogId() {
		// Used by toString before dialogId exists. It builds an id from the initial request and
		// returns null on any failure, so printing never throws.
		DialogId did = null;
		try {
			Transaction it = initialTransaction;
			if (it != null) {
				did = new DialogId(it.getInitialRequest(), isOpenAsServer());
			}
		} catch (Throwable ex) {
		}
		return did;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Shows role, id, state (followed by '*' when isIdsEmpty() is false), the switch reason, the
	 * close flag and the state of the relevant transaction. With full set it adds the remote
	 * target and outbound proxy, and it always ends with the debug log. Parts that may throw are
	 * wrapped so printing cannot fail.
	 */
	public String toString(boolean full) {
		StringBuffer sb = new StringBuffer();
		sb.append(isOpenAsClient() ? "Client dialog: " : "Server dialog: ");
		sb.append(dialogId != null ? dialogId : getOpeningDialogId());
		sb.append(" [");
		sb.append(getState().name());
		sb.append(isIdsEmpty() ? ' ' : '*');
		sb.append(' ').append(switchStateReason).append("]");
		if (closeCalled) {
			sb.append(" closed ");
		}
		try {
			if (state == DialogState.OPENING || state == DialogState.EARLY) {
				sb.append((state == DialogState.OPENING) ? " opening"
						: " early");
				sb.append(isOpenAsClient() ? " client " : " server ");
				Transaction it = initialTransaction;
				if (it != null) {
					sb.append(it.getState().name());
				}
			} else if (state == DialogState.MODIFYING) {
				sb.append(" modifying ");
				Transaction rt = reinviteTransaction;
				if (rt != null) {
					sb.append(rt.isClientTransaction() ? "client " : "server ");
					sb.append(rt.getState().name());
				}
			}
		} catch (Throwable ex) {
		}
		if (full) {
			try {
				sb.append(" remote target=").append(remoteTarget);
				if (outboundProxy != null) {
					sb.append(" outbound proxy= ").append(outboundProxy);
				}
			} catch (Throwable ex) {
			}
		}
		sb.append(printDebugLog());
		return sb.toString();
	}

	/*******************************************
	 * Export dialog full state
	 *******************************************/
	public String getFullState() {
		// Multi-line dump separated by CRLF. Unlike toString, it reads getDialogId() directly and
		// needs a non-null dialog id.
		StringBuffer sb = new StringBuffer();
		sb.append(this.toString()).append("\r\n");
		DialogId did = getDialogId();
		sb.append("did=").append(did).append("\r\n");
		sb.append("callID=").append(did.getCallId()).append("\r\n");
		sb.append("remoteTag=").append(did.getRemoteTag()).append("\r\n");
		sb.append("localTag=").append(did.getLocalTag()).append("\r\n");
		sb.append("remoteCSeq=").append(remoteCSeq).append("\r\n");
		sb.append("localCSeq=").append(localCSeq).append("\r\n");
		sb.append("remoteNA=").append(remoteNA).append("\r\n");
		sb.append("localNA=").append(localNA).append("\r\n");
		if (routeSet == null) {
			sb.append("routeSet=<null>\r\n");
		} else {
			for (int i = 0; i < routeSet.length; i++) {
				sb.append("routeSet[").append(i).append("]=")
						.append(routeSet[i]).append("\r\n");
			}
		}
		sb.append("remoteTarget=").append(remoteTarget).append("\r\n");
		sb.append("localTarget4=").append(localTarget4).append("\r\n");
		sb.append("localTarget6=").append(localTarget6).append("\r\n");
		Transaction trn = initialTransaction;
		sb.append("initialTransaction=");
		sb.append((trn != null ? (trn.isClientTransaction() ? "client"
				: "server") : "null")).append("\r\n");
		trn = reinviteTransaction;
		sb.append("reinviteTransaction=");
		sb.append((trn != null ? (trn.isClientTransaction() ? "client"
				: "server") : "null")).append("\r\n");
		return sb.toString();
	}

	/**
	 * Uses the configured local target for the listen point's IP version when there is one.
	 * Otherwise Contact is built from the listen point with the user part of From (bFrom, for
	 * requests) or of To (for responses). Throws when no listen point is given.
	 */
	public void setLocalContact(SipMessage message, ListenPoint lp,
			boolean bFrom) throws SipException {
		Contact contact = null;
		if (lp == null) {
			throw new SipException("ListenPoint did not set");
		}
		// if target address set for current IP type then use it
		Contact target = getLocalTarget(lp.isIPv6());
		if (target != null) {
			contact = target;
		} else {
			// or build contact from the listen point
			NameAddress na;
			if (bFrom) {
				From from = message.getFrom();
				na = from.getNameAddress();
			} else {
				To to = message.getTo();
				na = to.getNameAddress();
			}
			String user = na.getAddress().getUserName();
			contact = TransportManager.getLocalContact(lp, user);
		}
		message.unlock();
		message.setContact(contact);
	}

	/*******************************************
	 * disable 'remote target refresh'
	 *******************************************/
	public boolean getRemoteTargetRefreshDisabled() {
		return remoteTargetRefreshDisabled;
	}

	public void setRemoteTargetRefreshDisabled(boolean set) {
		remoteTargetRefreshDisabled = set;
	}

	/*******************************************
	 * work with dialog table
	 *******************************************/
	public boolean getWorkWithDialogTableEnabled() {
		return workWithDialogTableEnabled;
	}

	public void setWorkWithDialogTableEnabled(boolean set) {
		workWithDialogTableEnabled = set;
	}

	/*******************************************
	 * Route set
	 *******************************************/
	public Route[] getRouteSet() {
		return routeSet;
	}

	/**
	 * Replaces the route set with a single route.
	 */
	public void setRouteSet(Route route) throws SipException {
		routeSet = new Route[] { route };
	}

	public void setRouteSet(Route[] set) throws SipException {
		routeSet = set;
	}

	public void setOpenAsClient(boolean isOpenAsClient) {
		this.isOpenAsClient = isOpenAsClient;
	}

	public boolean isOpenAsServer() {
		return !isOpenAsClient;
	}

	public boolean isOpenAsClient() {
		return isOpenAsClient;
	}

	/*******************************************
	 * Dialog err callbacks
	 *******************************************/
	@Override
	public void proceedingTimeout(ClientTransaction ct) {
		// A proceeding timeout is handled exactly like a response timeout.
		responseTimeout(ct);
	}

	@Override
	public void responseTimeout(ClientTransaction ct) {
		// While opening, a timeout ends the dialog. If some response had arrived and cancelling is
		// enabled, CANCEL is sent for an INVITE. The reason is PROCEEDING_TIMEOUT when a response
		// came and RESPONSE_TIMEOUT when none did.
		if (state == DialogState.OPENING || state == DialogState.EARLY) {
			boolean mayBeResponses = ct.wasResponse();
			if (mayBeResponses && sendCancelOnResponseTimeout
					&& ct.isInviteTransaction()) {
				try {
					ct.sendCancel();
				} catch (SipException e) {
					log.error("responseTimeout, sending CANCEL", e);
				}
			}
			DialogSubstate substate = (mayBeResponses ? DialogSubstate.PROCEEDING_TIMEOUT
					: DialogSubstate.RESPONSE_TIMEOUT);
			setState(DialogState.TERMINATED, substate);

			// Otherwise the report is given once, the flag is cleared and the dialog leaves the
			// table.
			if (closeCalled && !useTerminatedCallbackWhenClose) {
				// TU must ignore this callback
			} else {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this, substate, null, null);
				if (workWithDialogTableEnabled) {
					DialogManager.removeDialog(this);
				}
			}
		} else if (state == DialogState.TERMINATED) {
			if (ct.getInitialRequest().getMethod().equals("BYE")) {
				if (useTerminatedCallbackWhenClose) {
					useTerminatedCallbackWhenClose = false;
					openCallbacks.terminated(this, getSwitchStateReason(),
							null, null);
					if (workWithDialogTableEnabled) {
						DialogManager.removeDialog(this);
					}
				}
			}
		} else if (state == DialogState.MODIFYING) {
			boolean mayBeResponses = ct.wasResponse();
			if (mayBeResponses)
				setState(DialogState.TERMINATED,
						DialogSubstate.REINV_PROCEEDING_TIMEOUT);
			else
				setState(DialogState.TERMINATED,
						DialogSubstate.REINV_RESPONSE_TIMEOUT);

			if (closeCalled && !useTerminatedCallbackWhenClose) {
				// TU must ignore this callback
			} else {
				DialogSubstate substate = (ct.wasResponse() ? DialogSubstate.REINV_PROCEEDING_TIMEOUT
						: DialogSubstate.REINV_RESPONSE_TIMEOUT);
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this, substate, null, null);
				if (workWithDialogTableEnabled) {
					DialogManager.removeDialog(this);
				}
			}
		}
	}

	@Override
	public void transportError(ClientTransaction ct, Throwable cause) {
		// Same pattern as responseTimeout, with TRANSPORT_ERROR as the reason in every handled
		// state.
		if (state == DialogState.OPENING || state == DialogState.EARLY) {
			setState(DialogState.TERMINATED,
					DialogSubstate.TRANSPORT_ERROR);
			if (closeCalled && !useTerminatedCallbackWhenClose) {
				// TU must ignore this callback
			} else {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this,
						DialogSubstate.TRANSPORT_ERROR, null, null);
				if (workWithDialogTableEnabled) {
					DialogManager.removeDialog(this);
				}
			}
		} else if (state == DialogState.TERMINATED) {
			if (ct.getInitialRequest().getMethod().equals("BYE")) {
				if (useTerminatedCallbackWhenClose) {
					useTerminatedCallbackWhenClose = false;
					openCallbacks.terminated(this, getSwitchStateReason(),
							null, null);
					if (workWithDialogTableEnabled) {
						DialogManager.removeDialog(this);
					}
				}
			}
		} else if (state == DialogState.MODIFYING) {
			setState(DialogState.TERMINATED,
					DialogSubstate.TRANSPORT_ERROR);

			if (closeCalled && !useTerminatedCallbackWhenClose) {
				// TU must ignore this callback
			} else {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this,
						DialogSubstate.TRANSPORT_ERROR, null, null);
				if (workWithDialogTableEnabled) {
					DialogManager.removeDialog(this);
				}
			}
		}
	}

	/**
	 * Applies a response to the initial INVITE to the dialog: it notes UPDATE support, rebuilds
	 * the route set from Record-Route (null when there is none), takes the remote name-address
	 * from To, and takes the remote target from Contact, falling back to the INVITE's Request-URI.
	 * With the flag set it also stores the remote parameters and registers a dialog id that
	 * includes the remote tag. A SipException is logged, not thrown.
	 */
	public void setClientDialogEnv(SipResponse response,
			boolean store_remoteTag_and_add_dialog) {
		try {
			// it can already set by inside dialog request
			if (!otherSideAllowUPDATE) {
				if (Allow.hasMethod(response.getAllows(), "UPDATE")) {
					otherSideAllowUPDATE = true;
				}
			}
			RecordRoute[] recordRoutes = response.getRecordRoutes();
			if (recordRoutes.length == 0) {
				routeSet = null;
			} else {
				routeSet = SipUtil.createRoutes(recordRoutes, false);
			}
			To to = response.getTo();
			remoteNA = to.getNameAddress();
			Contact contact = response.getContact(true);
			if (contact != null) {
				setRemoteTarget(contact.getNameAddress().getAddress());
			} else {
				if (response.isStatusCode2xx()) {
					log.error("Response to INVITE 2xx, don't contain Contact! (used invite request url)");
				}
				Transaction trn = initialTransaction;
				if (trn == null) {
					throw new IllegalStateException(
							"setClientDialogEnv: initial transaction is null");
				}
				setRemoteTarget(trn.getInitialRequest().getRequestURL());
			}
			if (store_remoteTag_and_add_dialog) {
				setRemoteParams(response.getTo().getParametersClone());
				dialogId = new DialogId(response, true);
				if (workWithDialogTableEnabled) {
					if (getOutgoingRequestForking()) {
						// with forking, add only dialogs with a known
						// remote tag
						if (dialogId.getRemoteTag() != null) {
							DialogManager.addDialog(this, dialogId);
						}
					} else {
						DialogManager.addDialog(this, dialogId);
					}
				}
			}
		} catch (SipException e) {
			log.error("setClientDialogId", e);
		}
	}

	/**
	 * Retries the initial INVITE after a 401/407 with credentials, or after a 422 with a larger
	 * Session-Expires. The new transaction reuses the original TransportInfo and timeouts and
	 * replaces initialTransaction. It returns false when no new request could be built, so the
	 * caller goes on to terminate the dialog.
	 */
	private boolean rebuildInitialInviteTransaction(ClientTransaction transaction, SipResponse response) {
		boolean rebuilt = false;
		try {
			int code = response.getStatusCode();
			SipRequest originalInvite = transaction.getInitialRequest();
			SipRequest newInvite = null;
			if (code == 407 || code == 401) {
				newInvite = rebuildRequestWithAuthentication(originalInvite,
						0L, response);
			} else if (code == 422) {
				newInvite = rebuildRequestWithSessionExpires(originalInvite,
						response);
			}
			if (newInvite != null) {
				TransportInfo originalTI = transaction.getInitialRequestTI();
				ClientInviteTransaction cit = ClientInviteTransaction.create(
						newInvite, originalTI, this, false, this);
				cit.copyTimeoutsFrom(transaction);
				initialTransaction = cit; 
				cit.startInitialRequestTransmission();
				rebuilt = true;
			}
		} catch (SipException e) {
			log.error("Can't start initial client invite transaction with Authorization", e);
		}
		return rebuilt;
	}

	/**
	 * You may modify message in callback. Don't control listen points and
	 * local contact here
	 */
	@Override
	public boolean preSend(ClientTransaction transaction, SipRequest request,
			TransportInfo ti) {
		// Only INVITE and UPDATE go through clientPreSendCallback, whose result is returned; the
		// default callback adds a missing Contact. Every other method is sent unchanged.
		String method = transaction.getInitialRequest().getMethod();
		if (!(method.equals("INVITE") || method.equals("UPDATE"))) {
			return true;
		}
		return clientPreSendCallback.preSend(this, transaction, request, ti);
	}

	/**
	 * Called after preSend(). Handles INVITE and BYE responses; other
	 * responses are only logged.
	 * 
	 * @param transaction
	 */
	@Override
	public void response(ClientTransaction transaction, SipResponse response,
			TransportInfo ti) {
		// Dispatches by the CSeq method of the response: INVITE to inviteResponse and BYE to
		// byeResponse. Other methods are only logged.
		int code = response.getStatusCode();
		String method = null;
		try {
			method = response.getCSeq().getMethod();
		} catch (Throwable ex) {
			log.error("can't get response method", ex);
		}
		if (log.isDebugEnabled()) {
			log.debug(method + " response " + code + " " + this.toString());
		}
		if ("INVITE".equals(method)) {
			inviteResponse(transaction, response, code, ti);
		} else if ("BYE".equals(method)) {
			byeResponse(transaction, response, code, ti);
		} else {
			log.error(method + " response " + code);
		}
	}

	private void inviteResponse(ClientTransaction transaction,
			SipResponse response, int code, TransportInfo ti) {
		// The handler is chosen by dialog state; in CREATED and OPEN the response is ignored.
		switch (state) {
		case TERMINATED:
			inviteResponseInTerminated(transaction, response, code, ti);
			break;
		case OPENING:
		case EARLY:
			inviteResponseInOpening(transaction, response, code, ti);
			break;
		case MODIFYING:
			inviteResponseInModifying(transaction, response, code, ti);
			break;
		default:
			break;
		}
	}

	/**
	 * On a 401/407 with credentials available, the BYE is resent through a new transaction.
	 * Otherwise any final response completes the close: a pending terminated report is given and
	 * the dialog is unregistered.
	 */
	private void byeResponse(ClientTransaction transaction,
			SipResponse response, int code, TransportInfo ti) {
		if (code >= 200) {
			if ((code == 407 || code == 401)
					&& clientAuthenticationCallback != null) {
				try {
					SipRequest originalBYE = transaction.getInitialRequest();
					SipRequest newBYE = rebuildRequestWithAuthentication(
							originalBYE, 0L, response);
					if (newBYE != null) {
						createClientTransaction(newBYE, this, null);
						return;
					}
				} catch (SipException e) {
					log.error(
							"Can't start client BYE transaction with Authorization",
							e);
				}
			}
			if (useTerminatedCallbackWhenClose) {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this, getSwitchStateReason(), null,
						null);
			}
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}
		}
	}

	private void inviteResponseInOpening(ClientTransaction transaction,
			SipResponse response, int code, TransportInfo ti) {
		if (code < 200) {
			inviteProvisionalResponseInOpening(transaction, response, code, ti);
		} else if (code < 300) {
			inviteOkResponseInOpening(transaction, response, code, ti);
		} else {
			inviteNonOkResponseInOpening(transaction, response, code, ti);
		}
	}

	/**
	 * A 1xx above 100 moves OPENING to EARLY and records routes, target and remote tag. In EARLY
	 * the dialog id is replaced only when no remote tag is stored or the To tag differs, as when
	 * another forked branch answers. A 100 changes no dialog state.
	 */
	private void inviteProvisionalResponseInOpening(
			ClientTransaction transaction, SipResponse response, int code,
			TransportInfo ti) {
		if (code > 100) {
			if (state == DialogState.OPENING) {
				setClientDialogEnv(response, true);
				setState(DialogState.EARLY,
						DialogSubstate.RECEIVE_1XX);
			} else {
				// setDid ends true when no remote tag is stored or the response's To tag differs
				// from it, and false when they match. Example: with stored tag a1, a response
				// tagged b2 gives true and one tagged a1 gives false.
				boolean setDid = true;
				if (dialogId != null && dialogId.hasRemoteTag()) {
					setDid = false;
				}
				try {
					if (dialogId != null && dialogId.hasRemoteTag()) {
						// remote tag changed: update dialog id
						if (setDid
								|| dialogId.getRemoteTag().equals(
										response.getTo().getTag())) {
							setDid = false;
						} else {
							setDid = true;
						}
					}
				} catch (SipException se) {
					log.error("can't check if remote tag is changed", se);
				}
				setClientDialogEnv(response, setDid);
			}
		}
		if (!closeCalled) {
			// If 18x response with PRACK: send PRACK
			if (autoSendPRACK) {
				try {
					if (PrackUtil.hasRequire100rel(response)
							&& !PrackUtil.doesPrackSend(this, response)) {
						SipRequest prack = PrackUtil.buildPRACK(response);
						if (prackClientTransactionCallbacks == null)
							prackClientTransactionCallbacks = new PrackClientTransactionCallbacks(
									this);
						createClientTransaction(prack,
								prackClientTransactionCallbacks, null);
					}
				} catch (Throwable ex) {
					log.error("Can't send (auto) PRACK", ex);
				}
			}
			clientCallbacks.provisionalResponse(this, response, ti);
		}
		saveRemoteBody(response);
	}

	/**
	 * A 2xx fixes the dialog environment, using the same tag rule as for 1xx, and negotiates the
	 * session timer. Normally the user is told through okResponse and then sends the ACK with
	 * sendACK. After close(), the dialog itself sends ACK and BYE and schedules removal after 10
	 * s.
	 */
	private void inviteOkResponseInOpening(ClientTransaction transaction,
			SipResponse response, int code, TransportInfo ti) {
		if (log.isDebugEnabled()) {
			log.debug("INVITE OK response in opening (2xx)");
		}

		boolean setDid = true;
		if (dialogId != null && dialogId.hasRemoteTag()) {
			setDid = false;
		}
		try {
			if (dialogId != null && dialogId.hasRemoteTag()) {
				// remote tag changed: update dialog id
				if (setDid
						|| dialogId.getRemoteTag().equals(
								response.getTo().getTag())) {
					setDid = false;
				} else {
					setDid = true;
				}
			}
		} catch (SipException se) {
			log.error("can't check if remote tag is changed", se);
		}
		setClientDialogEnv(response, setDid);
		if (supportedSessionTimer) {
			sessionTimer_clientReceiveOK(response);
		}
		if (!closeCalled) {
			clientCallbacks.okResponse(this, response, ti);
			saveRemoteBody(response);
		} else {
			try {
				sendACK((SipRequest) null);
				sendBYE();
				setState(DialogState.TERMINATED,
						DialogSubstate.CALLED_CLOSE);
				if (workWithDialogTableEnabled) {
					startRemoveDialogJob(10 * 1000);
				}
			} catch (SipException e) {
				log.error("ok after call close(), sending ACK, BYE: ", e);
			}
		}
	}

	/**
	 * Tries a credential retry (but not after close()) and then a 422 retry. A rebuilt INVITE
	 * takes the next CSeq, which for 422 is the original plus one, so localCSeq is raised by one
	 * to stay in step. Otherwise the dialog ends with RECEIVE_NON_OK and the response is passed to
	 * terminated().
	 */
	private void inviteNonOkResponseInOpening(ClientTransaction transaction,
			SipResponse response, int code, TransportInfo ti) {
		if (log.isDebugEnabled()) {
			log.debug("INVITE non OK response in opening (>300)");
		}
		if ((code == 407 || code == 401)
				&& clientAuthenticationCallback != null
				// if close called we don't want resend invite
				&& !closeCalled) {
			if (rebuildInitialInviteTransaction(transaction, response)) {
				localCSeq++;
				return;
			}
		}
		if (code == 422
				&& supportedSessionTimer) {
			if (rebuildInitialInviteTransaction(transaction, response)) {
				localCSeq++;
				return;
			}
		}
		setState(DialogState.TERMINATED,
				DialogSubstate.RECEIVE_NON_OK);
		if (log.isDebugEnabled()) {
			log.debug("set State TERMINATED, reason=received response: " + code
					+ " closeCalled=" + closeCalled + " callback="
					+ useTerminatedCallbackWhenClose);
		}
		if (closeCalled && !useTerminatedCallbackWhenClose) {
			// TU must ignore this callback
		} else {
			useTerminatedCallbackWhenClose = false;
			openCallbacks.terminated(this,
					DialogSubstate.RECEIVE_NON_OK, response, ti);
		}

		if (workWithDialogTableEnabled) {
			DialogManager.removeDialog(this);
		}
	}

	/**
	 * A final response after termination only completes a pending close report and unregisters the
	 * dialog.
	 */
	private void inviteResponseInTerminated(ClientTransaction transaction,
			SipResponse response, int code, TransportInfo ti) {
		if (code >= 200) {
			if (useTerminatedCallbackWhenClose) {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this, getSwitchStateReason(), null,
						null);
			}
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}
		}
	}

	/**
	 * Handles responses to our re-INVITE. A 2xx refreshes the remote target and the session timer.
	 * When that 2xx answers a refresh we sent as refresher (matched by CSeq), it is acknowledged
	 * here without the user; otherwise the user gets reinviteOkResponse and sends the ACK. After
	 * close(), ACK and BYE follow.
	 */
	private void inviteResponseInModifying(ClientTransaction transaction,
			SipResponse response, int code, TransportInfo ti) {
		if (code < 200) {
			if (!closeCalled) {
				openCallbacks.reinviteProvisionalResponse(this, true, response,
						ti);
			}
		} else if (code >= 200 && code < 300) {
			try {
				Contact contact = response.getContact(true);
				if (contact != null) {
					if (!remoteTargetRefreshDisabled) {
						setRemoteTarget(contact.getNameAddress().getAddress());
					}
				}
			} catch (SipException e) {
				log.error(
						"Can't update remoteTarget using received reInvite response",
						e);
			}
			if (supportedSessionTimer) {
				sessionTimer_clientReceiveOK(response);
			}
			long responseCSeq;
			try {
				CSeq cseq = response.getCSeq();
				responseCSeq = cseq.getSequenceNumber();
			} catch (SipException e) {
				log.error("Can't get cseq from reinvite response", e);
				return;
			}
			if (lastSessionTimerReinviteCSeq == responseCSeq && lastRefresher) {
				try {
					sendReinviteACK(null, null);
				} catch (SipException e) {
					log.error("Can't send ACK, after receiving reinvite OK");
				}
			} else if (!closeCalled) {
				openCallbacks.reinviteOkResponse(this, true, response, ti);
			}
			saveRemoteBody(response);
			if (closeCalled) {
				try {
					sendReinviteACK(null, null);
					sendBYE();
					setState(DialogState.TERMINATED,
							DialogSubstate.CALLED_CLOSE);
					if (workWithDialogTableEnabled) {
						startRemoveDialogJob(10 * 1000);
					}
				} catch (SipException e) {
					log.error("close() during reinvite, send ACK, BYE", e);
				}
			}
		} else if (code >= 300) {
			// On 401/407 the re-INVITE is rebuilt with credentials. If it was a session refresh,
			// lastSessionTimerReinviteCSeq follows the new CSeq, so its 2xx is still acknowledged
			// automatically.
			if ((code == 407 || code == 401)
					&& clientAuthenticationCallback != null) {
				boolean transactionRebuilt = false;
				try {
					SipRequest originalInvite = transaction
							.getInitialRequest();
					SipRequest newInvite = rebuildRequestWithAuthentication(
							originalInvite, 0L, response);
					if (newInvite != null) {
						TransportInfo originalTI = transaction
								.getInitialRequestTI();
						ClientInviteTransaction cit = ClientInviteTransaction
								.create(newInvite, originalTI, this, false, this);
						cit.copyTimeoutsFrom(transaction);
						reinviteTransaction = cit;
						if (lastSessionTimerReinviteCSeq == originalInvite
								.getCSeq().getSequenceNumber()) {
							lastSessionTimerReinviteCSeq = newInvite.getCSeq()
									.getSequenceNumber();
						}
						cit.startInitialRequestTransmission();
						transactionRebuilt = true;
					}
				} catch (SipException e) {
					log.error(
							"Can't start client reinvite transaction with Authorization",
							e);
				}
				if (transactionRebuilt) {
					localCSeq++;
					return;
				}
			}
			// Return to OPEN state and run callback
			setState(DialogState.OPEN, DialogSubstate.RECEIVE_REINV_NON_OK);
			long responseCSeq;
			try {
				responseCSeq = response.getCSeq().getSequenceNumber();
			} catch (SipException e) {
				log.error("Cant' get cseq from reinvite response", e);
				return;
			}
			// For our own refresh the user is not told: a 491 schedules another attempt and any
			// other code is only logged.
			if (lastSessionTimerReinviteCSeq == responseCSeq && lastRefresher) {
				if (code == 491) {
					// glare on our session refresh: retry later
					log.warn("response 491 to our reinvite \"glare\""); 
					sessionTimerTrySendReinviteLater();
				} else {
					log.error("SessionTimer - received bad response to our reinvite: "
							+ code + " " + response.toString());
				}
			} else if (!closeCalled) {

				openCallbacks.reinviteFail(this, true, ReinviteFail.RECEIVE_NON_OK, response, ti);
				if (cleanTransactions) {
					if (log.isDebugEnabled()) {
						log.debug("Released (client) reinvite transaction "
								+ this.toString());
					}
					reinviteTransaction = null;
				}
			}
			// After close(), a failed re-INVITE is followed by BYE and delayed removal.
			if (closeCalled) {
				sendBYE();
				setState(DialogState.TERMINATED,
						DialogSubstate.CALLED_CLOSE);
				if (workWithDialogTableEnabled) {
					startRemoveDialogJob(10 * 1000);
				}
			}
		}
	}

	/**
	 * Incoming CANCEL for an INVITE server transaction of this dialog
	 */
	@Override
	public void incomingCancel(ServerTransaction st, SipMessage cancel,
			TransportInfo ti) {
		// Handles a CANCEL matched to an INVITE server transaction. While a server dialog is
		// opening and no final response has been sent, a 487 with our local tag ends the INVITE
		// and the dialog with CANCELED. In MODIFYING, a CANCEL for the current re-INVITE gets 487,
		// the dialog returns to OPEN and the user gets reinviteFail. A CANCEL after a final
		// response is ignored.
		String toTag = null;
		if (state == DialogState.OPENING || state == DialogState.EARLY) {
			if (isOpenAsClient()) {
				// This never happens for client dialogs
				log.warn("CANCEL for client initial transaction! (Ignored)");
			} else {
				ServerInviteTransaction it = (ServerInviteTransaction) initialTransaction;
				if (it == null) {
					log.warn("CANCEL, initialTransaction is null(Ignored)");
				} else {
					if (it.getState().ordinal() >= TransactionState.COMPLETED
							.ordinal()) {
						log.debug("Incoming CANCEL ignored (final response is already send)");
					} else {
						try {
							if (dialogId != null) {
								toTag = dialogId.getLocalTag();
							}
							SipResponse response = SipUtil.createResponse(
									it.getInitialRequest(),
									487,
									"Request terminated", toTag);
							it.sendResponse(response);
						} catch (SipException e) {
							log.error(
									"Can't send response 487 (request canceled)",
									e);
							return;
						}
						if (log.isDebugEnabled()) {
							log.debug("incoming CANCEL accepted, automatically generated, and sent 487 response");
						}
						setState(DialogState.TERMINATED,
								DialogSubstate.CANCELED);
						if (closeCalled && !useTerminatedCallbackWhenClose) {
							// TU must ignore this callback
						} else {
							useTerminatedCallbackWhenClose = false;
							openCallbacks.terminated(this,
									DialogSubstate.CANCELED, cancel, ti);
							if (workWithDialogTableEnabled) {
								DialogManager.removeDialog(this);
							}
						}
					}
				}
			}
		} else if (state == DialogState.MODIFYING) {
			if (st != reinviteTransaction) {
				log.debug("incoming CANCEL in MODIFYING state but not for reinvite transaction. (???)");
			} else {
				ServerInviteTransaction reinviteServerTransaction = (ServerInviteTransaction) reinviteTransaction;
				if (reinviteServerTransaction.getState().ordinal() >= TransactionState.COMPLETED
						.ordinal()) {
					// CANCEL after final response
					log.debug("Reinvite: Incoming CANCEL ignored (final response is already send)");
				} else {
					try {
						SipResponse response = SipUtil
								.createResponse(reinviteServerTransaction
										.getInitialRequest(),
										487,
										"Request terminated", null);
						reinviteServerTransaction.sendResponse(response);
					} catch (SipException e) {
						log.error(
								"Reinvite: Can't send response 487 (request canceled)",
								e);
						return;
					}
					log.debug("Reinvite: incoming CANCEL accepted, automatically generated, and sent 487 response");
					setState(DialogState.OPEN,
							DialogSubstate.CANCELED);
					openCallbacks.reinviteFail(this, true,
							ReinviteFail.CANCELED, cancel, ti);
				}
			}
		}
	}

	@Override
	public void transportError(ServerTransaction st, Throwable cause) {
		// A server-side transport error while opening or modifying ends the dialog with
		// TRANSPORT_ERROR, unregistering it before the report.
		if (state == DialogState.OPENING || state == DialogState.EARLY
				|| state == DialogState.MODIFYING) {
			setState(DialogState.TERMINATED,
					DialogSubstate.TRANSPORT_ERROR);
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}

			if (closeCalled && !useTerminatedCallbackWhenClose) {
				// TU must ignore this callback
			} else {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this,
						DialogSubstate.TRANSPORT_ERROR, null, null);
			}
		}
	}

	@Override
	public void ackTimeout(ServerInviteTransaction it) {
		// In OPEN or MODIFYING a missing ACK ends the dialog: BYE, TERMINATED with
		// REINV_ACK_TIMEOUT, removal and report. In other states it is only logged.
		if (state == DialogState.OPEN || state == DialogState.MODIFYING) {
			sendBYE();
			setState(DialogState.TERMINATED,
					DialogSubstate.REINV_ACK_TIMEOUT);
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}

			if (closeCalled && !useTerminatedCallbackWhenClose) {
				// TU must ignore this callback
			} else {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this,
						DialogSubstate.REINV_ACK_TIMEOUT, null, null);
			}
		} else {
			log.debug("Ack timeout to our final response 3xx-7xx (ignored)");
		}
	}

	/*****************************************************************************
	 * Incomming within dialogs messages
	 ****************************************************************************/
	@Override
	public synchronized void incomingMessage(SipMessage message,
			TransportInfo transportInfo) throws SipException {
		// Entry point for every request and response routed to this dialog; it is synchronized, so
		// calls on the same dialog do not overlap. Whatever the handlers do not claim goes to
		// openCallbacks.incomingMessage, unless the dialog is terminated.
		boolean processed;
		if (message.isRequest()) {
			processed = incomingWithinDialogRequest((SipRequest) message, transportInfo);
		} else {
			processed = incomingWithinDialogResponse((SipResponse) message, transportInfo);
		}
		if (!processed && (state != DialogState.TERMINATED)) {
			// Default action is to try to send it up to TU
			openCallbacks.incomingMessage(this, message, transportInfo);
		}
	}

	private boolean incomingWithinDialogRequest(SipRequest request, TransportInfo transportInfo)
			throws SipException {
		// remoteCSeq only grows, whatever order requests arrive in.
		remoteCSeq = Math.max(remoteCSeq, request.getCSeq().getSequenceNumber());
		String method = request.getMethod();
		boolean processed = false;
		// Each built-in handler runs only if its treatment bit is set. A request with another
		// method, or one whose handler returns false, is left for the user.
		if (method.equals("BYE") && isTreatment(TREATMENT_BYE)) {
			processed = incomingWithinDialogBYE(request, transportInfo);
		} else if (method.equals("INVITE") && isTreatment(TREATMENT_INVITE)) {
			processed = incomingWithinDialogINVITE(request, transportInfo);
		} else if (method.equals("ACK") && isTreatment(TREATMENT_ACK)) {
			processed = incomingWithinDialogACK(request, transportInfo);
		} else if (method.equals("CANCEL") && isTreatment(TREATMENT_CANCEL)) {
			processed = incomingWithinDialogCANCEL(request, transportInfo);
		} else if (method.equals("NOTIFY") && isTreatment(TREATMENT_REFER)) {
			processed = incomingWithinDialogNOTIFY(request, transportInfo);
		} else if (method.equals("SUBSCRIBE") && isTreatment(TREATMENT_REFER)) {
			processed = incomingWithinDialogSUBSCRIBE(request, transportInfo);
		} else if (method.equals("REFER") && isTreatment(TREATMENT_REFER)) {
			processed = incomingWithinDialogREFER(request, transportInfo);
		} else if (method.equals("PRACK") && isTreatment(TREATMENT_PRACK)) {
			processed = incomingWithinDialogPRACK(request, transportInfo);
		} else if (method.equals("UPDATE") && isTreatment(TREATMENT_UPDATE)) {
			processed = incomingWithinDialogUPDATE(request, transportInfo);
		}
		return processed;
	}

	/**
	 * Registers a server transaction for the BYE. If TransactionManager already has one, the BYE
	 * is a repeat: it is ignored after termination, otherwise the dialog still terminates but no
	 * response is sent here. A new BYE is answered 200 OK after the state change. The dialog is
	 * then unregistered and, unless close() suppressed it, the user gets terminated with
	 * RECEIVE_BYE.
	 */
	private boolean incomingWithinDialogBYE(SipRequest request, TransportInfo ti)
			throws SipException {
		ServerTransaction st = new ServerTransaction(request, ti, null);
		if (TransactionManager.addTransaction(st) != null) {
			log.error("incomingBYE: transaction with such id, already exists:"
					+ st.getTransactionId());
			if (state == DialogState.TERMINATED) {
				return true;
			}
			setState(DialogState.TERMINATED, DialogSubstate.RECEIVE_BYE);
		} else {
			setState(DialogState.TERMINATED, DialogSubstate.RECEIVE_BYE);
			SipResponse ok = SipUtil.createResponse(request,
					200, "OK", null);
			try {
				st.sendResponse(ok);
			} catch (Throwable ex) {
				log.error("Cannot send OK to BYE", ex);
			}
		}
		if (workWithDialogTableEnabled) {
			DialogManager.removeDialog(this);
		}

		if (closeCalled && !useTerminatedCallbackWhenClose) {
			// TU must ignore this callback
		} else {
			useTerminatedCallbackWhenClose = false;
			openCallbacks.terminated(this, DialogSubstate.RECEIVE_BYE,
					request, st.getInitialRequestTI());
		}

		return true;
	}

	/**
	 * An INVITE with the CSeq of our server dialog's initial INVITE is a repeat of that INVITE. In
	 * a client dialog still opening, an INVITE with our own initial CSeq means our request looped
	 * back, which throws. Anything else is treated as a re-INVITE.
	 */
	private boolean incomingWithinDialogINVITE(SipRequest request,
			TransportInfo ti) throws SipException {
		long cseq = request.getCSeq().getSequenceNumber();
		if (isOpenAsServer()) {
			Transaction trn = initialTransaction;
			if (trn != null) {
				long initialINVITECseq = trn.getInitialRequest()
						.getCSeq().getSequenceNumber();
				if (initialINVITECseq == cseq) {
					return incomingInitialINVITE(request, ti);
				}
			}
		}
		if (isOpenAsClient() && (state == DialogState.OPENING || state == DialogState.EARLY)) {
			Transaction trn = initialTransaction;
			if (trn != null) {
				long initialINVITECseq = trn.getInitialRequest()
						.getCSeq().getSequenceNumber();
				// dialog send initial INVITE, incoming INVITE with the same CSeq.
				if (initialINVITECseq == cseq) {
					throw new SipException(
							"INVITE send by client dialog returns to the same dialog:"
									+ this.toString() + "\n"
									+ request.toShortString(true));
				}
			}
		}
		return incomingReINVITE(request, ti);
	}

	/**
	 * An exact repeat (same CSeq, tags, method, top Via and Request-URI) is ignored. A repeat that
	 * differs in any of these gets the stored final response again with the new request's Vias,
	 * and over unreliable transports restarts retransmission with 9 attempts. Nothing is resent
	 * while no final response exists, and the request is always claimed.
	 */
	private boolean incomingInitialINVITE(SipRequest invite, TransportInfo ti)
			throws SipException {
		ServerInviteTransaction it = (ServerInviteTransaction) initialTransaction;
		if (it == null) {
			log.debug("incomingInitialINVITE: ignored because initialTransaction is null");
		} else {
			SipRequest initialInvite = it.getInitialRequest();
			if (equalsInvite(initialInvite, invite)) {
				log.debug("incomingInitialINVITE: retransmission ignored");
			} else {
				// same INVITE with a different transaction id: resend the
				// final response, restarting its retransmissions
				if (it.getFinalResponse() == null) {
					log.debug("incomingInitialINVITE: retransmission ignored, because final response doesn't send");
				} else {
					log.debug("incomingInitialINVITE: the same Call-ID/CSeq as was in initial INVITE, but different transactionId");
					stopTransmissionJob();

					SipResponse ok = it.getFinalResponse();
					TransportInfo ti2xx = it.getFinalResponseTI();
					ok.unlock();
					ok.setVias(invite.getVias());
					TransportManager.sendResponse(ok, it.getInitialRequestTI(),
							ti2xx);
					if (ti2xx.isNotReliable()) {
						startTransmissionJob(
								ok,
								ti2xx,
								500,
								4000,
								9);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Compares Call-ID, CSeq number, From and To tags (where null equals null), method, the top
	 * Via's host (ignoring case), port and branch, and the Request-URIs reduced by urlToString.
	 */
	private static boolean equalsInvite(SipRequest inv1, SipRequest inv2)
			throws SipException {
		boolean equal = false;
		if (inv1.getCallId().equals(inv2.getCallId())
				&& inv1.getCSeq().getSequenceNumber() == inv2.getCSeq()
						.getSequenceNumber()
				&& equalsStr(inv1.getFrom().getTag(), inv2.getFrom().getTag())
				&& equalsStr(inv1.getTo().getTag(), inv2.getTo().getTag())
				&& inv1.getMethod().equals(inv2.getMethod())) {
			Via v1 = inv1.getVia(true);
			Via v2 = inv2.getVia(true);
			if (v1.getHost().toLowerCase().equals(v2.getHost().toLowerCase()) && v1.getPort() == v2.getPort()
					&& equalsStr(v1.getBranch(), v2.getBranch())) {
				String u1 = urlToString(inv1.getRequestURL());
				String u2 = urlToString(inv2.getRequestURL());
				if (u1.equals(u2)) {
					equal = true;
				}
			}
		}
		return equal;
	}

	private static boolean equalsStr(String tag1, String tag2) {
		return tag1 == null ? tag2 == null : tag1.equals(tag2);
	}

	/**
	 * Reduces a URL to protocol, user, lower-cased host and port, so URL parameters and host case
	 * do not affect the comparison. Two URIs that differ only in host letter case give the same
	 * string.
	 */
	private static String urlToString(SipURL url) throws SipException {
		StringBuffer sb = new StringBuffer();
		if (url.hasProtocol()) {
			sb.append(url.getProtocol()).append(':');
		}
		if (url.hasUserName()) {
			sb.append(url.getUserName()).append('@');
		}
		sb.append(url.getHost().toLowerCase());
		if (url.hasPort()) {
			sb.append(':').append(url.getPort());
		}
		return sb.toString();
	}

	/**
	 * A re-INVITE whose CSeq is not above that of the current server re-INVITE is a retransmission
	 * and is dropped. While the dialog is OPENING, EARLY or MODIFYING, the first such request is
	 * postponed by 330 ms through DelayedInviteJob. When it is handled, outside OPEN it gets 491,
	 * or 481 with a Warning when terminated. In OPEN it becomes reinviteTransaction, the dialog
	 * enters MODIFYING, Contact refreshes the remote target and the user gets reinviteRequest.
	 */
	private boolean incomingReINVITE(SipRequest invite, TransportInfo ti)
			throws SipException {
		Transaction rt = reinviteTransaction;
		long currCSeq = invite.getCSeq().getSequenceNumber();
		if (rt != null && rt.isServerTransaction()) {
			long prevCSeq = rt.getInitialRequest().getCSeq().getSequenceNumber();
			if (currCSeq <= prevCSeq) {
				log.debug("Retransmission of incoming reINVITE, ignored CSeq="
						+ currCSeq);
				return true;
			}
		}
		if (!(state == DialogState.OPENING
				|| state == DialogState.EARLY
				|| state == DialogState.MODIFYING ) || delayedInvite) {
			ServerInviteTransaction it = new ServerInviteTransaction(invite, ti, null);
			Transaction existedTransaction = TransactionManager
					.addTransaction(it);

			if (existedTransaction != null) {
				log.error("Create server reInvite transaction - transaction with such id already exists:"
						+ it);
			} else {
				lastReceivedInviteCSeq = currCSeq;
				it.setCallbacks(this);

				if (state != DialogState.OPEN) {
					log.debug("incoming reINVITE in state:"
							+ state.name() + " - send 491 Request pending");
					try {
						SipResponse re491;
						if (state == DialogState.TERMINATED) {
							re491 = SipUtil.createResponse(invite,
									481,
									"Call Does Not Exist", null);
							Warning warning = new Warning(399, "mv", "dialog is terminated");
							re491.setWarning(warning);
						} else {
							re491 = SipUtil.createResponse(invite,
									491, "Request Pending", null);
						}
						it.sendResponse(re491);
					} catch (SipException e) {
						log.error("Can't send 491 (Request pending) to reinvite", e);
					}
				} else {
					reinviteTransaction = it;
					setState(DialogState.MODIFYING,
							DialogSubstate.RECEIVE_REINV);
					try {
						Contact contact = invite.getContact(true);
						if (contact != null) {
							if (!remoteTargetRefreshDisabled) {
								setRemoteTarget(contact.getNameAddress()
										.getAddress());
							}
						}
					} catch (SipException e) {
						log.error(
								"Can't update remoteTarget using incoming ReInvite",
								e);
					}
					log.debug("incoming reinvite, callback reinviteRequest");
					openCallbacks.reinviteRequest(this, true, invite, ti);
					saveRemoteBody(invite);
				}
			}
		} else {
			// dialog is still opening or modifying: handle this reINVITE later
			delayedInvite = true;
			SipTimer.insert(new DelayedInviteJob(this, invite, ti), 330L);
		}
		return true;
	}

	/**
	 * An ACK is acted on only if its CSeq matches the last accepted INVITE. It then completes
	 * either the initial INVITE (server dialog still opening) or a re-INVITE (MODIFYING). Any
	 * other ACK is logged as a retransmission, and every ACK is claimed.
	 */
	private boolean incomingWithinDialogACK(SipRequest request,
			TransportInfo ti) throws SipException {
		long ackCSeq = request.getCSeq().getSequenceNumber();
		if (ackCSeq != lastReceivedInviteCSeq) {
			if (log.isWarnEnabled()) {
				log.warn("No (RE)INVITE for incoming ACK CSeq=" + ackCSeq
						+ " lastReceivedInviteCSeq=" + lastReceivedInviteCSeq);
			}
		} else {
			if (isOpenAsServer()
					&& (state == DialogState.OPENING || state == DialogState.EARLY)) {
				incomingACKtoInitialINVITE(request, ti);
			} else if (state == DialogState.MODIFYING) {
				incomingACKtoReINVITE(request, ti);
			} else {
				if (log.isWarnEnabled()) {
					log.warn("ACK retransmission ignored");
				}
			}
		}
		return true;
	}

	/**
	 * Stops 2xx retransmission and the ACK timeout, then opens the dialog. After close(), the
	 * dialog becomes OPEN only so that sendBYE accepts it, then terminates and unregisters.
	 */
	private void incomingACKtoInitialINVITE(SipRequest ack, TransportInfo ti)
			throws SipException {
		stopTransmissionJob();
		stopTimeoutJob();
		if (!closeCalled) {
			setState(DialogState.OPEN, DialogSubstate.RECEIVE_ACK);
			serverCallbacks.ack(this, ack, ti);
			saveRemoteBody(ack);
		} else {
			setState(DialogState.OPEN, DialogSubstate.RECEIVE_ACK);
			sendBYE();
			setState(DialogState.TERMINATED,
					DialogSubstate.CALLED_CLOSE);
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}
		}
	}

	/**
	 * Stops retransmission of our 2xx to the re-INVITE, returns to OPEN and hands the ACK to the
	 * user.
	 */
	private void incomingACKtoReINVITE(SipRequest ack,
			TransportInfo ti) throws SipException {
		stopTransmissionJob();
		stopTimeoutJob();
		setState(DialogState.OPEN, DialogSubstate.RECEIVE_REINV_ACK);
		openCallbacks.reinviteAck(this, ack, ti);
		saveRemoteBody(ack);
	}

	/**
	 * A CANCEL that reaches the dialog layer is answered 200 OK straight through TransportManager,
	 * without a server transaction, and it leaves every INVITE and the dialog state unchanged.
	 */
	private boolean incomingWithinDialogCANCEL(SipRequest cancel,
			TransportInfo ti) throws SipException {
		SipResponse response = SipUtil.createResponse(cancel,
				200, "OK", null);
		response.setVias(cancel.getVias());
		if (ti.isStream() || Transaction.getUseAlwaisContentLength()) {
			response.forceContentLength();
		}
		TransportInfo viaResponseTI = TransportManager.createResponseTI(cancel,
				ti);
		TransportManager.sendResponse(response, ti, viaResponseTI);
		log.debug("incoming withing dialog cancel - ignored (it's too late)");
		return true;
	}

	private boolean incomingWithinDialogNOTIFY(SipRequest request,
			TransportInfo ti) throws SipException {
		// Only refer events are handled, matched ignoring case; other NOTIFYs go to the user.
		Event event = request.getEvent(true);
		String type = event.getEventType();
		boolean processed = false;
		if ("refer".equalsIgnoreCase(type)) {
			processed = incomingWithinDialogNOTIFY_REFER(request, ti);
		}
		return processed;
	}

	/**
	 * Without clientReferCallbacks the NOTIFY is left to the user. A repeat goes to its existing
	 * transaction. A new NOTIFY gets a server transaction with no-op callbacks and is handed to
	 * referIncomingNotify; no response is sent here.
	 */
	private boolean incomingWithinDialogNOTIFY_REFER(SipRequest request,
			TransportInfo ti) throws SipException {
		boolean processed = true;
		if (clientReferCallbacks == null) {
			processed = false;
		} else {
			ServerTransaction notifyServerTransaction = new ServerTransaction(
					request, ti, null);
			Transaction existedTransaction = TransactionManager
					.addTransaction(notifyServerTransaction);
			if (existedTransaction != null) {
				log.debug("notify eaten by existen transaction");
				existedTransaction.incomingMessage(request, ti);
			} else {
				log.debug("created new notify server transaction:"
						+ notifyServerTransaction);
				notifyServerTransaction.setCallbacks(serverTrnCallbacks);
				String id = ReferUtil.getIdByEvent(request);
				clientReferCallbacks.referIncomingNotify(this, id,
						notifyServerTransaction);
			}
		}
		return processed;
	}

	private boolean incomingWithinDialogSUBSCRIBE(SipRequest request,
			TransportInfo ti) throws SipException {
		Event event = request.getEvent(true);
		String type = event.getEventType();
		boolean processed = false;
		if ("refer".equalsIgnoreCase(type)) {
			processed = incomingWithinDialogSUBSCRIBE_REFER(request, ti);
		}
		return processed;
	}

	/**
	 * A new refer SUBSCRIBE is always answered 200 OK. Expires: 0 also tells serverReferCallbacks
	 * to stop notifications with reason unsubscribe; any other value is accepted as a refresh with
	 * no further action.
	 */
	private boolean incomingWithinDialogSUBSCRIBE_REFER(SipRequest request,
			TransportInfo ti) throws SipException {
		boolean processed;
		if (serverReferCallbacks == null) {
			processed = false;
		} else {
			ServerTransaction subscribeServerTransaction = new ServerTransaction(
					request, ti, null);
			Transaction existedTransaction = TransactionManager
					.addTransaction(subscribeServerTransaction);
			if (existedTransaction != null) {
				log.debug("subscribe refer eaten by existen transaction");
				existedTransaction.incomingMessage(request, ti);
				processed = true;
			} else {
				log.debug("created new subscribe refer server transaction:"
						+ subscribeServerTransaction);
				subscribeServerTransaction.setCallbacks(this);
				SipResponse ok = SipUtil.createResponse(request,
						200, "OK", null);
				subscribeServerTransaction.sendResponse(ok);
				Expires expires = request.getExpires();
				if (expires != null && expires.getExpires() == 0) {
					String id = ReferUtil.getIdByEvent(request);
					serverReferCallbacks.referStopToSendNotify(this, id,
							"unsubscribe", request, ti);
					processed = true;
				} else {
					// subscription refresh
					processed = true;
				}
			}
		}
		return processed;
	}

	/**
	 * Needs serverReferCallbacks. A new REFER is handed over with an id derived from its CSeq, and
	 * answering it is left to that callback.
	 */
	private boolean incomingWithinDialogREFER(SipRequest request,
			TransportInfo ti) throws SipException {
		boolean processed;
		if (serverReferCallbacks == null) {
			processed = false;
		} else {
			ServerTransaction st = new ServerTransaction(request, ti, null);
			Transaction existedTransaction = TransactionManager
					.addTransaction(st);
			if (existedTransaction != null) {
				existedTransaction.incomingMessage(request, ti);
			} else {
				String id = ReferUtil.getIdByCSeq(st);
				serverReferCallbacks.referIncomingTransaction(this, id, st);
			}
			processed = true;
		}
		return processed;
	}

	/**
	 * Removes the acknowledged response from the unacknowledged set, lets the callback edit the
	 * prepared 200 OK, and then sends it.
	 */
	private boolean incomingWithinDialogPRACK(SipRequest request,
			TransportInfo ti) throws SipException {
		boolean processed;
		if (serverPRACKCallbacks == null) {
			processed = false;
		} else {
			ServerTransaction st = new ServerTransaction(request, ti, this);
			PrackUtil.removeFromUnack(this, request);
			SipResponse ok = SipUtil.createResponse(request,
					200, "OK", null);
			serverPRACKCallbacks.incomingPRACK(this, st, ok);
			st.sendResponse(ok);
			processed = true;
		}
		return processed;
	}

	/**
	 * Registers a server transaction, and a repeat goes to the existing one. A new UPDATE is
	 * answered automatically when it cannot be taken: 488 if UPDATE is not allowed; 481 with a
	 * Warning after termination; 500 with a Warning and a random Retry-After while our answer to a
	 * previous UPDATE is pending; 491 while our own UPDATE or a re-INVITE is running. Otherwise it
	 * becomes updateTransaction, Contact refreshes the remote target and the user gets
	 * reinviteRequest with false, then answers with sendUpdateResponse.
	 */
	private boolean incomingWithinDialogUPDATE(SipRequest request,
			TransportInfo transportInfo) throws SipException {
		boolean processed;
		ServerTransaction updTrn = new ServerTransaction(request, transportInfo,
				serverTrnCallbacks);
		Transaction existedTransaction = TransactionManager
				.addTransaction(updTrn);
		if (existedTransaction != null) {
			existedTransaction.incomingMessage(request, transportInfo);
		} else {
			if (!allowUPDATE) {
				try {
					SipResponse notAcceptableHere = SipUtil.createResponse(
							request, 488);
					updTrn.sendResponse(notAcceptableHere);
				} catch (SipException e) {
					log.error("Can't sent 488 for UPDATE", e);
				}
			} else if (state == DialogState.TERMINATED) {
				try {
					SipResponse response = SipUtil.createResponse(request,
							481,
							"Call Does Not Exist", null);
					Warning warning = new Warning(399, "mv", "dialog is terminated");
					response.setWarning(warning);
					updTrn.sendResponse(response);
				} catch (SipException e) {
					log.error("Can't send 481 for UPDATE", e);
				}
			} else if (updateTransaction != null
					&& updateTransaction.getState().ordinal() < TransactionState.COMPLETED.ordinal()) {
				try {
					SipResponse response;
					if (updateTransaction.isServerTransaction()) {
						response = SipUtil.createResponse(request, 500);
						Warning warning = new Warning(399, "mv", "received new UPDATE, before we answer to previous one");
						response.setWarning(warning);
						long retryAfter = SipUtil.nextRandomInt(11);
						RetryAfter retryAfterHdr = new RetryAfter(retryAfter);
						response.setRetryAfter(retryAfterHdr);
					} else {
						response = SipUtil.createResponse(request, 491);
						Warning warning = new Warning(399, "mv", "received new UPDATE, before receive answer to sent previous one");
						response.setWarning(warning);
					}
					updTrn.sendResponse(response);
				} catch (SipException e) {
					log.error(
							"Exception send response, when previous UPDATE isn't completed",
							e);
				}
			} else {
				updateTransaction = updTrn;
				if (state == DialogState.MODIFYING) {
					try {
						SipResponse response = SipUtil.createResponse(request, 491);
						Warning warning = new Warning(399, "mv", "received UPDATE during reINVITing");
						response.setWarning(warning);
						updTrn.sendResponse(response);
					} catch (SipException e) {
						log.error("Can't send UPDATE response during reinviting", e);
					}
				} else {
					updateTransaction = updTrn;
					try {
						Contact contact = request.getContact(true);
						if (contact != null) {
							if (!remoteTargetRefreshDisabled) {
								setRemoteTarget(contact.getNameAddress()
										.getAddress());
							}
						}
					} catch (SipException e) {
						log.error(
								"Can't update remoteTarget using incoming UPDATE",
								e);
					}
					log.debug("incoming UPDATE, callback reinviteRequest");
					openCallbacks.reinviteRequest(this, false, request,
							transportInfo);
					saveRemoteBody(request);
				}
			}
		}
		processed =  true;
		return processed;
	}

	/**
	 * Responses that reach the dialog outside a transaction are always claimed. For INVITE they
	 * are treated as 2xx retransmissions, and the stored ACK for that CSeq is resent; all others
	 * are dropped.
	 */
	private boolean incomingWithinDialogResponse(SipResponse response,
			TransportInfo ti) throws SipException {
		boolean processed = true;
		CSeq cseq = response.getCSeq();
		String method = cseq.getMethod();
		if (!method.equals("INVITE")) {
			log.debug("response within dialog to method: " + method
					+ " (ignored)");
		} else {
			// retransmitted 2xx to an INVITE: resend the stored ACK
			long cseqNum = cseq.getSequenceNumber();
			boolean isResend = resendAckQueue.resendAck(cseqNum);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder()
						.append("response to INVITE within dialog ")
						.append(response.toShortString(true)).append(
								isResend ? " ACK resend" : " No ACK to resend !")
						.toString());
			}
		}
		return processed;
	}

	/**
	 * Transport error on a message within the dialog: terminates the dialog
	 * while it is opening, modifying or closing, otherwise ignored.
	 * 
	 * @param cause
	 */
	@Override
	public void transportError(Throwable cause) {
		// In OPEN an error matters only after close() was called; the dialog is unregistered
		// before the report is given.
		if (state == DialogState.OPENING
				|| state == DialogState.EARLY
				|| ((state == DialogState.OPEN) && closeCalled)
				|| state == DialogState.MODIFYING) {
			setState(DialogState.TERMINATED,
					DialogSubstate.TRANSPORT_ERROR);
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}
			if (closeCalled && !useTerminatedCallbackWhenClose) {
				// TU must ignore this callback
			} else {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this,
						DialogSubstate.TRANSPORT_ERROR, null, null);
			}
		} else {
			log.debug("transport error: " + cause + " ignored in dialog state:"
					+ state.name());
		}
	}

	/**
	 * No ACK received for the sent 2xx in time: send BYE and terminate the
	 * dialog
	 */
	@Override
	public void timeoutCallback() {
		// The state is set to OPEN first only because sendBYE refuses OPENING. The reason then
		// records whether the initial INVITE (ACK_TIMEOUT) or a re-INVITE (REINV_ACK_TIMEOUT) went
		// unacknowledged.
		if (state == DialogState.OPENING || state == DialogState.EARLY || state == DialogState.MODIFYING) {
			DialogState savedState = state;
			setState(DialogState.OPEN, DialogSubstate.ACK_TIMEOUT);
			sendBYE();
			DialogSubstate substate;
			if (savedState == DialogState.OPENING || savedState == DialogState.EARLY) {
				substate = DialogSubstate.ACK_TIMEOUT;
			} else {
				substate = DialogSubstate.REINV_ACK_TIMEOUT;
			}
			setState(DialogState.TERMINATED, substate);
			if (workWithDialogTableEnabled) {
				DialogManager.removeDialog(this);
			}
			if (closeCalled && !useTerminatedCallbackWhenClose) {
				// TU must ignore this callback
			} else {
				useTerminatedCallbackWhenClose = false;
				openCallbacks.terminated(this, substate, null, null);
			}
		} else {
			log.debug("dialog timeoutCallback ignored in state:" + state.name());
		}
	}

	/*******************************************
	 * Local dialog methods - session timer
	 *******************************************/
	private static final String _REQUIRE = "timer";
	private static final String _SUPPORTED = "timer";
	/**
	 * Negotiated session interval in seconds. lastRefresher tells whether this side sends the
	 * refreshes, lastSessionTimerReinviteCSeq marks the CSeq of our last refresh so its responses
	 * are handled internally, and minSE is the agreed minimum, where 0 means none.
	 */
	int curSE;
	boolean lastRefresher;
	long lastSessionTimerReinviteCSeq;
	int minSE = 0;

	/**
	 * Re-schedules the session refresh a bit later, if there is still time
	 * before the session expires.
	 */
	void sessionTimerTrySendReinviteLater() {
		// Retries the refresh in 3000 ms if, after keeping a 3000 ms margin from the job's
		// leftoverTime(), more than 3000 ms would remain. Example: 20 000 ms left gives a new job
		// in 3000 ms carrying 17 000 ms, while 5000 ms left gives 2000, which is too late, so
		// nothing is scheduled.
		if (!closeCalled) {
			SessionTimerJob stj = this.sessionTimerJob;
			if (stj != null) {
				long timeUntilBye = stj.leftoverTime() - 3000L;
				if (timeUntilBye > 3000L) {
					stopSessionTimerJob();
					sessionTimerJob = new SessionTimerJob(this, timeUntilBye);
					SipTimer.insert(sessionTimerJob, 3000L);
				} else {
					log.debug("sessionTimerTrySendReinvite: is too late");
				}
			}
		}
	}

	/*************************************
	 * Session timer
	 ***********************************/
	// Refresher starts refreshing at half of the interval, otherwise the
	// session expires after the whole interval
	public void startSessionTimerJob(int expires, boolean refresher) {
		// Example: with expires 1800 as refresher, the job fires after 900 000 ms and is given the
		// other 900 000 ms; as non-refresher it fires once after 1 800 000 ms. Nothing starts
		// after close().
		log.debug("startSessionTimerJob expires=" + expires + " refresher=" + refresher);
		if (!closeCalled) {
			stopSessionTimerJob();
			curSE = expires;
			lastRefresher = refresher;
			int expires_ms = expires * 1000;
			if (refresher) {
				int startRefresher = expires_ms / 2;
				int stopRefresher = expires_ms - startRefresher;
				sessionTimerJob = new SessionTimerJob(this, stopRefresher);
				SipTimer.insert(sessionTimerJob, startRefresher);
			} else {
				sessionTimerJob = new SessionTimerJob(this);
				SipTimer.insert(sessionTimerJob, expires_ms);
			}
		}
	}

	public void stopSessionTimerJob() {
		if (sessionTimerJob != null) {
			SipTimer.remove(sessionTimerJob);
			sessionTimerJob = null;
		}
	}

	/**
	 * Called by session timer job to start refreshing the session
	 * 
	 * @return false if the refresh has to be tried again later
	 */
	boolean sessionTimerStartRefresher() {
		// Sends the refresh with the last local body: UPDATE when both sides allow it, otherwise
		// re-INVITE. The transaction is created unsent, so its CSeq is recorded before any
		// response can arrive. Returns false in MODIFYING or on error so the job can try again; in
		// TERMINATED it does nothing and returns true.
		boolean started = true;
		if (state == DialogState.TERMINATED) {
			log.debug("sessionTimerStartRefresher: state TERMINATED");
		} else if (state == DialogState.MODIFYING) {
			log.debug("sessionTimerStartRefresher: state MODIFYING, try again later");
			started = false;
		} else {
			try {
				ClientTransaction ct;
				if (allowUPDATE && otherSideAllowUPDATE) {
					ct = sendUpdateRequest(lastLocalBody, lastLocalContentType, false);
				} else {
					ct = sendReinviteRequest(lastLocalBody, lastLocalContentType, false);
				}
				lastSessionTimerReinviteCSeq = ct.getInitialRequest()
						.getCSeq().getSequenceNumber();
				ct.startInitialRequestTransmission();
			} catch (SipException e) {
				log.error("sessionTimerStartRefresher", e);
				started = false;
			}
		}
		return started;
	}

	/**
	 * The session expired without a refresh, so the dialog is closed with a terminated report.
	 */
	void sessionTimerTerminateSession() {
		log.info("Session timeout - close dialog:" + this.getDialogId());
		close(true);
	}

	/**
	 * Adopts the peer's timer from a 2xx. A Min-SE below supportedMinSE is raised to it and never
	 * lowers an earlier minSE (60 with supportedMinSE 90 gives 90, and an earlier 120 stays 120).
	 * Without Session-Expires we refresh at preferredSE, or stop the timer when that is 0. With
	 * it, we refresh unless the refresher is uas.
	 */
	void sessionTimer_clientReceiveOK(SipResponse response) {
		try {
			boolean refresher = true;
			MinSE minSEobj = response.getMinSE();
			if (minSEobj != null) {
				int se = (int) minSEobj.getMinSE();
				if (se < supportedMinSE) {
					log.warn("response 2xx with small MinSE=" + se + " (reset to our UA min:" + supportedMinSE + ")");
					se = supportedMinSE;
				}
				if (minSE != 0) {
					se = Math.max(minSE, se);
				}
				minSE = se;
			}
			SessionExpires seObj = response.getSessionExpires();
			if (seObj == null) {
				if (preferredSE == 0) {
					// session timer disabled
					stopSessionTimerJob();
				} else {
					startSessionTimerJob(preferredSE, true);
				}
			} else {
				int se = seObj.getSessionExpires();
				refresher = seObj.isRefresherUAS() ? false : true;
				startSessionTimerJob(se, refresher);
			}
		} catch (SipException e) {
			log.error("sessionTimer_clientReceiveOK ", e);
		}
	}

	/**
	 * Completes the session timer for a response we send. If the request has Session-Expires, its
	 * interval, Min-SE and refresher are taken, and a uas refresher means we refresh; with no
	 * refresher parameter, an initial INVITE uses serverPreferRefresherUAS and a later request
	 * keeps the previous choice. Without Session-Expires and with preferredSE 0, only Supported:
	 * timer is added and no job starts. Otherwise an initial INVITE uses preferredSE, and we
	 * refresh ourselves when the peer lacks timer support.
	 */
	void sessionTimer_serverSendOK(SipRequest request, SipResponse response,
			boolean initialRequest) {
		try {
			SessionExpires seObj = request.getSessionExpires();
			MinSE minSEobj = request.getMinSE();
			if (seObj != null) {
				curSE = seObj.getSessionExpires();
				if (minSEobj != null) {
					minSE = (int) minSEobj.getMinSE();
				}
				if (seObj.hasRefresher()) {
					lastRefresher = seObj.isRefresherUAS();
				} else {
					if (initialRequest) {
						lastRefresher = serverPreferRefresherUAS;
					}
				}
				if (!Require.hasOption(response.getRequires(), _REQUIRE)) {
					response.addHeader(new Require(_REQUIRE), false);
				}
			} else {
				// user disabled session timer
				if (preferredSE == 0) {
					addSessionTimerToMessage(response, 0, null, 0);
					return;
				}
				// UAS uses its internal defaults
				if (initialRequest) {
					curSE = preferredSE;
					minSE = 0;
					if (Supported.hasOption(request.getSupported(), _SUPPORTED)) {
						lastRefresher = serverPreferRefresherUAS;
						if (!Require.hasOption(response.getRequires(), _REQUIRE)) {
							response.addHeader(new Require(_REQUIRE), false);
						}
					} else {
						// remote doesn't support timer, so we refresh
						lastRefresher = true;
					}
				}
			}
			addSessionTimerToMessage(response, curSE, lastRefresher, minSE);
			startSessionTimerJob(curSE, lastRefresher);
		} catch (SipException ex) {
			log.error("sessionTimer_serverSendOK", ex);
		}
	}

	/**
	 * @throws SipException
	 * @return null - prevent to resend forever
	 */
	SipRequest rebuildRequestWithSessionExpires(SipRequest originalRequest,
			SipResponse response) throws SipException {
		// Answers a 422: the new interval is the peer's Min-SE, raised to supportedMinSE and never
		// below an earlier minSE. Example: Min-SE 1800 with supportedMinSE 90 gives
		// Session-Expires and Min-SE of 1800. If the rejected request already asked for that
		// value, null stops the loop; otherwise the copy loses its Vias, gets CSeq plus one and
		// the new headers.
		SipRequest newRequest = null;
		Boolean uas = null;
		MinSE responseHeaderMinSE = response.getMinSE();
		if (responseHeaderMinSE == null) {
			log.error("response 422 without MinSE:" + response.toString());
		} else {
			int responseMinSE = (int) responseHeaderMinSE.getMinSE();
			if (responseMinSE < supportedMinSE) {
				log.warn("response 422 with small MinSE=" + responseMinSE + " (reset to our UA min:" + supportedMinSE
								+ ")");
				responseMinSE = supportedMinSE;
			}
			if (minSE != 0) {
				responseMinSE = Math.max(minSE, responseMinSE);
			}
			minSE = responseMinSE;
			curSE = minSE;
			SessionExpires prevSessionExpires = originalRequest.getSessionExpires();
			if (prevSessionExpires != null 
					&& prevSessionExpires.getSessionExpires() == minSE) {
				log.warn("Session-Expires: " + minSE + " stop to prevent resend forever");
			} else {
				newRequest = (SipRequest) originalRequest.clone();
				newRequest.removeVias();
				CSeq originalCSeq = originalRequest.getCSeq();
				CSeq cseq = new CSeq(originalCSeq.getSequenceNumber() + 1,
						originalCSeq.getMethod());
				newRequest.setCSeq(cseq);
				newRequest.setSessionExpires(new SessionExpires(minSE, clientUseRefresherUAC ? Boolean.FALSE : uas));
				newRequest.setMinSE(new MinSE(minSE));
			}
		}
		return newRequest;
	}

	/**
	 * Adds Supported: timer if it is absent, Session-Expires only for a non-zero interval, and
	 * Min-SE only for a non-zero minimum and only on requests. Example: curSE 0 and minSE 0 leave
	 * just Supported: timer.
	 */
	public static void addSessionTimerToMessage(SipMessage message, int curSE,
			Boolean uas, int minSE) throws SipException {
		message.unlock();
		if (!Supported.hasOption(message.getSupported(), _SUPPORTED)) {
			message.addHeader(new Supported(_SUPPORTED), false);
		}
		if (curSE != 0) {
			message.setSessionExpires(new SessionExpires(curSE, uas));
		}
		if (minSE != 0) {
			// MinSE header is added to requests only
			if (message.isRequest()) {
				message.setMinSE(new MinSE(minSE));
			}
		}
	}

	/*******************************************
	 * authentication
	 *******************************************/
	ClientAuthenticationCallbacks clientAuthenticationCallback;
	/**
	 * Shared AuthPass to which every authentication method below delegates, passing
	 * clientAuthenticationCallback.
	 */
	AuthPass authPass = new AuthPass();

	public SipRequest rebuildRequestWithAuthentication(
			SipRequest originalRequest, long seqNumber, SipResponse response)
			throws SipException {
		return authPass.rebuildRequestWithAuthentication(originalRequest,
				seqNumber, response, clientAuthenticationCallback);
	}

	public void enableUpdateAuthentication() {
		authPass.enableUpdateAuthentication();
	}

	public void useLastAuthentications(SipRequest request)
			throws SipException {
		authPass.useLastAuthentications(request, clientAuthenticationCallback);
	}


	/*******************************************
	 * inner classes
	 *******************************************/

	static class ReferClientTransactionCallbacks implements
			ClientTransactionCallbacks {
		/**
		 * Per-dialog callbacks for REFER and refer-unsubscribe client transactions. They turn each
		 * outcome into referOkResponse or referFailResponse, with the refer id taken from the
		 * CSeq.
		 */
		Dialog dialog;

		public ReferClientTransactionCallbacks(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void responseTimeout(ClientTransaction ct) {
			String id = ReferUtil.getIdByCSeq(ct);
			dialog.clientReferCallbacks.referFailResponse(dialog, id, null, null);
		}

		@Override
		public void proceedingTimeout(ClientTransaction ct) {
			String id = ReferUtil.getIdByCSeq(ct);
			dialog.clientReferCallbacks.referFailResponse(dialog, id, null, null);
		}

		@Override
		public void transportError(ClientTransaction ct, Throwable cause) {
			responseTimeout(ct);
		}

		@Override
		public void response(ClientTransaction ct, SipResponse reply, TransportInfo ti) {
			int code = reply.getStatusCode();
			// Provisional responses are ignored. A 401/407 with credentials available is retried
			// through a new transaction on the same callbacks, and only when that fails is the
			// refer reported as failed.
			if (code >= 200) {
				String id = ReferUtil.getIdByCSeq(ct);
				if (code >= 200 && code < 300) {
					dialog.clientReferCallbacks.referOkResponse(dialog, id, reply, ti);
				} else if (code >= 300) {
					if ((code == 407 || code == 401)
							&& dialog.clientAuthenticationCallback != null) {
						try {
							SipRequest originalRefer = ct.getInitialRequest();
							SipRequest newRefer = dialog.authPass.rebuildRequestWithAuthentication(originalRefer,
										0L, reply, dialog.getClientAuthenticationCallbacks());
							if (newRefer != null) {
								dialog.createClientTransaction(newRefer,
										dialog.referClientTransactionCallbacks, null);
								return;
							}
						} catch (SipException e) {
							log.error("Can't start client Refer transaction with Authorization", e);
						}
					}
					dialog.clientReferCallbacks.referFailResponse(dialog, id, reply, ti);
				}
			}
		}

		@Override
		public boolean preSend(ClientTransaction ct, SipRequest request, TransportInfo ti) {
			return true;
		}
	}

	static class NotifyClientTransactionCallbacks implements
			ClientTransactionCallbacks {
		/**
		 * Any failure of a NOTIFY (timeout, transport error, or a response of 300 or above) tells
		 * serverReferCallbacks to stop notifications for the refer id taken from the Event header.
		 */
		Dialog dialog;

		public NotifyClientTransactionCallbacks(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void responseTimeout(ClientTransaction ct) {
			stopSendNotify(ct, "notify response timeout", null, null);
		}

		@Override
		public void proceedingTimeout(ClientTransaction ct) {
			stopSendNotify(ct, "notify proceeding timeout", null, null);
		}

		@Override
		public void transportError(ClientTransaction ct, Throwable cause) {
			stopSendNotify(ct, "transport error " + cause, null, null);
		}

		@Override
		public void response(ClientTransaction ct, SipResponse reply, TransportInfo ti) {
			int code = reply.getStatusCode();
			if (code >= 300) {
				stopSendNotify(ct, "response " + code, reply, ti);
			}
		}

		@Override
		public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti) {
			return true;
		}

		void stopSendNotify(ClientTransaction ct, String reason, SipMessage reply, TransportInfo ti) {
			String id = ReferUtil.getIdByEvent(ct.getInitialRequest());
			dialog.serverReferCallbacks.referStopToSendNotify(dialog, id, reason, reply, ti);
		}
	}

	/**
	 * No-op callbacks shared by the NOTIFY and UPDATE server transactions; a CANCEL or transport
	 * error on them is ignored.
	 */
	static class ServerTransactionCallbacksImpl implements ServerTransactionCallbacks {
		@Override
		public void incomingCancel(ServerTransaction st, SipMessage cancel,
				TransportInfo ti) {
		}

		@Override
		public void transportError(ServerTransaction st, Throwable cause) {
		}
	}

	/**
	 * No-op default that every dialog starts with; its presence alone enables reliable provisional
	 * responses and PRACK handling.
	 */
	static class DefaultServerDialogPRACKCallbacks implements
			ServerDialogPRACKCallbacks {
		@Override
		public void incomingPRACK(Dialog dialog, ServerTransaction prack,
				SipResponse response) {
		}

		@Override
		public void PRACKTimeout(Dialog dialog) {
		}
	}

	/**
	 * Static finals are initialized when the class loads, before any instance field initializer
	 * reads them.
	 */
	private static final ServerDialogPRACKCallbacks defaultServerDialogPRACKCallbacks = new DefaultServerDialogPRACKCallbacks();
	private static final ServerTransactionCallbacks serverTrnCallbacks = new ServerTransactionCallbacksImpl();
	private static final ClientPreSendCallback defaultClientPreSendCallback = new DefaultClientPreSendCallback();

	/**
	 * Replaced by setClientPreSendCallback. Both preSend and
	 * UpdateClientTransactionCallbacks.preSend call it for each INVITE and UPDATE send.
	 */
	ClientPreSendCallback clientPreSendCallback = defaultClientPreSendCallback;

	/**
	 * Adds a Contact from the transport's current listen point when the request lacks one; errors
	 * are logged and sending continues.
	 */
	static class DefaultClientPreSendCallback implements ClientPreSendCallback {
		@Override
		public boolean preSend(Dialog dialog, ClientTransaction transaction,
				SipRequest request, TransportInfo ti) {
			try {
				if (!request.hasContact()) {
					dialog.setLocalContact(request, ti
							.getCurrentAddressListenPoint(), true);
				}
			} catch (Throwable ex) {
				log.error("Can't set local contact", ex);
			}
			return true;
		}
	}

	ClientTransactionCallbacks updateClientTransactionCallbacks;

	/**
	 * Reports the outcome of our UPDATE through the re-INVITE callbacks, with false marking it as
	 * UPDATE. Timeouts and transport errors give reinviteFail, and the dialog state is never
	 * changed.
	 */
	static class UpdateClientTransactionCallbacks implements
			ClientTransactionCallbacks {

		Dialog dialog;

		public UpdateClientTransactionCallbacks(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void responseTimeout(ClientTransaction ct) {
			log.warn(dialog.toString(false) + "UPDATE response timeout");
			dialog.openCallbacks.reinviteFail(dialog, false,
					ReinviteFail.RESPONSE_TIMEOUT, null, null);
			if (cleanTransactions) {
				dialog.updateTransaction = null;
			}
		}

		@Override
		public void proceedingTimeout(ClientTransaction ct) {
			log.warn(dialog.toString(false) + "UPDATE proceeding timeout");
			dialog.openCallbacks.reinviteFail(dialog, false,
					ReinviteFail.PROCEEDING_TIMEOUT, null, null);
			if (cleanTransactions) {
				dialog.updateTransaction = null;
			}
		}

		@Override
		public void transportError(ClientTransaction ct, Throwable cause) {
			log.error(dialog.toString(false) + "UPDATE transport error");
			dialog.openCallbacks.reinviteFail(dialog, false,
					ReinviteFail.TRANSPORT_ERROR, null, null);
			if (cleanTransactions) {
				dialog.updateTransaction = null;
			}
		}

		@Override
		public void response(ClientTransaction ct, SipResponse reply, TransportInfo ti) {
			log.debug(dialog.toString(false) + "UPDATE response: "
					+ reply.toShortString(true));
			// Every provisional response ends here, so only final responses are handled below.
			if (reply.isStatusCode1xx()) {
				return;
			}
			int code = reply.getStatusCode();
			long responseCSeq;
			try {
				CSeq cseq = reply.getCSeq();
				responseCSeq = cseq.getSequenceNumber();
			} catch (SipException e) {
				log.error("Can't get cseq from reinvite response", e);
				return;
			}
			if (code < 200) {
				if (!dialog.closeCalled) {
					dialog.openCallbacks.reinviteProvisionalResponse(dialog,
							false, reply, ti);
				}
			} else if (code >= 200 && code < 300) {
				if (dialog.supportedSessionTimer) {
					dialog.sessionTimer_clientReceiveOK(reply);
				}
				// A 2xx to our own session refresh is not reported to the user, matching the
				// re-INVITE path.
				if (dialog.lastSessionTimerReinviteCSeq != responseCSeq
						|| !dialog.lastRefresher) {
					dialog.openCallbacks.reinviteOkResponse(dialog, false,
							reply, ti);
				}
				dialog.saveRemoteBody(reply);
			} else if ((code == 407 || code == 401)
					&& dialog.clientAuthenticationCallback != null) {
				try {
					SipRequest originalUpdate = ct.getInitialRequest();
					SipRequest newUpdate = dialog.authPass.rebuildRequestWithAuthentication(originalUpdate,
								0L, reply, dialog.clientAuthenticationCallback);
					// The counter is raised and, for a refresh, the remembered CSeq follows it.
					// The new transaction is created with sendImmediately true and the same
					// TransportInfo.
					if (newUpdate != null) {
						dialog.localCSeq++;
						if (dialog.lastSessionTimerReinviteCSeq == responseCSeq && dialog.lastRefresher) {
							dialog.lastSessionTimerReinviteCSeq = dialog.localCSeq;
						}
						dialog.updateTransaction = ClientTransaction.create(
								newUpdate,
								ct.getInitialRequestTI(),
								dialog.updateClientTransactionCallbacks,
								true,
								dialog);
						return;
					}
				} catch (SipException e) {
					log.error("Can't rebuild UPDATE with authentication", e);
				}
				dialog.openCallbacks.reinviteFail(dialog, false,
						ReinviteFail.AUTHORIZATION, reply, ti);
			} else {
				dialog.openCallbacks.reinviteFail(dialog, false,
						ReinviteFail.RECEIVE_NON_OK, reply, ti);
			}
			// Any final outcome other than a successful retry releases the transaction when
			// cleanTransactions is set.
			if (cleanTransactions) {
				dialog.updateTransaction = null;
			}
		}

		@Override
		public boolean preSend(ClientTransaction ct, SipRequest request, TransportInfo ti) {
			log.warn(dialog.toString(false) + "UPDATE preSend");
			return dialog.clientPreSendCallback.preSend(dialog, ct, request, ti);
		}
	}

	ClientTransactionCallbacks prackClientTransactionCallbacks;

	/**
	 * Responses and failures of automatic PRACKs are only logged and do not affect the dialog.
	 */
	static class PrackClientTransactionCallbacks implements
			ClientTransactionCallbacks {
		Dialog dialog;

		public PrackClientTransactionCallbacks(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void responseTimeout(ClientTransaction ct) {
			log.warn(dialog.toString(false) + "PRACK response timeout");
		}

		@Override
		public void proceedingTimeout(ClientTransaction ct) {
			log.warn(dialog.toString(false) + "PRACK proceeding timeout");
		}

		@Override
		public void transportError(ClientTransaction ct, Throwable ex) {
			log.error(dialog.toString(false) + "PRACK transport error");
		}

		@Override
		public void response(ClientTransaction ct, SipResponse reply, TransportInfo ti) {
			log.debug(dialog.toString(false) + "PRACK response: "
					+ reply.toShortString(true));
		}

		@Override
		public boolean preSend(ClientTransaction ct, SipRequest request, TransportInfo ti) {
			return true;
		}
	}

}
