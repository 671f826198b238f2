/*
 * Keeps one account registered with a SIP registrar by sending REGISTER requests through client
 * transactions and reacting to their outcomes. Each request is built by createRegister and given a
 * Contact, which may use a STUN-mapped address, plus any stored Authorization before it is sent.
 * The transaction then calls back into response, responseTimeout, transportError or preSend on
 * this same instance. Successful logins schedule the next REGISTER at three quarters of the
 * granted lifetime, and each digest challenge is answered once. Failures notify the phone listener
 * and schedule a failover relogin on SipTimer. Behaviour is tuned through static settings shared
 * by all instances, while the Call-ID, CSeq and current transaction are kept per instance.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.ServiceRoute;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.ConnectionClosedCallback;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.transport.UdpListenPoint;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;
import com.oblezo.stun.agent.STUNClient;
import com.oblezo.stun.agent.STUNClientCallback;
import com.oblezo.stun.message.STUNMessage;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the callback for its own transactions and for TCP/TLS connection close, so every
 * outcome of a REGISTER returns to the instance that sent it.
 */
public class RegistrationClient implements ClientTransactionCallbacks, ConnectionClosedCallback
{
    /**
     * 350 * 1000 = 350000 ms. If a 401/407 arrives more than 350 s after the REGISTER was sent,
     * the challenge is not answered and a failover relogin is scheduled instead.
     */
    private static final long BIG_DELAY_MS = 350 * 1000;
    /**
     * 0 - don't send UDP KeepAlive,
     * f. e. 30000 - send (\r\n\r\n) every 30 seconds
     */
    private static int udpKeepAlive = 0;
    /**
     * Zero keeps the transaction's own timeouts. Any other value is applied as both the response
     * timeout and the timeout after Trying, for every REGISTER except one sent with lastSend.
     */
    private static int customResponseTimeout = 0; // milliseconds
    /**
     * Status codes for which failoverRelogin gives up. The array is empty by default, and null is
     * treated like an empty array by noFailoverReloginCheck.
     */
    private static int[] noFailoverReloginCodes = new int[]{};
    /**
     * When true, both REGISTER builders copy the account's preconfigured route set and Path into
     * the request.
     */
    private static boolean testImsMode;
    /**
     * Holds the quoted +sip.instance value built by setSipInstance. While it is null, Contacts
     * carry neither +sip.instance nor reg-id.
     */
    private static String sipInstance;
    private static String reg_id;
    /**
     * Turns off every failover relogin, whatever the status code.
     */
    private static boolean noFailoverRelogin;
    /**
     * Makes connectionClosed schedule a relogin after connectionClosedDelayMs when a TCP/TLS
     * connection to the proxy drops.
     */
    private static boolean useConnectionFailedRelogin;
    private static int connectionClosedDelayMs = 1000;
    /**
     * Seconds between a failure and the relogin that failoverRelogin schedules. The product is
     * computed in long, so the default 20 gives a 20000 ms timer.
     */
    private static int failoverDelaySec = 20;
    private static final Logger log = LoggerFactory.getLogger("MfRegClient");
    /**
     * Set override Expires in seconds.
     * 0 - do not override (use Expires from proxy)
     * 30 - REGISTER will sent after every 30 seconds
     */
    private static int overrideExpires = 0;
    /**
     * Advertise UDP instead of TCP in the Contact when UDP listen points exist.
     */
    private static boolean contactPreferWithoutTransport = true;
    /**
     * Unregister without Contact specified, by wildcard Contact: *
     */
    private static boolean unregisterWildcardContact;
    private final Account account;
    /**
     * Call-ID and From tag stay fixed for the client's lifetime, so all its REGISTERs, logout
     * included, share one Call-ID and tag. Only the CSeq changes.
     */
    private final String callId;
    private final String fromTag;
    /**
     * Authorization or Proxy-Authorization from the last answered challenge. It is added to every
     * later REGISTER until failoverRelogin clears it.
     */
    private SipHeader lastAuthorization;
    /**
     * The account's user at the domain, used as both From and To.
     */
    private NameAddress userAtProxyNA;
    private Phone phone;
    private RegistrationTimerTask registrationTimerTask;
    private UdpKeepAliveTimerTask udpKeepAliveTimerTask;
    /**
     * CSeq for the next request. It starts at 100 and each createRegister increments it, so an
     * initial REGISTER and its authenticated retry go out as 100 and 101.
     */
    private long cSequence;
    /**
     * Time of the last sendRegister call, used to measure how long the server took to send a
     * challenge.
     */
    private long sendRegisterTime;
    /**
     * Set by sendRegister and cleared by callListener. waitLoginDone blocks only while it is true.
     */
    private boolean inProgress;
    /**
     * Whether the current transaction is a login. isRegistrationInProgress reads it.
     */
    private boolean login;
    /**
     * Set when an unauthenticated REGISTER goes out and cleared once a challenge is answered. A
     * second 401/407 for the same attempt is therefore treated as an authentication failure
     * instead of being answered again.
     */
    private boolean sendFirstTime;
    /**
     * Current REGISTER transaction. Each send replaces it, and close sets it to null.
     */
    private ClientTransaction ct;
    /**
     * STUN-mapped public address. Once found it is reused for every later Contact; a failed lookup
     * leaves it null, so the next Contact build queries STUN again.
     */
    private InetSocketAddress mappedSipAddress;
    /**
     * Set by logout and close. Once true, sendRegister sends nothing and failoverRelogin schedules
     * nothing, and the authenticated path lets only an unregister through.
     */
    private boolean closed;
    /**
     * Request-URI of every REGISTER: the account domain as a sip: URL with no user part.
     */
    private SipURL proxyURL;

