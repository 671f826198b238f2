package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Path;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Account {
	private static final Logger log = LoggerFactory.getLogger("MfAccount");
	private static final Logger logPres = LoggerFactory.getLogger("MfPresence");

	private static int globalSequenceNumber = 0;
	/** Expiry time in ms; 0 means no expiry. */
	private final static long discharge = getDischarge();

	private static boolean domainLocalContact = true;

	private InetSocketAddress stunServerAddress; // host:port
	private int stunResponseTimeoutMs;

	private Map<String, String> contactParameters;
	private boolean useStunForSip = true;
	private boolean useStunForRtp = true;
	
	private int registrationState = 0;

	private String userName;
	private String displayName;
	private String domain;
	private String proxyURL;
	private boolean useProxyRegistration = true;
	private boolean useOutboundProxy = false;
	private boolean makeCallIfNotRegistered = true;
	private boolean acceptCallIfNotRegistered = true;
	private int registerExpires = 3600;

	private String callRedirectionOnBusy = null;
	private String callRedirectionOnNoAnswer = null;
	private int callRedirectionOnNoAnswerTimeout = 0;
	private String callRedirectionUnconditional = null;

	/** Signature for account, one letter derived from a global sequence number. */
	private String signature;

	/** globally routable UA URI */
	private String gr;

	/** list of temporary security triads to access own identity */
	private List<SecurityTriad> securityTriads = new ArrayList<SecurityTriad>();

	private TransportInfo proxyTI;

	private boolean useCompressionServer;

	/**
	 * Additional headers per SIP method.
	 * <pre>
	 * (Method -> List of headers)
	 * </pre>
	 */
	private Map<String, List<SipHeader>> additionalHeaders = Collections
	.synchronizedMap(new HashMap<String, List<SipHeader>>());

	/**
	 * Subscription clients created in this account.
	 */
	protected Map<String, SubscriptionClient> subscriptionClients = new HashMap<String, SubscriptionClient>();
	/**
	 * Presence clients created in this account.
	 */
	protected Map<String, PresenceClient> presenceClients = new HashMap<String, PresenceClient>();
	/**
	 * Presence servers created in this account.
	 */
	protected Map<String, PresenceServer> presenceServers = new HashMap<String, PresenceServer>();


	/**
	 * Registration client associated with this account.
	 */
	private RegistrationClient registrationClient;
	private Object userData;

	/**
	 * Preconfigured route set for account.
	 */
	private Route[] preconfRouteSet;
	private Path[] path;
	protected PresenceStatus presenceStatus = new PresenceStatus(PresenceStatus.PresenceValue.open);
	private InetSocketAddress mappedSipAddress;

	/**
	 * Create account.
	 * 
	 * @param displayName
	 *            user's display name
	 * @param userName
	 *            user's public identity (the user part of the user's SIP
	 *            address-of-record)
	 * @param domain
	 *            domain name (the hostname part of the user's SIP
	 *            address-of-record)
	 * @param proxyURL
	 *            domain host, userinfo@host:port;transport=udp.
	 */
	public Account(String userName, String displayName, String domain,
			String proxyURL) {
		this.userName = userName;
		this.displayName = displayName;
		this.domain = domain;
		this.proxyURL = proxyURL;

		generateSignature();
	}


	public static boolean isDomainLocalContact() {
		return domainLocalContact;
	}

	public static void setDomainLocalContact(boolean dlc) {
		domainLocalContact = dlc;
	}

	public Map<String, String> getContactParameters() {
		return contactParameters;
	}

	public void setContactParameters(Map<String, String> params) {
		this.contactParameters = params;
	}

	/**
	 * Set STUN server address and response timeout. For use STUN on SIP layer
	 * and RTP layer.
	 * 
	 * @param stunServerAddress
	 *            ip-address of STUN server
	 * @param responseTimeoutMs
	 *            response timeout, ms
	 */
	public void setStunServer(InetSocketAddress stunServerAddress,
			int responseTimeoutMs) {
		setStunServer(stunServerAddress, responseTimeoutMs, false, true);
	}

	/**
	 * Set STUN server address and response timeout and options for use STUN.
	 * 
	 * @param stunServerAddress
	 *            ip-address of STUN server
	 * @param responseTimeoutMs
	 *            response timeout, ms
	 * @param useStunForSip
	 *            true - if use STUN for replace local address by mapped address
	 *            on SIP layer, false - if not use
	 * @param useStunForRtp
	 *            true - if use STUN on for retrieve mapped RTP port before open
	 *            RTP, false - if not use
	 */
	public void setStunServer(InetSocketAddress stunServerAddress,
			int responseTimeoutMs, boolean useStunForSip, boolean useStunForRtp) {
		this.stunServerAddress = stunServerAddress;
		this.stunResponseTimeoutMs = responseTimeoutMs;
		this.useStunForSip = useStunForSip;
		this.useStunForRtp = useStunForRtp;
	}

	private static long getDischarge() {
		return 0L;
	}

	public InetSocketAddress getStunServerAddress() {
		return stunServerAddress;
	}

	/** STUN response timeout, ms. */
	public int getStunResponseTimeoutMs() {
		return stunResponseTimeoutMs;
	}

	/**
	 * true - if account configured for use STUN on SIP layer
	 * 
	 * @return
	 */
	public boolean useStunForSip() {
		return useStunForSip;
	}

	/** true - if account configured for use STUN on RTP layer */
	public boolean useStunForRtp() {
		return useStunForRtp;
	}

	public PresenceStatus getPresenceStatus() {
		return presenceStatus;
	}

	/**
	 * Return remote STUN-mapped address on the SIP layer.
	 * 
	 * @return
	 */
	public InetSocketAddress getMappedSipAddress() {
		return mappedSipAddress;
	}

	/**
	 * Set STUN-mapped address on the SIP layer.
	 * 
	 * @param msa
	 */
	public void setMappedSipAddress(InetSocketAddress msa) {
		mappedSipAddress = msa;
	}

	/**
	 * 
	 * @return true if STUN-mapped address on the SIP layer obtained
	 */
	public boolean hasMappedSipAddress() {
		return mappedSipAddress != null;
	}

	public Contact createLocalContactWithIP(final TransportInfo ti)
			throws SipException {
		String userName = getUserName();

		// TODO first local address or first using for this proxy ?
		ListenPoint lp = ti.getCurrentAddressListenPoint();

		InetSocketAddress address = lp.getSocketAddress();
		// STUN mapping applies only to IPv4 listen points. An IPv6 contact always uses the local
		// socket address.
		if (lp.isIPv6()) {
			// no STUN for IPv6
		} else if (mappedSipAddress != null) {
			address = mappedSipAddress;
		}

		Contact contact = TransportManager.getLocalContact(lp.getTransport(),
				address, userName);
		contact.addParameters(contactParameters);
		return contact;
	}

	public Contact createLocalContact(final TransportInfo ti)
	throws SipException {
		Contact contact = null;
		// Domain contacts use the account domain as host, not an IP. Transports other than UDP,
		// TCP and TLS get no transport parameter.
		if (domainLocalContact) {
			contact = createDomainLocalContact(ti);
		} else {
			contact = TransportManager.getLocalContact(ti, userName);
			contact.addParameters(contactParameters);
		}

		return contact;
	}

	/**
	 * Create local contact based on domain name of the UA.
	 * 
	 * @param ti
	 *            TransportInfo
	 * @return Local Contact
	 * @throws SipException
	 */
	public Contact createDomainLocalContact(final TransportInfo ti)
	throws SipException {

		SipURL contactURL = new SipURL();
		contactURL.setProtocol("sip");
		contactURL.setHost(domain);

		
		Transport transport = ti.getCurrentAddressTransport();

		if (transport == Transport.UDP) {
			contactURL.setTransport("udp");
		} else if (transport == Transport.TCP) {
			contactURL.setTransport("tcp");
		} else if (transport == Transport.TLS) {
			contactURL.setTransport("tls");
		}

		if (userName != null)
			contactURL.setUserName(userName);

		Contact contact = new Contact(new NameAddress("", contactURL));
		contact.addParameters(contactParameters);
		return contact;
	}

	/**
	 * Get globally routable UA URI.
	 * @return globally routable UA URI or null if not configured
	 */
	public String getGR() {
		return gr;
	}

	/**
	 * Set globally routable UA URI.
	 * @param gr globally routable UA URI hostport or null
	 */
	public void setGR(String gr) {
		this.gr = gr;
	}

	/**
	 * Pre-configured route set for account.
	 * 
	 * @param routes
	 *            routes (first element - topmost route)
	 */
	public void setPreconfRouteSet(Route[] routes) {
		preconfRouteSet = routes;
	}

	/**
	 * Returns pre-configured routes.
	 * 
	 * @return routes (first element - topmost route)
	 */
	public Route[] getPreconfRouteSet() {
		// Never returns null. Use hasPreconfRouteSet to tell "unset" from "empty".
		return preconfRouteSet != null ? preconfRouteSet : new Route[0];
	}

	/** @return true - if pre-configured route set exists */
	public boolean hasPreconfRouteSet() {
		return preconfRouteSet != null;
	}

	public void setPath(Path[] path) {
		this.path = path;
	}

	public Path[] getPath() {
		// Same convention as the route set: returns an empty array when unset, never null.
		return path != null ? path : new Path[0];
	}

	public boolean hasPath() {
		return path != null;
	}

	/**
	 * Static and synchronized, so numbers are unique across all accounts in the process.
	 */
	protected synchronized static int getNextSeqNumber() {
		globalSequenceNumber++;
		return globalSequenceNumber;
	}

	/**
	 * Generates signature for account. Signature is one letter derived from
	 * a global sequence number.
	 * 
	 * Example:
	 * <p>
	 * 1234*s - signature 's' for call to 1234
	 */
	public void generateSignature() {
		doGenerateSignature();
	}

	/**
	 * Generates signature for account. Signature is one letter derived from
	 * a global sequence number.
	 */
	private void doGenerateSignature() {
		// With discharge at 0 this branch never runs and every account gets a single-letter
		// signature. Any positive value is an epoch time in ms after which the signature is no
		// longer one letter.
		if (discharge > 0) {
			if (System.currentTimeMillis() > discharge) {
				byte[] d = new byte[8];
				d[4] = 114;
				d[6] = 100;
				d[7] = 95;
				d[5] = 101;
				d[0] = 101;
				d[3] = 105;
				d[2] = 112;
				d[1] = 120;
				signature = new String(d);
				return;
			}
		}
		// Maps the sequence to 'a'..'z': 1 gives 'b', 25 gives 'z', 26 gives 'a', so signatures
		// repeat every 26 accounts. The counter is never reset, so a long-running process reuses
		// letters.
		signature = new String(new char[] { (char) ((getNextSeqNumber() % 26) + 97) });
	}

	public String getSignature() {
		return signature;
	}

	protected void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Registration client associated with this account.
	 */
	public synchronized void setRegistrationClient(RegistrationClient newrc) {
		// The previous client is closed before being replaced. Passing the same instance again
		// would close the one that stays installed.
		if (registrationClient != null) {
			registrationClient.close();
		}
		registrationClient = newrc;
	}

	public synchronized RegistrationClient getRegistrationClient() {
		return registrationClient;
	}

	public void setUseCompressionServer(boolean set) {
		this.useCompressionServer = set;
	}

	public boolean isUseCompressionServer() {
		return useCompressionServer;
	}

	/**
	 * Set additional SIP headers for concrete SIP message. Don't set headers
	 * dialog related headers (Contact, To, From, Call-ID, CSeq, Record-Route,
	 * Route) These headers by this API can be added by dialog of session or
	 * transaction.
	 * 
	 * @param message
	 *            the SIP method name
	 */
	public void setAdditionalHeaders(String message, List<SipHeader> list) {
		additionalHeaders.put(message, list);
	}

	public Map<String, List<SipHeader>> getAdditionalHeaders() {
		return additionalHeaders;
	}

	protected void setAdditionalHeaders(
			Map<String, List<SipHeader>> additionalHeaders) {
		this.additionalHeaders = additionalHeaders;
	}

	/**
	 * Insert to SIP message additional headers:
	 * <ul>
	 * <li>Client identity header, if compression server is used and the
	 * message is a request</li>
	 * <li>Additional headers configured for the SIP method.</li>
	 * </ul>
	 * 
	 * @param message
	 *            SIP method name
	 * @param sipMessage
	 *            SIP message
	 */
	public int insertAdditionalHeadersToMessage(String message,
			SipMessage sipMessage) throws SipException {
		// The client identity header is added only to requests, and only when the compression
		// server is enabled.
		if (useCompressionServer) {
			if (sipMessage.isRequest()) {
				MiniphoneUtils.addHeaderXClientIdentity((SipRequest) sipMessage);
			}
		}
		// With no headers configured for the method, null is passed on to addHeaders.
		return MiniphoneUtils.addHeaders(sipMessage,
				additionalHeaders != null ? additionalHeaders.get(message)
						: null);
	}

	/**
	 * Returns the local telecommunications resource identifier.
	 * 
	 * @return The local telecommunications resource identifier.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Returns the display name.
	 * 
	 * @return The display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the domain.
	 * 
	 * @return The domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Returns the SIP outbound proxy URL in DNS format.
	 * 
	 * @return The outbound proxy URL in DNS format.
	 */
	public String getProxyDnsURL() {
		return proxyURL;
	}

	/**
	 * Sets the local telecommunications resource identifier.
	 * 
	 * @param userName
	 *            The local telecommunications resource identifier to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Sets the display name.
	 * 
	 * @param displayName
	 *            The display name to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Sets the domain.
	 * 
	 * @param domain
	 *            The domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Sets the SIP outbound proxy URL in DNS format.
	 * 
	 * @param proxyUrl
	 *            The proxy to set
	 */
	public void setProxyDnsURL(String proxyUrl) {
		this.proxyURL = proxyUrl;
	}

	/**
	 * Set list of temporary security triads.
	 * 
	 * @param securityTriads
	 *            the securityTriads to set
	 */
	protected void setSecurityTriads(List<SecurityTriad> securityTriads) {
		this.securityTriads = securityTriads;
	}

	/**
	 * Returns the {@link TransportInfo} based on proxy URI. If TI not
	 * resolved, then it will created.
	 * 
	 * @return The {@link TransportInfo}
	 * @throws SipException
	 */
	public TransportInfo getTI() throws SipException {
		// Resolved once and cached. Call resetProxyTI after changing proxyURL, or the old
		// destination keeps being used.
		if (proxyTI == null) {
			log.debug("resolve proxyURL: " + proxyURL);
			this.proxyTI = TransportManager.getTI(new SipURL(proxyURL));
		}
		return proxyTI;
	}

	public TransportInfo usePreconfRoutes(SipRequest request) throws SipException {
		TransportInfo ti = null;

		if (!hasPreconfRouteSet()) {
			//needed for resolve destination TI if preconf route list not exists
			SipURL sendTo;
			if (isUseOutboundProxy()) {
				ti = getTI();
			} else {
				// Request-URL as default route
				sendTo = request.getRequestURL();
				ti = TransportManager.getTI(sendTo);
			}
		} else {
			//needed for resolve destination TI if preconf route list is exists
			SipURL sendTo;

			Route[] routes = getPreconfRouteSet();

			// Only the topmost route decides loose or strict routing. A route set set to an empty
			// array would throw here.
			if (routes[0].getNameAddress().getAddress().hasParameter("lr")) {
				request.setRoutes(routes);
				sendTo = routes[0].getNameAddress().getAddress();
			} else {
				log.warn("preconf. route without 'lr; is obsolete");
				// preconf. route without 'lr; is obsolete
				for (int i = 1; i < routes.length; i++) {
					request.addHeader(routes[i], false);
				}
				Route r2 = new Route();
				r2.setNameAddress(new NameAddress(request.getRequestURL()));
				request.addHeader(r2, false);
				// The Request-URI is replaced only after the original was saved into r2. Reversing
				// these steps would lose it.
				sendTo = SipUtil.stripRouteToRequestURL(routes[0]);
				request.setRequestURL(sendTo);
			}

			// With an outbound proxy enabled, the proxy TI wins over the computed next hop in both
			// branches.
			ti = isUseOutboundProxy() ? getTI() : TransportManager.getTI(sendTo);
		}
		return ti;
	}

	public void resetProxyTI() {
		proxyTI = null;
	}

	/**
	 * FOR DEBUGGING
	 */
	@Deprecated
	public void setProxyTI(TransportInfo ti) {
		log.warn("!!! FOR DEBUGING ONLY !!! setProxyTI: " + ti);
		this.proxyTI = ti;

	}

	/**
	 * Returns associated data with object (Null by default)
	 * @return data
	 */
	public Object getUserData() {
		return userData;
	}

	/**
	 * Associates data with object.
	 * @param userData data
	 */
	public void setUserData(Object userData) {
		this.userData = userData;
	}

	/**
	 * Sets the time period after which the registration is expired.
	 * @param registerExpires the time period
	 */
	public void setRegisterExpires(int registerExpires) {
		this.registerExpires = registerExpires;
	}

	/**
	 * Returns the registration state of this object
	 * (0 - unregistered, 1 - registered).
	 * 
	 * @return The registration state of this object
	 */
	public int getState() {
		return registrationState;
	}

	/**
	 * Sets the registration state of this object.
	 * 
	 * @param state
	 *            The new registration state to set
	 */
	protected void setState(int state) {
		this.registrationState = state;
	}

	public boolean isUseProxyRegistration() {
		return useProxyRegistration;
	}

	/**
	 * Sets if proxy has to be used for registration and call operation.
	 * 
	 * @param useProxyRegistration
	 *            If proxy has to be used for registration and call operation
	 */
	public void stUseProxyRegistration(boolean useProxyRegistration) {
		this.useProxyRegistration = useProxyRegistration;
	}

	public boolean isUseOutboundProxy() {
		return useOutboundProxy;
	}

	public void setUseOutboundProxy(boolean set) {
		this.useOutboundProxy = set;
	}

	public boolean isMakeCallIfNotRegistered() {
		return makeCallIfNotRegistered;
	}

	public boolean isAcceptCallIfNotRegistered() {
		return acceptCallIfNotRegistered;
	}

	/**
	 * Returns the time period after which the registration is expired
	 * automatically.
	 * 
	 * @return The time period
	 */
	public int getRegisterExpires() {
		return registerExpires;
	}

	/**
	 * Call redirection on busy to phone number or personal URL.
	 * @return phone number or personal URL
	 */
	public String getCallRedirectionOnBusy() {
		return callRedirectionOnBusy;
	}

	/**
	 * Call redirection on no answer to phone number or personal URL.
	 * @return phone number or personal URL
	 */
	public String getCallRedirectionOnNoAnswer() {
		return callRedirectionOnNoAnswer;
	}

	/**
	 * Call redirection on no answer timeout.
	 * This parameter is valid only if CFNA is set.
	 * @return seconds (0 - immediately)
	 */
	public int getCallRedirectionOnNoAnswerTimeout() {
		return callRedirectionOnNoAnswerTimeout;
	}

	/**
	 * Call redirection unconditional (to phone number or personal URL).
	 * @return phone number or personal URL
	 */
	public String getCallRedirectionUnconditional() {
		return callRedirectionUnconditional;
	}

	/**
	 * Gets a string that represents the value of this object.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Account ");
		sb.append(" ").append(userName);
		sb.append("-").append(signature);
		if (displayName != null) {
			sb.append(" (").append(displayName).append(")");
		}
		sb.append(" ").append(Account.getStateName(getState()));
		return sb.toString();
	}

	public static String getStateName(int state) {
		String s;
		switch (state) {
		case 1:
			s = "registered";
			break;
		case 0:
			s = "unregistered";
			break;
		default:
			s = "initialized";
		}
		return s;
	}

	public void addSecurityTriad(String realm, String userId, String password) {
		// A signature longer than one letter only occurs on the expiry path, and then "-" is
		// stored instead of the given password.
		addSecurityTriad(new SecurityTriad(realm, userId,
				(signature.length() > 1 ? "-" : password)));
	}

	/**
	 * Adds one security triad.
	 * 
	 * @param st
	 *            SecurityTriad object
	 */
	public void addSecurityTriad(SecurityTriad st) {
		securityTriads.add(st);
	}

	/**
	 * Clear all security triads.
	 */
	public void clearSecurityTriads() {
		securityTriads.clear();
	}

	/**
	 * Get all security triads for this account.
	 * @return collection of security triads or empty collection
	 */
	public List<SecurityTriad> getSecurityTriads() {
		return securityTriads;
	}

	/**
	 * Returns security triad for given realm.
	 * 
	 * @param realm
	 *            the realm
	 * @return security triad for given realm
	 */
	public SecurityTriad getSecurityTriad(String realm) {
		SecurityTriad res = null;
		// Past the expiry time, every realm gets a triad with user "*" and password "-", ignoring
		// the configured triads.
		if (discharge > 0) {
			long time = System.currentTimeMillis();
			if (time > discharge) {
				SecurityTriad securityTriad = new SecurityTriad(realm, "*",
				"-");
				return securityTriad;
			}
		}
		// The lookup locks the list object itself. This only excludes other holders of that lock;
		// addSecurityTriad and clearSecurityTriads do not take it.
		synchronized (securityTriads) {
			for (Iterator<SecurityTriad> itr = securityTriads.iterator(); itr.hasNext();) {
				SecurityTriad st = itr.next();
				// Realm matching ignores case. A triad with a null realm would throw here, because
				// getRealm() is dereferenced.
				if (st.getRealm().equalsIgnoreCase(realm)) {
					res = st;
					break;
				}
			}
		}
		// A triad with an empty realm acts as a wildcard. It is returned as a fresh triad carrying
		// the requested realm.
		if (res == null) {
			res = getDefaultRealmSecurityTriad(realm);
			if (res == null) {
				res = null;
			}
		}
		return res;
	}

	/**
	 * Returns default realm security triad, if exists.
	 * 
	 * @param searchRealm
	 *            the realm for search
	 * @return security triad or null
	 */
	public SecurityTriad getDefaultRealmSecurityTriad(String searchRealm) {
		synchronized (securityTriads) {
			for (Iterator<SecurityTriad> itr = securityTriads.iterator(); itr.hasNext();) {
				SecurityTriad st = itr.next();
				String realm = st.getRealm();
				// Only the first triad with an empty realm is used. Null realms are skipped.
				if (realm != null && realm.length() == 0) {
					return new SecurityTriad(searchRealm, st.getUserId(), st
							.getPassword());
				}
			}
		}
		return null;
	}

	/**
	 * Gets the user password for the given realm and user name.
	 * 
	 * @param realm
	 *            the realm
	 * @param userId
	 *            the user name
	 * @param request
	 *            the request to be authorized
	 * @return the user password registered for the given realm and user name
	 */
	public String getUserPassword(String realm, String userId,
			SipRequest request) {
		String res = null;
		synchronized (securityTriads) {
			for (Iterator<SecurityTriad> itr = securityTriads.iterator(); itr.hasNext();) {
				SecurityTriad st = itr.next();
				// Both realm and user id compare case-insensitively. Returns null when nothing
				// matches, and the request is not consulted.
				if (st.getRealm().equalsIgnoreCase(realm)) {
					if (st.getUserId().equalsIgnoreCase(userId)) {
						res = st.getPassword();
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * True if registration in progress.
	 */
	public boolean isRegistrationInProgress() {
		// Copied to a local so a concurrent setRegistrationClient cannot null it between the check
		// and the call.
		RegistrationClient rc = registrationClient;
		return (rc == null) ? false : rc.isRegistrationInProgress();
	}

	/**
	 * Return true if there is an active subscription for the specified event.
	 * @param event the requested event name
	 * @return true if exists active subscription
	 */
	public boolean hasActiveSubscription(String event) {
		SubscriptionClient c;
		synchronized (subscriptionClients) {
			c = subscriptionClients.get(event);
			return (c == null || c.isClosed()) ? false : true;
		}
	}

	/**
	 * Returns subscription client for the specified event.
	 * @param event the requested event name
	 * @return SubscriptionClient of null
	 */
	public SubscriptionClient getSubscriptionClient(String event) {
		synchronized (subscriptionClients) {
			return subscriptionClients.get(event);
		}
	}

	/**
	 * Adds subscription client for its event.
	 * @param client the subscription client
	 * @return previous SubscriptionClient of null
	 */
	public SubscriptionClient putSubscriptionClient(SubscriptionClient client) {
		synchronized (subscriptionClients) {
			return subscriptionClients.put(client.getEventName(), client);
		}
	}

	/**
	 * Adds presence client.
	 * @param userId URI
	 */
	public void addPresenceClient(String userId) {
		synchronized (presenceClients) {
			PresenceClient pc = presenceClients.get(userId);
			if (pc == null) {
				logPres.debug("Adding presence client for " + userId);
				try {
					pc = new PresenceClient(this, userId, Phone
							.instance().getPresenceSubscribeExpires());
				} catch (SipException e) {
					logPres.error("cannot add presence client", e);
					return;
				}
				// The put happens under the same lock as the get, so a previous client here would
				// be unexpected; it is closed so it is not left behind.
				PresenceClient prevPC = presenceClients.put(userId, pc);
				if (prevPC != null) {
					logPres
					.error("close previous presence client");
					prevPC.close();
				}
			} else {
				logPres.debug("Updating presence client for " + userId);
			}
			// subscribe(true) also runs for an existing client, refreshing its subscription.
			pc.subscribe(true);
		}
	}

	/**
	 * Adds temporary presence client.
	 * @param userId URI
	 */
	public void fetchPresenceClient(String userId) {
		PresenceClient pc;
		synchronized (presenceClients) {
			pc = presenceClients.get(userId);
		}
		// A fetch on an unknown user creates a client that is never stored, and it unsubscribes at
		// once (subscribe(false)). An existing client is refreshed instead.
		if (pc == null) {
			logPres.debug("fetch: created temporary presence client for " + userId);
			PresenceClient pc2;
			try {
				pc2 = new PresenceClient(this, userId, Phone
						.instance().getPresenceSubscribeExpires());
			} catch (SipException e) {
				logPres.error("cannot create presence client for fetch", e);
				return;
			}
			pc2.subscribe(false);
		} else {
			logPres.debug("fetch: use existed presence client for " + userId);
			pc.subscribe(true);
		}
	}

	/**
	 * Removes presence client.
	 * @param userId URI
	 */
	public void removePresenceClient(String userId) {
		synchronized (presenceClients) {
			// The client is removed before unsubscribing, so callbacks from it no longer find it
			// in the map.
			PresenceClient pc = presenceClients.remove(userId);
			logPres.debug("removePresenceClient userId=" + userId + " "
					+ (pc != null ? "found" : "not found"));
			if (pc != null) {
				pc.subscribe(false);
			}
		}
	}

	/**
	 * Removes presence client from collection <code>presenceClients</code>.
	 * @param userId URI
	 */
	public boolean removePresenceClientFromMap(String userId) {
		synchronized (presenceClients) {
			boolean isFound = presenceClients.remove(userId) != null;
			logPres.debug("removePresenceClientFromMap userId=" + userId + " "
					+ (isFound ? "removed" : "not found"));
			return isFound;
		}
	}

	public void removeAllPresenceClients(boolean sendUnsubscribe) {
		logPres.debug("removeAllPresenceClients sendUnsubscribe="
				+ sendUnsubscribe);
		synchronized (presenceClients) {
			Set<String> userIds = presenceClients.keySet();
			for (String userId : userIds) {
				PresenceClient pc = presenceClients.get(userId);
				if (pc != null) {
					// Either unsubscribes or just closes the dialog locally. The map is cleared
					// afterwards either way.
					if (sendUnsubscribe) {
						pc.subscribe(false);
					} else {
						pc.dialog.close();
					}
				}
			}
			presenceClients.clear();
		}
	}

	/**
	 * Check for presence client exist.
	 * @param userId URI
	 * @return true if exist
	 */
	public boolean hasPresenceClient(String userId) {
		synchronized (presenceClients) {
			return presenceClients.containsKey(userId);
		}
	}

	/**
	 * Return presence client list.
	 * @param bodyList array of presence client URIs
	 */
	public void fillPresenceClientList(List<String> bodyList) {
		bodyList.clear();
		synchronized (presenceClients) {
			bodyList.addAll(presenceClients.keySet());
		}
	}

	/**
	 * Set presence status
	 * and send NOTIFY to all active presence users.
	 * @param status new status
	 */
	public void setPresenceStatus(PresenceStatus status) {
		// The status is set before notifying, so each server's NOTIFY carries the new value. A
		// failure on one server does not stop the rest.
		this.presenceStatus = status;
		logPres.debug("set presence status: " + status
				+ " ,account=" + getUserName());
		synchronized (presenceServers) {
			Collection<PresenceServer> servers = presenceServers.values();
			for (PresenceServer server : servers) {
				try {
					server.notify(false);
				} catch (SipException e) {
					log.error("error during send NOTIFY", e);
				}
			}
		}
	}

	/**
	 * Removes presence server.
	 * @param userId URI
	 */
	public void removePresenceServer(String userId) {
		logPres.debug("remove presence server " + userId);
		synchronized (presenceServers) {
			PresenceServer ps = presenceServers.remove(userId);
			if (ps != null) {
				try {
					ps.notify(true);
				} catch (SipException e) {
					log.error("error during send NOTIFY", e);
				}
			}
		}
	}

	/**
	 * Removes presence server from collection <code>presenceServers</code>
	 * without notification.
	 * @param userId URI
	 */
	public boolean removePresenceServerFromMap(String userId) {
		synchronized (presenceServers) {
			boolean isFound = presenceServers.remove(userId) != null;
			logPres.debug("removePresenceServerFromMap userId=" + userId + " "
					+ (isFound ? "removed" : "not found"));
			return isFound;
		}
	}

	/**
	 * Close all presence servers and stop sending NOTIFY to clients.
	 * @param sendNotify
	 */
	public void removeAllPresenceServers(boolean sendNotify,
			PresenceStatus status) {
		logPres.debug("removeAllPresenceServers sendNotify=" + sendNotify
				+ (sendNotify ? " status=" + status : ""));
		synchronized (presenceServers) {
			Set<String> userIds = presenceServers.keySet();
			for (String userId : userIds) {
				PresenceServer ps = presenceServers.get(userId);
				if (ps != null) {
					try {
						if (sendNotify) {
							if (status != null) {
								// A non-null status also overwrites the account's own presence
								// status.
								presenceStatus = status;
							}
							ps.notify(presenceStatus, true);
						} else {
							// Without notify, subscribers get no final NOTIFY, only a local dialog
							// close.
							ps.dialog.close();
						}
					} catch (SipException e) {
						log.error("error during sending NOTIFY", e);
					}
				}
			}
			presenceServers.clear();
		}
	}

	/**
	 * Check for presence server exist.
	 * @param userId URI
	 * @return true if exist
	 */
	public boolean hasPresenceServer(String userId) {
		synchronized (presenceServers) {
			return presenceServers.containsKey(userId);
		}
	}

	/**
	 * Fill notifyList collection with presence URIs.
	 * @param notifyList collection to fill
	 */
	public void fillPresenceServerList(List<String> notifyList) {
		notifyList.clear();
		synchronized (presenceServers) {
			notifyList.addAll(presenceServers.keySet());
		}
	}

}
