/*
 * Acts as the single central SIP phone object. It holds accounts, sessions, codecs and protocol
 * options, binds SIP listen points, and answers incoming server transactions. init registers it
 * with SipUserAgent for INVITE, OPTIONS, NOTIFY and MESSAGE, and presenceInit adds SUBSCRIBE.
 * incomingTransaction then routes each request by method to a handler that either rejects it with
 * a SIP error or hands it to a Session, PresenceServer, MWI callback or message callback. Outgoing
 * calls go through makeCallImpl, which builds an INVITE, allocates an indexed Session, optionally
 * learns STUN-mapped RTP addresses and wires a client Dialog to that Session. setNetwork has to
 * run first, because makeCall, login and logout refuse to work while both local hosts are null.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.resolver.IpPref;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.TransactionServerInterface;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.message.Accept;
import com.oblezo.sip.stack.message.Allow;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.MinSE;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ReferTo;
import com.oblezo.sip.stack.message.ReferredBy;
import com.oblezo.sip.stack.message.Replaces;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.BeforeSendMessageInterface;
import com.oblezo.sip.stack.transport.TcpTransport;
import com.oblezo.sip.stack.transport.TlsTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.transport.WebSocketTransport;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;
import com.oblezo.stun.agent.STUNClient;
import com.oblezo.stun.agent.STUNClientCallback;
import com.oblezo.stun.message.STUNMessage;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements TransactionServerInterface so the SIP stack can pass server transactions to
 * incomingTransaction. The constructor is private, so the only instance is the one returned by
 * instance().
 */
public class Phone implements TransactionServerInterface {
	static final Logger log = LoggerFactory.getLogger("MiniPhone");

	/**
	 * Written into every INVITE built by buildInvite, and into outgoing messages that lack a
	 * User-Agent once setAddUserAgentToAllMessages has installed its hook.
	 */
	public static String userAgent = "IxlaTor SIP Phone";
	/**
	 * Used as the agent field of most Warning headers that this class attaches to rejection
	 * responses.
	 */
	static String phoneID = "Mv";

	/**
	 * One shared callbacks object that each rejection path installs on its transaction before
	 * sending the error response, so a rejected transaction never carries the callbacks of a
	 * Session.
	 */
	static final ServerInviteTransactionCallbacks sitErrorCallbacks = new SITErrorCallbacks();

	/**
	 * Created eagerly when the class loads, so instance() never returns null and needs no locking.
	 */
	private static Phone phoneInstance = new Phone();

	/**
	 * Makes init idempotent, so repeated calls do not register the transaction servers twice.
	 */
	boolean isInitialized;

	/**
	 * Body types this phone can send for presence. An incoming SUBSCRIBE needs an Accept header
	 * matching one of them, and a 415 response lists all of them.
	 */
	static String[] presenceAccept = new String[] { "application/pidf+xml" };

	GeolocationCallback geolocationCallback;
	IncomingMessageCallback incomingMessageCallback;
	PhoneListener phoneListener;

	Runnable resetNetworkConnection;

	private TransferCallbacks transferCallbacks;

	private PresenceCallbacks presenceCallbacks;
	private MWICallback mwiCallback;

	STUNCallback stunCallback;

	RegisterRedirectCallback registerRedirectCallback;

	/**
	 * Set only by setNetwork. A null field means no listen point exists for that IP family, and
	 * getLocalSipHost and getLocalRtpHost then return null for it.
	 */
	private InetAddress localHost4;
	private InetAddress localHost6;

	/**
	 * The pair recorded by setTransfer. hasTransfer tests only the originator, and clearTransfer
	 * resets both together.
	 */
	private Session transferOriginator;
	private Session transferFinalRecipient;

	/**
	 * Base RTP port, passed as the audio port of the SDP offer placed in OPTIONS responses.
	 */
	protected int rtpFirstPort = 40000;
	protected int rtpPortStep = 4;

	/**
	 * Upper limit on concurrent sessions. allocateSession compares it with the session list size
	 * and scans this many bit positions for a free index.
	 */
	private int maxOpenSessions = 2;

	/**
	 * Bit i is set while some Session holds index i. allocateSession sets bits and freeSession
	 * clears them, so an index is reused only after its session is freed.
	 */
	private BitSet sessionsBitSet = new BitSet(maxOpenSessions);
	/**
	 * Round-robin cursor for allocateSession. It starts at -1 so the first allocation lands on
	 * index 0.
	 */
	private int lastAllocatedIndex = -1;

	/**
	 * Seconds an unanswered incoming call may ring before NoAnswerTimerTask rejects it. A value of
	 * zero or less disables the timer when no no-answer redirect is configured.
	 */
	private int userNoAnswerTimeoutSec = 100;
	boolean isAlwaysCallChangedRTP;
	private boolean supportedReplaces;
	private boolean addToTagInRinging = true;
	private boolean allowInfo;
	private boolean skipCheckCallItself;
	private boolean inactiveHoldMode = true;
	private boolean scheduleResetDialogsAfterNetworkChange;

	private int presenceSubscribeExpires = 900;

	private boolean useNewKeysForEachReinvite = false;

	/**
	 * Maps a lowercased Event name to the server that handles NOTIFY requests for that event.
	 * incomingTransactionNOTIFY also lists its keys in Allow-Events when it rejects an unknown
	 * event.
	 */
	private Map<String, TransactionServerInterface> notifyEventMap = new HashMap<String, TransactionServerInterface>();

	/**
	 * Synchronized lists. Single calls are atomic, but any iteration has to hold the list's own
	 * lock, as getSession, findSession and the account lookups do.
	 */
	private List<Account> accounts = Collections.synchronizedList(new ArrayList<Account>());
	private List<Session> sessions = Collections.synchronizedList(new ArrayList<Session>());

	/**
	 * Codec lists offered and accepted by this phone. checkCommonCodecs and the OPTIONS response
	 * read them directly, so edits take effect on the next request.
	 */
	public List<SupportedCodec> supportedAudioCodecs = Collections.synchronizedList(new ArrayList<SupportedCodec>());
	public List<SupportedCodec> supportedDtmfCodecs = Collections.synchronizedList(new ArrayList<SupportedCodec>());
	public List<SupportedCodec> supportedVideoCodecs = Collections.synchronizedList(new ArrayList<SupportedCodec>());

	public int supportedAudioPTime;
	public boolean ignoreRemotePTime = true;
	private boolean useRedirect;

	/**
	 * RTP profiles put in the media lines of locally built offers. The constructor fills each list
	 * with a single RTP/AVP entry.
	 */
	List<RtpProfile> offerAudioProfiles = new ArrayList<RtpProfile>();
	List<RtpProfile> offerVideoProfiles = new ArrayList<RtpProfile>();

	DefaultSdpCallbacks defaultSdpCallbacks = new DefaultSdpCallbacks();
	/**
	 * Never null when set through setSdpCallbacks, because a null argument falls back to
	 * defaultSdpCallbacks.
	 */
	SdpCallbacks sdpCallbacks = defaultSdpCallbacks;
	/**
	 * Interval in milliseconds, 40000 by default. It is only stored and returned here.
	 */
	long natLiveInterval = 40000;

	/**
	 * Header objects built once in the constructor and reused by addAllow and addSupported for
	 * every message.
	 */
	private Allow[] headersAllowStandard;

	private Allow headerAllowInfo;
	private Allow headerAllowUpdate;
	private Allow headerAllowPRACK;
	private Allow headerAllowRefer;
	private Supported headerSupported100Rel;
	private Supported headerSupportedTimer;
	private Supported headerSupportedReplaces;

	/**
	 * Builds the reusable Allow and Supported headers and the default offer profiles. If any
	 * header constructor throws, the error is only logged, and the remaining fields keep whatever
	 * had been assigned before the failure.
	 */
	private Phone() {
		try {
			headersAllowStandard = new Allow[] { new Allow("INVITE"), new Allow("ACK"), new Allow("CANCEL"), new Allow("OPTIONS"),
					new Allow("BYE"), new Allow("SUBSCRIBE"), new Allow("NOTIFY"), new Allow("MESSAGE") };

			headerAllowInfo = new Allow("INFO");
			headerAllowUpdate = new Allow("UPDATE");
			headerAllowPRACK = new Allow("PRACK");
			headerAllowRefer = new Allow("REFER");

			headerSupported100Rel = new Supported("100rel");

			headerSupportedTimer = new Supported("timer");
			headerSupportedReplaces = new Supported("replaces");

			offerAudioProfiles.add(new RtpProfile("audio", "RTP/AVP"));
			offerVideoProfiles.add(new RtpProfile("video", "RTP/AVP"));

		} catch (Exception e) {
			log.error("Can't initialize list of allow, supported", e);
		}
	}

	/**
	 * Only raises a flag. isScheduledResetDialogAfterNetworkChange reports it and
	 * clearScheduledResetDialogsAfterNetworkChange lowers it; nothing in this class acts on it
	 * directly.
	 */
	public void scheduleResetDialogsAfterNetworkChange() {
		scheduleResetDialogsAfterNetworkChange = true;
	}

	void clearScheduledResetDialogsAfterNetworkChange() {
		scheduleResetDialogsAfterNetworkChange = false;
	}

	public boolean isScheduledResetDialogAfterNetworkChange() {
		return scheduleResetDialogsAfterNetworkChange;
	}

	/**
	 * default is false. If true, Phone skip check call itself at incoming INVITE
	 * 
	 * @param skipCheckCallItself
	 */
	public void setSkipCheckCallItself(boolean skipCheckCallItself) {
		this.skipCheckCallItself = skipCheckCallItself;
	}

	public static void setPhoneID(String id) {
		phoneID = id;
	}

	public static void setUserAgent(String ua) {
		userAgent = ua;
	}

	public List<RtpProfile> getOfferAudioProfiles() {
		return offerAudioProfiles;
	}

	public List<RtpProfile> getOfferVideoProfiles() {
		return offerVideoProfiles;
	}

	public void setOfferAudioProfiles(List<RtpProfile> ap) {
		this.offerAudioProfiles = ap;
	}

	public void setOfferVideoProfiles(List<RtpProfile> vp) {
		this.offerVideoProfiles = vp;
	}

	public List<RtpProfile> getPreferredAudioProfiles() {
		return OfferAnswerUtil.getPreferredAudioProfiles();
	}

	public List<RtpProfile> getPreferredVideoProfiles() {
		return OfferAnswerUtil.getPreferredVideoProfiles();
	}

	public void setPreferredAudioProfiles(List<RtpProfile> ap) {
		OfferAnswerUtil.setPreferredAudioProfiles(ap);
	}

	public void setPreferredVideoProfiles(List<RtpProfile> vp) {
		OfferAnswerUtil.setPreferredVideoProfiles(vp);
	}

	public void setZeroPortHold(boolean set) {
		OfferAnswerUtil.setZeroPortHold(set);
	}

	public void setGeolocationCallback(GeolocationCallback geolocationCallback) {
		this.geolocationCallback = geolocationCallback;
	}

	public GeolocationCallback getGeolocationCallback() {
		return geolocationCallback;
	}

	public void setIncomingMessageCallback(IncomingMessageCallback imc) {
		this.incomingMessageCallback = imc;
	}

	public IncomingMessageCallback getIncomingMessageCallback() {
		return incomingMessageCallback;
	}

	public void setNatLiveInterval(long deltaTimeMs) {
		natLiveInterval = deltaTimeMs;
	}

	public long getNatLiveInterval() {
		return natLiveInterval;
	}

	public void setInactiveHoldMode(boolean inactiveHoldMode) {
		this.inactiveHoldMode = inactiveHoldMode;
	}

	public boolean isInactiveHoldMode() {
		return inactiveHoldMode;
	}

	public TransferCallbacks getTransferCallbacks() {
		return transferCallbacks;
	}

	public boolean hasTransferCallbacks() {
		return transferCallbacks != null;
	}

	public void setTransferCallbacks(TransferCallbacks transferCallbacks) {
		this.transferCallbacks = transferCallbacks;
	}

	public PresenceCallbacks getPresenceCallbacks() {
		return presenceCallbacks;
	}

	public void setRtpFirstPort(int port) {
		this.rtpFirstPort = port;
	}

	public void setRtpPortStep(int step) {
		this.rtpPortStep = step;
	}

	public void setUseNewKeysForEachReinvite(boolean set) {
		useNewKeysForEachReinvite = set;
	}

	public boolean getUseNewKeysForEachReinvite() {
		return useNewKeysForEachReinvite;
	}

	public Session getTransferOriginator() {
		return transferOriginator;
	}

	public Session getTransferFinalRecipient() {
		return transferFinalRecipient;
	}