    /**
     * The wildcard Contact "*" is used only for unregister requests, both the plain one and the
     * authenticated retry.
     */
    public static void setUnregisterWildcardContact(boolean wildcardContact) {
        unregisterWildcardContact = wildcardContact;
    }

    public static void setContactPreferWithoutTransport(boolean withoutTransport) {
        contactPreferWithoutTransport = withoutTransport;
    }

    public static void setNoFailoverRelogin(boolean noFailoverRelogin) {
        RegistrationClient.noFailoverRelogin = noFailoverRelogin;
    }

    /**
     * Milliseconds. 0 restores the transaction defaults.
     */
    public static void setCustomResponseTimeout(int rt) {
        customResponseTimeout = rt;
    }

    public static int getCustomResponseTimeout() {
        return customResponseTimeout;
    }

    public static void setNoFailoverReloginCodes(int[] noFailoverReloginCodes) {
        RegistrationClient.noFailoverReloginCodes = noFailoverReloginCodes;
    }

    public static int[] getNoFailoverReloginCodes() {
        return noFailoverReloginCodes;
    }

    /**
     * Linear scan of the configured codes. With codes {403, 404}, a 404 returns true and failover
     * stops. Timeouts and transport errors pass 0, which matches only if 0 is listed.
     */
    private static boolean noFailoverReloginCheck(int code) {
        if (null == noFailoverReloginCodes) {
            return false;
        }

        for (int noFailoverReloginCode : noFailoverReloginCodes) {
            if (noFailoverReloginCode == code) {
                return true;
            }
        }

        return false;
    }

    public static void setUdpKeepAlive(int udpKeepAlive) {
        RegistrationClient.udpKeepAlive = udpKeepAlive;
    }

    public static int getUdpKeepAlive() {
        return udpKeepAlive;
    }

    public static void setUseConnectionFailedRelogin(boolean useConnectionFailedRelogin) {
        RegistrationClient.useConnectionFailedRelogin = useConnectionFailedRelogin;
    }

    /**
     * Delay in milliseconds used by connectionClosed before the relogin.
     */
    public static void setConnectionFailedDelay(int milliSeconds) {
        RegistrationClient.connectionClosedDelayMs = milliSeconds;
    }

    /**
     * Seconds; failoverRelogin multiplies the value by 1000 when scheduling.
     */
    public static void setFailoverDelay(int seconds) {
        RegistrationClient.failoverDelaySec = seconds;
    }

    /**
     * Wraps the id in double quotes and angle brackets, so an id abc is stored as "<urn:uuid:abc>"
     * with the quotes included, ready to be a Contact parameter value.
     */
    public static void setSipInstance(String id) {
        RegistrationClient.sipInstance = "\"<urn:uuid:" + id + ">\"";
    }

    private static String getSipInstance() {
        return sipInstance;
    }

    /**
     * Used as reg-id only when a sip.instance is also set. On its own it is ignored.
     */
    public static void setRegId(String id) {
        RegistrationClient.reg_id = id;
    }

    private static String getRegId() {
        return reg_id;
    }

    /**
     * Seconds. A non-zero value replaces the re-register interval computed in
     * scheduleWhenSendNextRegister; 0 turns the override off.
     */
    public static void setOverrideExpires(int oe) {
        overrideExpires = oe;
    }

    /**
     * Only the client currently stored in the account may send. An older client that has since
     * been replaced returns quietly from sendRegister.
     */
    private boolean isValidClient(RegistrationClient client) {
        return client == account.getRegistrationClient();
    }

    /**
     * The proxy URL is built from the account domain with the sip scheme. The user address comes
     * from a clone of it, so setting the user name leaves the Request-URI untouched.
     */
    RegistrationClient(Account account) throws SipException {
        this.account = account;
        callId = MiniphoneUtils.generateCallId(account.getSignature());
        fromTag = MiniphoneUtils.generateTag();
        cSequence = 100;
        proxyURL = new SipURL(account.getDomain());
        proxyURL.setProtocol("sip");
        SipURL userAtProxyURL = (SipURL) proxyURL.clone();
        userAtProxyURL.setUserName(account.getUserName());
        userAtProxyNA = new NameAddress(account.getDisplayName(), userAtProxyURL);
        phone = Phone.instance();

        log.debug("CREATED " + toString());
    }

