/*
 * Routes SIP messages between the stack core and the UDP, TCP, TLS, WS and WSS transport classes,
 * using process-wide static state. initialize stores the CoreInterface, passes configuration to
 * each transport and binds the configured listen points; entries with port 0 are bound by
 * searching ports 5060 to 5080. close unbinds every listen point and clears the core. Outgoing
 * traffic resolves a destination through resolveURL or getTI, describes the local end with
 * getLocalVia and getLocalContact, and goes out through sendMessage to the transport of the chosen
 * address. Incoming requests get received and rport stamped by checkViaReceived, responses go back
 * through createResponseTI and sendResponse, and received messages reach the core on a shared
 * cached thread pool.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.base64.Base64EncoderStream;
import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sip.resolver.IpPref;
import com.oblezo.sip.resolver.Location;
import com.oblezo.sip.resolver.SipDnsResolverInterface;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state of its own: every field is static, so a value set through a setter
 * applies to all transport calls in the process until it is set again.
 */
public class TransportManager {
    private static final Logger log = LoggerFactory.getLogger("TransportManager");
    /**
     * Separate named loggers let Via checks and listen-point changes be switched on apart from
     * general transport logging.
     */
    private static final Logger logVia = LoggerFactory.getLogger("CheckVia");
    private static final Logger logLp = LoggerFactory.getLogger("ListenPoint");

    /**
     * Byte limit exposed for UDP messages; calculateMessageSize returns a figure on the same
     * scale, with room reserved for a Via the message does not carry yet.
     */
    public static final int UDP_MESSAGE_MAX_SIZE = 1300;
    /**
     * Bytes that calculateMessageSize adds for a message that has no Via header yet.
     */
    private static final int VIA_SIZE = 80;

    /**
     * Off by default; changed only through setCheckUdpMessageMaxSize and read back through its
     * getter.
     */
    static boolean checkUdpMessageMaxSize = false;

    /**
     * Process-wide counter appended to every branch from generateUniqueBranch, so two branches
     * built in the same millisecond from the same host still differ.
     */
    static AtomicInteger unique = new AtomicInteger(0);
    /**
     * Address-family preference used by getTI; createResponseTI ignores it and picks IPv4 or IPv6
     * from the request's own address instead.
     */
    static IpPref ipPref = IpPref.IPv6or4;