	public void clearTransfer() {
		transferOriginator = null;
		transferFinalRecipient = null;
	}

	public boolean hasTransfer() {
		return transferOriginator != null;
	}

	/**
	 * Both sessions must be non-null, because their indexes are logged before the fields are
	 * assigned.
	 */
	public void setTransfer(Session originator, Session finalRecipient) {
		log.debug("setTransfer() originator=" + originator.getIndex() + " finalRecipient=" + finalRecipient.getIndex());
		transferOriginator = originator;
		transferFinalRecipient = finalRecipient;
	}

	public boolean isAlwaysCallChangedRTP() {
		return isAlwaysCallChangedRTP;
	}

	/**
	 * default value is false.
	 * 
	 * @param set
	 */
	public void setAlwaysCallChangedRTP(boolean set) {
		isAlwaysCallChangedRTP = set;
	}

	public void setSdpCallbacks(SdpCallbacks callbacks) {
		// A null argument restores the built-in default, so readers of sdpCallbacks never see
		// null.
		this.sdpCallbacks = callbacks == null ? defaultSdpCallbacks : callbacks;
	}

	public static SdpCallbacks getSdpCallbacks() {
		return Phone.instance().sdpCallbacks;
	}

	public void setSTUNCallback(STUNCallback stunCallback) {
		this.stunCallback = stunCallback;
	}

	public STUNCallback getSTUNCallback() {
		return stunCallback;
	}

	public void setResetNetworkConnection(Runnable runnable) {
		resetNetworkConnection = runnable;
	}

	public void setRegisterRedirectCallback(RegisterRedirectCallback registerRedirectCallback) {
		this.registerRedirectCallback = registerRedirectCallback;
	}

	/**
	 * Creates a new, empty index bitset sized to the new maximum, alongside the new limit.
	 */
	public void setMaxOpenSessions(int max) {
		maxOpenSessions = max;
		sessionsBitSet = new BitSet(maxOpenSessions);
	}

	public static String getUserAgent() {
		return userAgent;
	}

	/**
	 * Installs a process-wide hook in TransportManager that runs before each message is sent. A
	 * message that already has a User-Agent is left alone. Any failure is logged and swallowed, so
	 * the send itself goes ahead.
	 */
	public static void setAddUserAgentToAllMessages() {
		TransportManager.setBeforeSend(new BeforeSendMessageInterface() {
			@Override
			public void beforeSendMessage(SipMessage message, TransportInfo ti, int flags) {
				try {
					if (message.hasUserAgent()) {
						return;
					}
					// The message has to be unlocked before it can be changed again at this late
					// stage of sending.
					message.unlock();
					message.setUserAgent(getUserAgent());
				} catch (Throwable e) {
					log.error("cannot set User-Agent", e);
				}
			}
		});
	}

	public void setAddToTagInRinging(boolean set) {
		this.addToTagInRinging = set;
	}

	public boolean isAddToTagInRinging() {
		return addToTagInRinging;
	}

	public static Phone instance() {
		return phoneInstance;
	}

	/**
	 * The key is lowercased, and incomingTransactionNOTIFY lowercases the incoming Event name as
	 * well, so matching ignores case; "Dialog" and "dialog" register the same slot.
	 */
	public void setNotifyEventServer(String eventName, TransactionServerInterface server) {
		String s = eventName.toLowerCase();
		notifyEventMap.put(s.toLowerCase(), server);
	}

	public void removeNotifyEventServer(String eventName) {
		notifyEventMap.remove(eventName.toLowerCase());
	}

	public void clearSupportedAudioCodecs() {
		supportedAudioCodecs.clear();
	}

	public void clearSupportedDtmfCodecs() {
		supportedDtmfCodecs.clear();
	}

	public void clearSupportedVideoCodecs() {
		supportedVideoCodecs.clear();
	}

	public void addSupportedAudioCodec(SupportedCodec sc) {
		supportedAudioCodecs.add(sc);
	}

	public void addSupportedDtmfCodec(SupportedCodec sc) {
		supportedDtmfCodecs.add(sc);
	}

	public void addSupportedVideoCodec(SupportedCodec sc) {
		supportedVideoCodecs.add(sc);
	}

	public void setSupportedAudioPTime(int ptime) {
		this.supportedAudioPTime = ptime;
	}

	public int getSupportedAudioPTime() {
		return this.supportedAudioPTime;
	}

	public void setIgnoreRemotePTime(boolean set) {
		this.ignoreRemotePTime = set;
	}

	public boolean isIgnoreRemotePTime() {
		return this.ignoreRemotePTime;
	}

	public void setPhoneListener(PhoneListener phoneListener) {
		this.phoneListener = phoneListener;
	}

	/**
	 * Both this and getLocalRtpHost return the address picked by setNetwork for the requested
	 * family, or null when that family has no listen point.
	 */
	public InetAddress getLocalSipHost(boolean ipv6) {
		return ipv6 ? localHost6 : localHost4;
	}

	public InetAddress getLocalRtpHost(boolean ipv6) {
		return ipv6 ? localHost6 : localHost4;
	}

	/**
	 * Each account's login starts on its own new thread, so this returns at once and the logins
	 * run in parallel.
	 */
	public void accountsLogin() {
		for (Account acc : accounts) {
			accountLogin(acc);
		}
	}

	public synchronized void clearAccounts() {
		accounts.clear();
	}

	/**
	 * Read-only views over the live lists. They reflect later changes and share the backing list's
	 * lock requirements for iteration.
	 */
	public List<Account> getAccounts() {
		return Collections.unmodifiableList(accounts);
	}

	public List<Session> getSessions() {
		return Collections.unmodifiableList(sessions);
	}

	/**
	 * Looks up the session named by a Replaces header, using its Call-ID, from-tag and to-tag with
	 * the same matching rules as the three-string overload.
	 */
	public Session findSession(Replaces replaces) {
		return findSession(replaces.getCallId(), replaces.getFromTag(), replaces.getToTag());
	}