    @Override
    public String toString() {
        return "RegistrationClient callId=" + callId + " account=" + account.getUserName();
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized boolean isRegistrationInProgress() {
        // True only for a login transaction that has not yet reached COMPLETED; unregister
        // transactions never count. The check relies on the declaration order of TransactionState.
        return ct != null && ct.getState().ordinal() < TransactionState.COMPLETED.ordinal() && login;
    }

    public synchronized void login() {
        // A pending re-register or failover timer is cancelled first, so it cannot send a second
        // REGISTER alongside this one. A SipException from building the request is only logged
        // here.
        cancelRegistrationTimerTask();
        try {
            log.debug("before send REGISTER");
            sendRegister(true, false);
            log.debug("after send REGISTER");
        } catch (SipException e) {
            log.error("login: Can't send REGISTER", e);
        }
    }

    void cancelRegistrationTimerTask() {
        if (registrationTimerTask != null) {
            registrationTimerTask.cancel();
            registrationTimerTask = null;
        }
    }

    /**
     * Setting the field to null lets callListener start a new keep-alive after the next successful
     * login, because it creates one only when none is present.
     */
    void cancelUdpKeepAliveTimerTask() {
        if (udpKeepAliveTimerTask != null) {
            udpKeepAliveTimerTask.cancel();
            udpKeepAliveTimerTask = null;
        }
    }

    /**
     * NAT re-arrangement (discover and obtain mapped address by STUN)
     */
    private static InetSocketAddress getMappedSipAddress(final DatagramSocket socket,
                                                         InetSocketAddress stunServer,
                                                         int stunTimeout) {
        final long startTime = System.currentTimeMillis();
        // A one-element array lets the anonymous callback store its result. The method returns
        // whatever the array holds when sendBindRequest returns, so the result is non-null only if
        // the response callback has already stored a mapped address.
        final InetSocketAddress[] result = new InetSocketAddress[1];

        STUNClientCallback stunClientCallback = new STUNClientCallback() {
            @Override
            public void response(STUNMessage stunResponse, Object userData) {
                long delayMs = System.currentTimeMillis() - startTime;
                InetSocketAddress mappedAddress = stunResponse.getMappedAddress();

                if (mappedAddress == null) {
                    log.error("STUN server - doesn't return SIP mapped address, elapsed "
                                     + delayMs + " ms");
                    result[0] = null;
                } else {
                    log.debug("STUN server - SIP mapped address="
                                     + mappedAddress
                                     + ", elapsed "
                                     + delayMs
                                     + " ms");
                    result[0] = mappedAddress;
                }
            }

            @Override
            public void responseTimeout(Object userData) {
                long delayMs = System.currentTimeMillis() - startTime;
                log.error("STUN server - SIP mapping response timeout, elapsed "
                                 + delayMs + " ms");
                result[0] = null;
            }
        };

        log.debug("STUN client - send request how seen SIP host and port...");

        try {
            STUNClient stunClient = new STUNClient(socket,
                                                   stunServer.getAddress(),
                                                   stunServer.getPort(),
                                                   stunClientCallback,
                                                   stunTimeout,
                                                   null);
            stunClient.sendBindRequest(true);
        } catch (Throwable t) {
            log.error("STUN client error (in SIP mapping)", t);
            result[0] = null;
        }

        return result[0];
    }

    private void setContact(SipMessage register, TransportInfo proxyTI) throws SipException {
        ListenPoint usedListenPoint = proxyTI.getCurrentAddressListenPoint();
        boolean isIPv6 = usedListenPoint.isIPv6();

        // STUN runs only for an IPv4 UDP listen point, when the account has a STUN server and
        // enables STUN for SIP, and only while no mapped address is known.
        if (!usedListenPoint.isIPv6()
            && usedListenPoint.getTransport() == Transport.UDP
            && account.getStunServerAddress() != null
            && account.useStunForSip()
            && mappedSipAddress == null) {
            UdpListenPoint udpListenPoint = (UdpListenPoint) usedListenPoint;
            DatagramSocket sipSocket = (DatagramSocket) udpListenPoint.getSocket();

            // Pause SIP receiver for STUN packet catch manually
            udpListenPoint.pauseReceiver();

            mappedSipAddress = getMappedSipAddress(sipSocket,
                                                   account.getStunServerAddress(),
                                                   account.getStunResponseTimeoutMs());
            // The result is copied to the account as well, even when the lookup returned null.
            account.setMappedSipAddress(mappedSipAddress);

            // Continue SIP receiver
            udpListenPoint.continueReceiver();
        }

        // The mapped address applies only to IPv4 listen points. An IPv6 listen point always
        // advertises its own socket address, even if a mapped address is stored.
        InetSocketAddress localSipAddress = mappedSipAddress != null && !isIPv6 ? mappedSipAddress : usedListenPoint.getSocketAddress();
        Transport transport = usedListenPoint.getTransport();

        // Only TCP is switched to UDP here; TLS is advertised as is.
        if (contactPreferWithoutTransport
            && transport == Transport.TCP
            && UdpTransport.getListenPoints().length > 0) {
            transport = Transport.UDP;
        }

        Contact contact = TransportManager.getLocalContact(transport, localSipAddress, account.getUserName());

        // When a sip.instance is configured, the Contact's display name is emptied and
        // +sip.instance is added. reg-id is added only in that case.
        if (getSipInstance() != null) {
            contact.getNameAddress().setDisplayName("");
            contact.setParameter("+sip.instance", getSipInstance());

            if (getRegId() != null) {
                contact.setParameter("reg-id", getRegId());
            }
        }

        // Account-specific Contact parameters are appended last, after the instance parameters.
        contact.addParameters(account.getContactParameters());

        // The message is unlocked before the Contact is set. preSend also routes requests that
        // already belong to a transaction through this method.
        register.unlock();
        register.setContact(contact);
    }

    protected synchronized void sendRegister(boolean login, boolean lastSend)
            throws SipException {
        // The timestamp, inProgress and sendFirstTime are set first, before any of the early
        // returns below.
        sendRegisterTime = System.currentTimeMillis();
        inProgress = true;
        sendFirstTime = true;

        if (isClosed()) {
            log.debug("sendRegister - is closed()");
            return;
        }

        if (!isValidClient(this)) {
            log.debug("client is invalid, exist newer client");
            return;
        }

        // The listener hears about "in progress" only for logins, not for unregisters.
        if (login) {
            log.debug("login in progress...");
            phone.phoneListener.loginInProgress(account);
        }

        log.debug("before create register");
        SipRequest register = createRegister(login);

        if (testImsMode) {
            if (account.hasPreconfRouteSet()) {
                register.setRoutes(account.getPreconfRouteSet());
            }

            if (account.hasPath()) {
                register.setPaths(account.getPath());
            }
        }

        TransportInfo proxyTI;

        // Any failure while getting the transport info or building the Contact, DNS resolution
        // included, is reported through transportError with no transaction. isLogin treats that
        // case as a login.
        try {
            proxyTI = account.getTI();

            // With wildcard unregistering on, a logout uses Contact "*" and skips STUN and the
            // listen point lookup.
            if (unregisterWildcardContact && !login) {
                Contact contact = new Contact();
                contact.setWildCard();
                register.setContact(contact);
            } else {
                setContact(register, proxyTI);
            }
        } catch (Throwable t) {
            log.error("cannot resolve dns", t);
            transportError(null, t);
            return;
        }

        log.debug("after createRegister");

        // Reusing the last credentials lets a refresh go through without a new challenge round, as
        // long as the server accepts them.
        if (lastAuthorization != null) {
            register.addHeader(lastAuthorization, true);
        }

        account.insertAdditionalHeadersToMessage("REGISTER", register);

        // If the client was closed while the request was being prepared, the current client of the
        // first account is asked to log in or out. This client does not send its own request.
        if (isClosed()) {
            log.error("the client was closed during preparation...");
            Account acc = phone.getAccounts().get(0);
            try {
                phone.login(acc, login);
            } catch (Throwable t) {
                log.error("failed when trying use newer registration client", t);
                transportError(null, t);
            }
            return;
        }

        // The transaction is created only after the final closed check. Recording login here is
        // what isRegistrationInProgress reads.
        ct = ClientTransaction.create(register, proxyTI, this, false, null);
        this.login = login;

        // A quick unregister (lastSend) gets a fixed, shorter timer set instead of the custom
        // timeout. The custom timeout applies only when it is non-zero.
        if (lastSend) {
            ct.setTimers(5000, 500, 1000, 1000, 1000);
        } else if (customResponseTimeout != 0) {
            ct.setResponseTimeoutInterval(customResponseTimeout);
            ct.setResponseTimeoutAfterTrying(customResponseTimeout);
        }

        log.debug("before start initial request");
        ct.startInitialRequestTransmission();
        log.debug("SEND " + (login ? "REGISTER" : "UnREGISTER") + getCallIdAndCSeq(register));
    }

    /**
     * Builds a " Call-Id: ... CSeq: ..." suffix for the send log. Any failure gives an empty
     * string, so the log call itself cannot throw.
     */
    private String getCallIdAndCSeq(final SipRequest register) {
        String res;

        try {
            res = " Call-Id: " + register.getCallId() + " CSeq: " + register.getCSeq().getSequenceNumber();
        } catch (Throwable t) {
            log.error("cannot get CallId: and CSeq:", t);
            res = "";
        }

        return res;
    }

    /**
     * Each call uses up one CSeq number. Expires is the account's register lifetime for a login
     * and 0 for an unregister, which is how isLogin and response later tell the two apart.
     */
    private SipRequest createRegister(boolean login) throws SipException {
        SipRequest r = new SipRequest();
        r.setRequestURL(proxyURL);
        r.setMethod("REGISTER");

        From from = new From(userAtProxyNA);
        from.setTag(fromTag);
        r.setFrom(from);
        r.setTo(new To(userAtProxyNA));

        r.setCallId(callId);
        r.setCSeq(new CSeq(cSequence++, "REGISTER"));
        r.setExpires(new Expires(login ? account
                .getRegisterExpires()
                                       : 0));
        r.setUserAgent(Phone.getUserAgent());

        return r;
    }

    /**
     * The unregister is sent before closed is set, because sendRegister returns early on a closed
     * client. Account state is then forced to 0 and the listener is told with reason 1, whether or
     * not the unregister was built or answered.
     */
    public synchronized void logout(boolean sendQuickUnReg) {
        log.debug("Starting logout of RegistrationClient " + account.toString());
        cancelRegistrationTimerTask();
        cancelUdpKeepAliveTimerTask();

        try {
            sendRegister(false, sendQuickUnReg);
        } catch (SipException e) {
            log.error("Can't send REGISTER with Expires: 0", e);
        }

        log.debug("logout & close " + toString());
        closed = true;
        int prvState = account.getState();
        int newState = 0;
        account.setState(newState);
        phone.phoneListener.loginStateChanged(account, newState, prvState, 1, null);
        log.debug("Done logout of RegistrationClient " + account.toString());
    }

    /**
     * Reads ct once into a local, so a concurrent close that nulls the field does not affect the
     * check. True only if the transaction has completed and its first final response is 2xx; a
     * completed transaction whose first final response is 401 returns false.
     */
    public boolean isReceivedOK() {
        boolean receivedOK = false;
        ClientTransaction currentTransaction = ct;

        if (currentTransaction != null) {
            TransactionState state = currentTransaction.getState();

            if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
                SipResponse[] finalResponses = currentTransaction.getFinalResponses();

                if (finalResponses.length != 0) {
                    SipResponse finalResponse = finalResponses[0];
                    receivedOK = finalResponse.isStatusCode2xx();
                }
            }
        }

        return receivedOK;
    }