    /**
     * Shared cached pool that runs incoming-message dispatch and transport-error callbacks; it
     * creates threads on demand and reuses idle ones.
     */
    static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Lazily creates, under the class lock, one random 12-character name ending in .invalid and
     * returns that same string on every later call; WS and WSS Via and Contact headers use it in
     * place of a real address.
     */
    public static synchronized String getWsLocalHost() {
        if (wsLocalHost == null) {
            wsLocalHost = SipUtil.nextRandomString(12) + ".invalid";
        }
        return wsLocalHost;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Null until the first getWsLocalHost call; close does not reset it, so the name survives a
     * close and a later initialize.
     */
    static String wsLocalHost;
    /**
     * Only stored and reported here; initialize copies it from configuration.
     */
    static boolean natTraversalContact = false;

    public static void setNatTraversalContact(boolean set) {
        natTraversalContact = set;
    }

    public static boolean getUseNatTraversalContact() {
        return natTraversalContact;
    }

    public static IpPref getIpPref() {
        return ipPref;
    }

    public static void setIpPref(IpPref ipPref) {
        TransportManager.ipPref = ipPref;
    }

    public static void doNatTraversalContact(Socket socket, SipMessage message) throws SipException {
        byte[] localAddress = socket.getLocalAddress().getAddress();
        int localPort = socket.getLocalPort();
        Contact[] contacts = message.getContacts();
        boolean changed = false;
        for (int i = 0; i < contacts.length; i++) {
            Contact contact = contacts[i];
            if (contact.getNameAddress() == null) {
                continue;
            }
            SipURL uri = contact.getNameAddress().getAddress();
            String host = uri.getHost();
            // A null result skips the contact. An IPv4 literal never matches a 16-byte IPv6 local
            // address, because Arrays.equals also compares array lengths.
            byte[] address = IPv6Utils.parseIP(host);
            if (address == null) {
                continue;
            }
            if (Arrays.equals(localAddress, address)) {
                if (localPort == uri.getPort()) {
                    continue;
                }
                Contact shortContact = (Contact) contact.clone();
                shortContact.getNameAddress().getAddress().setPort(localPort);
                contacts[i] = shortContact;
                changed = true;
            }
        }
        // The message is unlocked and its contacts replaced only when at least one port changed,
        // so a message with no matching contact is not touched.
        if (changed) {
            message.unlock();
            message.setContacts(contacts);
            message.regenerateIfNeed();
        }
    }

    /**
     * Stored flag only; initialize does not set it from configuration.
     */
    static boolean useSipShortForm = false;

    public static void setUseSipShortForm(boolean set) {
        TransportManager.useSipShortForm = set;
    }

    public static boolean getUseSipShortForm() {
        return useSipShortForm;
    }

    public static void setCheckUdpMessageMaxSize(boolean checkUdpMessageMaxSize) {
        TransportManager.checkUdpMessageMaxSize = checkUdpMessageMaxSize;
    }

    public static boolean getCheckUdpMessageMaxSize() {
        return checkUdpMessageMaxSize;
    }

    /**
     * Returns the encoded length, plus VIA_SIZE (80 bytes) when the message has no Via yet.
     * Example: a 1250-byte request without a Via gives 1330, which is above UDP_MESSAGE_MAX_SIZE;
     * the same request with a Via gives 1250.
     */
    public static int calculateMessageSize(SipMessage message) throws SipException {
        int messageBytesLen = message.getMessageAsBytes().length;
        if (!message.hasVia()) {
            messageBytesLen += VIA_SIZE;
        }
        return messageBytesLen;
    }

    /**
     * Must be set before resolveDNS, resolveURL, getTI or a maddr response is used; resolveDNS
     * only asserts that it is present.
     */
    private static SipDnsResolverInterface resolver;

    public static void setResolver(SipDnsResolverInterface resolver) {
        TransportManager.resolver = resolver;
    }

    public static SipDnsResolverInterface getResolver() {
        return resolver;
    }

    /**
     * Optional hook that sendMessage calls with the message, the TransportInfo and the flags
     * before message.lock(); null disables it.
     */
    private static BeforeSendMessageInterface beforeSend;

    public static void setBeforeSend(BeforeSendMessageInterface beforeSend) {
        TransportManager.beforeSend = beforeSend;
    }

    /**
     * Optional. When set, getLocalVia maps every UDP local address through it, while
     * getLocalContact does so only for IPv4 UDP addresses.
     */
    static NATBindingInterface natBinding;

    public static void setNATBinding(NATBindingInterface natBinding) {
        TransportManager.natBinding = natBinding;
    }

    public static NATBindingInterface getNATBinding() {
        return natBinding;
    }

    /**
     * Asks the resolver for Locations and turns each one into a TransportHostPort, keeping the
     * order. The transport name is upper-cased and matched to the Transport enum, so an unknown
     * name raises IllegalArgumentException. getByAddress attaches the queried host name to the raw
     * address bytes without a second lookup, and throws UnknownHostException if there are not 4 or
     * 16 bytes. An empty lookup gives an empty array.
     */
    public static TransportHostPort[] resolveDNS(IpPref ipPref, String scheme, String host, int port, String transport) throws UnknownHostException {
        // Checked only when assertions are enabled; otherwise a null resolver fails with
        // NullPointerException on the lookup line.
        assert resolver != null;
        TransportHostPort[] result;
        List<Location> locations = resolver.lookup(ipPref, scheme, host, port, transport);
        result = new TransportHostPort[locations.size()];
        for (int i = 0, n = locations.size(); i < n; i++) {
            Location location = locations.get(i);
            Transport transportInner = Transport.valueOf(location.getTransport().toUpperCase());
            InetAddress addr = InetAddress.getByAddress(host, location.getAddress().getAddress());
            result[i] = new TransportHostPort(transportInner, addr, location.getPort());
        }
        return result;
    }

    public static TransportHostPort[] resolveURL(IpPref ipPref, SipURL remote) throws SipException {
        TransportHostPort[] thp;
        try {
            int port = 0;
            if (remote.hasPort()) {
                port = remote.getPort();
            }
            String secondLevel = null;
            if (remote.hasTransport()) {
                secondLevel = remote.getTransport();
            }
            String host;
            if (remote.hasMAddr()) {
                host = remote.getMAddr();  // maddr overrides the URL host
            } else {
                host = remote.getHost();
            }
            thp = resolveDNS(ipPref, remote.getProtocol(), host, port, secondLevel);
        } catch (UnknownHostException ex) {
            throw new SipException("Can't get address, unknown host:" + remote.getHost());
        }
        return thp;
    }

    /**
     * Resolves the target with the global ipPref and returns the result only if TransportInfo
     * finds an address it can use; otherwise the SipException lists the candidate addresses.
     */
    public static TransportInfo getTI(SipURL target) throws SipException {
        TransportHostPort[] thp = resolveURL(ipPref, target);

        TransportInfo ti = new TransportInfo(thp);
        if (!ti.searchFirstUsableAddress()) {
            throw new SipException("No exist listen point for addresses: " + ti);
        }
        return ti;
    }


    /**
     * Send flags are bits. EXCEPTION makes transportError throw at once instead of handing the
     * error to the TransportInfo's callback.
     */
    public static final int EXCEPTION = 1;

    static public boolean isExceptionFlag(int flag) {
        return ((flag & EXCEPTION) != 0);
    }

    /**
     * CREATE is the second bit, passed by sendResponse when it sends over viaTI after the first
     * attempt fails. Flags combine with OR; for example, 3 sets both bits.
     */
    public static final int CREATE = 2;

    static public boolean isCreateFlag(int flag) {
        return ((flag & CREATE) != 0);
    }

    /**
     * Hands the message to the shared pool, so the caller returns at once. core must be set before
     * the task runs, because run reads the static core field when it executes, not when the task
     * is queued.
     */
    public static void threadPoolIncomingMessage(SipMessage message, TransportInfo transportInfo) {
        IncomingMessageProcessing imp = new IncomingMessageProcessing(message, transportInfo);
        getThreadPool().execute(imp);
    }

    /**
     * Runnable that carries one received message, with the TransportInfo it arrived on, to
     * core.incomingMessage.
     */
    static class IncomingMessageProcessing implements Runnable {
        SipMessage message;
        TransportInfo transportInfo;

        public IncomingMessageProcessing(SipMessage message, TransportInfo transportInfo) {
            this.message = message;
            this.transportInfo = transportInfo;
        }

        @Override
        public void run() {
            core.incomingMessage(message, transportInfo);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // transport manager initialization 
    //////////////////////////////////////////////////////////////////////

    static CoreInterface core;

    /**
     * Sets core first, so a second call fails before any transport is touched; if a later step
     * throws, core stays set and isInitialized still reports true. Configuration then goes to each
     * transport in turn, with the TLS key and trust stores set before any listen point is bound.
     * Last, all configured listen points are bound, and UDP, TCP and TLS entries with port 0 are
     * resolved by auto-search.
     */
    public static void initialize(CoreInterface core) throws SipException {
        if (TransportManager.core != null) {
            throw new SipException("TransportManager is already initialized");
        }
        TransportManager.core = core;

        setViaReceivedCheck(SipConfiguration.getViaReceivedCheck());
        setViaRPortCheck(SipConfiguration.getViaRPortCheck());
        setForceRPort(SipConfiguration.getForceRPort());

        // The UDP queue is created from the configured maximum before any UDP listen point is
        // bound below.
        int maxUdpQueueSize = SipConfiguration.getUdpQueueMaxSize();
        UdpTransport.createUdpQueue(maxUdpQueueSize);

        int udpTrafficClass = SipConfiguration.getUdpTrafficClass();
        UdpTransport.setTrafficClass(udpTrafficClass);

        setNatTraversalContact(SipConfiguration.getNatTraversalContact());

        TcpTransport.setBacklog(SipConfiguration.getMaxTcpConnections());
        TlsTransport.setBacklog(SipConfiguration.getMaxTlsConnections());

        TcpTransport.setConnKeepAlive(SipConfiguration.getTcpKeepAlive());
        TlsTransport.setConnKeepAlive(SipConfiguration.getTlsKeepAlive());

        TcpTransport.setCRLFKeepAlive(SipConfiguration.getTcpCRLFKeepAlive(),
                SipConfiguration.getTcpCRLFKeepAliveSendPingMs(), SipConfiguration.getTcpCRLFKeepAliveWaitPongMs());
        TcpTransport.setAcceptIncomingConnection(SipConfiguration.getTcpAcceptIncomingConnection());

        TlsTransport.setAcceptIncomingConnection(SipConfiguration.getTlsAcceptIncomingConnection());
        TlsTransport.setCRLFKeepAlive(SipConfiguration.getTlsCRLFKeepAlive(),
                SipConfiguration.getTlsCRLFKeepAliveSendPingMs(), SipConfiguration.getTlsCRLFKeepAliveWaitPongMs());

        TcpTransport.setCleaningInterval(SipConfiguration.getTcpCleaningInterval());
        TlsTransport.setCleaningInterval(SipConfiguration.getTlsCleaningInterval());

        TcpTransport.setConnectionTimeout(SipConfiguration.getTcpConnectionTimeout());
        TlsTransport.setConnectionTimeout(SipConfiguration.getTlsConnectionTimeout());

        TcpTransport.createConnectionTable();
        TlsTransport.createConnectionTable();

        TcpTransport.setUseNio(SipConfiguration.getUseNio());
        TlsTransport.setUseNio(SipConfiguration.getUseNio());

        TlsTransport.setTlsVersion(SipConfiguration.getTlsVersion());
        TlsTransport.setKeyStoreFile(SipConfiguration.getTlsKeyStoreFile());
        TlsTransport.setKeyStorePass(SipConfiguration.getTlsKeyStorePass());
        TlsTransport.setKeyStoreKeyPass(SipConfiguration.getTlsKeyStoreKeyPass());
        TlsTransport.setKeyStoreFormat(SipConfiguration.getTlsKeyStoreFormat());
        // Adds each configured trust store by index; when the configured count is 0 the loop adds
        // none.
        int n = SipConfiguration.getTlsTrustedNumber();
        for (int i = 0; i < n; i++) {
            String tlsTrustedFile = SipConfiguration.getTlsTrustedFile(i);
            String tlsTrustedPass = SipConfiguration.getTlsTrustedPass(i);
            TlsTransport.addTrusted(tlsTrustedFile, tlsTrustedPass);
        }
        TlsTransport.setCertStoreFormat(SipConfiguration.getTlsCertStoreFormat());
        TlsTransport.setKeyStoreProvider(SipConfiguration.getTlsKeyStoreProvider());
        TlsTransport.setNeedClientAuth(SipConfiguration.getTlsNeedClientAuth());

        WebSocketTransport.setKeepAlive(SipConfiguration.getWsKeepAliveSendPingMs(), SipConfiguration.getWsKeepAliveWaitPongMs());

        // The configured lists are copied into ArrayLists because auto-search writes null into the
        // entries it has already bound, which needs lists that can be changed.
        List<TransportHostPort> udpAddr = new ArrayList<>();
        udpAddr.addAll(SipConfiguration.getListenPoints(Transport.UDP));

        List<TransportHostPort> tcpAddr = new ArrayList<>();
        tcpAddr.addAll(SipConfiguration.getListenPoints(Transport.TCP));

        List<TransportHostPort> tlsAddr = new ArrayList<>();
        tlsAddr.addAll(SipConfiguration.getListenPoints(Transport.TLS));

        List<TransportHostPort> wsAddr = new ArrayList<>();
        wsAddr.addAll(SipConfiguration.getListenPoints(Transport.WS));

        List<TransportHostPort> wssAddr = new ArrayList<>();
        wssAddr.addAll(SipConfiguration.getListenPoints(Transport.WSS));

        // Only UDP, TCP and TLS take part in auto-search; WS and WSS entries are bound exactly as
        // configured.
        addListenPointAutoSearch(udpAddr, tcpAddr, tlsAddr);

        // Null entries were already bound by auto-search and are skipped. After auto-search, every
        // remaining UDP, TCP and TLS entry has a fixed port.
        for (TransportHostPort addr : udpAddr) {
            if (addr != null) {
                UdpTransport.addListenPoint(addr.getAddress(), addr.getPort());
            }
        }
        for (TransportHostPort addr : tcpAddr) {
            if (addr != null) {
                TcpTransport.addListenPoint(addr.getAddress(), addr.getPort());
            }
        }
        for (TransportHostPort addr : tlsAddr) {
            if (addr != null) {
                TlsTransport.addListenPoint(addr.getAddress(), addr.getPort());
            }
        }
        for (TransportHostPort addr : wsAddr) {
            if (addr != null) {
                WebSocketTransport.addWsListenPoint(addr.getAddress(), addr.getPort());
            }
        }
        for (TransportHostPort addr : wssAddr) {
            if (addr != null) {
                WebSocketTransport.addWssListenPoint(addr.getAddress(), addr.getPort());
            }
        }
    }

    /**
     * Replaces core without the duplicate check in initialize, and without touching transport
     * settings or listen points.
     */
    public static void setCore(CoreInterface core) {
        TransportManager.core = core;
    }

    public static boolean isInitialized() {
        return core != null;
    }

    /**
     * Unbinds every listen point of all five transports and clears core, so initialize may run
     * again. The WS host name and the thread pool are kept, and the method returns true.
     */
    public static boolean close() {
        UdpTransport.removeAllListenPoints();
        TcpTransport.removeAllListenPoints();
        TlsTransport.removeAllListenPoints();
        WebSocketTransport.removeAllWsListenPoints();
        WebSocketTransport.removeAllWssListenPoints();
        core = null;
        return true;
    }


    //////////////////////////////////////////////////////////////////////
    //                LISTEN POINTS                                   ////
    //////////////////////////////////////////////////////////////////////

    private static final int AUTO_SEARCH_FIRST_PORT = 5060;
    /**
     * Together with AUTO_SEARCH_FIRST_PORT, bounds the ports tried for listen points configured
     * with port 0.
     */
    private static final int AUTO_SEARCH_LAST_PORT = 5080;

    /**
     * Binds one listen point on the chosen transport after checking that initialize ran. false
     * means that host and port were already bound, and exceptions thrown by the transport
     * propagate to the caller.
     */
    public static boolean addListenPoint(Transport transport, InetAddress host, int port) throws SipException {
        if (core == null) {
            throw new IllegalStateException("Transport manager no initialized");
        }
        final boolean result;
        switch (transport) {
            case UDP:
                result = UdpTransport.addListenPoint(host, port);
                logLp.debug("addListenPoint UDP " + host.getHostAddress() + ":" + port
                        + (result ? "" : " already added"));
                break;
            case TCP:
                result = TcpTransport.addListenPoint(host, port);
                logLp.debug("addListenPoint TCP " + host.getHostAddress() + ":" + port
                        + (result ? "" : " already added"));
                break;
            case TLS:
                result = TlsTransport.addListenPoint(host, port);
                logLp.debug("addListenPoint TLS " + host.getHostAddress() + ":" + port
                        + (result ? "" : " already added"));
                break;
            case WS:
                result = WebSocketTransport.addWsListenPoint(host, port);
                logLp.debug("addListenPoint WS " + host.getHostAddress() + ":" + port
                        + (result ? "" : " already added"));
                break;
            case WSS:
                result = WebSocketTransport.addWssListenPoint(host, port);
                logLp.debug("addListenPoint WSS " + host.getHostAddress() + ":" + port
                        + (result ? "" : " already added"));
                break;
            default:
                throw new IllegalArgumentException("wrong transport value:" + transport);
        }
        return result;
    }

    private static void addListenPointAutoSearch(List<TransportHostPort> udpAddresses, List<TransportHostPort> tcpAddresses,
                                                 List<TransportHostPort> tlsAddresses) throws SipException {
        addListenPointAutoSearchPairs(udpAddresses, tcpAddresses, tlsAddresses, AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
        for (int i = 0; i < udpAddresses.size(); i++) {
            TransportHostPort addr = udpAddresses.get(i);
            if (addr != null && addr.getPort() == 0) {
                // The entry is nulled before the search, so initialize will not bind it a second
                // time; the port found is only logged.
                udpAddresses.set(i, null);
                int port = UdpTransport.addListenPointSearchFreePort(addr.getAddress(), AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
                logLp.info("Found free UDP port= " + port + " in host=" + addr.getAddress());
            }
        }
        for (int i = 0; i < tcpAddresses.size(); i++) {
            TransportHostPort addr = tcpAddresses.get(i);
            if (addr != null && addr.getPort() == 0) {
                tcpAddresses.set(i, null);
                int port = TcpTransport.addListenPointSearchFreePort(addr.getAddress(), AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
                logLp.info("Found free TCP port= " + port + " in host=" + addr.getAddress());
            }
        }
        for (int i = 0; i < tlsAddresses.size(); i++) {
            TransportHostPort addr = tlsAddresses.get(i);
            if (addr != null && addr.getPort() == 0) {
                tlsAddresses.set(i, null);
                int port = TlsTransport.addListenPointSearchFreePort(addr.getAddress(), AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
                logLp.info("Found free TLS port= " + port + " in host=" + addr.getAddress());
            }
        }
    }

    private static void addListenPointAutoSearchPairs(List<TransportHostPort> udpAddresses, List<TransportHostPort> tcpAddresses,
                                                      List<TransportHostPort> tlsAddresses, int minPort, int maxPort) throws SipException {
        // Pairs entries by exact InetAddress equality; entries with a fixed port, or already null,
        // are ignored.
        for (int ixUdp = 0; ixUdp < udpAddresses.size(); ixUdp++) {
            TransportHostPort udpAddr = udpAddresses.get(ixUdp);
            if (udpAddr == null || udpAddr.getPort() != 0) continue;
            // This loop does not stop at the first match, so each further port-0 TCP entry for the
            // same address starts another combined search for the same UDP address.
            for (int ixTcp = 0; ixTcp < tcpAddresses.size(); ixTcp++) {
                TransportHostPort tcpAddr = tcpAddresses.get(ixTcp);
                if (tcpAddr == null || tcpAddr.getPort() != 0 || !tcpAddr.getAddress().equals(udpAddr.getAddress())) continue;
                udpAddresses.set(ixUdp, null);
                tcpAddresses.set(ixTcp, null);

                boolean useTls = false;
                // At most one TLS entry joins each pair; the break leaves any other port-0 TLS
                // entries for that address to the single searches that follow.
                for (int ixTls = 0; ixTls < tlsAddresses.size(); ixTls++) {
                    TransportHostPort tlsAddr = tlsAddresses.get(ixTls);
                    if (tlsAddr == null || tlsAddr.getPort() != 0 || !tlsAddr.getAddress().equals(udpAddr.getAddress())) continue;
                    useTls = true;
                    tlsAddresses.set(ixTls, null);
                    break;
                }
                addListenPointUdpTcpTls(udpAddr.getAddress(), useTls, minPort, maxPort);
            }
        }
    }

    /**
     * Finds a port where UDP and TCP can both bind, plus TLS on the next port when useTls is set,
     * and returns the UDP/TCP port with all of them left bound. After each failure, what this
     * round bound is released and the search restarts one port higher. Example with range 5060 to
     * 5080: UDP finds 5060, TCP 5060 is taken, so UDP 5060 is released; the search restarts at
     * 5061, UDP and TCP bind 5061, TLS binds 5062, and 5061 is returned. TLS can therefore land on
     * maxPort + 1.
     */
    public static int addListenPointUdpTcpTls(InetAddress host, boolean useTls, int minPort, int maxPort) throws SipException {
        logLp.debug("try to search the first free UDP/TCP " + (useTls ? " and TLS" : "") + " ports for host=" + host);
        do {
            // The UDP transport scans upward from minPort and binds the first free port it finds,
            // so after a failure minPort is raised instead of this method stepping through every
            // port itself.
            int port = UdpTransport.addListenPointSearchFreePort(host, minPort, maxPort);
            try {
                // A false result (already bound) is turned into an exception so that it takes the
                // same release-and-retry path as a bind error.
                if (!TcpTransport.addListenPoint(host, port))
                    throw new SipException("already allocated");
            } catch (SipException ex) {
                UdpTransport.removeListenPoint(host, port);
                // Once the failed port reaches maxPort there is no port left to try, and the
                // search ends with an exception.
                if (port < maxPort) {
                    minPort = port + 1;
                    continue;
                } else {
                    throw new SipException("No free UDP, TCP " + (useTls ? " and TLS" : "") + " port in host=" + host);
                }
            }
            if (useTls) {
                int port2 = port + 1;
                try {
                    TlsTransport.addListenPoint(host, port2);
                } catch (SipException ex) {
                    UdpTransport.removeListenPoint(host, port);
                    TcpTransport.removeListenPoint(host, port);
                    if (port < maxPort) {
                        String m = ex.getMessage();
                        // A TLS failure whose message names the certificate store or key store is
                        // rethrown at once instead of being retried on higher ports; UDP and TCP
                        // for this port were already released above.
                        if (m != null && (m.contains("certificate-store") || m.contains("key-store"))) {
                            throw ex;
                        }
                        minPort = port + 1;
                        continue;
                    } else {
                        throw new SipException("No free UDP, TCP " + (useTls ? " and TLS" : "") + " port in host=" + host);
                    }
                }
            }
            if (logLp.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("found free UDP, TCP port=").append(port);
                if (useTls) sb.append(" (and TLS port=").append(port + 1);
                sb.append(" in host=").append(host);
                logLp.debug(sb.toString());
            }
            return port;
        } while (true);
    }

    /**
     * Scans minPort to maxPort one port at a time and returns the first port where every selected
     * transport binds on host1 and, when given, on host2, with TLS on port + 1. Anything bound for
     * a rejected port is released before the scan moves on. Example: with UDP and TCP selected on
     * 5060 to 5062, if UDP binds 5060 but TCP fails there, UDP 5060 is released and 5061 is tried
     * next. If no port qualifies, a SipException is thrown after the scan.
     */
    public static int addListenPointUdpTcpTls(InetAddress host1, InetAddress host2, boolean useUdp,
                                              boolean useTcp, boolean useTls, int minPort, int maxPort) throws SipException {
        logLp.debug(   "search the first free " + (useUdp ? "UDP" : "") + " " + (useTcp ? "TCP" : "") +
                " " + (useTls ? "TLS" : "") + " ports for host=" + host1 + (host2 != null ? " and host=" + host2 : ""));
        // With no transport selected every port would qualify at once, so this case is refused up
        // front.
        if (!useUdp && !useTcp && !useTls) throw new SipException("at least one transport must be selected");
        for (int port = minPort; port <= maxPort; port++) {
            if (useUdp) {
                try {
                    // A false result becomes an exception so that the catch below handles busy
                    // ports and bind errors alike. When host2 is busy, host1 is released first, so
                    // the pair is bound together or not at all.
                    if (!UdpTransport.addListenPoint(host1, port)) throw new SipException("busy: " + host1 + ":" + port);
                    if (host2 != null && !UdpTransport.addListenPoint(host2, port)) {
                        UdpTransport.removeListenPoint(host1, port);
                        throw new SipException("busy: " + host2 + ":" + port);
                    }
                } catch (Throwable ex) {
                    logLp.warn("Can't add UDP listen point ", ex);
                    continue;
                }
            }
            if (useTcp) {
                try {
                    if (!TcpTransport.addListenPoint(host1, port)) throw new SipException("busy: " + host1 + ":" + port);
                    if (host2 != null && !TcpTransport.addListenPoint(host2, port)) {
                        TcpTransport.removeListenPoint(host1, port);
                        throw new SipException("busy: " + host2 + ":" + port);
                    }
                } catch (Throwable ex) {
                    logLp.warn("Can't add TCP listen point ", ex);
                    // The UDP bindings made for this port are released, so a rejected port leaves
                    // nothing bound.
                    if (useUdp) {
                        UdpTransport.removeListenPoint(host1, port);
                        if (host2 != null) UdpTransport.removeListenPoint(host2, port);
                    }
                    continue;
                }
            }
            if (useTls) {
                int port2 = port + 1;
                try {
                    if (!TlsTransport.addListenPoint(host1, port2)) throw new SipException("busy: " + host1 + ":" + (port + 1));
                    if (host2 != null && !TlsTransport.addListenPoint(host2, port2)) {
                        TlsTransport.removeListenPoint(host1, port2);
                        throw new SipException("busy: " + host2 + ":" + port2);
                    }
                } catch (SipException ex) {
                    logLp.warn("Can't add TLS listen point ", ex);
                    if (useUdp) {
                        UdpTransport.removeListenPoint(host1, port);
                        if (host2 != null) UdpTransport.removeListenPoint(host2, port);
                    }
                    if (useTcp) {
                        TcpTransport.removeListenPoint(host1, port);
                        if (host2 != null) TcpTransport.removeListenPoint(host2, port);
                    }
                    String m = ex.getMessage();
                    // A TLS error naming the certificate store or key store ends the scan with
                    // that exception, after the release above, instead of trying later ports.
                    if (m != null && (m.contains("certificate-store") || m.contains("key-store"))) {
                        throw ex;
                    }
                    continue;
                }
            }
            if (logLp.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("found ");
                if (useUdp) sb.append("UDP");
                if (useTcp) {
                    if (useUdp) sb.append('/');
                    sb.append("TCP");
                }
                if (useUdp || useTcp) sb.append(" port=").append(port);
                if (useTls) {
                    if (useUdp || useTcp) sb.append(", ");
                    sb.append("TLS port=").append(port + 1);
                }
                sb.append(" in host=").append(host1);
                if (host2 != null) sb.append(" and host=").append(host2);
                logLp.debug(sb.toString());
            }
            return port;
        }
        throw new SipException("No free UDP, TCP " + (useTls ? " and TLS" : "") + " port in host=" + host1 +
                (host2 != null ? " and host=" + host2 : ""));
    }

    /**
     * Unbinds one listen point after checking that initialize ran; false means no listener existed
     * for that host and port.
     */
    public static boolean removeListenPoint(Transport transport, InetAddress host, int port) throws SipException {
        if (core == null) {
            throw new IllegalStateException("Transport manager no initialized");
        }
        final boolean result;
        switch (transport) {
            case UDP:
                result = UdpTransport.removeListenPoint(host, port);
                logLp.debug("removeListenPoint UDP " + host.getHostAddress() + ":" + port
                        + (result ? "" : " listener did not exist !"));
                break;
            case TCP:
                result = TcpTransport.removeListenPoint(host, port);
                logLp.debug("removeListenPoint TCP " + host.getHostAddress() + ":" + port
                        + (result ? "" : " listener did not exist !"));
                break;
            case TLS:
                result = TlsTransport.removeListenPoint(host, port);
                logLp.debug("removeListenPoint TLS " + host.getHostAddress() + ":" + port
                        + (result ? "" : " listener did not exist !"));
                break;
            case WS:
                result = WebSocketTransport.removeWsListenPoint(host, port);
                logLp.debug("removeListenPoint WS " + host.getHostAddress() + ":" + port
                        + (result ? "" : " listener did not exist !"));
                break;
            case WSS:
                result = WebSocketTransport.removeWssListenPoint(host, port);
                logLp.debug("removeListenPoint WSS " + host.getHostAddress() + ":" + port
                        + (result ? "" : " listener did not exist !"));
                break;
            default:
                throw new IllegalArgumentException("wrong transport value=" + transport);
        }
        return result;
    }

    /**
     * Copies the five arrays back to back in argument order; each offset is the sum of the earlier
     * lengths. Example: lengths 2, 1, 0, 1 and 0 give offsets 0, 2, 3, 3 and 4, and a result of
     * length 4. None of the arrays may be null.
     */
    private static ListenPoint[] concatenateListenPoints(ListenPoint[] lp1, ListenPoint[] lp2,
                                                         ListenPoint[] lp3, ListenPoint[] lp4, ListenPoint[] lp5) {
        ListenPoint[] result = new ListenPoint[lp1.length + lp2.length + lp3.length + lp4.length + lp5.length];
        System.arraycopy(lp1, 0, result, 0, lp1.length);
        System.arraycopy(lp2, 0, result, lp1.length, lp2.length);
        System.arraycopy(lp3, 0, result, lp1.length + lp2.length, lp3.length);
        System.arraycopy(lp4, 0, result, lp1.length + lp2.length + lp3.length, lp4.length);
        System.arraycopy(lp5, 0, result, lp1.length + lp2.length + lp3.length + lp4.length, lp5.length);
        return result;
    }

    /**
     * Returns the first listen point of the transport whose IPv6 flag equals ipv6, in the order
     * the transport reports them, or null if none matches.
     */
    public static ListenPoint getFirstListenPoint(boolean ipv6, Transport transport) {
        ListenPoint[] result = getListenPoints(transport);
        ListenPoint listenPoint;
        for (int i = 0; i < result.length; i++) {
            listenPoint = result[i];
            if (ipv6 == listenPoint.isIPv6()) {
                return listenPoint;
            }
        }
        return null;
    }

    /**
     * All listen points of every transport, ordered UDP, TCP, TLS, WS, then WSS.
     */
    public static ListenPoint[] getListenPoints() {
        ListenPoint[] udpLP = UdpTransport.getListenPoints();
        ListenPoint[] tcpLP = TcpTransport.getListenPoints();
        ListenPoint[] tlsLP = TlsTransport.getListenPoints();
        ListenPoint[] wsLP = WebSocketTransport.getWsListenPoints();
        ListenPoint[] wssLP = WebSocketTransport.getWssListenPoints();
        return concatenateListenPoints(udpLP, tcpLP, tlsLP, wsLP, wssLP);
    }

    /**
     * Delegates to the transport's own list; the default branch is reached only if Transport has
     * constants other than these five.
     */
    public static ListenPoint[] getListenPoints(Transport transport) {
        ListenPoint[] listenPoints;
        switch (transport) {
            case UDP:
                listenPoints = UdpTransport.getListenPoints();
                break;
            case TCP:
                listenPoints = TcpTransport.getListenPoints();
                break;
            case TLS:
                listenPoints = TlsTransport.getListenPoints();
                break;
            case WS:
                listenPoints = WebSocketTransport.getWsListenPoints();
                break;
            case WSS:
                listenPoints = WebSocketTransport.getWssListenPoints();
                break;
            default:
                throw new IllegalArgumentException("wrong transport value=" + transport);
        }
        return listenPoints;
    }

    /**
     * Same dispatch as above, limited to listen points on the given host.
     */
    public static ListenPoint[] getListenPoints(Transport transport, InetAddress host) {
        ListenPoint[] listenPoints;
        switch (transport) {
            case UDP:
                listenPoints = UdpTransport.getListenPoints(host);
                break;
            case TCP:
                listenPoints = TcpTransport.getListenPoints(host);
                break;
            case TLS:
                listenPoints = TlsTransport.getListenPoints(host);
                break;
            case WS:
                listenPoints = WebSocketTransport.getWsListenPoints(host);
                break;
            case WSS:
                listenPoints = WebSocketTransport.getWssListenPoints(host);
                break;
            default:
                throw new IllegalArgumentException("wrong transport value=" + transport);
        }
        return listenPoints;
    }

    /**
     * Listen points on one host across all transports, in the same UDP-to-WSS order as
     * getListenPoints().
     */
    public static ListenPoint[] getListenPoints(InetAddress host) {
        ListenPoint[] udpLP = UdpTransport.getListenPoints(host);
        ListenPoint[] tcpLP = TcpTransport.getListenPoints(host);
        ListenPoint[] tlsLP = TlsTransport.getListenPoints(host);
        ListenPoint[] wsLP = WebSocketTransport.getWsListenPoints(host);
        ListenPoint[] wssLP = WebSocketTransport.getWssListenPoints(host);
        return concatenateListenPoints(udpLP, tcpLP, tlsLP, wsLP, wssLP);
    }

    /**
     * Looks up one listen point by transport, host and port; what comes back when none exists is
     * decided by the transport class.
     */
    public static ListenPoint getListenPoint(Transport transport, InetAddress host, int port) {
        ListenPoint listenPoint;
        switch (transport) {
            case UDP:
                listenPoint = UdpTransport.getListenPoint(host, port);
                break;
            case TCP:
                listenPoint = TcpTransport.getListenPoint(host, port);
                break;
            case TLS:
                listenPoint = TlsTransport.getListenPoint(host, port);
                break;
            case WS:
                listenPoint = WebSocketTransport.getWsListenPoint(host, port);
                break;
            case WSS:
                listenPoint = WebSocketTransport.getWssListenPoint(host, port);
                break;
            default:
                throw new IllegalArgumentException("wrong transport value=" + transport);
        }
        return listenPoint;
    }

    /**
     * Builds a branch string from a fixed prefix, then the encoded bytes of the host address
     * followed by the five low-order bytes of the current time in milliseconds, least significant
     * first, then '-' and the next value of the process-wide counter. A null host uses the bytes
     * 127.0.0.1. Example: time 0x0123456789AB writes AB 89 67 45 23 after the address bytes.
     */
    public static String generateUniqueBranch(InetAddress host) {
        long time = System.currentTimeMillis();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
            Base64EncoderStream encoder = new Base64EncoderStream(baos);
            byte[] hostAddr;
            if (host != null) {
                hostAddr = host.getAddress();
            } else {
                hostAddr = localAddr;
            }
            encoder.write(hostAddr);
            // Only 40 bits of the time are kept; the counter suffix keeps branches apart when the
            // host and time bytes repeat.
            for (int i = 0; i < 5; i++) {
                encoder.write((int) (255 & time));
                time >>= 8;
            }
            encoder.flush();
            // Slashes produced by the encoding are replaced with underscores, so the branch
            // contains no '/'.
            String at = baos.toString().replace('/', '_');
            return "z9hG4bK" + at + "-" + unique.getAndIncrement();
        } catch (IOException e) {
            throw new RuntimeException("Can't build unique branch");
        }
    }

    /**
     * Fallback address bytes for generateUniqueBranch when no host is given, as for WS and WSS Via
     * headers.
     */
    private static final byte[] localAddr = new byte[]{127, 0, 0, 1};

    /**
     * Describes the local end of the TransportInfo's current address. checkCurrentAddress returns
     * an error text or null; on null, the listen point bound to that address supplies the
     * transport and the socket address.
     */
    public static Via getLocalVia(TransportInfo ti) throws SipException {
        String err = ti.checkCurrentAddress();
        if (err != null) {
            throw new SipException(err);
        }
        ListenPoint listenPoint = ti.getCurrentAddressListenPoint();
        return getLocalVia(listenPoint);
    }

    public static Via getLocalVia(ListenPoint listenPoint) throws SipException {
        return getLocalVia(listenPoint.getTransport(), listenPoint.getSocketAddress());
    }

    public static Via getLocalVia(Transport transport, InetSocketAddress localAddressArg) throws SipException {
        InetSocketAddress localAddress = localAddressArg;
        if (natBinding != null && transport == Transport.UDP) {
            InetSocketAddress natHostPort = natBinding.getSipBinding(localAddress);
            if (natHostPort == null) {
                throw new SipException("natBindingInterface(" + localAddress + ") returns null");
            }
            localAddress = natHostPort;
        }
        InetAddress host;
        String hostIp;
        int port;
        // WebSocket Vias carry the random .invalid host and port -1; host stays null, so the
        // branch uses the fallback address bytes.
        if (transport == Transport.WS || transport == Transport.WSS) {
            host = null;
            hostIp = getWsLocalHost();
            port = -1;
        } else {
            host = localAddress.getAddress();
            hostIp = IPv6Utils.toString(host);
            if (host instanceof Inet6Address) {
                hostIp = "[" + hostIp + "]";
            }
            port = localAddress.getPort();
            if (port == getDefaultPortForTransport(transport)) {
                port = -1;
            }
        }
        Via via = new Via(transport.name(), hostIp, port);
        via.setBranch(generateUniqueBranch(host));
        if (isViaRPortCheckOn && transport == Transport.UDP) {
            via.setRPort();
        }
        return via;
    }

    public static Contact getLocalContact(TransportInfo ti, String userName) throws SipException {
        String err = ti.checkCurrentAddress();
        if (err != null) {
            throw new SipException(err);
        }
        ListenPoint listenPoint = ti.getCurrentAddressListenPoint();
        return getLocalContact(listenPoint, userName);
    }

    public static Contact getLocalContact(ListenPoint listenPoint, String userName) throws SipException {
        return getLocalContact(listenPoint.getTransport(), listenPoint.getSocketAddress(), userName);
    }

    public static Contact getLocalContact(Transport transport, InetSocketAddress addressArg, String userName) throws SipException {
        InetSocketAddress address = addressArg;
        InetAddress host = address.getAddress();
        // Unlike getLocalVia, the NAT binding is used here only for IPv4 UDP. Both the host and
        // the port then come from the binding.
        if (natBinding != null && transport == Transport.UDP && host instanceof Inet4Address) {
            InetSocketAddress natHostPort = natBinding.getSipBinding(address);
            if (natHostPort == null) {
                throw new SipException("natBindingInterface(" + address + ") returns null");
            }
            address = natHostPort;
            host = address.getAddress();
        }

        SipURL url = new SipURL();
        url.setProtocol("sip");

        String hostIp;
        if (transport == Transport.WS || transport == Transport.WSS) {
            url.setHost(getWsLocalHost());
        } else {
            hostIp = IPv6Utils.toString(host);
            if (host instanceof Inet6Address) {
                hostIp = "[" + hostIp + "]";
            }
            url.setHost(hostIp);
            int port = address.getPort();
            int defaultPort = getDefaultPortForTransport(transport);
            if (port != defaultPort) {
                url.setPort(port);
            }
        }

        if (transport == Transport.UDP) {
            url.setTransport("udp");
        } else if (transport == Transport.TCP) {
            url.setTransport("tcp");
        } else if (transport == Transport.TLS) {
            url.setTransport("tls");
        } else if (transport == Transport.WS) {
            url.setTransport("ws");
        } else if (transport == Transport.WSS) {
            url.setTransport("ws");
        }
        if (userName != null) {
            url.setUserName(userName);
        }
        return new Contact(new NameAddress("", url));
    }

    /**
     * Maps each transport to its default port: 5060 for UDP and TCP, 5061 for TLS, 80 for WS and
     * 443 for WSS. getLocalVia and getLocalContact leave out a port equal to it, and
     * createResponseTI falls back to it.
     */
    public static int getDefaultPortForTransport(Transport transport) {
        int defaultPort;
        switch (transport) {
            case UDP:
            case TCP:
                defaultPort = 5060;
                break;
            case TLS:
                defaultPort = 5061;
                break;
            case WS:
                defaultPort = 80;
                break;
            case WSS:
                defaultPort = 443;
                break;
            default:
                throw new IllegalArgumentException("illegal transport " + transport);
        }
        return defaultPort;
    }

    /**
     * Defaults to on, but initialize overwrites it from configuration; checkViaReceived reads it.
     */
    static boolean isViaReceivedCheckOn = true;  // Set received on topmost Via if you receive request from a different address than the address specified in sent-by of topmost Via. 

    public static void setViaReceivedCheck(boolean turnOn) {
        TransportManager.isViaReceivedCheckOn = turnOn;
    }

    public static boolean getViaReceivedCheck() {
        return isViaReceivedCheckOn;
    }

    /**
     * Read by getLocalVia; initialize sets it from configuration.
     */
    static boolean isViaRPortCheckOn;   // add an empty "rport" to locally built UDP Via headers

    public static void setViaRPortCheck(boolean turnOn) {
        TransportManager.isViaRPortCheckOn = turnOn;
    }

    public static boolean getViaRPortCheck() {
        return isViaRPortCheckOn;
    }

    /**
     * Read by checkViaReceived; initialize sets it from configuration.
     */
    static boolean isForceRPort = false;   // add "rport" to an incoming UDP top Via even if it has none

    public static boolean isForceRPort() {
        return isForceRPort;
    }

    public static void setForceRPort(boolean isForceRPort) {
        TransportManager.isForceRPort = isForceRPort;
    }

    /**
     * Convenience form that uses the request's top Via.
     */
    public static TransportInfo createResponseTI(SipRequest request, TransportInfo requestTI) throws SipException {
        Via topVia = request.getVia(true);
        return createResponseTI(topVia, requestTI);
    }

    public static TransportInfo createResponseTI(Via topVia, TransportInfo requestTI) throws SipException {
        String err = requestTI.checkCurrentAddress();
        if (err != null) {
            throw new SipException("Wrong request TI: " + err);
        }
        InetAddress remoteHost;
        TransportHostPort remoteAddress = requestTI.getCurrentAddress();
        Transport transport = remoteAddress.getTransport();
        ListenPoint listenPoint = requestTI.getCurrentAddressListenPoint();
        int responsePort;
        // check "rport"
        if (topVia.hasRPort() && requestTI.isUDP()) {
            responsePort = topVia.getRPort();
            if (responsePort == -1) {   // without value 
                responsePort = requestTI.getCurrentAddress().getPort();
            }
        } else if (topVia.hasPort()) {
            responsePort = topVia.getPort();
        } else {
            responsePort = getDefaultPortForTransport(transport);
        }

        // check "maddr"
        if (requestTI.isUDP() && topVia.hasMAddr()) {
            String host = topVia.getMAddr();
            boolean ipv6 = requestTI.isCurrentAddressIPv6();
            TransportHostPort[] ports;
            try {
                // Any resolver failure, checked or not, becomes a SipException; the first resolved
                // address is used.
                ports = TransportManager.resolveDNS(ipv6 ? IpPref.IPv6 : IpPref.IPv4, "sip", host, responsePort, "udp");
            } catch (Throwable ex) {
                throw new SipException("Can't resolve DNS" + host);
            }
            remoteHost = ports[0].getAddress();
        } else { // reply to the address the request came from
            remoteHost = remoteAddress.getAddress();
        }
        return new TransportInfo(remoteHost, responsePort, listenPoint);
    }

    public static void checkViaReceived(SipRequest request, TransportInfo transportInfo) throws SipException {
        long beginOfCheckTime = 0;
        // The clock is read only when debug logging is on, so the check costs no timing call
        // otherwise.
        if (logVia.isDebugEnabled()) {
            beginOfCheckTime = System.currentTimeMillis();
        }
        Via topVia = request.getVia(true);
        boolean addReceived = false;
        boolean addRPort = false;
        if (isViaReceivedCheckOn) {
            String remoteIP = transportInfo.getCurrentAddress().getAddress().getHostAddress();
            String topViaHost = topVia.getHost();
            // This is a plain string comparison, and Java writes IPv6 source addresses in full
            // uncompressed form, so a compressed IPv6 Via host also gets received.
            if (!remoteIP.equals(topViaHost)) {
                addReceived = true;
            } else {
                addReceived = false;
            }
        }
        // The Via transport name is compared case-sensitively with "UDP".
        if (topVia.getTransport().equals("UDP")) {
            if (topVia.hasRPort()) {
                if (topVia.hasRPortWithoutValue()) {
                    // rport without value - add value 
                    addRPort = true;
                }
            } else if (isForceRPort()) {
                addRPort = true;
            }
        }
        if (addReceived || addRPort) {
            Via[] vias = request.getVias();
            // The top Via is cloned and put back into the array, and the whole list is set on the
            // request, so the change goes through setVias instead of editing the stored header.
            Via newTopVia = (Via) vias[0].clone();
            if (addReceived) {
                newTopVia.setReceived(transportInfo.getCurrentAddress().getAddress().getHostAddress());
            }
            if (addRPort) {
                newTopVia.setRPort(transportInfo.getCurrentAddress().getPort());
            }
            vias[0] = newTopVia;
            // unlock reports whether the request was locked, and it is locked again only in that
            // case, so the request keeps the lock state it came in with.
            boolean locked = request.unlock();
            request.setVias(vias);
            if (locked) {
                request.lock();
            }
        }
        if (logVia.isDebugEnabled()) {
            logVia.debug("time: " + (System.currentTimeMillis() - beginOfCheckTime) + " ms");
        }
    }

    /**
     * Registers a callback for when the connection behind the TransportInfo's current address
     * closes. Only TCP and TLS are accepted; any other transport raises SipException, as does a
     * TransportInfo with no current address.
     */
    public static boolean setConnectionClosedCallback(ConnectionClosedCallback conClosed, TransportInfo ti) throws SipException {
        Transport transport = ti.getCurrentAddressTransport();
        if (transport == null) {
            throw new SipException("TransportInfo: no set current remote address");
        }
        boolean setConnectionClosedCallback;
        switch (transport) {
            case TCP:
                setConnectionClosedCallback = TcpTransport.setConnectionClosedCallback(conClosed, ti);
                break;
            case TLS:
                setConnectionClosedCallback = TlsTransport.setConnectionClosedCallback(conClosed, ti);
                break;
            default:
                throw new SipException("connection closed callback used for TCP/TLS transport");
        }
        return setConnectionClosedCallback;
    }

    /**
     * Sends over the transport of the TransportInfo's current address. The beforeSend hook runs
     * before message.lock(), and the message is locked before the transport is chosen. WS and WSS
     * share one sender, and flags reach the transport unchanged.
     */
    public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
        if (beforeSend != null) {
            beforeSend.beforeSendMessage(message, ti, flags);
        }
        message.lock();
        Transport transport = ti.getCurrentAddressTransport();
        if (transport == null) {
            throw new SipException("TransportInfo: no set current remote address");
        }
        switch (transport) {
            case UDP:
                UdpTransport.sendMessage(message, ti, flags);
                break;
            case TCP:
                TcpTransport.sendMessage(message, ti, flags);
                break;
            case TLS:
                TlsTransport.sendMessage(message, ti, flags);
                break;
            case WS:
            case WSS:
                WebSocketTransport.sendMessage(message, ti, flags);
                break;
            default:
                throw new IllegalArgumentException("sendMessage: illegal transport " + transport);
        }
    }

    /**
     * Sends a response and returns the TransportInfo actually used. UDP goes straight to viaTI,
     * the address worked out from the Via. TCP and TLS first try the connection the request came
     * in on and fall back to viaTI. WS and WSS only use the request's connection.
     */
    public static TransportInfo sendResponse(final SipMessage message, final TransportInfo requestTI, final TransportInfo viaTI) throws SipException {
        TransportInfo ti2;
        Transport transport = requestTI.getCurrentAddressTransport();
        if (transport == null) {
            throw new SipException("TransportInfo: no set current remote address");
        }
        switch (transport) {
            case UDP:
                ti2 = viaTI;
                sendMessage(message, ti2, 0);
                break;
            case TCP:
                // useNio and logConn are read from the transport class, so the shared helper
                // follows that transport's I/O mode and logs to its logger.
                ti2 = sendResponse(TcpTransport.useNio, TcpTransport.logConn, message, requestTI, viaTI);
                break;
            case TLS:
                ti2 = sendResponse(TlsTransport.useNio, TlsTransport.logConn, message, requestTI, viaTI);
                break;
            case WS:
            case WSS:
                WebSocketTransport.sendMessage(message, requestTI, 0);
                ti2 = requestTI;
                break;
            default:
                throw new IllegalArgumentException("sendMessage: illegal transport " + transport);
        }
        return ti2;
    }

    /**
     * Tries the request's connection first and falls back to viaTI with CREATE. In non-NIO mode
     * the attempt uses EXCEPTION, so a failure throws here and the retry happens at once. In NIO
     * mode the send uses no flags, so a failure is reported later to the callback stored on the
     * TransportInfo copy, which then retries on a pool thread. Putting the callback on a copy
     * leaves the caller's requestTI unchanged, and the copy is returned even if a retry happens
     * later.
     */
    public static TransportInfo sendResponse(final boolean nio, final Logger logger, final SipMessage message,
                                             final TransportInfo requestTI, final TransportInfo viaTI) throws SipException {
        TransportInfo finalTI;
        if (nio) {
            finalTI = (TransportInfo) requestTI.clone();
            finalTI.data = new TransportErrorInterface() {
                @Override
                public void transportError(Throwable error) {
                    // Runs on the shared pool through transportError; a failed retry is only
                    // logged, as nothing waits for its result.
                    logger.warn("Try open connection for response: " + message.toShortString(false) + " to " + viaTI);
                    try {
                        TransportManager.sendMessage(message, viaTI, TransportManager.CREATE);
                    } catch (SipException e) {
                        logger.error("Failed reopen connection for response: " + message.toString() + " to " + viaTI);
                    }
                }
            };
            sendMessage(message, finalTI, 0);
        } else {
            try {
                sendMessage(message, requestTI, EXCEPTION);
                finalTI = requestTI;
            } catch (SipException e) {
                sendMessage(message, viaTI, TransportManager.CREATE);
                finalTI = viaTI;
            }
        }
        return finalTI;
    }

    /**
     * With EXCEPTION set, the error is thrown as a SipException carrying only the error's message;
     * otherwise it goes to the TransportInfo's callback, if there is one, without throwing.
     */
    static void transportError(int flags, TransportInfo transportInfo, Throwable error) throws SipException {
        if (isExceptionFlag(flags)) {
            throw new SipException(error.getMessage());
        }
        transportError(transportInfo, error);
    }

    /**
     * Does nothing unless the TransportInfo's data is a TransportErrorInterface. The callback then
     * runs on the shared pool, so the thread that hit the error is not held up, and anything the
     * callback throws is discarded.
     */
    static void transportError(TransportInfo transportInfo, final Throwable error) {
        if (transportInfo.getData() instanceof TransportErrorInterface) {
            final TransportErrorInterface tei = (TransportErrorInterface) transportInfo.getData();
            threadPool.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        tei.transportError(error);
                    } catch (Throwable ex) {
                    }
                }
            });
        }
    }

    /**
     * Reads message counters. A null transport sums UDP, TCP and TLS; WS and WSS have no counter
     * here and raise IllegalArgumentException. send is passed through to the transport unchanged.
     */
    public static long getMessagesNumber(Transport transport, boolean send) {
        long l;
        if (transport == null) {
            l = UdpTransport.getMessagesNumber(send) + TcpTransport.getMessagesNumber(send) + TlsTransport.getMessagesNumber(send);
        } else {
            switch (transport) {
                case UDP:
                    l = UdpTransport.getMessagesNumber(send);
                    break;
                case TCP:
                    l = TcpTransport.getMessagesNumber(send);
                    break;
                case TLS:
                    l = TlsTransport.getMessagesNumber(send);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown transport " + transport.name());
            }
        }
        return l;
    }

    /**
     * Clears the same counters that getMessagesNumber reads, with the same rules for null, WS and
     * WSS.
     */
    public static void clearMessagesNumber(Transport transport, boolean send) {
        if (transport == null) {
            UdpTransport.clearMessagesNumber(send);
            TcpTransport.clearMessagesNumber(send);
            TlsTransport.clearMessagesNumber(send);
        } else {
            switch (transport) {
                case UDP:
                    UdpTransport.clearMessagesNumber(send);
                    break;
                case TCP:
                    TcpTransport.clearMessagesNumber(send);
                    break;
                case TLS:
                    TlsTransport.clearMessagesNumber(send);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown transport " + transport.name());
            }
        }
    }
}
