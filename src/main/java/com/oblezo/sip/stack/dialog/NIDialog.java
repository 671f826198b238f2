/*
 * Runs one SIP dialog that is opened either as a client, by sending an initial request, or as a
 * server, from an initial request held in a ServerTransaction. It also acts as the callback target
 * for the transactions it creates or receives. On the client side,
 * createClientDialog/fillClientDialog prepare the first transaction and startClientDialog sends
 * it; response() then moves OPENING to OPEN on a 2xx, records the route set and dialog id,
 * registers with DialogManager and arms a refresh timer for SUBSCRIBE. On the server side,
 * sendResponse opens the dialog when a 2xx is sent in OPENING, and incomingMessage handles later
 * in-dialog requests. Every path ends in doClose, which switches to TERMINATED at most once. CSeq
 * counters, tags, route set, remote target and the expiry timer are shared by these paths through
 * instance fields.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works with fields it does not declare (state, dialogId, remoteTarget, outboundProxy,
 * closeCalled, switchStateReason), so they come from AbstractDialog. Because it implements both
 * callback interfaces, every transaction created with "this" reports its responses, timeouts and
 * transport errors back into this same dialog.
 */
public class NIDialog extends AbstractDialog
    implements ClientTransactionCallbacks,
               ServerTransactionCallbacks {

    /////////////////////////////////
    // Class fields ////////////////
    /////////////////////////////////

    private static final Logger log =
	LoggerFactory.getLogger("NIDialog");

    /**
     * Starting local CSeq, used by fillClientTransactionRequest only when localCSeq is still -1
     * and the request carries no CSeq.
     */
    private static int DEFAULT_LOCAL_CSEQ = 100;

    /**
     * Methods whose requests and 2xx responses may replace the remote target with their Contact
     * URI; updateRemoteTarget checks this against the CSeq method, so a response is judged by the
     * request it answers.
     */
    private static HashSet<String> targetRefresh = new HashSet<String>();
    static {
	targetRefresh.add("SUBSCRIBE");
	targetRefresh.add("NOTIFY");
    }

    //////////////////////////////////
    // Instance fields ///////////////
    //////////////////////////////////
    ClientAuthenticationCallbacks clientAuthenticationCallback;

    /**
     * Receives every non-provisional response, each new in-dialog request and the timeouts; on
     * timeouts and transport errors its boolean result decides whether the dialog closes.
     */
    NIDialogCallbacks callbacks;

    /**
     * Optional hook; when null, preSend lets every request go out.
     */
    NIDialogPreSendCallback preSendCallback;

    /** initial client transaction or server transaction with request which
     * started this dialog
     */
    Transaction initialTransaction;
    /**
     * Most recent client transaction; timeoutCallback builds the refresh request from its initial
     * request and reuses its user data.
     */
    Transaction lastTransaction;

    /** client dialog started with client transaction */
    boolean isOpenAsClient;

    /**
     * When true, 2xx responses in OPEN and incoming in-dialog requests leave the remote target
     * unchanged; the 2xx that opens a client dialog still updates it.
     */
    boolean remoteTargetRefreshDisabled = false;
    /**
     * Controls registration in DialogManager when the dialog opens and removal when it closes;
     * when false, doClose calls clean() directly to stop the timer.
     */
    boolean workWithDialogTableEnabled = true;

    /**
     * -1 means no remote request seen yet; incomingMessage skips its sequence check in that case.
     */
    long remoteCSeq = -1;
    /**
     * -1 means unset; fillClientTransactionRequest then takes the number from the request's own
     * CSeq or from DEFAULT_LOCAL_CSEQ.
     */
    long localCSeq = -1;

    NameAddress remoteNA = null;
    Map<String, String> remoteParams = null;
    NameAddress localNA = null;
    Map<String, String> localParams = null;

    /**
     * Null means no Record-Route was seen; otherwise the "lr" parameter of the first entry chooses
     * loose or strict routing in fillClientTransactionRequest.
     */
    Route[] routeSet = null;
    DialogTimeoutJob timeoutJob;
    /**
     * Wall-clock milliseconds at which the subscription expires; 0 means none, and
     * getTimeUntilExpires then returns 0.
     */
    long expiresAbsoluteTime;

    /**
     * Rebuilds requests after 401/407 challenges and adds stored credentials to new requests that
     * carry no Authorization headers.
     */
    AuthPass authPass = new AuthPass();

    //////////////////////////////////
    // static methods ////////////////
    //////////////////////////////////
    private static int getResubscribeDelay(int expiresSec) {
	// Refresh is sent at 75% of the expiry, truncated, with a 10 s floor: 600 gives 450, 3600
	// gives 2700, and 12 gives 9, which is raised to 10.
	int delay = (int)(expiresSec * 0.75);
	if (delay < 10) delay = 10;
	return delay;
    }

    //////////////////////////////////
    // instance methods /////////////
    //////////////////////////////////

    public boolean isOpenAsServer() {
    	return !isOpenAsClient;
    }

    public boolean isOpenAsClient() {
		return isOpenAsClient;
    }

    /**
     * Builds an id from the initial transaction's request so that toString has something to print
     * before dialogId is set; any failure yields null.
     */
    private DialogId getOpeningDialogId() {
		DialogId id = null;
		try {
		    Transaction trn = this.initialTransaction;
		    if (trn != null)
			id = new DialogId(trn.getInitialRequest(), isOpenAsServer());
		} catch (Throwable ignored) {}
		return id;
    }

    //----- accessor methods ------/

    public Map<String, String> getRemoteParams() {
		return remoteParams;
    }

    public Map<String, String> getLocalParams() {
		return localParams;
    }

    public void setRemoteParams(Map<String, String> params) {
		// The caller's map is stored and altered in place, so the caller sees its "tag" entry
		// removed.
		remoteParams = params;
		if (remoteParams != null) {
		    remoteParams.remove("tag"); // it is stored in To/From header
		}
    }

    public void setLocalParams(Map<String, String> params) {
		localParams = params;
		if (localParams != null) {
		    localParams.remove("tag"); // it is stored in To/From header
		}
    }

    public String toString() {
		return toString(false);
    }

    public String toString(boolean full) {
		StringBuffer sb = new StringBuffer();
		sb.append(isOpenAsClient() ? "SubscribeClient dialog: " : "SubscribeServer dialog: ");
		// For a client dialog, dialogId stays null until the opening 2xx arrives, so the id
		// derived from the initial request is shown until then.
		sb.append(dialogId != null ? dialogId : getOpeningDialogId());
		sb.append(" [").append(getState().name());
		// Prints '*' when isIdsEmpty() is false and a space otherwise.
		sb.append(isIdsEmpty() ? ' ' : '*');
		sb.append(' ').append(switchStateReason).append("]");
		if (full) {
		    sb.append(" remote target=").append(remoteTarget);
		}
		return sb.toString();
    }

    //----- end accessor methods ------/

    private static boolean isTargetRefresh(String method) {
		return targetRefresh.contains(method);
    }

    private boolean isTerminatedCode(int code) {
		// Any code of 300 or more ends the dialog, except 401/407 while an authentication callback
		// is set, since a retry may follow: 404 gives true, 407 with a callback gives false, 200
		// gives false.
		boolean retVal;
		if (code >= 300) {
		    if (( code == 401 || code == 407 ) && clientAuthenticationCallback != null)
			retVal = false;
		    else retVal = true;
		} else retVal = false;
    	return retVal;
    }

    public static boolean isTerminatedRequest(SipRequest request) {
		// Only SUBSCRIBE and NOTIFY can end the dialog by their content; every other method gives
		// false.
		String method = request.getMethod();
		return (method.equals("SUBSCRIBE") ? isTerminatedSubscribe(request) :
			(method.equals("NOTIFY") ? isTerminatedNotify(request) : false));
    }

    public static int getExpires(SipMessage message) {
		// A missing Expires counts as 3600 seconds and a failure while reading it counts as 60, so
		// neither case is read as 0, which would end a SUBSCRIBE.
		int retVal;
		try {
		    Expires expires = message.getExpires();
		    if (expires == null) {
			log.warn("no expires in " + message.toShortString(false) + " use 1 hour");
			retVal = 3600;
		    }
		    else retVal = (int) expires.getExpires();
		} catch (Throwable ex) {
		    log.error("getExpires exception", ex);
		    retVal = 60;
		}
		return retVal;
    }

    public static boolean isTerminatedSubscribe(SipRequest subscribe) {
		// Only an explicit Expires of 0 ends the subscription; a missing header counts as 3600 and
		// does not.
		return getExpires(subscribe) == 0;
    }

    public static boolean isTerminatedNotify(SipRequest notify) {
		// A NOTIFY ends the dialog when its Subscription-State value is "terminated" in any letter
		// case. A missing header keeps the dialog open, while an exception ends it.
		boolean retVal;
		try {
		    SubscriptionState ss = notify.getSubscriptionState();
		    if (ss == null) {
			log.warn("NOTIFY without Subscription-State");
			retVal = false; // not changes in dialog state
		    }
		    else retVal = ss.getValue().equalsIgnoreCase("terminated");
		} catch (Throwable ex) {  // fail in stack or on server
		    log.error("isTerminatedNotify", ex);
		    retVal = true;
		}
		return retVal;
    }

    public boolean getRemoteTargetRefreshDisabled() {
    	return remoteTargetRefreshDisabled;
    }

    public void setRemoteTargetRefreshDisabled(boolean set) {
    	remoteTargetRefreshDisabled = set;
    }

    public boolean getWorkWithDialogTableEnabled() {
    	return workWithDialogTableEnabled;
    }

    public void setWorkWithDialogTableEnabled(boolean set) {
    	workWithDialogTableEnabled = set;
    }

    //---- ClientTransaction callbacks

    /**
     * response timeout
     * called by ClientTransaction using non dialog thread
     */
    public void responseTimeout(ClientTransaction ct) {
	// With a false result the dialog is left as it is, and later responses or requests can still
	// arrive.
	boolean closeFlag = callbacks.responseTimeout(this, ct);
	if (closeFlag)
	    doClose(DialogSubstate.RESPONSE_TIMEOUT);
    }

    public void proceedingTimeout(ClientTransaction ct) {
	// Treated exactly like a final-response timeout.
	responseTimeout(ct);
    }

    /**
     *  called by ClientTransaction using non dialog thread
     */
    public void transportError(ClientTransaction ct, Throwable error) {
	// The callback's result alone decides whether the dialog closes with TRANSPORT_ERROR.
	boolean closeFlag = callbacks.transportError(this, ct);
	if (closeFlag)
	    doClose(DialogSubstate.TRANSPORT_ERROR);
    }

    /**
     * called by ClientTransaction using non dialog thread
     */
    public void response(ClientTransaction ct, SipResponse response,
			 TransportInfo ti) {
	// Provisional responses are dropped before any state change and never reach the callbacks.
	if (response.isStatusCode1xx())
	    return;

	String method = null;
	try {
	    // If the CSeq cannot be read, method stays null, isSubscribe becomes false, and no refresh
	    // timer is armed for this response.
	    method = response.getCSeq().getMethod();
	} catch (SipException e) {
	    log.error("cannot get response method", e);
	}
	boolean isSubscribe =  "SUBSCRIBE".equals(method);
	boolean closeFlag = false;
	// OPENING means this answers the initial request, or its authenticated retry, which replaces
	// initialTransaction.
	if (state == DialogState.OPENING) {
	    //response to initial request

	    if (response.isStatusCode2xx()) {
		// The steps run in order: set state, take the Contact as remote target, build the route
		// set, then create the id and register it, all before the refresh timer is armed.
		setState(DialogState.OPEN, DialogSubstate.RECEIVE_OK);
		updateRemoteTarget(response);
		try {
		    RecordRoute[] recordRoutes = response.getRecordRoutes();
		    // An empty Record-Route list clears any route set, so later requests go straight to
		    // the remote target.
		    if (recordRoutes.length == 0) {
			routeSet = null;
		    } else
			routeSet = SipUtil.createRoutes(recordRoutes, false);
		    dialogId = new DialogId(response, true);
		    if (workWithDialogTableEnabled) {
			DialogManager.addDialog(this, dialogId);
		    }

		    // Only a 2xx to SUBSCRIBE arms the refresh. With Expires 600, the job fires after
		    // 450000 ms and expiry is recorded at 600 s from now. Expires 0 closes the dialog once
		    // the callbacks have run.
		    if (isSubscribe) {
			int seconds = getExpires(response);
			if (seconds > 0) {
			    int resendDelaySec = getResubscribeDelay(seconds);
			    startTimeoutJob(resendDelaySec*1000, seconds);
			} else {
			    closeFlag = true;
			}
		    }
		} catch (SipException e) {
		    log.error("setClientDialogEnv", e);
		}
	    } else {
		int code = response.getStatusCode();
		// On a challenge to the initial request, the rebuilt request becomes both
		// initialTransaction and lastTransaction and is sent at once. The return skips
		// incomingResponse, so the application never sees this 401/407. A null rebuild or an
		// exception falls through to close the dialog.
		if (( code == 401 || code == 407 ) && clientAuthenticationCallback != null) {
		    try {
			SipRequest original = ct.getInitialRequest();
			SipRequest rebuild = authPass.
			    rebuildRequestWithAuthentication(original, 0, response, getClientAuthenticationCallbacks());
			if (rebuild != null) {
			    lastTransaction = initialTransaction = ClientTransaction.create(rebuild, ti, this, false, ct.getUserData());
			    // The rebuilt request is counted in localCSeq, so the next in-dialog request is
			    // numbered after it.
			    localCSeq++;
			    startClientTransaction((ClientTransaction)initialTransaction);
			    return;
		    	}
		    } catch (SipException e) {
			log.error("Can't start client transaction with Authorization", e);
		    }
		}
		if (log.isDebugEnabled()) {
		    log.debug("dialog terminated incoming initial response:" +
				 response.getStatusCode());
		}
		closeFlag = true;
	    }
	} else if (state != DialogState.OPEN) {
	    log.debug("response " + response.toShortString(false) + " ignored in state " + state);
	    return;
	} else {
	    int code = response.getStatusCode();
	    if (response.isStatusCode2xx()) {
		// Later 2xx responses may move the remote target unless refresh is disabled; for SUBSCRIBE
		// they also restart the timer with the new expiry.
		if (!remoteTargetRefreshDisabled)
		    updateRemoteTarget(response);
		if (isSubscribe) {
		    int seconds = getExpires(response);
		    if (seconds > 0) {
			int resendDelaySec = getResubscribeDelay(seconds);
			startTimeoutJob(resendDelaySec*1000, seconds);
		    } else {
			          closeFlag = true;
		    }
		}
 	    } else if ( ( code == 401 || code == 407 ) && clientAuthenticationCallback != null) {
		try {
		    SipRequest original = ct.getInitialRequest();
		    SipRequest rebuild = authPass.
			rebuildRequestWithAuthentication(original, 0, response, getClientAuthenticationCallbacks());
		    if (rebuild != null) {
			lastTransaction = ClientTransaction.create(rebuild, ti, this, true, ct.getUserData());
			localCSeq++;
			return;
		    }
		} catch (SipException e) {
		    log.error("Can't start client transaction with Authorization", e);
		}
		// If no authenticated request could be built, the challenge ends the dialog.
		closeFlag = true;
	    } else
		if (isTerminatedCode(response.getStatusCode())) {
		    if (log.isDebugEnabled()) {
			log.debug("dialog terminated incoming response:" +
				 response.getStatusCode());
		    }
		    closeFlag = true;
		}
	}

	// The callbacks see the response before closing, so they observe the dialog still OPEN or
	// OPENING. Every close in this method, even Expires 0 on a 2xx, uses RECEIVE_NON_OK.
	callbacks.incomingResponse(this, ct, response, ti);
	if (closeFlag) {
	    doClose(DialogSubstate.RECEIVE_NON_OK);
	}
    }

    /**
     * called by ClientTransaction using non dialog thread
     */
    public boolean preSend(ClientTransaction transaction,
			   SipRequest request,
			   TransportInfo ti) {
	return (preSendCallback != null) ?
	    preSendCallback.preSend(this, transaction, request, ti) : true;
    }

    private void updateRemoteTarget(SipMessage message) {
	// The remote target changes only for SUBSCRIBE/NOTIFY messages that carry a Contact; it then
	// becomes that Contact's URI. Read errors are logged and leave the target unchanged.
	try {
	    if (isTargetRefresh(message.getCSeq().getMethod())) {
	        Contact contact = message.getContact(true);
	        if (contact != null) {
		    setRemoteTarget(contact.getNameAddress().getAddress());
	        }
	    }
	} catch (SipException e ) {
	    log.error("cannot update remote target", e);
	}
    }

    // end ClientTransaction callbacks //

    // ServerTransaction callbacks //

    public void incomingCancel(ServerTransaction transaction,
			       SipMessage cancel,
			       TransportInfo ti) {
	// Only logged; no response is sent from here and the dialog state is untouched.
	log.warn("incoming CANCEL is ignored");
    }


    public void transportError(ServerTransaction st, Throwable error) {
	// The application hears of the error only while the dialog is opening or open, yet the dialog
	// closes in every state; doClose does nothing if it has already run.
	if (state == DialogState.OPENING || state == DialogState.OPEN) {
	    callbacks.transportError(this, st);
	}
	doClose(DialogSubstate.TRANSPORT_ERROR);
    }

    public void clean() {
	// Stops the pending refresh or expiry job; doClose calls it when the dialog is not in the
	// dialog table.
	stopTimeoutJob();
    }

    // end ServerTransaction callbacks //


    // ======== Transaction callback for server and client ============
    // called from non dialog thread


    /**
     * incoming message: request or within dialog response
     */
    public void incomingMessage(SipMessage sipMessage,
			 TransportInfo transportInfo) throws SipException {
	// HANDLE within dialog requests
	if (sipMessage.isResponse()) {
	    // Responses arrive through the client transaction callbacks, so one reaching this path is
	    // only logged.
	    log.error("NIDialog incoming within dialog response (ignored): " +
			      "\n" + sipMessage);
	    return;
	}

	SipRequest request = (SipRequest) sipMessage;
	// A new server transaction, with no callbacks of its own, is offered to TransactionManager. A
	// non-null result means a transaction for this request already exists, so the message is a
	// retransmission and goes to that transaction instead.
	ServerTransaction serverTransaction =
	    new ServerTransaction(request, transportInfo, null);
	Transaction existedTransaction =
	    TransactionManager.addTransaction(serverTransaction);

	if (existedTransaction != null) {
	    existedTransaction.incomingMessage(request, transportInfo);
	    return;
	}
	// NEW REQUEST
	long newRemoteCseq = request.getCSeq().getSequenceNumber();
	// A gap or a step backwards is only logged, and the new number is always accepted: after CSeq
	// 5, an incoming 8 logs a warning and sets remoteCSeq to 8.
	if (newRemoteCseq != remoteCSeq + 1 && remoteCSeq != -1) { // To tag not checking
	    log.warn("wrong incoming message CSeq=" +
			     newRemoteCseq + " previous CSeq=" + remoteCSeq);
	}
	remoteCSeq = newRemoteCseq;
	if (!remoteTargetRefreshDisabled) {
	    updateRemoteTarget(request);
        }
	// The application receives the server transaction and answers through it. The terminating
	// check runs after the callback returns, so a final SUBSCRIBE (Expires 0) or a terminated
	// NOTIFY is still delivered before the dialog closes.
	callbacks.incomingRequest(this, serverTransaction, request, transportInfo);
	if (isTerminatedRequest(request)) {
	    if (log.isDebugEnabled()) {
		log.debug("dialog terminated: incoming terminated request" + request);
	    }
	    doClose(DialogSubstate.RECEIVE_END_REQUEST);
	}
    }

    public void close() {
	doClose(DialogSubstate.CALLED_CLOSE);
    }

    void doClose(DialogSubstate substate) {
	// closeCalled makes closing happen once, whatever the reason, so the first substate wins. If
	// the state is already TERMINATED, only the flag is set and no cleanup runs.
	if (!closeCalled) {
	    closeCalled = true;
	    if (state != DialogState.TERMINATED) {
		setState(DialogState.TERMINATED, substate);
		log.debug("NIDialog terminated " + substate.name());
		if (workWithDialogTableEnabled) {
		    DialogManager.removeDialog(this);
		} else
		    clean();
	    }
	}

    }

    public void startTimeoutJob(int time, int expiresSeconds) {
	// Any pending job is cancelled first, so at most one timer exists per dialog. time is the
	// delay in ms and expiresSeconds the full lifetime: startTimeoutJob(450000, 600) fires after
	// 450 s and records expiry 600 s from now.
	stopTimeoutJob();
	this.timeoutJob = new DialogTimeoutJob(this);
	this.expiresAbsoluteTime = System.currentTimeMillis() + expiresSeconds*1000;
	SipTimer.insert(timeoutJob, time);
    }

    public int getTimeUntilExpires() {
	// Returns whole seconds left, truncated: 2500 ms left gives 2. It returns 0 when no expiry is
	// recorded or when it has already passed.
	int i = 0;
	if (expiresAbsoluteTime != 0) {
	    long deltaMs = expiresAbsoluteTime - System.currentTimeMillis();
	    if (deltaMs > 0) {
		i = (int)(deltaMs/1000);
	    }
	}
	return i;
    }

    public void stopTimeoutJob() {
	if (this.timeoutJob != null) {
	    SipTimer.remove(timeoutJob);
	    this.timeoutJob = null;
	}
    }

    public void timeoutCallback() {
	// On the client side the timer means it is time to refresh. The last request is cloned and its
	// CSeq header removed, then createClientTransaction fills in fresh From/To, CSeq, Call-ID and
	// routing and sends it. Its 2xx re-arms the timer in response(). Any failure, including a null
	// lastTransaction, is only logged.
	if (this.isOpenAsClient)
	{
        	log.debug("send resubscribe");
        	try {
        	    SipRequest subscribe = (SipRequest)lastTransaction.getInitialRequest().clone();
        	    subscribe.removeHeaders("CSeq");
        	    createClientTransaction(subscribe, true, lastTransaction.getUserData());
        	} catch (Throwable e)
        	{
        	    log.error("cannot resend subscribe", e);
        	}
	}
	else
	{
	    // On the server side the timer means the subscription ran its full Expires without a
	    // refresh; the expiry time is cleared before the callback decides whether to close with
	    // EXPIRED.
	    log.error("NIDialog.timeoutCallback - dialog expired.");

	    // remove the expiration time.
	    this.expiresAbsoluteTime = 0;

	    boolean doClosing = callbacks.resubscribeTimeout(this);
	    if (doClosing) {
	    	this.doClose(DialogSubstate.EXPIRED);
	      }
	}
    }

    public void transportError(Throwable errorExplanation) {
        // Not used by this dialog; transaction timeouts are handled by responseTimeout.
        log.error("NIDialog.transportError entry - currently did not used.");
    }

    //////////////////////////////////
    // set and get methods ///////////
    //////////////////////////////////

    public Transaction getInitialTransaction() {
	return initialTransaction;
    }

    public void setInitialTransaction(Transaction transaction) {
	this.initialTransaction = transaction;
    }

    public void setOpenAsClient(boolean set) {
	this.isOpenAsClient = set;
    }

    public void setLocalCSeq(long localCSeq) {
	this.localCSeq = localCSeq;
    }

    public long getLocalCSeq() {
        return localCSeq;
    }

    public void setRemoteCSeq(long remoteCSeq) {
	this.remoteCSeq = remoteCSeq;
    }

    public long getRemoteCSeq() {
        return remoteCSeq;
    }

    public void setLocalNA(NameAddress nameAddress) {
	this.localNA = nameAddress;
    }

    public NameAddress getLocalNA() {
	return localNA;
    }

    public void setRemoteNA(NameAddress nameAddress) {
	this.remoteNA = nameAddress;
    }

    public NameAddress getRemoteNA() {
	return remoteNA;
    }

    public Route[] getRouteSet() {
	return routeSet;
    }

    public void setRouteSet(Route[] routeSet) {
	this.routeSet = routeSet;
    }

    public void setDialogId(DialogId dialogId) {
	this.dialogId = dialogId;
    }

    //////////////////////////////////
    // constructors //////////////////
    //////////////////////////////////

    protected NIDialog() {}

    public static NIDialog createDialog()
    {
	// Returns an empty dialog in its initial state; fillClientDialog or fillServerDialog must be
	// called before use.
	return new NIDialog();
    }

    public void startClientDialog() throws SipException {
	// Requires state CREATED, an initial transaction and a client-side dialog, so it can run only
	// once, after fillClientDialog. It sets OPENING and sends on the calling thread. A SUBSCRIBE
	// with Expires 0 closes the dialog at once in startClientTransaction.
	if (state != DialogState.CREATED) {
	    throw new SipException
		("Illegal dialog state:" + state.name() +
		 " for startClientDialog()");
	}

	if (initialTransaction == null) {
	    throw new SipException("initial client transaction is null");
	}
	if (!isOpenAsClient) {
	    throw new SipException("called startClientDialog for server dialog");
	}

	setState(DialogState.OPENING, DialogSubstate.INIT);
	// run in current thread
	startClientTransaction((ClientTransaction) initialTransaction);

    }

    //////////////////////////////////////////////        fill/create dialogs /////

    public NIDialog fillClientDialog(SipRequest request,
    		    		     TransportInfo transportInfo,
    		                     NIDialogCallbacks callbacks,
    		                     Object userData,
    		                     boolean start)
    		                     throws SipException
    {
    	// Prepares a client dialog without sending unless start is true; otherwise the caller must
    	// later call startClientDialog. dialogId stays null here and is set from the opening 2xx.
    	// Because fillClientTransactionRequest requires dialogId, further requests in this dialog
    	// can only be built after that response.
    	setUserData(userData);

    	// check transport info current address, in order to determine
    	// if it can be used (like IPV6 support check)
    	String err = transportInfo.checkCurrentAddress();
    	if (err != null)
    	    throw new SipException(err);

    	// An outbound proxy, when set, replaces the given transport info both for the Contact's
    	// listen point and for sending.
    	TransportInfo info = (outboundProxy != null) ? outboundProxy : transportInfo;

    	// The remote target starts as the initial Request-URI and is replaced by the Contact of
    	// the opening 2xx.
    	remoteTarget = request.getRequestURL();
    	if (!request.hasContact())
    	    setLocalContact(request, info.getCurrentAddressListenPoint(), true);
    	// A missing Contact is built from the From user and the listen point before the
    	// transaction is created, so the created transaction holds the completed request.
    	lastTransaction = initialTransaction = ClientTransaction.create(request, info, this, false, null);

    	setCallbacks(callbacks);
    	if (callbacks instanceof NIDialogPreSendCallback)
    	    setPreSendCallback((NIDialogPreSendCallback)callbacks);

    	// fill client dialog info
    	localCSeq = request.getCSeq().getSequenceNumber(); // may throw SipException
    	localNA = request.getFrom().getNameAddress(); // may throw NPE
    	remoteNA = request.getTo().getNameAddress(); // may throw NPE

    	isOpenAsClient = true;

    	if (start) {
    	    startClientDialog();
    	}

    	return this;
    }

    public static NIDialog createClientDialog(SipRequest request,
	    				      TransportInfo transportInfo,
	    				      NIDialogCallbacks callbacks,
	    				      Object userData,
	    				      boolean start)
	    				      throws SipException
    {
	NIDialog dialog = NIDialog.createDialog();
	// Convenience wrapper: creates a new dialog and fills it as a client, optionally sending at
	// once.
	return dialog.fillClientDialog(request, transportInfo, callbacks, userData, start);
    }

    public NIDialog fillServerDialog(ServerTransaction serverTransaction,
				     NIDialogCallbacks callbacks, Object userData)
				     throws SipException
    {
	// In a server dialog, From holds the remote party and To the local one, the reverse of a
	// client dialog.
	initialTransaction = serverTransaction;
	isOpenAsClient = false;

	setUserData(userData);
	setCallbacks(callbacks);
	if (callbacks instanceof NIDialogPreSendCallback)
	    setPreSendCallback((NIDialogPreSendCallback)callbacks);

	// From here on, the initial transaction reports its transport errors and CANCEL to this
	// dialog.
	serverTransaction.setCallbacks(this);

	SipRequest request = serverTransaction.getInitialRequest();
	// Stores the initial request's number so the next in-dialog request from the peer is expected
	// at this value plus one.
	remoteCSeq = request.getCSeq().getSequenceNumber();
	remoteNA = request.getFrom().getNameAddress();
	localNA = request.getTo().getNameAddress();

	TransportInfo transportInfo = serverTransaction.getInitialRequestTI();
	Transport transport = transportInfo.getCurrentAddressTransport();
	ListenPoint listenPoint = transportInfo.getCurrentAddressListenPoint();
	// Responses will need this listen point to build the local Contact, so its absence is rejected
	// here rather than at send time.
	if (listenPoint == null) {
	    throw new SipException("fillServerDialog: " +
				   transport.name() +
				   " listenPoint isn't set in server transaction ");
	}


	// Without a Contact, the remote target falls back to the From URI.
	Contact contact = request.getContact(true);
	if (contact != null) {
	    updateRemoteTarget(request);
	} else {
	    log.warn("incoming request don't have Contact ! (used header From)" +
		     request);
	    setRemoteTarget(request.getFrom().getNameAddress().getAddress());
	}
	// A provisional id built from the request; sendResponseInOpeningState replaces it with one
	// built from the 2xx. The dialog is not registered with DialogManager until that 2xx.
	dialogId = new DialogId(request, true, false);
	setState(DialogState.OPENING, DialogSubstate.INIT);

	return this;
    }

    public static NIDialog createServerDialog(ServerTransaction serverTransaction,
					     NIDialogCallbacks callbacks,
					     Object userData)
					     throws SipException
    {
	NIDialog dialog = NIDialog.createDialog();
	// Convenience wrapper: creates a new dialog and fills it from the server transaction.
	return dialog.fillServerDialog(serverTransaction, callbacks, userData);
    }

    //////////////////  end fill(create) dialogs  /////////////////////////


    public void setCallbacks(NIDialogCallbacks callbacks) {
	this.callbacks = callbacks;
    }

    public void setPreSendCallback(NIDialogPreSendCallback callback) {
	this.preSendCallback = callback;
    }

    public void setDialogStateChangedCallback(DialogStateChangedCallback dscc) {
    	this.dialogStateChangedCallback = dscc;
    }

    public void setClientAuthenticationCallbacks(ClientAuthenticationCallbacks cac) {
	this.clientAuthenticationCallback = cac;
    }

    public ClientAuthenticationCallbacks getClientAuthenticationCallbacks() {
	return this.clientAuthenticationCallback;
    }

    //////////////////////////////////
    // create and send methods ///////
    //////////////////////////////////

    /**
     * can throw exception if dialog can't
     * construct client transaction at this time.
     * Callback will be called in subsequent thread
     */
    public ClientTransaction createClientTransaction(SipRequest request, boolean startSend, Object userData )
	throws SipException {

	// Fills dialog headers and routing, then adds stored credentials only when the request has
	// neither Authorization nor Proxy-Authorization. The new transaction becomes lastTransaction,
	// so a later refresh clones this request. With startSend false, the caller must pass it to
	// startClientTransaction.
	TransportInfo ti = fillClientTransactionRequest(request);

	// If no Authentication headers were set, add those saved within authPass
	if (!request.hasAuthorization() && !request.hasProxyAuthorization())
	     authPass.useLastAuthentications(request, clientAuthenticationCallback);

	lastTransaction = ClientTransaction.create(request, ti, this, false, userData);

	if (startSend) {
	    startClientTransaction((ClientTransaction)lastTransaction);
	}
	return (ClientTransaction)lastTransaction;
    }

    public void startClientTransaction(ClientTransaction ct) throws SipException {
	// Sends first, then checks whether the request ends the dialog. A final SUBSCRIBE or NOTIFY
	// closes the dialog immediately with SEND_END_REQUEST, so response() later drops its answer
	// because the state is TERMINATED.
	ct.startInitialRequestTransmission();

	SipRequest request = ct.getInitialRequest();
	if (isTerminatedRequest(request)) {
	    if (log.isDebugEnabled()) {
		log.debug("dialog terminated: outgoing terminated request" + request);
	    }
	    doClose(DialogSubstate.SEND_END_REQUEST);
	}
    }

    public TransportInfo fillClientTransactionRequest(SipRequest request) throws SipException {

	// Allowed only in OPEN or OPENING. From/To are rebuilt from the stored name-addresses plus the
	// dialog tags, replacing whatever the request had.
	String method = request.getMethod();
	if (method == null) {
	    throw new SipException("Please set method for the request");
	}
	if (state != DialogState.OPEN &&
            state != DialogState.OPENING) {
	    throw new SipException("Can't fill client transaction request within dialog in state:"  + state.name());
	}

	request.unlock();

    	From from = new From(localNA);
    	To to = new To(remoteNA);
    	if (dialogId == null) throw new SipException("dialogId is not set");
    	if (dialogId.hasLocalTag()) {
    	    from.setTag(dialogId.getLocalTag());
    	}
    	if (dialogId.hasRemoteTag()) {
    	    to.setTag(dialogId.getRemoteTag());
        }
    	request.setFrom(from);
    	request.setTo(to);

    	// Each call raises the counter by one: after 101 the request gets 102. With no counter
    	// yet, the request's own CSeq is used unchanged, or 100 if there is none.
    	if (localCSeq != -1) {
    	    localCSeq += 1;
    	} else {  // get init cseq from user request
    	    CSeq cseq = request.getCSeq();
    	    if (cseq != null) {
    		localCSeq = cseq.getSequenceNumber();
    	    } else {
	        localCSeq = DEFAULT_LOCAL_CSEQ;
	    }
    	}
    	request.setCSeq(new CSeq(localCSeq, method));
    	request.setCallId(getDialogId().getCallId());

    	SipURL sendTo = null;
    	// With no route set, the request goes straight to the remote target, which is both the
    	// Request-URI and the next hop.
    	if (routeSet == null) {
    	    if (remoteTarget == null) {
    		throw new SipException("fillClientTransactionRequest: remoteTarget is null");
    	    }
    	    request.setRequestURL(remoteTarget);
    	    sendTo = remoteTarget;
    	}
    	else if (routeSet[0].getNameAddress().getAddress().hasParameter("lr")) {
    	    request.setRequestURL(remoteTarget);
    	    request.setRoutes(routeSet);
    	    sendTo = routeSet[0].getNameAddress().getAddress();
    	}
    	else {
    	    // Strict routing: the first route becomes both the Request-URI and the next hop, the
    	    // remaining routes follow as Route headers, and the remote target is appended as the
    	    // last Route.
    	    sendTo = SipUtil.stripRouteToRequestURL(routeSet[0]);
    	    request.setRequestURL(sendTo);
    	    request.removeRoutes();
    	    for (int i = 1; i < routeSet.length; ++i) {
    		request.addHeader(routeSet[i], false);
    	    }
            // add remote target to the end of route set (strict route mode)
    	    Route bottomRoute = new Route();
    	    bottomRoute.setNameAddress(new NameAddress(remoteTarget));
    	    request.addHeader(bottomRoute, false);
    	}

    	TransportInfo ti;
    	// The transport is chosen for the computed next hop unless an outbound proxy overrides it.
    	if (outboundProxy == null) {
    	    ti = TransportManager.getTI(sendTo);
    	}
    	else
    	    ti = outboundProxy;

    	// The Contact is added only after the transport is known, so its listen point matches the
    	// one that will send.
    	if (!request.hasContact()) {
    	    setLocalContact(request, ti.getCurrentAddressListenPoint(), true);
    	}
	return ti;
    }


    public void setLocalContact(SipMessage message, ListenPoint listenPoint, boolean useFromToGetUserName) throws SipException {
	// Uses getLocalTarget for the listen point's IP family when it is available. Otherwise it
	// builds a Contact from the listen point and the user part of From (client requests) or To
	// (server responses), and overwrites the message's Contact.
	if (listenPoint == null) {
	    throw new SipException ("ListenPoint did not set");
	}
	Contact localContact = getLocalTarget(listenPoint.isIPv6());

	if (localContact == null) {
	    NameAddress nameAddress;
	    if (useFromToGetUserName) {
		From from = message.getFrom();
		nameAddress = from.getNameAddress();
	    } else {
	        To to = message.getTo();
		nameAddress = to.getNameAddress();
	    }
	    String userName = nameAddress.getAddress().getUserName();
	    localContact = TransportManager.getLocalContact(listenPoint, userName);
	}
	message.unlock();
	message.setContact(localContact);
    }


    public void sendResponse(ServerTransaction st, SipResponse response)
	throws SipException {

	// The state picks the send path, and only OPENING or OPEN may send. After sending, a code of
	// 300 or more closes the dialog, unless it is 401/407 and a client authentication callback is
	// set. 1xx responses leave it OPENING.
	if (state == DialogState.OPENING) {
	    if (log.isDebugEnabled()) {
		log.debug(toString() + " send response " + response.getStatusCode() + " in state OPENING");
	    }
	    sendResponseInOpeningState(st, response);
	} else if (state == DialogState.OPEN) {
	    if (log.isDebugEnabled()) {
		log.debug(toString() + " send response " + response.getStatusCode() + " in state OPEN");
	    }
	    sendNormalResponse(st, response);
	} else {
	    log.error(toString() + " send response " + response.getStatusCode() +
			      "- ignored, dialog in wrong state: " + state.name());
	    throw new SipException
		("try to send response " + response.getStatusCode() +
		     " wrong dialog state:" + state.name());
	}

	if (isTerminatedCode(response.getStatusCode())) {
	    doClose(DialogSubstate.SEND_NON_OK);
	} else if ( response.getCSeq().getMethod().equals("SUBSCRIBE") &&
		   response.isStatusCode2xx() ) {
	    int seconds = getExpires(response);
	    startTimeoutJob(seconds*1000, seconds);
	}
    }

    private void sendResponseInOpeningState(ServerTransaction st, SipResponse response)
	throws SipException {

	if (response.isStatusCode2xx()) {
	    // The To tag of the 2xx becomes the local tag of the dialog id, so it must be present.
	    if (!response.getTo().hasTag()) {
		throw new SipException("response must to have to-tag");
	    }
	    SipRequest initialRequest = st.getInitialRequest();
	    // Record-Route from the request is copied into the 2xx and kept as the route set; the flag
	    // given to createRoutes here is true, while the client side passes false.
	    RecordRoute[] recordRoutes = initialRequest.getRecordRoutes();
	    if (recordRoutes.length > 0) {
		response.unlock();
		response.setRecordRoutes(recordRoutes);
		routeSet = SipUtil.createRoutes(recordRoutes, true);
	    } else {
		routeSet = null;
	    }

	    if (!response.hasContact()) {
		ListenPoint initialRequestListenPoint =
		    st.getInitialRequestTI().getCurrentAddressListenPoint();
		setLocalContact(response, initialRequestListenPoint, false);
	    }

	    // Registration happens before the state becomes OPEN and before sending. If addDialog
	    // returns an existing entry, the exception stops the 2xx from being sent and the dialog
	    // stays OPENING.
	    dialogId = new DialogId(response, false);
	    if (workWithDialogTableEnabled &&
		DialogManager.addDialog(this, dialogId) != null) {
		throw new SipException("setServerDialogEnv: can't add dialog, it's already added:"
				       + this);
	    }
	    setState(DialogState.OPEN, DialogSubstate.SEND_OK);
	}
	// Every response from the opening state goes out here, 2xx or not.
	sendNormalResponse(st, response);
    }

    private void sendNormalResponse(ServerTransaction st,
				    SipResponse response) throws SipException {
	if (log.isDebugEnabled()) {
	    log.debug(st.toString() + "send normal response" + response.getStatusCode());
	}
	// Adds a Contact built from the To user when the response has none, then sends through the
	// given server transaction.
	if (!response.hasContact()) {
	    ListenPoint initialRequestListenPoint =
		st.getInitialRequestTI().getCurrentAddressListenPoint();
	    setLocalContact(response, initialRequestListenPoint, false);
	}
	st.sendResponse(response);
    }
}