    /**
     * closed is set before the transaction is cleaned, and the state is read before clean() runs.
     * If that state was TRYING or PROCEEDING, the callbacks get a transportError; its
     * failoverRelogin sees the closed flag and schedules nothing.
     */
    public void close() {
        if (!isClosed()) {
            log.debug("CLOSED " + toString());
        } else {
            log.debug("No need to close, registration client is already closed");
            return;
        }

        try {
            cancelRegistrationTimerTask();
            cancelUdpKeepAliveTimerTask();
            closed = true;

            if (ct != null) {
                TransactionState state = ct.getState();
                ct.clean();
                TransactionManager.removeTransaction(ct);

                if (state == TransactionState.TRYING || state == TransactionState.PROCEEDING) {
                    ct.getCallbacks().transportError(ct, new RuntimeException("terminated by SIP stack"));
                }

                ct = null;
            }
        } catch (Throwable t) {
            log.error("error during close()", t);
        }
    }

    @Override // ClientTransactionCallbacks
    public boolean preSend(ClientTransaction ct, SipRequest sm, TransportInfo ti) {
        if (ct.isChangedIpType()) {
            log.debug("Address changed to " + (ti.isCurrentAddressIPv6() ? "IPv6" : "IPv4") +
                             " rebuild Contact");

            try {
                Contact contact = sm.getContact(true);

                if (contact.isWildCard()) {
                    log.debug("No need Contact rebuild, because used wildcard");
                } else {
                    log.debug("Contact is updated, according updated listen point");
                    setContact(sm, ti);
                }
            } catch (SipException e) {
                log.error("error during changing REGISTER Contact");
            }
        }

        return true;
    }