	/**
	 * Linear scan by session index under the list lock. It returns null when no session currently
	 * holds that index.
	 */
	public Session getSession(int sessionIndex) {
		Session found = null;
		synchronized (sessions) {
			for (Session s : sessions) {
				if (s.getIndex() == sessionIndex) {
					found = s;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * A session matches when its dialog's Call-ID equals callId, the from-tag matches unless null,
	 * and the to-tag matches unless null. Sessions without a dialog are skipped, and the first
	 * match in list order wins.
	 */
	public Session findSession(String callId, String fromTag, String toTag) {
		// The literal tag "0" is treated like an absent tag, so it matches any dialog tag. For
		// example, ("abc", "0", "xyz") matches a dialog with Call-ID abc and to-tag xyz whatever
		// its from-tag is.
		if ("0".equals(fromTag)) {
			fromTag = null;
		}
		if ("0".equals(toTag)) {
			toTag = null;
		}
		synchronized (sessions) {
			for (Session session : sessions) {
				Dialog dialog = session.getDialog();
				if (dialog == null)
					continue;

				DialogId did = dialog.getDialogId();

				String dCallId = did.getCallId();
				String dToTag;
				// Maps the dialog's local and remote tags onto From and To. When the local tag is
				// the To tag, this side answered the call and the remote tag is the From tag;
				// otherwise it is the other way round.
				if (did.localTagIsToTag()) {
					dToTag = did.getRawLocalTag();
				} else {
					dToTag = did.getRemoteTag();
				}
				String dFromTag;
				if (did.localTagIsToTag()) {
					dFromTag = did.getRemoteTag();
				} else {
					dFromTag = did.getRawLocalTag();
				}
				if (!callId.equals(dCallId)) {
					continue;
				}
				if (fromTag != null && !fromTag.equals(dFromTag)) {
					log.debug("findSession: call-id: " + callId + " is matched, from-tag are differents: search="
							+ fromTag + " dialog=" + dFromTag);
					continue;
				}
				// A null search to-tag accepts the dialog as soon as Call-ID and from-tag agree,
				// so early matches are possible before the dialog has a to-tag.
				if (toTag == null || toTag.equals(dToTag)) {
					return session;
				}
				log.debug("findSession: call-id: " + callId + " is matched, to-tag are differents: search=" + toTag
						+ " dialog=" + dToTag);
			}
		}
		return null;
	}

	/**
	 * Runs on a worker thread and blocks for up to timeoutMs while registration completes.
	 * Accounts that don't use proxy registration get state 0 and no registration client.
	 */
	private void blockingAccountLogin(Account account, int timeoutMs) {
		if (!account.isUseProxyRegistration()) {
			account.setState(0);
		} else {
			RegistrationClient registrationClient = account.getRegistrationClient();

			// An open client is reused, but its refresh and UDP keep-alive timers are cancelled
			// first so that login() can restart them without leaving duplicates behind.
			if (registrationClient != null && !registrationClient.isClosed()) {
				log.debug("Use previous registration client");
				registrationClient.cancelRegistrationTimerTask();
				registrationClient.cancelUdpKeepAliveTimerTask();
			} else {
				log.debug("Create new registration client for account=" + account);
				try {
					registrationClient = new RegistrationClient(account);
					account.setRegistrationClient(registrationClient);
				} catch (Throwable e) {
					log.error("Can't create registration client for account " + account, e);
				}
			}
			if (registrationClient != null) {
				log.debug("begin login for account=" + account);
				registrationClient.login();
				log.debug("after login");
				// Blocks this worker thread only; the caller of accountLogin has already returned.
				registrationClient.waitLoginDone(timeoutMs);
				log.debug("end of waitLoginDone for account=" + account);
			} else {
				log.debug("still no registation client !!!");
			}
		}
	}

	/**
	 * Starts blockingAccountLogin on a new thread with a 32000 ms wait. Exceptions from the login
	 * are logged on that thread and never reach the caller.
	 */
	public void accountLogin(Account account) {
		log.debug("login: account:" + account);
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					blockingAccountLogin(account, 32000);
				} catch (Exception e) {
					log.error("startAccountLogin", e);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	public void accountsLogout() {
		for (Account acc : accounts) {
			accountLogout(acc, true);
		}
	}

	/**
	 * Runs on a new thread. The registration client is asked to log out only when the account
	 * state is 1 and a client exists, but the client reference is detached from the account in
	 * every case that reaches it without an exception.
	 */
	public void accountLogout(final Account account, boolean quick) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					RegistrationClient registrationClient = account.getRegistrationClient();
					if (account.getState() == 1 && registrationClient != null) {
						registrationClient.logout(quick);
					}
					account.setRegistrationClient(null);
				} catch (Exception e) {
					log.error("startAccountLogout", e);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Like the quick logout, but the worker waits up to timeoutMs for the logout to finish and
	 * then runs done before it detaches the registration client. done also runs when no logout was
	 * needed.
	 */
	public void accountLogout(final Account account, final int timeoutMs, final Runnable done) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					log.debug("accountLogout with timeout and callback" + account.toString());
					RegistrationClient registrationClient = account.getRegistrationClient();
					if (account.getState() == 1 && registrationClient != null) {
						// Holds the client's monitor across logout and the wait, so other code
						// locking the same client cannot interleave with this sequence.
						synchronized (registrationClient) {
							registrationClient.logout(false);
							registrationClient.waitLoginDone(timeoutMs);
						}
					}
					done.run();
					account.setRegistrationClient(null);
				} catch (Exception e) {
					log.error("startAccountLogout", e);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	public static void updateAccount(String userName, String userId, String password, String displayName,
			String proxyDomain, boolean ipv6, Transport transport, String proxyDomainForResolving, int proxyPort)
			throws SipException {
		updateAccount(userName, userId, password, displayName, proxyDomain, transport, proxyDomainForResolving,
				proxyPort, false);
	}

	/**
	 * Builds a SIP proxy URI and delegates. For example, host proxy.example.org, port 5080 and
	 * Transport.TCP give "sip:proxy.example.org:5080;transport=TCP". A port of zero or less omits
	 * the port, and a null transport omits the parameter.
	 */
	public static void updateAccount(String userName, String userId, String password, String displayName,
			String proxyDomain, Transport transport, String proxyDomainForResolving, int proxyPort,
			boolean outboundProxy) throws SipException {
		StringBuilder sb = new StringBuilder(128);

		sb.append("sip:");
		sb.append(proxyDomainForResolving);

		if (proxyPort > 0) {
			sb.append(":");
			sb.append(proxyPort);
		}

		if (transport != null) {
			sb.append(";");
			sb.append("transport=");
			sb.append(transport.name());
		}

		String proxyAddress = sb.toString();

		updateAccount(userName, userId, password, displayName, proxyDomain, proxyAddress, outboundProxy);
	}

	/**
	 * Creates an account with one security triad (empty first field, userId, password) and makes
	 * it the only account.
	 */
	public static void updateAccount(String userName, String userId, String password, String displayName,
			String proxyDomain, String proxyAddress, boolean outboundProxy) throws SipException {
		Account account = new Account(userName, displayName, proxyDomain, proxyAddress);
		SecurityTriad securityTriad = new SecurityTriad("", userId, password);
		account.addSecurityTriad(securityTriad);
		account.setUseOutboundProxy(outboundProxy);

		updateAccount(account);
	}

	/**
	 * Replaces the whole account list with the one given account. The registration clients of the
	 * removed accounts are detached first, all under the list lock.
	 */
	public static void updateAccount(Account account) {
		List<Account> accounts = phoneInstance.accounts;

		synchronized (accounts) {
			if (accounts.isEmpty() == false) {
				for (Account existingAccount : accounts) {
					existingAccount.setRegistrationClient(null);
				}
				accounts.clear();
			}

			accounts.add(account);
		}
	}

	public static void addAccount(String userName, String userId, String password, String displayName,
			String proxyDomain, boolean ipv6, Transport transport, String proxyDomainForResolving, int proxyPort)
			throws SipException {
		addAccount(userName, userId, password, displayName, proxyDomain, ipv6, transport, proxyDomainForResolving,
				proxyPort, false);
	}

	public static void addAccount(String userName, String userId, String password, String displayName,
			String proxyDomain, boolean ipv6, Transport transport, String proxyDomainForResolving, int proxyPort,
			boolean outboundProxy) throws SipException {
		StringBuilder sb = new StringBuilder(128);
		sb.append("sip:");
		sb.append(proxyDomainForResolving);

		if (proxyPort > 0) {
			sb.append(":");
			sb.append(proxyPort);
		}

		if (transport != null) {
			sb.append(";");
			sb.append("transport=");
			sb.append(transport.name());
		}
		String proxyAddress = sb.toString();

		addAccount(userName, userId, password, displayName, proxyDomain, ipv6, proxyAddress, outboundProxy);
	}

	public static void addAccount(String userName, String userId, String password, String displayName,
			String proxyDomain, boolean ipv6, String proxyAddress, boolean outboundProxy) throws SipException {
		Account account = new Account(userName, displayName, proxyDomain, proxyAddress);
		SecurityTriad securityTriad = new SecurityTriad("", userId, password);
		account.addSecurityTriad(securityTriad);
		account.setUseOutboundProxy(outboundProxy);

		addAccount(account);
	}

	/**
	 * Duplicates are decided by Account.equals through contains; an equal account already present
	 * is kept and the new one is dropped.
	 */
	public static void addAccount(Account account) throws SipException {
		List<Account> accounts = phoneInstance.accounts;
		if (!accounts.contains(account)) {
			accounts.add(account);
		}
	}

	/**
	 * Builds the same proxy URI as updateAccount and addAccount but only returns the Account; it
	 * is not added to the phone's list.
	 */
	public static Account createAccount(String userName, String userId, String password, String displayName,
			String proxyDomain, boolean ipv6, Transport transport, String proxyDomainForResolving, int proxyPort,
			boolean outboundProxy) throws SipException {
		StringBuilder sb = new StringBuilder(128);
		sb.append("sip:");
		sb.append(proxyDomainForResolving);

		if (proxyPort > 0) {
			sb.append(":");
			sb.append(proxyPort);
		}

		if (transport != null) {
			sb.append(";");
			sb.append("transport=");
			sb.append(transport.name());
		}
		String proxyAddress = sb.toString();

		return createAccount(userName, userId, password, displayName, proxyDomain, ipv6, proxyAddress, outboundProxy);
	}

	public static Account createAccount(String userName, String userId, String password, String displayName,
			String proxyDomain, boolean ipv6, String proxyAddress, boolean outboundProxy) throws SipException {
		Account account = new Account(userName, displayName, proxyDomain, proxyAddress);

		SecurityTriad securityTriad = new SecurityTriad("", userId, password);
		account.addSecurityTriad(securityTriad);
		account.setUseOutboundProxy(outboundProxy);

		return account;
	}

	public void removeAccount(Account account) {
		accounts.remove(account);
	}

	/**
	 * Adds the standard eight Allow methods, then INFO, UPDATE and REFER when enabled. REFER
	 * depends on transfer callbacks being set, so peers are offered transfer only when this phone
	 * can handle it.
	 */
	public void addAllow(SipMessage msg) throws SipException {
		msg.addHeaders(headersAllowStandard, false);

		if (allowInfo) {
			msg.addHeader(headerAllowInfo, false);
		}
		if (getAllowUpdate()) {
			msg.addHeader(headerAllowUpdate, false);
		}
		if (hasTransferCallbacks()) {
			msg.addHeader(headerAllowRefer, false); // always add only if can
			// transfer object
		}
	}

	// Allow : UPDATE
	public boolean getAllowUpdate() {
		return Dialog.getDefaultAllowUpdate();
	}

	/**
	 * When 100rel is supported, an Allow: PRACK header is added next to Supported: 100rel, because
	 * reliable provisional responses are acknowledged with PRACK.
	 */
	public void addSupported(SipMessage msg) throws SipException {
		if (getSupportedSessionTimer()) {
			msg.addHeader(headerSupportedTimer, false);
		}
		if (getSupported100Rel()) {
			msg.addHeader(headerSupported100Rel, false);
			msg.addHeader(headerAllowPRACK, false);
		}
		if (supportedReplaces) {
			msg.addHeader(headerSupportedReplaces, false);
		}
	}

	public boolean getSupportedSessionTimer() {
		return Dialog.getDefaultSupportedSessionTimer();
	}

	public boolean getSupported100Rel() {
		return Dialog.getDefaultSupported100Rel();
	}

	public boolean getClientUseRefresherParameterUAC() {
		return Dialog.getDefaultClientUseRefresherUAC();
	}

	public boolean getForceUseMinSE() {
		return Dialog.getDefaultClientUseMinSE();
	}

	/**
	 * Reads back the flag set by setModeSessionTimer, which stores a preferred Session-Expires of
	 * 0 when forcing is off.
	 */
	public boolean getForceUseSE() {
		return Dialog.getDefaultPreferredSessionExpires() != 0;
	}

	public int getMinSE() {
		return Dialog.getDefaultSupportedMinSE();
	}

	public boolean getModeRedirectByResponse() {
		return this.useRedirect;
	}

	public int getSE() {
		return Dialog.getDefaultPreferredSessionExpires();
	}

	public boolean getServerPreferRefresherParameterUAS() {
		return Dialog.getDefaultServerPreferRefresherUAS();
	}

	/**
	 * Makes every account forget its cached proxy transport and its mapped SIP address, so both
	 * are worked out again on next use.
	 */
	public synchronized void resetAccountsProxyTI() {
		for (Account account : accounts) {
			account.resetProxyTI();
			account.setMappedSipAddress(null);
		}
	}

	/**
	 * Detaches every account's registration client and sets its state to 0 without sending any
	 * logout.
	 */
	public synchronized void closeAccountsRegistrationClients() {
		for (Account account : accounts) {
			account.setRegistrationClient(null);
			account.setState(0);
		}
	}

	@Override
	public void incomingTransaction(ServerTransaction transaction) {
		String method = transaction.getInitialRequest().getMethod();

		try {
			if ("INVITE".equals(method)) {
				incomingTransactionINVITE((ServerInviteTransaction) transaction);
			} else if ("OPTIONS".equals(method)) {
				incomingTransactionOPTIONS(transaction);
			} else if ("NOTIFY".equals(method)) {
				incomingTransactionNOTIFY(transaction);
			} else if ("SUBSCRIBE".equals(method)) {
				incomingTransactionSUBSCRIBE(transaction);
			} else if ("REGISTER".equals(method)) {
				incomingTransactionREGISTER(transaction);
			} else if ("MESSAGE".equals(method)) {
				incomingTransactionMESSAGE(transaction);
			}
		} catch (SipException e) {
			log.error("incomingTransaction()", e);
		}
	}

	/**
	 * Accepts presence subscriptions only. Each failed check answers with a specific error and
	 * stops. On success a PresenceServer sends the SUBSCRIBE response and the first NOTIFY, and is
	 * stored per watcher unless the request already ends the subscription.
	 */
	public void incomingTransactionSUBSCRIBE(ServerTransaction st) throws SipException {
		// Error callbacks are installed first so every early rejection below inherits them; a
		// PresenceServer may take over the transaction later.
		st.setCallbacks(sitErrorCallbacks);

		SipRequest subscribe = st.getInitialRequest();

		Event event = subscribe.getEvent(true);
		String eventName;
		if (event != null) {
			eventName = event.getEventType();
		} else {
			eventName = "";
		}

		// The event name is compared without case. A missing Event header yields an empty name and
		// so also gets 489 with Allow-Events: presence.
		if (!"presence".equalsIgnoreCase(eventName)) {
			SipResponse response = SipUtil.createResponse(subscribe, 489, "Bad event", null);
			response.setHeader(new SipHeader("Allow-Events", "presence"));
			st.sendResponse(response);
			log.warn("incoming SUBSCRIBE has unknown event: " + eventName);
			return;
		}

		// A subscription needs a Contact to send NOTIFY requests to, so its absence is answered
		// with 406 and a Warning coded 377.
		Contact contact = subscribe.getContact(true);
		if (contact == null) {
			SipResponse noContact = SipUtil.createResponse(subscribe, 406, "Not acceptable", null);
			noContact.setWarning(new Warning(377, phoneID, "missed Contact header"));
			st.sendResponse(noContact);
			log.warn("incoming SUBSCRIBE without contact");
			return;
		}

		// Succeeds if any Accept value equals one of presenceAccept without case; the break leaves
		// only the inner loop, which is enough once the flag is set.
		boolean hasCommonContentType = false;
		Accept[] subsAccept = subscribe.getAccepts();
		for (String s : presenceAccept) {
			for (Accept a : subsAccept) {
				if (s.equalsIgnoreCase(a.getBody())) {
					hasCommonContentType = true;
					break;
				}
			}
		}

		if (!hasCommonContentType) {
			SipResponse badMedia = SipUtil.createResponse(subscribe, 415, "Unsupported Media Type", null);
			for (String s : presenceAccept) {
				badMedia.addHeader(new Accept(s), false);
			}
			st.sendResponse(badMedia);
			log.warn("incoming SUBSCRIBE - unsupported media type");
			return;
		}

		Account account = getAccount(st);
		if (account == null) {
			SipResponse response404 = SipUtil.createResponse(subscribe, 404, "User Not Found", null);
			st.sendResponse(response404);
			log.warn("incoming SUBSCRIBE with unknown user name");
			return;
		}

		// Builds the watcher key as user@host, adding :port unless the From port is 5060, the
		// standard SIP port. For example, From sip:user@host:5062 gives "user@host:5062".
		SipURL fromURL = st.getInitialRequest().getFrom().getNameAddress().getAddress();
		String userId = fromURL.getUserName() + "@" + fromURL.getHost();
		if (fromURL.getPort() != 5060) {
			userId += ":" + fromURL.getPort();
		}

		PresenceServer ps;
		try {
			// The PresenceServer answers the SUBSCRIBE before the callbacks are consulted. If
			// construction or the response fails, the request is dropped after logging.
			ps = new PresenceServer(account, userId, st);
			ps.sendSubscribeResponse(st);
		} catch (SipException e) {
			log.error("cannot create presence server", e);
			return;
		}

		// Without presence callbacks the subscription is answered but gets no NOTIFY and is not
		// stored.
		if (presenceCallbacks == null) {
			return;
		}
		// A refusal from the application is delivered as a NOTIFY with a closed status on this
		// server, which is then not stored.
		if (!presenceCallbacks.serverSubscriptionAdded(account, userId)) {
			log.debug("not agreeded to incoming SUBSCRIBE " + userId);
			ps.notify(new PresenceStatus(PresenceStatus.PresenceValue.closed), true);
			return;
		}

		// A SUBSCRIBE that terminates the subscription is a one-shot fetch: it gets one NOTIFY and
		// is not kept in account.presenceServers.
		boolean isTerminated = NIDialog.isTerminatedSubscribe(subscribe);
		if (isTerminated == false) {
			log.debug("added new presence server, userId=" + userId);
			PresenceServer prevPS;
			synchronized (account.presenceServers) {
				// put returns any server already stored for the same watcher. That older server is
				// closed so only one stays active per userId.
				prevPS = account.presenceServers.put(userId, ps);
			}
			if (prevPS != null) {
				log.error("close previous presence server");
				prevPS.close();
			}
		} else {
			log.debug("is fetch SUBSCRIBE, answer and forget, userId=" + userId);
		}
		log.debug("send notify - 1st response after subscription, terminated=" + isTerminated);
		ps.notify(isTerminated);
	}

	/**
	 * Runs a fixed order of checks on a new INVITE: session-timer 422, unknown account 404, To tag
	 * 481, SDP 488/406, registration 410, unconditional redirect 302, loop 482, missing listener
	 * 500, unknown Replaces 481, no free session 486. Only an INVITE passing all of them gets a
	 * Session and server Dialog, an optional no-answer timer and a phoneListener.incomingSession
	 * call.
	 */
	public void incomingTransactionINVITE(ServerInviteTransaction sit) throws SipException {
		SipRequest invite = sit.getInitialRequest();
		if (log.isTraceEnabled()) {
			log.trace("incoming transaction INVITE:\n" + invite);
		} else if (log.isDebugEnabled()) {
			log.debug("incoming transaction INVITE");
		}

		// With session timers enabled, a Session-Expires below the configured minimum is refused
		// with 422 carrying Min-SE, so the caller can retry with a larger interval.
		if (getSupportedSessionTimer() && invite.hasSessionExpires()) {
			int seconds = invite.getSessionExpires().getSessionExpires();
			if (seconds < Dialog.getDefaultSupportedMinSE()) {
				SipResponse response422 = SipUtil.createResponse(invite, 422, "Session Interval Too Small", null);

				response422.setMinSE(new MinSE(Dialog.getDefaultSupportedMinSE()));
				sit.setCallbacks(sitErrorCallbacks);
				sit.sendResponse(response422);

				return;
			}
		}

		Account account = getAccount(sit);

		if (account == null) {
			SipResponse response404 = SipUtil.createResponse(invite, 404, "User Not Found", null);
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response404);
			return;
		}

		// A new INVITE that already carries a To tag refers to a dialog this handler does not own,
		// so it is answered with 481.
		if (invite.getTo().hasTag()) {
			SipResponse response481 = SipUtil.createResponse(invite, 481, "Call/Transaction Does Not Exist", null);
			sit.setCallbacks(sitErrorCallbacks);
			response481.setWarning(new Warning(399, phoneID, "initial INVITE with to-tag"));
			sit.sendResponse(response481);
			return;
		}

		try {
			boolean isIPv6 = sit.getInitialRequestTI().isCurrentAddressIPv6();
			// Only four results are rejected below. SDP_CHECK_INVITE_WITHOUT_SDP and
			// SDP_CHECK_EXIST_COMMON_CODEC both fall through, so an INVITE with no SDP body is
			// accepted.
			int checkCodecs = checkCommonCodecs(invite, account, isIPv6);

			if (checkCodecs == Phone.SDP_CHECK_NO_COMMON_CODEC) {
				SipResponse response488 = SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
				response488.setWarning(new Warning(399, phoneID, "No common media formats"));
				sit.setCallbacks(sitErrorCallbacks);
				sit.sendResponse(response488);
				return;
			}
			if (checkCodecs == Phone.SDP_CHECK_GET_CONTENT_ERROR) {
				SipResponse response488 = SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
				response488.setWarning(new Warning(399, phoneID, "Multipart body parse error"));
				sit.setCallbacks(sitErrorCallbacks);
				sit.sendResponse(response488);
				return;
			}
			if (checkCodecs == Phone.SDP_CHECK_CALL_ITSELF) {
				SipResponse response488 = SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
				response488.setWarning(new Warning(399, phoneID, "You cannot call yourself"));
				sit.setCallbacks(sitErrorCallbacks);
				sit.sendResponse(response488);
				return;
			}
			if (checkCodecs == Phone.SDP_CHECK_IP_VERSION_MISMATCH) {
				SipResponse response488 = SipUtil.createResponse(invite, 488, "Not Acceptable Here", null);
				response488.setWarning(new Warning(399, phoneID, "SDP IPv4/IPv6 mismatch"));
				sit.setCallbacks(sitErrorCallbacks);
				sit.sendResponse(response488);
				return;
			}
		} catch (SDPException e) {
			SipResponse response406 = SipUtil.createResponse(invite, 406, "Not acceptable", null);
			response406.setWarning(new Warning(399, phoneID, "SDP parsing error"));
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response406);
			return;
		}

		// A proxy-registered account in state 0 declines calls with 410 unless it is set to accept
		// calls while unregistered.
		if (account.isUseProxyRegistration() && account.getState() == 0
				&& !account.isAcceptCallIfNotRegistered()) {

			SipResponse response410 = SipUtil.createResponse(invite, 410, "Gone", null);
			response410.setWarning(new Warning(399, phoneID, "waiting proxy registration"));
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response410);
			return;
		}

		// An unconditional forward target is sent back in a 302 Contact, with a Diversion header
		// naming the original Request-URI and the reason "unconditional"; no session is allocated.
		if (account.getCallRedirectionUnconditional() != null) {
			SipResponse response302 = SipUtil.createResponse(invite, 302, "Moved Temporarily", null);

			String address = account.getCallRedirectionUnconditional();
			NameAddress contactNA = MiniphoneUtils.getCallAddressNA(address, account);
			Contact contact = new Contact(contactNA);
			response302.setContact(contact);

			Diversion diversion = new Diversion(invite.getRequestURL(), "unconditional");
			response302.addHeader(diversion, true);

			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response302);

			return;
		}

		// Checked after the cheaper header checks, since it scans the global transaction and
		// dialog tables under their locks.
		if (isLoopDetected(sit)) {
			SipResponse response482 = SipUtil.createResponse(invite, 482, "Loop detected", null);
			response482.setWarning(new Warning(399, "MVPhone", "proxy call phone multiply times for the same call"));
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response482);

			return;
		}

		if (phoneListener == null) {
			log.error("Can't accept incoming call because not set IncomingSessionListener");

			SipResponse response500 = SipUtil.createResponse(invite, 500, "Server Internal Error", null);
			response500.setWarning(
					new Warning(399, "ObleZo Miniphone 2.0", "Not set IncomingSessionListener"));
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response500);

			return;
		}