    @Override // ClientTransactionCallbacks
    public void proceedingTimeout(ClientTransaction ct) {
        responseTimeout(ct);
    }

    @Override // ClientTransactionCallbacks
    public void responseTimeout(ClientTransaction ct) {
        log.warn("proxy response timeout");
        cancelRegistrationTimerTask();
        cancelUdpKeepAliveTimerTask();
        boolean isLogin = isLogin(ct);
        callListener(isLogin, false, 2, null);

        if (isLogin) {
            failoverRelogin(0);
        }
    }

    @Override // ClientTransactionCallbacks
    public void transportError(ClientTransaction ct, Throwable ex) {
        log.warn("proxy transport error " + ex);
        cancelRegistrationTimerTask();
        cancelUdpKeepAliveTimerTask();
        boolean isLogin = isLogin(ct);
        callListener(isLogin, false, 6, null);

        if (isLogin) {
            if (ex instanceof SocketException && phone.resetNetworkConnection != null) {
                phone.resetNetworkConnection.run();
            }

            failoverRelogin(0);
        }
    }

    /**
     * inProgress is cleared and waiters in waitLoginDone are woken for every outcome, logins and
     * unregisters alike. Account state and the listener are updated only for logins, with new
     * state 1 on success and 0 otherwise.
     */
    private void callListener(boolean isLogin, boolean ok, int reason, SipResponse response) {
        log.debug("callListener: isLogin=" + isLogin + " ok=" + ok + " reason=" + reason);
        inProgress = false;
        synchronized (this) {
            notifyAll();
        }
        if (isLogin) {
            int prvState = account.getState();
            int newState = ok ? 1 : 0;

            // A keep-alive starts only on a 0-to-1 transition, when keep-alive is configured, none
            // is running and the proxy listen point is UDP. A refresh while the state is already 1
            // starts nothing.
            if (prvState == 0 && newState == 1 && udpKeepAlive > 0) {
                if (udpKeepAliveTimerTask == null) {
                    try {
                        TransportInfo proxyTI = account.getTI();
                        ListenPoint proxyLp = proxyTI.getCurrentAddressListenPoint();

                        if (proxyLp.getTransport() == Transport.UDP) {
                            udpKeepAliveTimerTask = new UdpKeepAliveTimerTask(this);
                            // The job is inserted with the keep-alive period of udpKeepAlive
                            // milliseconds.
                            SipTimer.insert(new MVRunnableTimerJob(udpKeepAliveTimerTask, false, true), getUdpKeepAlive());
                        }
                    } catch (Throwable t) {
                        log.error("Cannot start UdpKeepAliveTimerTask", t);
                    }
                }
            }

            account.setState(newState);
            // A client that has been replaced still updates account state but does not notify the
            // listener. A pending dialog reset after a network change runs before the listener
            // hears of a successful login and is cleared afterwards.
            if (account.getRegistrationClient() == this) {
                if(newState == 1 && phone.isScheduledResetDialogAfterNetworkChange()) {
                    phone.resetDialogsAfterNetworkChange(account);
                }
                phone.phoneListener.loginStateChanged(account, newState, prvState, reason, response);
                if (newState == 1 && phone.isScheduledResetDialogAfterNetworkChange()) {
                    phone.clearScheduledResetDialogsAfterNetworkChange();
                }
            } else {
                log.warn("callListener: detected previous registration client (different from set in account)");
            }
        }
    }

    /**
     * A null transaction returns true. Otherwise the initial REGISTER's Expires decides: non-zero
     * means login, and a SipException while reading it leaves the result false.
     */
    private boolean isLogin(ClientTransaction ct) {
        boolean isLogin = true;

        if (ct != null) {
            isLogin = false;

            try {
                SipRequest register = ct.getInitialRequest();
                Expires expires = register.getExpires();

                if (expires.getExpires() != 0) {
                    isLogin = true;
                }
            } catch (SipException ex) {
                log.error("response timeout, can't check register expire ", ex);
            }
        }

        return isLogin;
    }

    @Override // ClientTransactionCallbacks
    public void response(ClientTransaction ct, SipResponse response, TransportInfo ti) {
        // Provisional responses are ignored; only final responses are processed.
        if (response.getStatusCode() >= 200) {
            // Over TCP or TLS, the client registers itself to hear when that connection closes.
            if (ti.isTCP() || ti.isTLS()) {
                try {
                    TransportManager.setConnectionClosedCallback(this, ti);
                } catch (SipException e) {
                    log.error("cannot set connection closed callback", e);
                }
            }

            SipRequest register = ct.getInitialRequest();
            Expires registerExpires = null;

            try {
                registerExpires = register.getExpires();
            } catch (SipException e) {
                log.error("can't get Expires from our REGISTER ", e);
            }

            // Login versus unregister is taken from the Expires of our own REGISTER, not from the
            // response.
            boolean isLogin = false;

            if (registerExpires != null && registerExpires.getExpires() != 0) {
                isLogin = true;
            }

            if (response.isStatusCode2xx()) {
                // Only a successful login schedules a refresh. A successful unregister only
                // updates state.
                if (registerExpires != null && registerExpires.getExpires() != 0) {
                    scheduleWhenSendNextRegister(register, response);
                }

                // The GRUU, Service-Route and Path updates run before the listener is told of
                // success.
                updateGr(response);
                updatePreconfRoutes(response);
                updatePath(response);
                callListener(isLogin, true, 1, response);
            } else {
                int statusCode = response.getStatusCode();

                // A challenge is answered only if it is the first since an unauthenticated send
                // and it arrives within BIG_DELAY_MS. A 401 that arrives 400000 ms after sending
                // exceeds 350000, so it triggers reason 5 and failover.
                if ((statusCode == 401 || statusCode == 407) && sendFirstTime) {
                    long deltaTime = System.currentTimeMillis() - sendRegisterTime;

                    if (deltaTime > BIG_DELAY_MS) {
                        log.warn("delta time between 1st register and autorization is " + deltaTime
                                         + " ms (>" + BIG_DELAY_MS + " ms )");
                        callListener(isLogin, false, 5, null);
                        failoverRelogin(0);
                    } else {
                        if (testImsMode) {
                            updatePreconfRoutes(response);
                            updatePath(response);
                        }

                        // An unknown realm, a missing challenge header or a missing Expires all
                        // surface as SipException. Each is reported with reason 3 and no failover.
                        try {
                            sendRegisterWithAuthorization(registerExpires, response);
                        } catch (SipException e) {
                            log.warn("unknown realm ", e);
                            callListener(isLogin, false, 3, null);
                        }
                    }
                } else if (statusCode == 423) {
                    // 180 seconds is used when the 423 has no readable Min-Expires. The account
                    // lifetime is updated and a new login REGISTER is sent at once.
                    int minExpires = 180;

                    try {
                        minExpires = (int) response.getMinExpires().getMinExpires();
                    } catch (Throwable t) {
                        log.warn("cannot get Min-Expires header from 423 response", t);
                    }

                    account.setRegisterExpires(minExpires);

                    try {
                        sendRegister(true, false);
                    } catch (Throwable e1) {
                        log.error("cannot send register after response 423");
                    }
                } else {
                    // A repeated 401/407 is reported with reason 3, a 404 with 2, and anything
                    // else with 7. All three then fall through to failover for a login, unless the
                    // code is listed in noFailoverReloginCodes.
                    if (statusCode == 401 || statusCode == 407) {
                        callListener(isLogin, false, 3, response);
                    } else if (statusCode == 404) {
                        callListener(isLogin, false, 2, response);
                    } else {
                        // A 3xx goes to the registered redirect callback instead, and neither the
                        // listener nor failover runs.
                        if (response.isStatusCode3xx()
                            && phone.registerRedirectCallback != null) {
                            phone.registerRedirectCallback.response3xx(account, response);
                            return;
                        }

                        callListener(isLogin, false, 7, response);
                    }

                    if (isLogin) {
                        failoverRelogin(statusCode);
                    }
                }
            }
        }
    }