		Session replacesSession = null;
		// An INVITE with Replaces must name an existing local session; that session is handed to
		// the listener next to the new one.
		if (invite.hasReplaces()) {
			Replaces replaces = invite.getReplaces();

			replacesSession = findSession(replaces);
			if (replacesSession == null) {
				log.warn("incoming INVITE with Replaces, replaces session is not found");

				SipResponse response481 = SipUtil.createResponse(invite, 481);
				response481.setWarning(
						new Warning(399, "ObleZo Miniphone 2.0", "Replaces session is not found"));
				sit.setCallbacks(sitErrorCallbacks);
				sit.sendResponse(response481);
				return;
			}
		}

		// Allocation happens only after every rejection check, so refused calls never hold a
		// session index.
		Session session = allocateSession(account);
		if (session == null) {
			log.debug("not free SIP session, existed sessions:");
			List<Session> list = getSessions();
			for (int i = 0; i < list.size(); i++) {
				log.debug("session#" + i + " " + list.get(i));
			}
			SipResponse response486 = SipUtil.createResponse(invite, 486, "Busy Here", null);
			sit.setCallbacks(sitErrorCallbacks);
			sit.sendResponse(response486);

			return;
		}

		log.debug("allocated SIP session, count= " + getSessions().size());

		session.setAudioSendReceiveMode(true, true);

		// The Session serves as every callback target of the server dialog. REFER callbacks are
		// attached only when transfer callbacks exist, matching the REFER advertised in Allow.
		Dialog dialog = Dialog.createServerDialog(sit, session, session);
		dialog.setServerDialogPRACKCallbacks(session);
		dialog.setClientAuthenticationCallbacks(session);

		dialog.setOpenDialogCallbacks(session);
		dialog.setDialogStateChangedCallback(session);
		dialog.setClientPreSendCallback(session);
		if (hasTransferCallbacks()) {
			dialog.setClientReferCallbacks(session);
			dialog.setServerReferCallbacks(session);
		}
		if (account.isUseOutboundProxy()) {
			dialog.setOutboundProxy(account.getTI());
		}
		// The local Contact is built for the transport the INVITE came in on, so in-dialog
		// requests come back over it.
		dialog.setLocalTarget(account.createLocalContact(sit.getInitialRequestTI()));
		session.setDialog(dialog);

		// The ringing limit comes from the account's no-answer redirect timeout when a redirect
		// target is set, otherwise from userNoAnswerTimeoutSec. A value of zero or less schedules
		// no timer.
		int delaySec;
		if (account.getCallRedirectionOnNoAnswer() != null) {
			delaySec = account.getCallRedirectionOnNoAnswerTimeout();
			if (delaySec > 0) {
				log.debug("schedule timer task, delay is " + delaySec + " sec. to call redirect on no answer");
			}
		} else {
			delaySec = getUserNoAnswerTimeout();
			if (delaySec > 0) {
				log.debug("schedule timer task, delay is " + delaySec
						+ " sec. to send response 'temporary unavailable' if user no answer");
			}
		}

		if (delaySec > 0) {
			NoAnswerTimerTask noAnswerTimerTask = new NoAnswerTimerTask(session);
			// Seconds are turned into milliseconds for SipTimer; the default 100 s becomes 100000
			// ms.
			SipTimer.insert(new MVRunnableTimerJob(noAnswerTimerTask, true, true), delaySec * 1000);
		}