    /**
     * The gr parameter of the top response Contact replaces the account's value, even when that
     * parameter is null.
     */
    private void updateGr(SipResponse response) {
        try {
            Contact contact = response.getContact(true);

            if (contact != null) {
                String gr = contact.getParameter("gr");
                account.setGR(gr);
            }
        } catch (Throwable t) {
            log.error("cannot update ;gr= ", t);
        }
    }

    /**
     * Service-Route headers become the account's preconfigured Route set, and their absence clears
     * it. Nothing is updated once the client is closed.
     */
    private void updatePreconfRoutes(SipResponse response) {
        if (isClosed()) {
            return;
        }

        try {
            if (response.hasServiceRoute()) {
                ServiceRoute[] sr = response.getServiceRoutes();
                Route[] routes = SipUtil.createRoutes(sr);
                account.setPreconfRouteSet(routes);
            } else {
                account.setPreconfRouteSet(null);
            }
        } catch (Throwable t) {
            log.error("cannot update account preconf.routes ", t);
        }
    }

    /**
     * Path is stored the same way and cleared when absent; unlike the route update, this runs even
     * after close.
     */
    private void updatePath(SipResponse response) {
        try {
            if (response.hasPath()) {
                account.setPath(response.getPaths());
            } else {
                account.setPath(null);
            }
        } catch (Throwable t) {
            log.error("cannot update account Path");
        }
    }

    /**
     * Gives up, and stops the keep-alive, when the client is closed, when relogin is disabled or
     * when the code is listed. Timeouts and transport errors pass 0.
     */
    private void failoverRelogin(int code) {
        if (isClosed()) {
            cancelUdpKeepAliveTimerTask();
            return;
        } else if (noFailoverRelogin) {
            log.warn("proxy is failed, failover relogin is disabled");
            cancelUdpKeepAliveTimerTask();
            return;
        } else if (noFailoverReloginCheck(code)) {
            log.warn("proxy is failed, but we no make relogin for status code=" + code);
            cancelUdpKeepAliveTimerTask();
            return;
        }

        log.error("proxy is failed, relogin after " + failoverDelaySec + " sec");

        try {
            // Stored credentials are dropped, so the relogin starts unauthenticated. The transport
            // info is asked to pick its first usable address again.
            lastAuthorization = null;
            TransportInfo proxyTI = account.getTI();

            if (proxyTI != null) {
                proxyTI.searchFirstUsableAddress();
            }
        } catch (Throwable t) {
            log.error("rebuildTI error", t);
        }

        registrationTimerTask = new RegistrationTimerTask(this);
        SipTimer.insert(new MVRunnableTimerJob(registrationTimerTask, false, true), failoverDelaySec * 1000L);
    }

    @Override // ConnectionClosedCallback
    public void connectionClosed(TransportInfo proxyTI) {
        log.warn("TCP/TLS connection closed/failed");
        phone.phoneListener.connectionClosed(account);

        if (useConnectionFailedRelogin) {
            log.warn("TCP/TLS connection closed, relogin after "
                             + connectionClosedDelayMs + " ms");
            registrationTimerTask = new RegistrationTimerTask(this);
            SipTimer.insert(new MVRunnableTimerJob(registrationTimerTask, false, true), connectionClosedDelayMs);
        }
    }

    /**
     * Schedules the next REGISTER using the expiration from the matching Contact,
     * else the Expires header, else the account's configured expiration.
     */
    void scheduleWhenSendNextRegister(SipRequest register, SipResponse response2xx) {
        // -1 marks that neither the Contact nor the Expires header supplied a lifetime.
        long couldBeExpires = -1; // both Contact and header Expires not exists in response

        try {
            Contact registerContact = register.getContact(true);
            // A response Contact that matches ours by user and host is preferred; otherwise the
            // top Contact is used.
            Contact correspondingContact = getCorrespondingContact(registerContact, response2xx
                    .getContacts());

            if (correspondingContact == null) {
                log.warn("Can't get Contact from response corresponding REGISTER contact, use top");
                correspondingContact = response2xx.getContact(true); // may be null
            }

            // When no Contact matches and the response has no Contact at all, the Expires header
            // or the account's expiration is used instead.
            if (correspondingContact != null && correspondingContact.hasExpires()) {
                couldBeExpires = correspondingContact.getExpires();
            } else if (response2xx.hasExpires()) {
                couldBeExpires = response2xx.getExpires().getExpires();
            }
        } catch (SipException e) {
            log.error("Can't get Expires from REGISTER OK:" + response2xx, e);
        }

        if (couldBeExpires == -1) {
            log.warn("Proxy did not set expires in REGISTER response: " + response2xx);
            couldBeExpires = account.getRegisterExpires();
            log.debug("Get expires from phone account, expires (sec)=" + couldBeExpires);
        }

        // A granted 3600 s gives 2700 s, and 10 s gives 7, which is raised to the 10 s floor. A
        // non-zero overrideExpires replaces the result even below that floor, so 5 stays 5. The
        // value is multiplied by 1000 when inserted into the timer.
        long resendRegister = (long) (couldBeExpires * 0.75); // every single second * 0.75

        if (resendRegister < 10) {
            log.warn("resendRegister is less than 10 second, set 10 second");
            resendRegister = 10;
        }

        if (overrideExpires != 0) {
            resendRegister = overrideExpires;
        }

        // Any earlier refresh or failover timer is cancelled, so only one refresh stays scheduled.
        cancelRegistrationTimerTask();
        registrationTimerTask = new RegistrationTimerTask(this);
        log.debug("Next REGISTER will be sent after " + resendRegister + " seconds");
        SipTimer.insert(new MVRunnableTimerJob(registrationTimerTask, false, true), 1000 * resendRegister);
    }

    /**
     * Finds the Contact in the response that matches the REGISTER Contact
     * (by user-name and host).
     */
    private Contact getCorrespondingContact(Contact original, Contact[] contacts) {
        // A match needs an equal host and equal user names, where a null user name matches only
        // null. The first match in response order wins.
        SipURL originalURL = original.getNameAddress().getAddress();
        String originalUserName = originalURL.getUserName();
        String originalHost = originalURL.getHost();

        for (int i = 0; i < contacts.length; i++) {
            Contact contact = contacts[i];
            SipURL currentURL = contact.getNameAddress().getAddress();
            String currentUserName = currentURL.getUserName();
            String currentHost = currentURL.getHost();

            if (originalHost.equals(currentHost)
                    && (originalUserName != null ? originalUserName.equals(currentUserName)
                                                 : currentUserName == null)) {
                return contact;
            }
        }

        return null;
    }

    /**
     * Builds a fresh REGISTER with the next CSeq and the same Expires as the challenged one. A 401
     * is answered with Authorization from WWW-Authenticate; any other code is answered with
     * Proxy-Authorization from Proxy-Authenticate. The credentials are the account's security
     * triad for the challenge realm.
     */
    private synchronized void sendRegisterWithAuthorization(Expires exp, SipResponse response)
            throws SipException {
        DigestChallenge challenge;
        int statusCode = response.getStatusCode();

        if (statusCode == 401) {
            WWWAuthenticate wwwAuth = response.getWWWAuthenticate(true);

            if (wwwAuth == null) {
                throw new SipException("No WWWAuthenticate in response 401");
            }

            challenge = (DigestChallenge) wwwAuth.getChallenge();
        } else {
            ProxyAuthenticate pAuth = response.getProxyAuthenticate(true);

            if (pAuth == null) {
                throw new SipException("No ProxyAuthenticate in response 407");
            }

            challenge = (DigestChallenge) pAuth.getChallenge();
        }

        String realm = challenge.getRealm();
        SecurityTriad st = account.getSecurityTriad(realm);

        if (st == null) {
            throw new SipException("Unknown realm:" + realm);
        }

        // exp is null only when response could not read the Expires of the challenged request.
        if (exp == null) {
            throw new SipException("Previous REGISTER without Expires ?");
        }

        long expires = exp.getExpires();
        SipRequest register = createRegister(expires != 0);

        if (testImsMode) {
            if (account.hasPreconfRouteSet()) {
                register.setRoutes(account.getPreconfRouteSet());
            }

            if (account.hasPath()) {
                register.setPaths(account.getPath());
            }
        }

        TransportInfo proxyTI;

        try {
            proxyTI = account.getTI();

            if (unregisterWildcardContact && expires == 0) {
                Contact contact = new Contact();
                contact.setWildCard();
                register.setContact(contact);
            } else {
                setContact(register, proxyTI);
            }
        } catch (Throwable t) {
            log.error("cannot resolve dns", t);
            transportError(null, t);
            return;
        }

        DigestCredential dc = new DigestCredential(register, challenge,
                                                   st.getUserId(), st.getPassword());

        if (statusCode == 401) {
            lastAuthorization = new Authorization(dc);
        } else {
            lastAuthorization = new ProxyAuthorization(dc);
        }

        register.addHeader(lastAuthorization, true);
        account.insertAdditionalHeadersToMessage("REGISTER", register);
        // Cleared before the transaction is created, so a further challenge to this request counts
        // as a failure.
        sendFirstTime = false;

        // After close, only an unregister (Expires 0) still goes out; an authenticated login is
        // dropped.
        if (isClosed() && expires != 0) {
            log.debug("only UnREGISTER can be send in closed state");
            return;
        }

        // The transaction is created with the flag true, unlike sendRegister, which passes false
        // and then calls startInitialRequestTransmission itself.
        ct = ClientTransaction.create(register, proxyTI, this, true, null);

        if (customResponseTimeout != 0) {
            ct.setResponseTimeoutInterval(customResponseTimeout);
            ct.setResponseTimeoutAfterTrying(customResponseTimeout);
        }

        log.debug("send register with authorization");
    }

    /**
     * Sends the four bytes \r\n\r\n raw over UDP to the proxy's transport info. Failures are only
     * logged.
     */
    public void sendUdpCrLf() {
        try {
            TransportInfo proxyTI = account.getTI();
            UdpTransport.sendRawMessage("\r\n\r\n".getBytes(), proxyTI, 0);
        } catch (Throwable t) {
            log.error("error during send CRLF", t);
        }
    }

    /**
     * Waits at most timeout ms, and only if a request is in progress; the notifyAll in
     * callListener ends the wait early. Under Object.wait rules, a timeout of 0 waits until
     * notified, and an interrupt also ends the wait.
     */
    public void waitLoginDone(final int timeout) {
        synchronized (this) {
            if (inProgress) {
                try {
                    long waitTimeout = timeout;
                    this.wait(waitTimeout); // wait until login done
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