		// The start time is set before the listener runs, so the listener already sees it.
		session.setStartTime(System.currentTimeMillis());
		phoneListener.incomingSession(session, replacesSession);
	}

	/**
	 * Lookup order: Request-URI user and host, then user alone, then the first configured account.
	 * Null comes back only when the account list is empty.
	 */
	public Account getAccount(ServerTransaction st) {
		SipRequest request = st.getInitialRequest();
		@SuppressWarnings("unused")
		TransportInfo clientTI = st.getInitialRequestTI();

		SipURL url = request.getRequestURL();
		String userName = url.getUserName();
		String domain = url.getHost();

		Account account = getAccountByUserAndDomain(userName, domain);

		if (account == null) {
			account = getAccountByUser(userName);
		}

		if (account == null && accounts.isEmpty() == false) {
			account = accounts.get(0);
		}

		return account;
	}

	/**
	 * Cuts the domain at the first ':' and then at the first ';'. For example,
	 * "pbx.example.org:5080;transport=tcp" becomes "pbx.example.org", so port and parameters don't
	 * block a match.
	 */
	private static String normalizeDomain(String domain) {
		int ix = domain.indexOf(':');
		if (ix != -1) {
			domain = domain.substring(0, ix);
		}
		ix = domain.indexOf(';');
		if (ix != -1) {
			domain = domain.substring(0, ix);
		}
		return domain;
	}

	/**
	 * User names and normalized domains are compared without case, and accounts with a null domain
	 * are skipped. Returns null at once if either argument is null.
	 */
	public Account getAccountByUserAndDomain(String searchUser, String searchDomain) {
		if (searchUser == null || searchDomain == null) {
			return null;
		}
		String s = normalizeDomain(searchDomain);
		synchronized (accounts) {
			for (Account account : accounts) {
				String accUser = account.getUserName();
				String accDomain = account.getDomain();
				if (accDomain != null) {
					accDomain = normalizeDomain(accDomain);
					if (searchUser.equalsIgnoreCase(accUser) && s.equalsIgnoreCase(accDomain)) {
						return account;
					}
				}
			}

		}

		return null;
	}

	/**
	 * The first account whose user name equals searchUser without case; the domain is ignored.
	 */
	public Account getAccountByUser(String searchUser) {
		if (searchUser == null) {
			return null;
		}
		synchronized (accounts) {
			for (Account account : accounts) {
				if (searchUser.equalsIgnoreCase(account.getUserName())) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * Result codes of checkCommonCodecs, read only by incomingTransactionINVITE.
	 */
	static final int SDP_CHECK_INVITE_WITHOUT_SDP = 1;
	static final int SDP_CHECK_NO_COMMON_CODEC = 2;
	static final int SDP_CHECK_CALL_ITSELF = 3;
	static final int SDP_CHECK_EXIST_COMMON_CODEC = 4;
	static final int SDP_CHECK_GET_CONTENT_ERROR = 5;
	static final int SDP_CHECK_IP_VERSION_MISMATCH = 6;

	/*
	 * return one of above error SDP_CHECK_X
	 */
	private int checkCommonCodecs(SipRequest invite, Account acc, boolean isIPv6) throws SDPException {
		byte[] offerSDPBytes;
		try {
			offerSDPBytes = MiniphoneUtils.getSDPBody(invite);
			if (offerSDPBytes == null) {
				return SDP_CHECK_INVITE_WITHOUT_SDP;
			}
		} catch (SipException e) {
			log.error("Can't get SDP from INVITE", e);
			return SDP_CHECK_GET_CONTENT_ERROR;
		}

		SDP offerSDP = new SDP();
		offerSDP.read(offerSDPBytes);

		List<UsingCodec> usingAudioCodecs = new ArrayList<UsingCodec>();
		List<UsingCodec> usingDtmfCodecs = new ArrayList<UsingCodec>();
		List<UsingCodec> usingVideoCodecs = new ArrayList<UsingCodec>();

		int result;

		// The answer needs a local RTP host of the same IP family as the incoming transport. When
		// the formatted host is null, that family has no listen point and the call is a version
		// mismatch.
		String rtpLocalHost = IPv6Utils.toString(getLocalRtpHost(isIPv6));

		if (rtpLocalHost == null) {
			result = SDP_CHECK_IP_VERSION_MISMATCH;
		} else {

			SDP answerSDP = new SDP();
			// The answer SDP and the using-codec lists are local and discarded; only the boolean
			// result and the per-codec hosts matter here.
			boolean hasCommonCodecs = OfferAnswerUtil.buildAnswerSdp(offerSDP, rtpLocalHost, supportedAudioCodecs,
					supportedDtmfCodecs, 10000, null, null, supportedVideoCodecs, 10002, null, null, 111111L, 22222L,
					isIPv6, answerSDP, null, usingAudioCodecs, usingDtmfCodecs, usingVideoCodecs);

			if (hasCommonCodecs) {
				// If any chosen audio or video codec has the same remote and local host, the offer
				// points at this phone's own media address, which is treated as calling itself.
				// setSkipCheckCallItself disables this.
				if (!skipCheckCallItself) {
					int outerI, outerLen;
					for (outerI = 0, outerLen = usingAudioCodecs.size(); outerI < outerLen; outerI++) {
						UsingCodec codec = usingAudioCodecs.get(outerI);
						if (codec.getRemoteHost().equals(codec.getLocalHost())) {
							log.debug("detected: call itself - according using audio codec:" + codec);
							return SDP_CHECK_CALL_ITSELF;
						}
					}
					for (outerI = 0, outerLen = usingVideoCodecs.size(); outerI < outerLen; outerI++) {
						UsingCodec codec = usingVideoCodecs.get(outerI);
						if (codec.getRemoteHost().equals(codec.getLocalHost())) {
							log.debug("detected: call itself - according using video codec:" + codec);
							return SDP_CHECK_CALL_ITSELF;
						}
					}
				}
				result = SDP_CHECK_EXIST_COMMON_CODEC;
			} else {
				result = SDP_CHECK_NO_COMMON_CODEC;
			}
		}

		return result;
	}

	// return true if new incoming request is already in transaction or dialog table
	boolean isLoopDetected(ServerInviteTransaction sit) throws SipException {
		return isTransactionLoopDetected(sit) || isDialogLoopDetected(sit);
	}

	// look into transactionsTable, return true if new incoming request is
	// already in transaction table
	private boolean isTransactionLoopDetected(ServerInviteTransaction incomingSit) throws SipException {
		SipRequest inv1 = incomingSit.getInitialRequest();

		// Holds the table's lock while iterating its values so the table cannot change during the
		// scan.
		synchronized (TransactionManager.serverTransactionsTable) {
			for (Object element : TransactionManager.serverTransactionsTable.values()) {
				Transaction trn = (Transaction) element;
				if (!(trn instanceof ServerInviteTransaction)) {
					continue;
				}
				ServerInviteTransaction sit = (ServerInviteTransaction) trn;
				if (sit == incomingSit) {
					// it is the candidate
					continue;
				}
				SipRequest inv2 = sit.getInitialRequest();

				if (isTheSameCall(inv1, inv2)) {
					log.warn("transaction-table check - loop detected\nincoming invite:" + inv1.toString()
							+ "existed transaction:" + inv2.toString());
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Equal when From tags match (both null counts as equal), Call-IDs are equal and CSeq numbers
	 * are equal; the CSeq method and the To header are not compared.
	 */
	private boolean isTheSameCall(SipRequest r1, SipRequest r2) throws SipException {
		boolean same = false;

		String fTag1 = r1.getFrom().getTag();
		String fTag2 = r2.getFrom().getTag();
		if (strEquals(fTag1, fTag2)) {
			String ci1 = r1.getCallId();
			String ci2 = r2.getCallId();
			if (ci1.equals(ci2)) {
				long cs1 = r1.getCSeq().getSequenceNumber();
				long cs2 = r2.getCSeq().getSequenceNumber();
				if (cs1 == cs2) {
					same = true;
				}
			}
		}

		return same;
	}

	/**
	 * Null-tolerant equality: two nulls are equal, and one null with one non-null is not.
	 */
	private boolean strEquals(String s1, String s2) {
		return s1 != null ? s1.equals(s2) : s2 == null;
	}

	// look into dialogsTable, return true if new incoming request is already in
	// dialogs table
	private boolean isDialogLoopDetected(ServerInviteTransaction incomingSit) throws SipException {
		SipRequest inv1 = incomingSit.getInitialRequest();

		synchronized (DialogManager.dialogsTable) {
			for (Object element : DialogManager.dialogsTable.values()) {
				AbstractDialog adlg = (AbstractDialog) element;
				if (!(adlg instanceof Dialog)) {
					continue;
				}
				Dialog dlg = (Dialog) adlg;
				// Client dialogs are skipped because their initial transaction was sent, not
				// received.
				if (dlg.isOpenAsClient()) {
					continue;
				}
				ServerInviteTransaction sit = (ServerInviteTransaction) dlg.getInitialTransaction();
				if (sit == incomingSit) {
					// it is the candidate
					continue;
				}
				SipRequest inv2 = sit.getInitialRequest();

				if (isTheSameCall(inv1, inv2)) {
					log.debug("dialog-table check - loop detected\nincoming invite:" + inv1.toString()
							+ "existed dialog:" + inv2.toString());
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns null when the session list has reached maxOpenSessions; otherwise picks the next
	 * free index after the cursor. With a maximum of 2: first call gives 0, second 1; after index
	 * 0 is freed, the cursor moves to (1+1)%2 = 0, which is free.
	 */
	public synchronized Session allocateSession(Account account) {
		if (sessions.size() < maxOpenSessions) {
			int sessionIndex = -1;
			for (int i = 0; i < maxOpenSessions; i++) {
				lastAllocatedIndex = (lastAllocatedIndex + 1) % maxOpenSessions;
				if (!sessionsBitSet.get(lastAllocatedIndex)) {
					sessionsBitSet.set(lastAllocatedIndex);
					sessionIndex = lastAllocatedIndex;
					break;
				}
			}
			// Reachable only when the list is below the limit while every bit is set, meaning list
			// and bitset no longer agree.
			if (sessionIndex == -1) {
				throw new IllegalStateException("developing error, can't get sessionIndex");
			}
			Session session = new Session(sessionIndex, account);
			sessions.add(session);
			return session;
		} else {
			log.debug("Too many sessions");
			return null;
		}
	}

	/**
	 * Synchronized with allocateSession, so the list and the bitset change together and the freed
	 * index can be handed out again.
	 */
	public synchronized void freeSession(Session session) {
		sessions.remove(session);
		sessionsBitSet.clear(session.sessionIndex);
	}

	public synchronized void clearAllSessions() {
		sessions.clear();
		sessionsBitSet.clear();
	}

	public int getUserNoAnswerTimeout() {
		return userNoAnswerTimeoutSec;
	}

	/**
	 * Timer job for an unanswered incoming call. It acts only while the session is still OPENING
	 * or EARLY, so a call answered or ended in time is left alone.
	 */
	static class NoAnswerTimerTask implements Runnable {
		static final String TAG = "NoAnswerTask";
		final Session session;

		NoAnswerTimerTask(Session session) {
			this.session = session;
		}

		@Override
		public void run() {
			log.debug("No answer timeout - task, session id is " + session);
			DialogState sessionState = session.getState();
			if (sessionState == DialogState.OPENING || sessionState == DialogState.EARLY) {
				Account account = session.getAccount();
				// With a no-answer redirect target the call is redirected with reason "no-answer";
				// otherwise it is rejected with 480. Failures are only logged.
				if (account.getCallRedirectionOnNoAnswer() != null) {
					String redirectTo = account.getCallRedirectionOnNoAnswer();
					log.debug("No answer timeout, redirect to " + redirectTo);
					try {
						session.redirect(redirectTo, "no-answer");
					} catch (SipException e) {
						log.debug("Can't redirect on answer timeout", e);
					}
				} else {
					// reject by "temporary unavailable"
					try {
						session.reject(480);
					} catch (SipException e) {
						log.error("Can't reject on answer timeout", e);
					}
				}
			}
		}
	}

	/**
	 * Answers with 404 when no account exists, otherwise 200 OK carrying Allow, Supported, a
	 * Contact with an empty display name and an SDP offer of the supported audio and DTMF codecs.
	 * Any exception, including a missing local RTP host, is only logged.
	 */
	public void incomingTransactionOPTIONS(ServerTransaction st) {
		try {
			SipRequest options = st.getInitialRequest();
			st.setCallbacks(sitErrorCallbacks);
			Account account = getAccount(st);
			if (account == null) {
				SipResponse response404 = SipUtil.createResponse(options, 404, "User Not Found", null);
				st.sendResponse(response404);
			} else {
				SipResponse ok = SipUtil.createResponse(options, 200, "OK", null);

				// Record-Route headers are copied from the request into the response.
				ok.setRecordRoutes(options.getRecordRoutes());

				addAllow(ok);
				addSupported(ok);
				Contact contact = account.createLocalContact(account.getTI());
				contact.getNameAddress().setDisplayName("");
				ok.setHeader(contact);

				boolean isIPv6 = st.getInitialRequestTI().isCurrentAddressIPv6();
				InetAddress localRtpHost = getLocalRtpHost(isIPv6);

				if (localRtpHost == null) {
					throw new SipException("localRtpHost is null for " + (isIPv6 ? "IPv6" : "IPv4"));
				}

				// The offer uses the local RTP host of the requesting transport's IP family and
				// rtpFirstPort as its port.
				SDP offerSDP = OfferAnswerUtil.buildOfferSdp(IPv6Utils.toString(localRtpHost), getOfferAudioProfiles(),
						supportedAudioCodecs, supportedDtmfCodecs, rtpFirstPort, null, null, 0, null, 12345L, 54321L,
						isIPv6);

				byte[] offerSDPBody = offerSDP.write();
				ok.setBody(offerSDPBody, "application/sdp");

				st.sendResponse(ok);
			}
		} catch (Exception e) {
			log.error("Can't build OPTIONS response\n", e);
		}
	}

	/**
	 * Answers every REGISTER with 200 OK, a fresh To tag and a fixed Contact header, without
	 * checking credentials or storing bindings.
	 */
	public void incomingTransactionREGISTER(ServerTransaction st) {
		try {
			SipRequest register = st.getInitialRequest();
			st.setCallbacks(sitErrorCallbacks);

			String toTag = MiniphoneUtils.generateTag();
			SipResponse ok = SipUtil.createResponse(register, 200, "OK", toTag);
			ok.setHeader(new SipHeader("Contact", "<sip:user@203.0.113.10:0;transport=udp>;expires=120;q=0.5"));

			st.sendResponse(ok);
		} catch (Exception e) {
			log.error("Can't build REGISTER response\n", e);
		}
	}

	/**
	 * A handler registered for the Event name gets the whole transaction. An unhandled presence
	 * NOTIFY gets 481; any other unhandled event, or message-summary without an MWI callback, gets
	 * 489 listing the registered events. A remaining message-summary NOTIFY is answered 200 or 404
	 * before its body is parsed and handed to the MWI callback.
	 */
	public void incomingTransactionNOTIFY(ServerTransaction st) {
		try {
			TransactionServerInterface tsi = null;
			SipRequest notify = st.getInitialRequest();
			Event eventHeader = notify.getEvent(true);
			String eventName = "";
			if (eventHeader != null) {
				eventName = eventHeader.getEventType();
				// The map lookup is lowercased, but the presence and message-summary checks below
				// compare the name exactly as received.
				tsi = notifyEventMap.get(eventName.toLowerCase());
			}
			st.setCallbacks(sitErrorCallbacks);
			if (tsi != null) {
				tsi.incomingTransaction(st);
				return;
			}
			if ("presence".equals(eventName)) {
				SipResponse response = SipUtil.createResponse(notify, 481, null, null);

				st.sendResponse(response);
				log.warn("incoming presence NOTIFY to non-exist dialog");
				return;
			}
			// Allow-Events is filled from notifyEventMap's keys, joined with commas; it is empty
			// when no event servers are registered.
			if ("message-summary".equals(eventName) == false || mwiCallback == null) {
				StringBuilder events = new StringBuilder();
				boolean isFirst = true;
				Iterator<String> itr = notifyEventMap.keySet().iterator();
				while (itr.hasNext()) {
					if (isFirst == false) {
						events.append(',');
					}
					events.append(itr.next());
					isFirst = false;
				}
				SipResponse response = SipUtil.createResponse(notify, 489, "Bad event", null);
				response.setHeader(new SipHeader("Allow-Events", events.toString()));
				st.sendResponse(response);
				log.warn("incoming NOTIFY has unknown event: " + eventName);
				return;
			}
			// The response is sent before the body is parsed, so a malformed MWI body no longer
			// changes what the notifier sees.
			int code;
			Account account = getAccount(st);
			if (account != null) {
				code = 200;
			} else {
				code = 404;
			}
			SipResponse response = SipUtil.createResponse(notify, code, null, null);
			st.sendResponse(response);

			if (account == null) {
				return;
			}
			MWIParser mwiParser = null;
			try {
				mwiParser = new MWIParser(notify.getBodyAsBytes());
			} catch (Throwable e) {
				log.error("MWI parser error", e);
				return;
			}
			mwiCallback.mwiNotification(account, mwiParser);
		} catch (Throwable e) {
			log.error("incoming NOTIFY check error", e);
		}
	}

	/**
	 * Answers 200 when an account matches and 404 when none exists, then passes the request to the
	 * message callback. The callback runs even when account is null, so it must accept a null
	 * account.
	 */
	public void incomingTransactionMESSAGE(ServerTransaction st) {
		try {
			SipRequest message = st.getInitialRequest();
			st.setCallbacks(sitErrorCallbacks);

			String toTag = MiniphoneUtils.generateTag();
			Account account = getAccount(st);
			SipResponse response = SipUtil.createResponse(message, account != null ? 200 : 404, null, toTag);
			st.sendResponse(response);

			IncomingMessageCallback imc = Phone.instance().getIncomingMessageCallback();
			if (imc == null) {
				return;
			}
			imc.incomingMessage(account, message);
		} catch (Exception e) {
			log.error("Can't build MESSAGE response\n", e);
		}
	}

	/**
	 * Rebinds all listen points. Every existing UDP, TCP, TLS, WS and WSS listen point and TCP/TLS
	 * connection is dropped first; two null hosts stop there with both local hosts cleared. host1
	 * must be set whenever host2 is, and two hosts must be of different IP families.
	 */
	public void setNetwork(InetAddress host1, InetAddress host2, int port, boolean udp, boolean tcp, boolean tls,
			boolean ws) throws SipException {
		log.debug("setNetwork: local host1=" + host1 + " host2=" + host2 + ", sip port=" + port + ", sip transports:"
				+ (udp ? " UDP" : "") + (tcp ? " TCP" : "") + (tls ? " TLS" : "") + (ws ? " WS" : ""));

		UdpTransport.removeAllListenPoints();
		TcpTransport.removeAllListenPoints();
		TlsTransport.removeAllListenPoints();
		WebSocketTransport.removeAllWsListenPoints();
		WebSocketTransport.removeAllWssListenPoints();

		TcpTransport.clearConnectionTable();
		TlsTransport.clearConnectionTable();

		if (host1 == null && host2 == null) {
			localHost4 = null;
			localHost6 = null;
			return;
		}

		// A single host must be passed as host1; host2 alone is refused.
		if (host1 == null && host2 != null) {
			throw new SipException("setListenPoint: If set one host, if must be the first");
		}

		if (host2 != null) {
			boolean firstIp6 = (host1 instanceof Inet6Address);
			boolean secondIp6 = (host2 instanceof Inet6Address);
			if (firstIp6 == secondIp6) {
				throw new SipException("setListenPoint: When set 2 hosts, them must have different IPv4/IPv6");
			}
		}

		// In WS mode, WS and WSS listen points are added with port 0 on each host, and the
		// UDP/TCP/TLS flags and the port are ignored.
		if (ws) {
			TransportManager.addListenPoint(Transport.WS, host1, 0);
			TransportManager.addListenPoint(Transport.WSS, host1, 0);
			if (host2 != null) {
				TransportManager.addListenPoint(Transport.WS, host2, 0);
				TransportManager.addListenPoint(Transport.WSS, host2, 0);
			}
		} else {
			// Port 0 passes the choice of ports to TransportManager with 5060 and 5080. Otherwise
			// each selected transport binds the given port on each host, with TLS one above it:
			// port 5060 puts TLS on 5061.
			if (port == 0) {
				TransportManager.addListenPointUdpTcpTls(host1, host2, udp, tcp, tls, 5060, 5080);
			} else {
				if (udp) {
					TransportManager.addListenPoint(Transport.UDP, host1, port);
					if (host2 != null) {
						TransportManager.addListenPoint(Transport.UDP, host2, port);
					}
				}

				if (tcp) {
					TransportManager.addListenPoint(Transport.TCP, host1, port);
					if (host2 != null) {
						TransportManager.addListenPoint(Transport.TCP, host2, port);
					}
				}

				if (tls) {
					TransportManager.addListenPoint(Transport.TLS, host1, port + 1);
					if (host2 != null) {
						TransportManager.addListenPoint(Transport.TLS, host2, port + 1);
					}
				}
			}
		}

		// The IPv6 host goes to localHost6 and the other to localHost4, and the IP preference
		// favours whichever family was passed as host1; a single host sets a single-family
		// preference.
		if (host2 != null) {
			if (host1 instanceof Inet6Address) {
				this.localHost6 = host1;
				this.localHost4 = host2;

				TransportManager.setIpPref(IpPref.IPv6or4);
			} else {
				this.localHost4 = host1;
				this.localHost6 = host2;

				TransportManager.setIpPref(IpPref.IPv4or6);
			}
		} else {
			if (host1 instanceof Inet6Address) {
				this.localHost6 = host1;
				this.localHost4 = null;

				TransportManager.setIpPref(IpPref.IPv6);
			} else {
				this.localHost4 = host1;
				this.localHost6 = null;

				TransportManager.setIpPref(IpPref.IPv4);
			}
		}
	}

	/**
	 * Binds one transport on each host, trying a port range, and keeps only the hosts that
	 * succeed. The same host ordering and family rules as the multi-transport overload apply
	 * before binding.
	 */
	public void setNetwork(InetAddress host1, InetAddress host2, int port, Transport transport) throws SipException {
		log.debug("setNetwork: local host1=" + host1 + " host2=" + host2 + ", sip port=" + port + ", sip transport: "
				+ transport);

		UdpTransport.removeAllListenPoints();
		TcpTransport.removeAllListenPoints();
		TlsTransport.removeAllListenPoints();
		WebSocketTransport.removeAllWsListenPoints();
		WebSocketTransport.removeAllWssListenPoints();

		TcpTransport.clearConnectionTable();
		TlsTransport.clearConnectionTable();

		if (host1 == null && host2 == null) {
			localHost4 = null;
			localHost6 = null;
			return;
		}

		if (host1 == null && host2 != null) {
			throw new SipException("setNetwork: If set one host, if must be the first");
		}

		if (host2 != null) {
			boolean firstIp6 = (host1 instanceof Inet6Address);
			boolean secondIp6 = (host2 instanceof Inet6Address);
			if (firstIp6 == secondIp6) {
				throw new SipException("setNetwork: When set 2 hosts, they must have different IPv4/IPv6");
			}
		}

		int p, minPort, maxPort;

		// A non-zero port is the only candidate; port 0 tries 5060 through 5070 in order and keeps
		// the first that binds.
		if (port != 0) {
			minPort = port;
			maxPort = port;
		} else {
			minPort = 5060;
			maxPort = 5070;
		}
		boolean isOK = false;
		// A SipException from addListenPoint just moves to the next port; any other exception
		// leaves this method.
		for (p = minPort; p <= maxPort; p++) {
			try {
				TransportManager.addListenPoint(transport, host1, p);
				isOK = true;
				break;
			} catch (SipException e) {
				log.debug("failed set listen point " + e.getMessage());
			}
		}
		// A host that could not bind any port is dropped rather than failing the whole call,
		// unless both hosts fail.
		if (!isOK) {
			host1 = null;
		}

		if (host2 != null) {
			isOK = false;
			for (p = minPort; p <= maxPort; p++) {
				try {
					TransportManager.addListenPoint(transport, host2, p);
					isOK = true;
					break;
				} catch (SipException e) {
					log.debug("failed set listen point " + e.getMessage());
				}
			}
			if (!isOK) {
				host2 = null;
			}
		}

		if (host1 == null && host2 == null) {
			throw new SipException("Cannot set listen point(s)");
		}

		// If only host2 bound, it moves into host1, so the single-host branch below handles it.
		if (host1 == null) {
			host1 = host2;
			host2 = null;
		}

		if (host2 != null) {
			log.debug("setNetwork result: local host1=" + host1 + " host2=" + host2);
			if (host1 instanceof Inet6Address) {
				this.localHost6 = host1;
				this.localHost4 = host2;

				TransportManager.setIpPref(IpPref.IPv6or4);
			} else {
				this.localHost4 = host1;
				this.localHost6 = host2;

				TransportManager.setIpPref(IpPref.IPv4or6);
			}
		} else {
			log.debug("setNetwork result: local host=" + host1);
			if (host1 instanceof Inet6Address) {
				this.localHost6 = host1;
				this.localHost4 = null;

				TransportManager.setIpPref(IpPref.IPv6);
			} else {
				this.localHost4 = host1;
				this.localHost6 = null;

				TransportManager.setIpPref(IpPref.IPv4);
			}
		}
	}

	/**
	 * Starts the SIP stack and registers this phone for INVITE, OPTIONS, NOTIFY and MESSAGE;
	 * SUBSCRIBE is added only by presenceInit.
	 */
	public void init() throws SipException {
		if (!isInitialized) {
			SipUserAgent.initialize();

			SipUserAgent.addTransactionServer("INVITE", this);
			SipUserAgent.addTransactionServer("OPTIONS", this);
			SipUserAgent.addTransactionServer("NOTIFY", this);
			SipUserAgent.addTransactionServer("MESSAGE", this);

			// Makes the stack always write a Content-Length header.
			Transaction.setUseAlwaisContentLength(true);

			this.isInitialized = true;
		}
	}

	/**
	 * Collects one or two STUN binding results for a session. counter holds the number of replies
	 * still awaited; a success decrements it, and any failure or timeout sets it to 0. resultCode
	 * keeps the first error. getStunMappedAddress waits on this object until counter reaches 0.
	 */
	static class MySTUNClientCallback implements STUNClientCallback {
		public int resultCode = 0;
		public Session session;
		public int counter;
		long startTime;

		public MySTUNClientCallback(Session session, int counter, long startTime) {
			this.session = session;
			this.counter = counter;
			this.startTime = startTime;
		}

		@Override
		public void response(STUNMessage response, Object userData) {
			// userData is the Boolean passed when the request was sent: TRUE for the audio port
			// and FALSE for video.
			boolean audio = ((Boolean) userData).booleanValue();
			String strAudio;
			if (audio)
				strAudio = "(audio)";
			else
				strAudio = "(video)";
			final long delayMs = System.currentTimeMillis() - startTime;

			int retCode;
			InetSocketAddress mapped = response.getMappedAddress();
			if (mapped == null) {
				log.error("STUN server doesn't return mapped " + strAudio + " address, elapsed " + delayMs + " ms");
				retCode = -2;
			} else {
				// A mapped address is stored for the media type and its expiry is cleared before
				// the counter is updated, so the waiting thread sees the address once it wakes.
				session.setMappedRtpAddress(audio, mapped);
				session.clearMappedExpiration(audio);
				log.debug("STUN server mapped " + strAudio + " address=" + mapped + ", elapsed " + delayMs + " ms");
				retCode = 0;
			}
			// Only the first error is kept: -2 here for a reply without a mapped address. A
			// failure zeroes counter so the waiter stops at once; a success only decrements it.
			synchronized (this) {
				if (retCode != 0 && resultCode == 0) {
					resultCode = retCode;
				}
				if (retCode != 0)
					counter = 0;
				else
					counter--;

				notifyAll();
			}
		}

		/**
		 * A timeout records -1 unless an error is already stored, and releases the waiter by
		 * zeroing counter.
		 */
		@Override
		public void responseTimeout(Object userData) {
			boolean audio = ((Boolean) userData).booleanValue();
			String strAudio;
			if (audio)
				strAudio = "(audio)";
			else
				strAudio = "(video)";

			final long delayMs = System.currentTimeMillis() - startTime;
			log.debug("STUN server " + strAudio + " response timeout, elapsed " + delayMs + " ms");
			synchronized (this) {
				if (resultCode == 0) {
					resultCode = -1;
				}
				counter = 0;
				notifyAll();
			}
		}
	}

	/**
	 * Sends STUN binding requests from the session's audio and/or video RTP ports and blocks until
	 * every reply has arrived or any one fails. For example, audio and video give counter 2; an
	 * audio reply makes it 1, then a video timeout makes it 0 with resultCode -1. The
	 * stunCallback, when set, decides the return value from that code; without it the result is
	 * true.
	 */
	boolean getStunMappedAddress(final boolean audio, final boolean video, Session session, STUNSessionType type) {
		int resultCode;
		final long startTime = System.currentTimeMillis();
		int waitCounter = (audio ? 1 : 0) + (video ? 1 : 0);
		if (waitCounter == 0) {
			log.error("getStunMappedAddress(audio=false, video=false). So nothing to do.");
			resultCode = 0;
		} else {
			Account account = session.getAccount();
			InetSocketAddress stunServer = account.getStunServerAddress();

			boolean problems = false;

			MySTUNClientCallback callback = new MySTUNClientCallback(session, waitCounter, System.currentTimeMillis());
			if (!problems && audio) {
				try {
					log.debug("sending STUN request (audio)");
					// Requests are sent from the IPv4 local RTP host; makeCallImpl skips STUN when
					// its target transport is IPv6.
					new STUNClient(Phone.instance().getLocalRtpHost(false), session.getLocalRtpPort(true),
							stunServer.getAddress(), stunServer.getPort(), callback,
							account.getStunResponseTimeoutMs(), Boolean.TRUE).sendBindRequest(false);
				} catch (Throwable e) {
					problems = true;
					log.error("STUN client error (audio)", e);
					// A failure while sending records -3 and releases any waiter at once; problems
					// stops the video request from being sent after an audio failure.
					synchronized (callback) {
						callback.counter = 0;
						callback.resultCode = -3;
						callback.notifyAll();
					}
				}
			}
			if (!problems && video) {
				try {
					log.debug("sending STUN request (video)");
					new STUNClient(Phone.instance().getLocalRtpHost(false), session.getLocalRtpPort(false),
							stunServer.getAddress(), stunServer.getPort(), callback,
							account.getStunResponseTimeoutMs(), Boolean.FALSE).sendBindRequest(false);
				} catch (Throwable e) {
					log.error("STUN client error (video)", e);
					synchronized (callback) {
						callback.counter = 0;
						callback.resultCode = -3;
						callback.notifyAll();
					}
				}
			}
			// Waits on the callback's monitor, re-checking counter after each wakeup. An interrupt
			// is swallowed and the loop keeps waiting.
			synchronized (callback) {
				while (callback.counter > 0) {
					try {
						callback.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// Past this point the method returns false only through stunCallback; without one,
			// STUN errors are logged but the call goes on.
			resultCode = 0;
			if (stunCallback != null) {
				return stunCallback.stunResponse(session, type, callback.resultCode);
			}
		}

		return resultCode == 0;
	}

	/**
	 * These overloads fill defaults: video on, no display name, no extra headers, and the call
	 * started at once.
	 */
	public Session makeCall(Account account, String callTo) throws SipException {
		return makeCall(account, callTo, true);
	}

	public Session makeCall(Account account, String callTo, boolean withVideo) throws SipException {
		return makeCall(account, callTo, null, null, withVideo);
	}

	public Session makeCall(Account account, String callToUser, String callToDisplayName) throws SipException {
		return makeCall(account, callToUser, callToDisplayName, null, true);
	}

	public Session makeCall(Account account, String callToUser, String callToDisplayName, boolean withVideo)
			throws SipException {
		return makeCall(account, callToUser, callToDisplayName, null, withVideo);
	}

	public Session makeCall(Account account, String callToUser, String callToDisplayName,
			Map<String, List<SipHeader>> sessionAdditionalHeaders, boolean withVideo) throws SipException {
		return makeCall(account, callToUser, callToDisplayName, sessionAdditionalHeaders, null, withVideo, true);
	}

	public Session makeCall(Account account, String callToUser, String callToDisplayName,
			Map<String, List<SipHeader>> sessionAdditionalHeaders,
			Map<String, List<SipHeader>> inviteAdditionalHeaders, boolean withVideo, boolean startCall)
			throws SipException {
		return makeCallImpl(null, account, callToUser, callToDisplayName, sessionAdditionalHeaders,
				inviteAdditionalHeaders, withVideo, startCall);
	}

	/**
	 * Builds and wires an outgoing call. It requires a listener and a listen point, and refuses a
	 * proxy-registered account in state 0 unless calls while unregistered are allowed. A Session
	 * passed in is reused; otherwise one is allocated, and null from allocation throws. With
	 * startCall false, the Dialog is set up but session.startCalling() is left to the caller.
	 */
	public Session makeCallImpl(Session session, Account account, String callToUser, String callToDisplayName,
			Map<String, List<SipHeader>> sessionAdditionalHeaders,
			Map<String, List<SipHeader>> inviteAdditionalHeaders, boolean withVideo, boolean startCall)
			throws SipException {

		if (phoneListener == null) {
			throw new SipException("phone listener must be set");
		}
		if (localHost4 == null && localHost6 == null) {
			throw new SipException("listen point must be set");
		}
		if (account.isUseProxyRegistration()) {
			if (account.getState() == 0 && !account.isMakeCallIfNotRegistered()) {
				throw new SipException("please set flag 'makeCallIfNotRegistered' to make call when not REGISTERED");
			}
		}

		SipRequest invite = buildInvite(account, callToUser, callToDisplayName);
		// The account's preconfigured routes are applied to the INVITE, and the returned transport
		// is used for STUN, the outbound proxy and the local Contact.
		TransportInfo ti = account.usePreconfRoutes(invite);
		if (session == null) {
			session = allocateSession(account);
		}
		if (session == null) {
			throw new SipException("No free session for make call");
		}

		boolean outStunConnectToIPv6 = ti.isCurrentAddressIPv6();

		// STUN runs only when the account has a STUN server, uses STUN for RTP and the target is
		// not IPv6. If it fails, the session is freed before throwing, so its index is not held.
		if (account.getStunServerAddress() != null && account.useStunForRtp() && !outStunConnectToIPv6) {
			final boolean doVideo = withVideo;
			if (!getStunMappedAddress(true, doVideo, session, STUNSessionType.OUTGOING_INVITE)) {
				log.debug("terminate makeCall after STUN communication");
				freeSession(session);
				throw new SipException("closed after STUN communication");
			}
		}

		// Headers are added in this order: the account's INVITE headers, then the session's stored
		// INVITE headers, then every list in inviteAdditionalHeaders whatever its method key.
		account.insertAdditionalHeadersToMessage("INVITE", invite);

		if (sessionAdditionalHeaders != null) {
			Iterator<String> itr = sessionAdditionalHeaders.keySet().iterator();
			while (itr.hasNext()) {
				String method = itr.next();
				List<SipHeader> list = sessionAdditionalHeaders.get(method);
				session.setAdditionalHeaders(method, list);
			}
		}
		session.addHeaders("INVITE", invite);
		if (inviteAdditionalHeaders != null) {
			Iterator<String> itr = inviteAdditionalHeaders.keySet().iterator();
			while (itr.hasNext()) {
				String method = itr.next();
				List<SipHeader> list = inviteAdditionalHeaders.get(method);
				MiniphoneUtils.addHeaders(invite, list);
			}

		}
		session.setUseVideoCodecs(withVideo);
		session.setAudioSendReceiveMode(true, true);
		session.setVideoSendReceiveMode(true, true);

		byte[] offerSDP = null;
		try {
			// Offer version 1 is passed to the SDP callbacks. If building fails, the error is
			// logged and setBody receives null.
			offerSDP = Phone.getSdpCallbacks().buildOffer(session, 1, true, outStunConnectToIPv6);
		} catch (SDPException e) {
			log.error("makeCall: can't build offer sdp", e);
		}

		session.setBody(invite, offerSDP);
		// A new client Dialog gets the outbound proxy when the account uses one, a local Contact
		// for the chosen transport, the INVITE, and the Session as all its callbacks; REFER
		// callbacks follow the transfer setting.
		Dialog dialog = Dialog.createDialog();
		if (account.isUseOutboundProxy()) {
			dialog.setOutboundProxy(ti);
		}
		dialog.setLocalTarget(account.createLocalContact(ti));
		dialog.fillClientDialog(invite, ti, null, session, false);

		session.setDialog(dialog);
		dialog.setClientAuthenticationCallbacks(session);
		dialog.setClientDialogCallbacks(session);
		dialog.setOpenDialogCallbacks(session);
		dialog.setDialogStateChangedCallback(session);
		dialog.setClientPreSendCallback(session);
		if (hasTransferCallbacks()) {
			dialog.setClientReferCallbacks(session);
			dialog.setServerReferCallbacks(session);
		}
		if (startCall) {
			session.startCalling();
		}

		return session;
	}

	/**
	 * Builds an INVITE whose Request-URI and To come from the resolved call target. From is built
	 * from the account's user name and domain with a new tag. Call-ID and CSeq are generated, and
	 * User-Agent, Allow and Supported are set. A null account throws before anything is built.
	 */
	SipRequest buildInvite(Account account, String callToUser, String callToDisplayName) throws SipException {
		if (account == null) {
			throw new SipException("makeCall: account must be set");
		}

		NameAddress toNameAddress = MiniphoneUtils.getCallAddressNA(callToUser, account);
		// The resolved name address is unlocked so its display name can be replaced.
		toNameAddress.unlock();
		if (callToDisplayName != null) {
			toNameAddress.setDisplayName(callToDisplayName);
		}

		SipRequest invite = new SipRequest();

		SipURL requestURL = toNameAddress.getAddress();

		To to = new To(toNameAddress);

		String hostPort = account.getDomain();
		String displayName = account.getDisplayName();

		// A display name made only of whitespace is dropped, so From then has no display name.
		if (displayName != null) {
			if (displayName.trim().length() == 0) {
				displayName = null;
			}
		}

		SipURL fromURL = new SipURL();
		fromURL.setProtocol("sip");
		fromURL.setHost(hostPort);
		fromURL.setUserName(account.getUserName());

		NameAddress fromNameAddress = new NameAddress(displayName, fromURL);
		From from = new From(fromNameAddress);
		from.setTag(MiniphoneUtils.generateTag());
		invite.setMethod("INVITE");
		invite.setRequestURL(requestURL);
		invite.setFrom(from);
		invite.setTo(to);
		invite.setCallId(MiniphoneUtils.generateCallId());
		invite.setCSeq(new CSeq(MiniphoneUtils.generateCSeq(), "INVITE"));
		invite.setUserAgent(getUserAgent());

		addAllow(invite);
		addSupported(invite);

		return invite;
	}

	// Allow: UPDATE
	public void setAllowUpdate(boolean set) {
		Dialog.setDefaultAllowUpdate(set);
	}

	public void setModeRedirectByResponse(boolean use) {
		this.useRedirect = use;
	}

	/**
	 * Writes global Dialog defaults that every later dialog uses. When forceUseSE is false the
	 * preferred Session-Expires is stored as 0 regardless of se; for example (true, false, 1800,
	 * ...) stores 0, and getForceUseSE then returns false.
	 */
	public void setModeSessionTimer(boolean supported, boolean forceUseSE, int se, boolean forceUseMinSE, int minSE,
			boolean clientUseRefresherParameterUAC, boolean serverPreferRefresherParameterUAS) {
		Dialog.setDefaultSupportedSessionTimer(supported);
		Dialog.setDefaultPreferredSessionExpires(!forceUseSE ? 0 : se);
		Dialog.setDefaultClientUseMinSE(forceUseMinSE);
		Dialog.setDefaultSupportedMinSE(minSE);

		Dialog.setDefaultClientUseRefresherUAC(clientUseRefresherParameterUAC);
		Dialog.setDefaultServerPreferRefresherUAS(serverPreferRefresherParameterUAS);
	}

	public void setSupported100Rel(boolean set) {
		Dialog.setDefaultSupported100Rel(set);
	}

	public void setUserNoAnswerTimeout(int seconds) {
		userNoAnswerTimeoutSec = seconds;
	}

	/**
	 * Returns -1 if a login is requested while registration is in progress, -2 if no listen point
	 * is set, and 0 once the background login or quick logout has been started; the outcome of the
	 * registration itself is not reported here.
	 */
	public int login(Account account, boolean login) {
		log.debug("Phone " + (login ? "login" : "logout"));

		if (login) {
			if (account.isRegistrationInProgress()) {
				log.error("Phone, registration in progress, account=" + account);
				return -1;
			}
		}
		if (localHost4 == null && localHost6 == null) {
			log.error("Phone - listen point is not set");
			return -2;
		}

		if (login) {
			accountLogin(account);
		} else {
			accountLogout(account, true);
		}

		return 0;
	}

	/**
	 * Returns -2 without a listen point, otherwise starts the timed logout and returns 0; done
	 * runs on the worker thread afterwards.
	 */
	public int logout(Account account, int timeout, Runnable done) {
		log.debug("Phone logout with timeout=" + timeout);

		if (localHost4 == null && localHost6 == null) {
			log.error("Phone - listen point is not set");
			return -2;
		}

		accountLogout(account, timeout, done);
		return 0;
	}

	public boolean hasSupportedAudioCodecs() {
		return supportedAudioCodecs.size() > 0;
	}

	/**
	 * The MessageClient constructor both builds and sends the MESSAGE; the return value is always
	 * 0 and results come through the callback.
	 */
	public int sendMessage(Account account, String sendToUser, byte[] body, String contentType, Object userData,
			MessageClient.MessageClientCallback callback) throws SipException {
		new MessageClient(account, sendToUser, body, contentType, userData, callback);
		return 0;
	}

	/**
	 * Extra headers are added to the request before it is passed to MessageClient.
	 */
	public int sendMessage(Account account, String sendToUser, byte[] body, String contentType, Object userData,
			List<SipHeader> headers, MessageClient.MessageClientCallback callback) throws SipException {
		SipRequest request = MessageClient.createMessage(account, "MESSAGE", sendToUser, body, contentType);
		if (headers != null) {
			for (SipHeader header : headers) {
				request.addHeader(header, false);
			}
		}
		new MessageClient(account, request, userData, callback);
		return 0;
	}

	public int subscribe(Account account, String event, int timeout, SubscriptionCallbacks subsCallbacks)
			throws SipException {
		return subscribe(account, event, null, timeout, subsCallbacks);
	}

	/**
	 * Keeps one SubscriptionClient per event per account. A missing or closed client is replaced
	 * only when timeout is non-zero. The client then subscribes when timeout is non-zero and
	 * unsubscribes when it is zero, so a zero timeout with no live client does nothing.
	 */
	public int subscribe(Account account, String event, String accept, int timeout, SubscriptionCallbacks subsCallbacks)
			throws SipException {
		if (account == null) {
			throw new IllegalArgumentException("account must be set");
		}
		SubscriptionClient client;
		synchronized (account.subscriptionClients) {
			client = account.subscriptionClients.get(event);
			if ((client == null || client.isClosed()) && timeout != 0) {
				client = new SubscriptionClient(subsCallbacks, event, account, null, timeout, accept);
				account.subscriptionClients.put(event, client);
			}
		}
		if (client != null) {
			client.subscribe(timeout != 0);
		}
		return 0;
	}

	/**
	 * Removes the event's client under the map lock, then sends the unsubscribe outside it; errors
	 * are logged and 0 is still returned.
	 */
	public int unsubscribe(Account account, String event) {
		SubscriptionClient client;
		synchronized (account.subscriptionClients) {
			client = account.subscriptionClients.remove(event);
		}
		if (client == null) {
			return 0;
		}
		if (!client.isClosed()) {
			try {
				client.subscribe(false);
			} catch (Throwable e) {
				log.error("cannot unsubscribe " + event, e);
			}
		}
		return 0;
	}

	/**
	 * Returns -1 without subscribing if no MWI callback is set, since message-summary NOTIFY
	 * bodies could not be delivered otherwise.
	 */
	public int subscribeMWI(Account account, int timeout) throws SipException {
		if (mwiCallback == null) {
			log.error("Cannot subscribeMWI, because mwiCallback is not set");
			return -1;
		}
		MWISubscriptionCallbacks mwiSC = new MWISubscriptionCallbacks(account);

		return subscribe(account, "message-summary", "application/simple-message-summary", timeout, mwiSC);
	}

	public int unsubscribeMWI(Account account) {
		return unsubscribe(account, "message-summary");
	}

	public void setMWICallback(MWICallback mwiCallback) {
		this.mwiCallback = mwiCallback;
	}

	public MWICallback getMWICallback() {
		return mwiCallback;
	}

	/**
	 * Takes effect only on the first call while no presence callbacks are set: it stores them,
	 * starts accepting SUBSCRIBE, and marks every account's status open.
	 */
	public void presenceInit(PresenceCallbacks callbacks) throws SipException {
		if (presenceCallbacks == null) {
			presenceCallbacks = callbacks;
			SipUserAgent.addTransactionServer("SUBSCRIBE", this);

			for (Account account : accounts) {
				account.setPresenceStatus(new PresenceStatus(PresenceStatus.PresenceValue.open));
			}
		}
	}

	/**
	 * Ends all client and server subscriptions of every account, sending unsubscribes or closed
	 * notifications when send is true, then stops accepting SUBSCRIBE and clears the callbacks so
	 * presenceInit can run again.
	 */
	public void presenceDeinit(boolean send) {
		for (Account account : accounts) {
			removeAllPresenceClients(account, send);
			removeAllPresenceServers(account, send, new PresenceStatus(PresenceStatus.PresenceValue.closed));
		}

		SipUserAgent.removeTransactionServer("SUBSCRIBE");

		presenceCallbacks = null;
	}

	public String[] getPresenceAccept() {
		return presenceAccept;
	}

	public void setPresenceSubscribeExpires(int seconds) {
		presenceSubscribeExpires = seconds;
	}

	public int getPresenceSubscribeExpires() {
		return presenceSubscribeExpires;
	}

	public void addPresenceClient(Account account, String userId) throws SipException {
		account.addPresenceClient(userId);
	}

	public void removePresenceClient(Account account, String userId) throws SipException {
		account.removePresenceClient(userId);
	}

	public void removeAllPresenceClients(Account account, boolean sendUnsubscribe) {
		account.removeAllPresenceClients(sendUnsubscribe);
	}

	public boolean hasPresenceClient(Account account, String userId) {
		return account.hasPresenceClient(userId);
	}

	public void fetchPresenceClient(Account account, String userId) {
		account.fetchPresenceClient(userId);
	}

	public void fillPresenceClientList(Account account, List<String> userIds) {
		account.fillPresenceClientList(userIds);
	}

	public void setPresenceStatus(Account account, PresenceStatus status) {
		account.setPresenceStatus(status);
	}

	public void removePresenceServer(Account account, String userId) {
		account.removePresenceServer(userId);
	}

	public void removeAllPresenceServers(Account account, boolean sendNotify, PresenceStatus status) {
		account.removeAllPresenceServers(sendNotify, status);
	}

	public boolean hasPresenceServers(Account account, String userId) {
		return account.hasPresenceServer(userId);
	}

	public void fillPresenceServerList(Account account, List<String> userIds) {
		account.fillPresenceServerList(userIds);
	}

	/**
	 * Sends a REFER on the current dialog, pointing Refer-To at the resolved target and
	 * Referred-By at user@domain of the session's account. It requires transfer callbacks and a
	 * current session in OPEN or MODIFYING state.
	 */
	public void blindTransfer(Session currentSession, String callTo) throws SipException {
		if (transferCallbacks == null) {
			throw new SipException("transferCallbacks is not set");
		}
		DialogState curState = currentSession.getState();
		if (!(curState == DialogState.OPEN || curState == DialogState.MODIFYING)) {
			throw new SipException("transfer  current session wrong state=" + curState.name());
		}
		Account account = currentSession.getAccount();
		SipRequest refer = new SipRequest();
		refer.setMethod("REFER");

		ReferTo referTo = new ReferTo();
		NameAddress callToNA = MiniphoneUtils.getCallAddressNA(callTo, account);
		referTo.setNameAddress(callToNA);
		refer.setReferTo(referTo);

		// Referred-By is built from the account domain with the account user name added, plus the
		// account display name.
		SipURL proxyURL = new SipURL(account.getDomain());
		proxyURL.setProtocol("sip");

		SipURL userAtProxyURL = (SipURL) proxyURL.clone();
		userAtProxyURL.setUserName(account.getUserName());

		NameAddress localNA = new NameAddress(account.getDisplayName(), userAtProxyURL);

		ReferredBy referredBy = new ReferredBy();
		referredBy.setNameAddress(localNA);
		refer.setReferredBy(referredBy);

		currentSession.getDialog().createReferClientTransaction(refer, true);
	}

	/**
	 * Asks the current peer to call the probe session's peer with a Replaces for the probe dialog.
	 * The current session must be OPEN or MODIFYING; the probe must be OPEN or EARLY and must have
	 * been opened by this phone as client.
	 */
	public void attendedTransfer(Session currentSession, Session probeSession) throws SipException {
		if (transferCallbacks == null) {
			throw new SipException("transferCallbacks is not set");
		}

		DialogState curState = currentSession.getState();
		if (!(curState == DialogState.OPEN || curState == DialogState.MODIFYING)) {
			throw new SipException("transfer current session wrong state=" + curState.name());
		}
		DialogState probeState = probeSession.getState();
		if (!(probeState == DialogState.OPEN || probeState == DialogState.EARLY)) {
			throw new SipException("transfer probe session wrong state=" + probeState.name());
		}
		if (!probeSession.getDialog().isOpenAsClient()) {
			throw new SipException("transfer probe session must open as client");
		}

		Account account = currentSession.getAccount();

		Dialog probeDialog = probeSession.getDialog();

		DialogId did = probeDialog.getDialogId();

		SipRequest refer = new SipRequest();
		refer.setMethod("REFER");

		ReferTo referTo = new ReferTo();
		referTo.setNameAddress(probeDialog.getRemoteNA());
		// Refer-To targets the probe dialog's remote address and carries its Call-ID, remote tag
		// and local tag, so the transfer target can find and replace that dialog.
		referTo.setReplacesHeader(did.getCallId(), did.getRemoteTag(), did.getLocalTag());
		refer.setReferTo(referTo);

		SipURL proxyURL = new SipURL(account.getDomain());
		proxyURL.setProtocol("sip");

		SipURL userAtProxyURL = (SipURL) proxyURL.clone();
		userAtProxyURL.setUserName(account.getUserName());

		NameAddress localNA = new NameAddress(account.getDisplayName(), userAtProxyURL);

		ReferredBy referredBy = new ReferredBy();
		referredBy.setNameAddress(localNA);
		refer.setReferredBy(referredBy);
		currentSession.getDialog().createReferClientTransaction(refer, true);
	}

	/**
	 * After a network change, re-points the outbound proxy of every Dialog and NIDialog that
	 * already had one to the account's current transport. When a mapped SIP address is known, it
	 * also sets each dialog's local target to a Contact built from it. Failure to get the
	 * transport or build that Contact stops before any dialog changes.
	 */
	void resetDialogsAfterNetworkChange(Account account) {
		TransportInfo ti;
		try {
			ti = account.getTI();
		} catch (SipException e) {
			log.error("resetDialogsAfterNetworkChange: Can't get account TI", e);
			return;
		}
		Contact contact4 = null;
		try {
			if (account.hasMappedSipAddress()) {
				String userName = account.getUserName();
				Transport transport = ti.getCurrentAddressTransport();
				InetSocketAddress address = account.getMappedSipAddress();
				contact4 = TransportManager.getLocalContact(transport, address, userName);
				log.debug("Used mapped IPv4 SIP address, so for dialogs will set local target: " + contact4);
			}
		} catch (SipException e) {
			log.error("Cannot build IPv4 Contact for mapped SIP address", e);
			return;
		}

		synchronized (DialogManager.dialogsTable) {
			log.debug("resetDialogsAfterNetworkChange: started");
			for (Object o : DialogManager.dialogsTable.values()) {
				AbstractDialog aDlg = (AbstractDialog) o;
				boolean isDialog = aDlg instanceof Dialog;
				boolean isNIDialog = aDlg instanceof NIDialog;
				if (!isDialog && !isNIDialog) {
					continue;
				}
				DialogId did = aDlg.getDialogId();
				String id = (isDialog ? "Dialog" : "NiDialog") + " " + (did != null ? did.toString() : "<opening>");

				// Dialogs without an outbound proxy keep sending directly and are only logged.
				if (aDlg.getOutboundProxy() == null) {
					log.warn(id + " : no outbound proxy");
				} else {
					log.debug(id + " : reset outbound proxy");
					aDlg.setOutboundProxy(ti);
				}

				if (contact4 != null) {
					aDlg.setLocalTarget(false, contact4);
				}
			}
			log.debug("resetDialogsAfterNetworkChange: completed");
		}
	}

}
