/*
 * Holds the whole SIP stack configuration as static state in a class that cannot be instantiated.
 * It covers scalar settings for timers, transports, TLS material, session timers and Via handling,
 * plus four shared collections: listen points, transaction servers, request servers and free-form
 * named parameters. A static initializer runs clear() once at class load, so every field starts at
 * the default written there, and a later clear() restores those defaults and empties every
 * collection. Most members are plain getters and setters without locking; only the listen-point
 * methods are synchronized on the class. Parameter lookups build on one another: getParam feeds
 * getStrParam, getIntParam and getAllStrParam, which add position checks, defaults and parsing.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportHostPort;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to configuration data.
 */
public final class SipConfiguration {

    /**
     * The logger is named "SipConfig" rather than by class, so logging configuration must use that
     * name; it is used only for the listen-point add and remove messages.
     */
    private static final Logger log = LoggerFactory.getLogger("SipConfig");

    /**
     * Ordered list of transport/host/port entries, kept free of duplicates by the contains check
     * in addListenPoint, which relies on TransportHostPort equality; clear() also empties it.
     */
    private static final List<TransportHostPort> listenPoints = new ArrayList<TransportHostPort>();

    /**
     * Each entry is the caller's array, stored by reference and holding a class name and its
     * methods per the doc comments; entries keep insertion order and are read back by index.
     */
    private static final List<String[]> transactionServerTable = new ArrayList<String[]>();
    /**
     * TreeMap keeps keys in natural String order, so getParametersMap iterates them
     * alphabetically, and a null key throws NullPointerException on put or get; a later addParam
     * with the same name replaces the earlier array.
     */
    private static final Map<String, String[]> parametersTable = new TreeMap<String, String[]>();
    /**
     * Same layout as transactionServerTable, filled by addRequestServer and read back by index.
     */
    private static final List<String[]> requestServerTable = new ArrayList<String[]>();

    /**
     * Highest valid TCP/UDP port number, used as the upper bound by both listen-point port checks.
     */
    private static final int MAX_PORT = 65535;
    private static boolean useAlwaysContentLength;
    private static int maxForwards;
    private static boolean viaReceivedCheck;
    /**
     * These settings have no private modifier, so code in the same package can read or assign them
     * directly without going through the accessor methods.
     */
    static boolean viaRPortCheck;
    static boolean forceRPort;
    static boolean natTraversalContact;
    /**
     * After clear(), the parser bounds are 5 and 100 and the inspection value is 60000.
     */
    static int minUdpParsers;
    static int maxUdpParsers;
    static int udpInspection;
    /**
     * Transaction timer values in milliseconds, as their accessors describe; no setter validates
     * them, so zero or negative values are stored as given.
     */
    private static int serverLiveWithoutSendAnswer;
    private static int serverLiveAfterCompleted;
    private static int serverAckTimeout;
    private static int serverLiveAfterConfirmed;
    private static int serverFirstRetransmission;
    private static int serverMaxRetransmission;
    private static int clientResponseTimeout;
    private static int clientResponseTimeoutAfterTrying;
    private static int clientResponseTimeoutAfterRinging;
    private static int clientLiveAfterCompleted;
    private static int clientInviteLiveAfterCompleted;
    private static int clientFirstRetransmission;
    private static int clientMaxRetransmission;

    /**
     * Either null or a three-element array in the order file, store password, key password, built
     * by setTlsKeyStore; the three getters index into it.
     */
    private static String[] tlsKeyStore;
    private static String tlsKeyStoreFormat;
    private static String tlsKeyStoreProvider;
    /**
     * Flat array of file/password pairs: element 2n is the file and 2n+1 the password of
     * certificate n, so its length is always even; null means no trusted certificates.
     */
    private static String[] tlsTrusted;
    private static String tlsCertStoreFormat;
    /**
     * Both connection caps are 200 after clear().
     */
    private static int maxTcpConnections;
    private static int maxTlsConnections;
    /**
     * Keep-alive times and cleaning intervals in milliseconds; clear() sets the keep-alives to
     * 300000 (5 minutes) and the cleaning intervals to 60000 (1 minute).
     */
    private static long tcpKeepAlive;
    private static long tlsKeepAlive;
    private static long tcpCleaningInterval;
    private static long tlsCleaningInterval;
    private static boolean tlsNeedClientAuth;
    /**
     * Session timer settings; stSE and stMinSE are in seconds per their accessors and default to
     * 600 and 60.
     */
    private static boolean stSupported;
    private static int stSE;
    private static int stMinSE;
    private static boolean stClientForceUse;
    private static boolean stServerForceUse;
    private static boolean stClientForceUseMinSE;
    private static boolean stClientUseRefresherUAC;
    private static boolean stServerPreferRefresherUAS;
    /**
     * Each CRLF keep-alive group is written only by setTcpCRLFKeepAlive or setTlsCRLFKeepAlive, so
     * the enable flag and its two timers always change together.
     */
    private static boolean tcpCRLFKeepAlive;
    private static long tcpCRLFKeepAliveSendPingMs;
    private static long tcpCRLFKeepAliveWaitPongMs;
    private static boolean tlsCRLFKeepAlive;
    private static long tlsCRLFKeepAliveSendPingMs;
    private static long tlsCRLFKeepAliveWaitPongMs;

    /**
     * Typed as Object so this class compiles without Android classes; callers store the
     * application context and cast it back themselves.
     */
    private static Object androidContext;
    /**
     * Thread count, 10 after clear().
     */
    private static int timerThreads;
    private static int udpQueueMaxSize;
    private static int udpTrafficClass;

    /**
     * Both accept flags are true after clear().
     */
    private static boolean tcpAcceptIncomingConnection;
    private static boolean tlsAcceptIncomingConnection;
    private static boolean useNio;

    /**
     * Connection timeouts in milliseconds, each 10000 after clear().
     */
    private static int tcpConnectionTimeout;
    private static int tlsConnectionTimeout;
    private static int wsConnectionTimeout;
    private static long wsKeepAliveSendPingMs;
    private static long wsKeepAliveWaitPongMs;

    /**
     * TLS protocol name string, "TLSv1.2" after clear().
     */
    private static String tlsVersion;

    static {
        // This block must come after the static collection fields above, because static
        // initializers run in textual order and clear() calls clear() on those lists and the map;
        // placed earlier, it would throw NullPointerException. It also assigns every scalar
        // default, so initial values and reset values come from one place.
        clear();
    }

    public static int getTcpConnectionTimeout() {
        return tcpConnectionTimeout;
    }

    public static void setTcpConnectionTimeout(int tcpConnectionTimeout) {
        SipConfiguration.tcpConnectionTimeout = tcpConnectionTimeout;
    }

    public static int getTlsConnectionTimeout() {
        return tlsConnectionTimeout;
    }

    public static void setTlsConnectionTimeout(int tlsConnectionTimeout) {
        SipConfiguration.tlsConnectionTimeout = tlsConnectionTimeout;
    }

    public static String getTlsVersion() {
        return tlsVersion;
    }

    public static void setTlsVersion(String v) {
        tlsVersion = v;
    }

    /**
     * Gets the NAT traversal contact setting.
     * 
     * @return true if the NAT traversal contact setting is on, otherwise false.
     */
    public static boolean getNatTraversalContact() {
        return natTraversalContact;
    }

    /**
     * Sets the NAT traversal contact setting.
     * 
     * @param set true to turn the NAT traversal contact setting on.
     */
    public static void setNatTraversalContact(boolean set) {
        natTraversalContact = set;
    }

    /**
     * Gets Android's application context.
     * 
     * @return An Android application context.
     */
    public static Object getAndroidContext() {
        return androidContext;
    }

    /**
     * Sets Android's application context.
     * 
     * <code>SipConfiguration.setAndroidContext(
     *       ((Context) context).getApplicationContext());</code>
     * 
     * @param context An Android application context.
     */
    public static void setAndroidContext(Object context) {
        androidContext = context;
    }

    /**
     * Private constructor: every member is static and nothing outside can create an instance.
     */
    private SipConfiguration() {
    }

    /**
     * Number of java.util.concurrent.ScheduledExecutorService threads used to trigger transactions and dialog expiration.
     * 
     * @return Number of threads used by Stack's java.util.concurrent.ScheduledExecutorService.
     */
    public static int getTimerThreads() {
        return timerThreads;
    }

    /**
     * Number of java.util.concurrent.ScheduledExecutorService threads used to trigger transactions and dialog expiration.
     * 
     * @param number Number of threads used by Stack's java.util.concurrent.ScheduledExecutorService.
     */
    public static void setTimerThreads(int number) {
        // Stored without a range check, so zero or a negative count is accepted here.
        timerThreads = number;
    }

    /**
     * TCP: Gets Keep Alive timer in milliseconds.
     * 
     * @return TCP keep alive timer.
     */
    public static long getTcpKeepAlive() {
        return tcpKeepAlive;
    }

    /**
     * TCP: Sets Keep Alive timer in milliseconds.
     * 
     * @param ms TCP keep alive timer.
     */
    public static void setTcpKeepAlive(long ms) {
        SipConfiguration.tcpKeepAlive = ms;
    }

    /**
     * Gets time in ms to keep the unused TCP connections alive.
     * 
     * @return time in ms to keep unused TCP connections alive.
     */
    public static long getTcpCleaningInterval() {
        return tcpCleaningInterval;
    }

    /**
     * Sets the time in ms to keep the unused TCP connections alive.
     * 
     * @param ms time in ms to keep the unused TCP connections alive.
     */
    public static void setTcpCleaningInterval(long ms) {
        SipConfiguration.tcpCleaningInterval = ms;
    }

    /**
     * If enabled, stack will try to send CRLF ping to keep alive any connection, and expect for PONG messages to handle the
     * aliveness acceptance accordingly.
     * 
     * @param enable true to enable CRLF keep alive.
     * @param sendPingMs Time in ms to send the CRLF ping message. 0 to any time before keep alive timer expire.
     * @param waitPongMs Time in ms to wait for a PONG message.
     */
    public static void setTcpCRLFKeepAlive(boolean enable, long sendPingMs, long waitPongMs) {
        // All three values are written on every call; passing enable as false still stores both
        // timers.
        tcpCRLFKeepAlive = enable;
        tcpCRLFKeepAliveSendPingMs = sendPingMs;
        tcpCRLFKeepAliveWaitPongMs = waitPongMs;
    }

    /**
     * @return true if stack will try to send CRLF ping to keep alive any connection, otherwise false.
     */
    public static boolean getTcpCRLFKeepAlive() {
        return tcpCRLFKeepAlive;
    }

    /**
     * Time in ms to send the CRLF ping message. 0 to any time before keep alive timer expire.
     * 
     * @return Time in ms to send the CRLF ping message. 0 to any time before keep alive timer expire.
     */
    public static long getTcpCRLFKeepAliveSendPingMs() {
        return tcpCRLFKeepAliveSendPingMs;
    }

    /**
     * Time in ms to wait for a PONG message.
     * 
     * @return Time in ms to wait for a PONG message.
     */
    public static long getTcpCRLFKeepAliveWaitPongMs() {
        return tcpCRLFKeepAliveWaitPongMs;
    }

    /**
     * Gets the keystore provider name. Example: BC.
     * 
     * @return keystore provider name. Example: BC
     */
    public static String getTlsKeyStoreProvider() {
        return tlsKeyStoreProvider;
    }

    /**
     * Sets the keystore provider name. Example: BC
     * 
     * @param provider keystore provider name. Example: BC
     */
    public static void setTlsKeyStoreProvider(String provider) {
        tlsKeyStoreProvider = provider;
    }

    /**
     * @return TLS Keep Alive timer in milliseconds.
     */
    public static long getTlsKeepAlive() {
        return tlsKeepAlive;
    }

    /**
     * TLS: Sets Keep Alive timer in milliseconds.
     * 
     * @param ms TLS keep alive timer.
     */
    public static void setTlsKeepAlive(long ms) {
        SipConfiguration.tlsKeepAlive = ms;
    }

    /**
     * Gets time in ms to keep the unused TLS connections alive.
     * 
     * @return time in ms to keep unused TLS connections alive.
     */
    public static long getTlsCleaningInterval() {
        return tlsCleaningInterval;
    }

    /**
     * Sets the time in ms to keep the unused TLS connections alive.
     * 
     * @param ms time in ms to keep the unused TLS connections alive.
     */
    public static void setTlsCleaningInterval(long ms) {
        SipConfiguration.tlsCleaningInterval = ms;
    }

    /**
     * If enabled, stack will try to send CRLF ping to keep alive any connection, and expect for PONG messages to handle the
     * aliveness acceptance accordingly.
     * 
     * @param enable true to enable CRLF keep alive.
     * @param sendPingMs Time in ms to send the CRLF ping message. 0 to any time before keep alive timer expire.
     * @param waitPongMs Time in ms to wait for a PONG message.
     */
    public static void setTlsCRLFKeepAlive(boolean enable, long sendPingMs, long waitPongMs) {
        // Same triple update as setTcpCRLFKeepAlive, applied to the TLS fields only.
        tlsCRLFKeepAlive = enable;
        tlsCRLFKeepAliveSendPingMs = sendPingMs;
        tlsCRLFKeepAliveWaitPongMs = waitPongMs;
    }

    /**
     * @return true if stack will try to send CRLF ping to keep alive any connection, otherwise false.
     */
    public static boolean getTlsCRLFKeepAlive() {
        return tlsCRLFKeepAlive;
    }

    /**
     * Time in ms to send the CRLF ping message. 0 to any time before keep alive timer expire.
     * 
     * @return Time in ms to send the CRLF ping message. 0 to any time before keep alive timer expire.
     */
    public static long getTlsCRLFKeepAliveSendPingMs() {
        return tlsCRLFKeepAliveSendPingMs;
    }

    /**
     * Time in ms to wait for a PONG message.
     * 
     * @return Time in ms to wait for a PONG message.
     */
    public static long getTlsCRLFKeepAliveWaitPongMs() {
        return tlsCRLFKeepAliveWaitPongMs;
    }

    /**
     * Gets the maximum size of the queued UDP messages.
     * 
     * @return Maximum size of the queued UDP messages. Default is 2000.
     */
    public static int getUdpQueueMaxSize() {
        return udpQueueMaxSize;
    }

    /**
     * Sets the maximum size of the queued UDP messages.
     * 
     * @param maxSize maximum size of the queued UDP messages. Defaults to 2000.
     */
    public static void setUdpQueueMaxSize(int maxSize) {
        SipConfiguration.udpQueueMaxSize = maxSize;
    }

    /**
     * Gets the UDP Traffic Class (IPv4 service Field) used to mark UDP data sent.
     * 
     * @return udpTrafficClass Value of service field. Default value 104 (0x68).
     */
    public static int getUdpTrafficClass() {
        return udpTrafficClass;
    }

    /**
     * Sets the UDP Traffic Class (IPv4 service Field) to mark UDP data sent to this value. Default is 104 (0x68).
     * 
     * @param trafficClass Value of the service field. 0 to 255 integer range.
     */
    public static void setUdpTrafficClass(int trafficClass) {
        // Stored as given; the 0 to 255 range in the doc comment is not enforced here.
        SipConfiguration.udpTrafficClass = trafficClass;
    }

    /**
     * Gets KeyStore file path used by JRE TLS implementation.
     * 
     * @return KeyStore file path or NULL if not available.
     */
    public static String getTlsKeyStoreFile() {
        // Returns null until setTlsKeyStore is called, or after clear(); otherwise element 0 of
        // the stored triple, which is itself null if a null file was passed.
        return tlsKeyStore == null ? null : tlsKeyStore[0];
    }

    /**
     * Gets KeyStore pass.
     * 
     * @return KeyStore pass.
     */
    public static String getTlsKeyStorePass() {
        // Element 1 of the triple set by setTlsKeyStore, or null while no triple is stored.
        return tlsKeyStore == null ? null : tlsKeyStore[1];
    }

    /**
     * Gets the KeyStore KeyPassword.
     * 
     * @return KeyStore KeyPassword.
     */
    public static String getTlsKeyStoreKeyPass() {
        // Element 2 of the triple set by setTlsKeyStore, or null while no triple is stored.
        return tlsKeyStore == null ? null : tlsKeyStore[2];
    }

    /**
     * Sets TLS KeyStore properties.
     * 
     * @param storeFile KeyStore file path.
     * @param storePass Store pass.
     * @param keyPass Key pass.
     */
    public static void setTlsKeyStore(String storeFile, String storePass, String keyPass) {
        // Replaces any earlier triple with a fresh array, so the three getters always return
        // values from the same call.
        tlsKeyStore = new String[] { storeFile, storePass, keyPass };
    }

    /**
     * Sets TLS KeyStore Format (certificate type) used by TLS KeyStore. Default is BKS.
     * 
     * @param format KeyStore Format.
     */
    public static void setTlsKeyStoreFormat(String format) {
        tlsKeyStoreFormat = format;
    }

    /**
     * Gets TLS KeyStore Format (certificate type) used by TLS KeyStore. Default is BKS.
     * 
     * @return TLS KeyStore format.
     */
    public static String getTlsKeyStoreFormat() {
        return tlsKeyStoreFormat;
    }

    /**
     * Clears TLS Trusted server certificates (no certificates will be trusted)
     */
    public static void clearTlsTrusted() {
        // Dropping the reference resets getTlsTrustedNumber to 0 and makes every trusted file and
        // password lookup return null.
        tlsTrusted = null;
    }

    /**
     * Gets the number of TLS Trusted server certificates.
     * 
     * @return Number of trusted servers
     */
    public static int getTlsTrustedNumber() {
        // Each certificate takes two slots, so the count is half the length; after two
        // addTlsTrusted calls the array has 4 slots and this returns 2.
        return tlsTrusted == null ? 0 : tlsTrusted.length / 2;
    }

    /**
     * Gets the TLS Trusted certificate file.
     * 
     * @param n Certificate number.
     * @return TLS Trusted certificate file.
     */
    public static String getTlsTrustedFile(int n) {
        // Certificate n's file sits at index 2n: with entries [a, pa, b, pb], n = 1 maps to index
        // 2 and returns b.
        return getTlsTrustedElement(n * 2);
    }

    /**
     * Gets the TLS Trusted certificate passwd.
     * 
     * @param n Certificate number.
     * @return TLS Trusted certificate pass.
     */
    public static String getTlsTrustedPass(int n) {
        // Certificate n's password sits at index 2n + 1: with [a, pa, b, pb], n = 1 maps to index
        // 3 and returns pb, while n = 2 maps to 5, past the end, and returns null.
        return getTlsTrustedElement(n * 2 + 1);
    }

    /**
     * Gets the TLS Trusted element, uses tlsTrusted[index]
     * 
     * @param index Element in the tlsTrusted[index] array.
     * @return Element, or null if out of range.
     */
    private static String getTlsTrustedElement(int index) {
        // Only the upper bound is checked, so callers must pass a non-negative index; a null
        // array, or an index at or beyond the length, yields null.
        return tlsTrusted != null && index < tlsTrusted.length ? tlsTrusted[index] : null;
    }

    /**
     * Adds a TLS Trusted Certificate.
     * 
     * @param storeFile Certificate file.
     * @param storePass Certificate passwd. Can be NULL.
     */
    public static void addTlsTrusted(String storeFile, String storePass) {
        // A null array counts as empty, so the first call builds a two-slot array.
        int length = tlsTrusted != null ? tlsTrusted.length : 0;
        // Grows by copying into a new array two slots longer; the old array is not modified and is
        // replaced by reference once the new one is filled.
        String[] newArr = new String[length + 2];
        // The copy is skipped when nothing is stored yet, which also keeps System.arraycopy from
        // reading a null tlsTrusted.
        if (length != 0) {
            System.arraycopy(tlsTrusted, 0, newArr, 0, length);
        }
        // The new pair goes at the end, so certificate numbers follow insertion order; adding the
        // same file twice creates two separate entries.
        newArr[length] = storeFile;
        newArr[length + 1] = storePass;
        tlsTrusted = newArr;
    }

    /**
     * Sets TLS Trust certStore format (certificate type) used by TLS KeyStore to open trusted certificate. Default is BKS.
     * 
     * @param format KeyStore Format.
     */
    public static void setTlsCertStoreFormat(String format) {
        tlsCertStoreFormat = format;
    }

    /**
     * Gets TLS Trust certStore format (certificate type) used by TLS KeyStore to open trusted certificate. Default is BKS.
     * 
     * @return TLS KeyStore format.
     */
    public static String getTlsCertStoreFormat() {
        return tlsCertStoreFormat;
    }

    /**
     * Returns true when need client authentication.
     * 
     * @return True when need client authentication.
     */
    public static boolean getTlsNeedClientAuth() {
        return tlsNeedClientAuth;
    }

    /**
     * Turns true when need client authentication.
     * 
     * @param set True when need client authentication.
     */
    public static void setTlsNeedClientAuth(boolean set) {
        tlsNeedClientAuth = set;
    }

    /**
     * Gets the maximum number of allowed active TCP connections in connection pool.
     * 
     * @return Maximum number of allowed active TCP connections in connection pool.
     */
    public static int getMaxTcpConnections() {
        return maxTcpConnections;
    }

    /**
     * Sets the maximum number of allowed active TCP connections in connection pool. Default: 200.
     * 
     * @param n Maximum number of allowed active TCP connections in connection pool.
     */
    public static void setMaxTcpConnections(int n) {
        maxTcpConnections = n;
    }

    /**
     * Gets the maximum number of allowed active TLS connections in connection pool.
     * 
     * @return Maximum number of allowed active TLS connections in connection pool.
     */
    public static int getMaxTlsConnections() {
        return maxTlsConnections;
    }

    /**
     * Sets the maximum number of allowed active TLS connections in connection pool. Default: 200.
     * 
     * @param n Maximum number of allowed active TLS connections in connection pool.
     */
    public static void setMaxTlsConnections(int n) {
        maxTlsConnections = n;
    }

    // SE=the session expiration interval in seconds.
    // MinSE=the minimum allowed refresh interval.
    // ForceST=the UAC is forced to use Session Timers.
    // ForceMinSE=the UAC MUST force use of minimum SE.
    // UseRefresherUAC=use UAC (true) or UAS (false) to refresh.

    /**
     * @return True when we are using session timer method.
     */
    public static boolean getStSupported() {
        return stSupported;
    }

    /**
     * @param set True when we are using session timer method.
     */
    public static void setStSupported(boolean set) {
        stSupported = set;
    }

    /**
     * @return Session expiration interval in seconds.
     */
    public static int getStSE() {
        return stSE;
    }

    /**
     * @param n Session expiration interval in seconds.
     */
    public static void setStSE(int n) {
        stSE = n;
    }

    /**
     * @return Minimum allowed refresh interval.
     */
    public static int getStMinSE() {
        return stMinSE;
    }

    /**
     * @param n Minimum allowed refresh interval.
     */
    public static void setStMinSE(int n) {
        stMinSE = n;
    }

    /**
     * When true, the UAC is forced to use Session Timers.
     * 
     * @return True if UAC is forced to use Session Timers.
     */
    public static boolean getStClientForceUse() {
        return stClientForceUse;
    }

    /**
     * When true, the UAC is forced to use Session Timers.
     * 
     * @param set True the UAC is forced to use Session Timers.
     */
    public static void setStClientForceUse(boolean set) {
        stClientForceUse = set;
    }

    /**
     * When true, the Server force the UAC to use Session Timers.
     * 
     * @return True when Server force the UAC to use Session Timers.
     */
    public static boolean getStServerForceUse() {
        return stServerForceUse;
    }

    /**
     * When true, the Server force the UAC to use Session Timers.
     * 
     * @param set True when the Server force the UAC to use Session Timers.
     */
    public static void setStServerForceUse(boolean set) {
        stServerForceUse = set;
    }

    /**
     * Return true when the client force the use of minimum SE value. Otherwise the client will respect the SE value as long
     * as it is in the acceptable range.
     * 
     * @return True when the client force the use of minimum SE.
     */
    public static boolean getStClientForceUseMinSE() {
        return stClientForceUseMinSE;
    }

    /**
     * When set to true, the client forces the use of minimum SE value. Otherwise the client will respect the SE value as
     * long as it is in the acceptable range.
     * 
     * @param set True when the client force the use of minimum SE.
     */
    public static void setStClientForceUseMinSE(boolean set) {
        stClientForceUseMinSE = set;
    }

    /**
     * True when the UAC is the refresher, false when the UAS is the refresher.
     * 
     * @return True when the UAC is the refresher.
     */
    public static boolean getStClientUseRefresherUAC() {
        return stClientUseRefresherUAC;
    }

    /**
     * When true, the UAC is the refresher, when false, the UAS is the refresher.
     * 
     * @param set True when the UAC is the refresher.
     */
    public static void setStClientUseRefresherUAC(boolean set) {
        stClientUseRefresherUAC = set;
    }

    /**
     * True when the UAS want the refresher=UAS, false when the UAS want the refresher=UAC.
     * 
     * @return True when the UAS want the refresher = UAS.
     */
    public static boolean getStServerPreferRefresherUAS() {
        return stServerPreferRefresherUAS;
    }

    /**
     * When true, the UAS want the refresher=UAS, when false, the UAS want the refresher=UAC.
     * 
     * @param set True when the UAS will use the UAS refresher.
     */
    public static void setStServerPreferRefresherUAS(boolean set) {
        stServerPreferRefresherUAS = set;
    }

    /**
     * Accept TCP incoming connections.
     * 
     * @param set When true accepts TCP incoming connections.
     */
    public static void setTcpAcceptIncomingConnection(boolean set) {
        tcpAcceptIncomingConnection = set;
    }

    /**
     * Returns true if we are accepting TCP incoming connections.
     * 
     * @return true if we are accepting TCP incoming connections.
     */
    public static boolean getTcpAcceptIncomingConnection() {
        return tcpAcceptIncomingConnection;
    }

    /**
     * Accept TLS incoming connections.
     * 
     * @param set When true accepts TLS incoming connections.
     */
    public static void setTlsAcceptIncomingConnection(boolean set) {
        tlsAcceptIncomingConnection = set;
    }

    /**
     * Returns true if we are accepting TLS incoming connections.
     * 
     * @return true if we are accepting TLS incoming connections.
     */
    public static boolean getTlsAcceptIncomingConnection() {
        return tlsAcceptIncomingConnection;
    }

    /**
     * Sets if the stack might use the NIO implementation.
     * 
     * @param useNio true, that means the stack might use the NIO implementation. Otherwise false.
     */
    public static void setUseNio(boolean useNio) {
        SipConfiguration.useNio = useNio;
    }

    /**
     * Gets if true, the stack might use the NIO implementation.
     * 
     * @return true, that means the stack might use the NIO implementation. Otherwise false.
     */
    public static boolean getUseNio() {
        return useNio;
    }

    /**
     * Sets the WS connection timeout.
     * 
     * @param timeout WS connection timeout in ms.
     */
    public static void setWsConnectionTimeout(int timeout) {
        wsConnectionTimeout = timeout;
    }

    /**
     * Gets the WS connection timeout.
     * 
     * @return WS connection timeout in ms.
     */
    public static int getWsConnectionTimeout() {
        return wsConnectionTimeout;
    }

    /**
     * Gets WS Keep Alive send ping frame.
     * 
     * @return WS Keep alive send frame timer, 0 means disabled.
     */
    public static long getWsKeepAliveSendPingMs() {
        return wsKeepAliveSendPingMs;
    }

    /**
     * Gets WS Keep Alive wait Pong frame timer.
     * 
     * @return WS Keep Alive wait pong timer, 0 means disabled.
     */
    public static long getWsKeepAliveWaitPongMs() {
        return wsKeepAliveWaitPongMs;
    }

    /**
     * Configures WS Keep Alive.
     * 
     * @param sendPingMs WS Keep alive send frame timer, 0 means disabled.
     * @param waitPongMs WS Keep Alive wait pong timer, 0 means disabled.
     */
    public static void setWsKeepAlive(long sendPingMs, long waitPongMs) {
        // Both WS timers are set together; after clear() both are 0, which the doc comments treat
        // as disabled.
        wsKeepAliveSendPingMs = sendPingMs;
        wsKeepAliveWaitPongMs = waitPongMs;
    }

    /**
     * Adds the listen point to the set.
     * 
     * @param transport Transport
     * @param host InetAddress
     * @param port int
     * @return true if the listen point was added, false if it was already present.
     * @exception IllegalArgumentException If port is not in the the accepted range or host is null.
     */
    public static synchronized boolean addListenPoint(Transport transport, InetAddress host, int port) {

        // Accepts ports 0 through 65535 inclusive; anything outside throws before the host is even
        // checked.
        if (port < 0 || port > MAX_PORT) {
            throw new IllegalArgumentException("illegal port: " + port);
        }
        // host must be non-null; transport is not checked and is passed on as given.
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }

        // Builds the key that is compared with stored entries; whether two points match depends on
        // TransportHostPort's equals.
        TransportHostPort thp = new TransportHostPort(transport, host, port);

        // Logged on every valid call, including when the point turns out to be a duplicate and
        // nothing is added.
        log.info("Adding listen point " + thp);
        boolean result = false;
        // A duplicate leaves the list unchanged and returns false, so adding the same transport,
        // host and port twice yields true and then false.
        if (listenPoints.contains(thp)) {
            result = false;
        }
        else {
            // New points are appended, so getListenPoints returns them in the order they were
            // first added.
            listenPoints.add(thp);
            result = true;
        }

        return result;
    }

    /**
     * Removes the listen point from the set.
     * 
     * @param transport Transport
     * @param host InetAddress
     * @param port int
     * @exception IllegalArgumentException If port is not in the the accepted range or host is null.
     */
    public static synchronized boolean removeListenPoint(final Transport transport, final InetAddress host,
            final int port) {

        // Accepts ports 1 through 65535, so port 0 is rejected here with IllegalArgumentException.
        if (port <= 0 || port > MAX_PORT) {
            throw new IllegalArgumentException("illegal port:" + port);
        }
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }

        TransportHostPort thp = new TransportHostPort(transport, host, port);

        log.info("remove listen point " + thp);

        // Removes the first equal entry and returns true, or false when nothing matches; because
        // add keeps entries unique, at most one can match.
        return listenPoints.remove(thp);
    }

    /**
     * Removes all ListenPoints for given transport.
     * 
     * @param transport Transport
     * @return true if at least one listen point was removed.
     */
    public static synchronized boolean removeListenPoints(Transport transport) {
        // Size before removal; comparing it with the size afterwards tells whether anything was
        // dropped, without a separate flag.
        int origSize = listenPoints.size();
        Iterator<TransportHostPort> itr = listenPoints.iterator();
        while (itr.hasNext()) {
            TransportHostPort thp = itr.next();
            // Transports are matched by reference with ==, not equals; removal goes through the
            // iterator so the list can shrink during the walk without
            // ConcurrentModificationException.
            if (thp.getTransport() == transport) {
                itr.remove();
            }
        }
        // For example, three UDP points and one TCP point filtered with UDP leave size 1 and
        // return true; a transport with no points returns false.
        return origSize != listenPoints.size();
    }

    public static synchronized void removeAllListenPoints() {
        // Empties the list without logging, unlike the single-point add and remove.
        listenPoints.clear();
    }

    public static synchronized List<TransportHostPort> getListenPoints(Transport transport) {
        // Builds a new list, so the result is a snapshot that later add or remove calls do not
        // change.
        ArrayList<TransportHostPort> result = new ArrayList<TransportHostPort>();
        for (TransportHostPort lpConfig : listenPoints) {
            // Same reference comparison as removeListenPoints.
            if (lpConfig.getTransport() == transport) {
                result.add(lpConfig);
            }
        }
        // Wrapped so callers cannot modify the snapshot; a transport with no points gives an empty
        // list.
        return Collections.unmodifiableList(result);
    }

    public static synchronized List<TransportHostPort> getListenPoints() {
        // A read-only view of the shared list itself, not a copy, so it reflects later additions
        // and removals made through this class.
        return Collections.unmodifiableList(listenPoints);
    }

    /**
     * Gets the minimum number of UDP parsers.
     * 
     * @return Minimum number of UDP parsers.
     */
    public static int getMinUdpParsers() {
        return minUdpParsers;
    }

    /**
     * Gets the maximum number of UDP parsers.
     * 
     * @return Maximum number of UDP parsers.
     */
    public static int getMaxUdpParsers() {
        return maxUdpParsers;
    }

    /**
     * Gets the UDP inspection interval.
     * 
     * @return UDP inspection interval.
     */
    public static int getUdpInspection() {
        return udpInspection;
    }

    /**
     * Sets the minimum number of UDP parsers.
     * 
     * @param minUdpParsersArg Minimum number of UDP parsers.
     */
    public static void setMinUdpParsers(int minUdpParsersArg) {
        SipConfiguration.minUdpParsers = minUdpParsersArg;
    }

    /**
     * Sets the maximum number of UDP parsers.
     * 
     * @param maxUdpParsersArg Maximum number of UDP parsers.
     */
    public static void setMaxUdpParsers(int maxUdpParsersArg) {
        SipConfiguration.maxUdpParsers = maxUdpParsersArg;
    }

    /**
     * Sets the UDP inspection interval.
     * 
     * @param udpInspectionArg UDP inspection interval.
     */
    public static void setUdpInspection(int udpInspectionArg) {
        SipConfiguration.udpInspection = udpInspectionArg;
    }

    /**
     * Use the "Via: received" against real address to check Via header.
     * 
     * @return True if stack checks the "Via: received" against real address value, otherwise false.
     */
    public static boolean getViaReceivedCheck() {
        return viaReceivedCheck;
    }

    /**
     * Use the "Via: received" against real address to check Via header.
     * 
     * @param turnOn If true, causes stack to check the "Via: received" against real address value, otherwise false.
     */
    public static void setViaReceivedCheck(boolean turnOn) {
        viaReceivedCheck = turnOn;
    }

    /**
     * Use the "Via: rport" received against real port to check Via header.
     * 
     * @return True if stack uses "Via: rport" against real port globally to check Via header, otherwise false.
     */
    public static boolean getViaRPortCheck() {
        return viaRPortCheck;
    }

    /**
     * Use the "Via: rport" received against real port to check Via header.
     * 
     * @param turnOn If true, causes stack uses "Via: rport" against real port globally to check Via header, otherwise false.
     */
    public static void setViaRPortCheck(boolean turnOn) {
        viaRPortCheck = turnOn;
    }

    /**
     * Returns true when the "Via: rport" parameter is forced.
     * 
     * @return true if we will force "Via: rport" parameter.
     */
    public static boolean getForceRPort() {
        return forceRPort;
    }

    /**
     * turns "true" to force rport globally on all requests.
     * 
     * @param force If true, we will force "Via: rport" parameter.
     */
    public static void setForceRPort(boolean force) {
        forceRPort = force;
    }

    /**
     * Gets the number of transaction servers in the services table.
     * 
     * @return Number of transaction servers in the services table.
     */
    public static int getTransactionServerNumber() {
        // Number of entries added since the last clear(); valid indexes for getTransactionServer
        // run from 0 to this value minus 1.
        return transactionServerTable.size();
    }

    /**
     * Finds transaction servers in the table
     * 
     * @param index Index of the entry to recover
     * @return The class name and methods at index "index".
     */
    public static String[] getTransactionServer(int index) {
        // Returns the stored array itself; an index outside 0 to size minus 1 throws
        // IndexOutOfBoundsException.
        return transactionServerTable.get(index);
    }

    /**
     * Adds transaction servers to the table
     * 
     * @param classNameMethods Class name and methods to be added to the table
     */
    public static void addTransactionServer(String[] classNameMethods) {
        // Appended by reference with no copy and no null check; duplicates are kept as separate
        // entries.
        transactionServerTable.add(classNameMethods);
    }

    /**
     * Returns the number of request servers in the services table.
     * 
     * @return Number of request servers
     */
    public static int getRequestServerNumber() {
        return requestServerTable.size();
    }

    /**
     * Index-based read with the same bounds rule as getTransactionServer: 0 up to
     * getRequestServerNumber minus 1, otherwise IndexOutOfBoundsException.
     */
    public static String[] getRequestServer(int index) {
        return requestServerTable.get(index);
    }

    /**
     * Adds a Request server to the services table.
     * 
     * @param classNameAndMethods Class Name, and the methods to be added to Request table
     */
    public static void addRequestServer(String[] classNameAndMethods) {
        // Appended by reference; the order of addition becomes the index order.
        requestServerTable.add(classNameAndMethods);
    }

    /**
     * Returns the amount of time we are live without send a SIP message, and we shall be destroyed after this time.
     * 
     * @return Live without send answer timer
     */
    public static int getServerLiveWithoutSendAnswer() {
        return serverLiveWithoutSendAnswer;
    }

    /**
     * Sets the amount of time we are live without send a SIP message, and we shall be destroyed after this time.
     * 
     * @param set Timer to destroy if a SIP message has not been sent in "set" ms.
     */
    public static void setServerLiveWithoutSendAnswer(int set) {
        SipConfiguration.serverLiveWithoutSendAnswer = set;
    }

    /**
     * Returns the amount of time that must elapse after sending a final response before we discard the ST. In ms.
     * 
     * @return Live after sending final answer timer
     */
    public static int getServerLiveAfterCompleted() {
        return serverLiveAfterCompleted;
    }

    /**
     * Sets the amount of time that must elapse after sending a final response before we discard the ST. In ms.
     * 
     * @param set Timer to destroy after the last SIP answer has been sent (e.g. TIMER H).
     */
    public static void setServerLiveAfterCompleted(int set) {
        SipConfiguration.serverLiveAfterCompleted = set;
    }

    /**
     * Returns the time we must wait for an ACK, after having sent the final answer, in the INVITE ST.
     * 
     * @return ACK timeout.
     */
    public static int getServerAckTimeout() {
        return serverAckTimeout;
    }

    /**
     * Sets the time we must wait for an ACK, after having sent the final answer, in the INVITE ST.
     * 
     * @param set ACK timeout.
     */
    public static void setServerAckTimeout(int set) {
        SipConfiguration.serverAckTimeout = set;
    }

    /**
     * Returns the time we must wait for ST destruction after having received the ACK.
     * 
     * @return Time in milliseconds to wait after ack confirmed.
     */
    public static int getServerLiveAfterConfirmed() {
        return serverLiveAfterConfirmed;
    }

    /**
     * Sets the time we must wait for ST destruction after having received the ACK.
     * 
     * @param set Time in milliseconds to wait after ack confirmed.
     */
    public static void setServerLiveAfterConfirmed(int set) {
        SipConfiguration.serverLiveAfterConfirmed = set;
    }

    /**
     * Returns the time to wait from first answer transmission. In ms.
     * 
     * @return First transmission timer.
     */
    public static int getServerFirstRetransmission() {
        return serverFirstRetransmission;
    }

    /**
     * Sets the time to wait from first answer transmission. In ms.
     * 
     * @param set First transmission timer.
     */
    public static void setServerFirstRetransmission(int set) {
        SipConfiguration.serverFirstRetransmission = set;
    }

    /**
     * Returns the maximum retransmission delay time.
     * 
     * @return Max Retransmission timer.
     */
    public static int getServerMaxRetransmission() {
        return serverMaxRetransmission;
    }

    /**
     * Sets the maximum retransmission delay time.
     * 
     * @param set Max Retransmission timer.
     */
    public static void setServerMaxRetransmission(int set) {
        SipConfiguration.serverMaxRetransmission = set;
    }

    /**
     * Returns the time to wait for an answer to an initial request message when using clients.
     * 
     * @return Response Timeout
     */
    public static int getClientResponseTimeout() {
        return clientResponseTimeout;
    }

    /**
     * Sets the time to wait for an answer to an initial request message when using clients.
     * 
     * @param set Response Timeout
     */
    public static void setClientResponseTimeout(int set) {
        SipConfiguration.clientResponseTimeout = set;
    }

    /**
     * Returns the time to wait for an answer to an initial request message, after having received 100(Trying) response from
     * server when using clients.
     * 
     * @return Response Timeout after Trying response
     */
    public static int getClientResponseTimeoutAfterTrying() {
        return clientResponseTimeoutAfterTrying;
    }

    /**
     * Sets the time to wait for an answer to an initial request message, after having received 100(Trying) response from
     * server when using clients.
     * 
     * @param set Response Timeout after Trying response
     */
    public static void setClientResponseTimeoutAfterTrying(int set) {
        SipConfiguration.clientResponseTimeoutAfterTrying = set;
    }

    /**
     * Returns the time to wait for an answer to an initial request message, after having received 180(Ringing) response from
     * server when using clients.
     * 
     * @return Response Timeout after Ringing response
     */
    public static int getClientResponseTimeoutAfterRinging() {
        return clientResponseTimeoutAfterRinging;
    }

    /**
     * Sets the time to wait for an answer to an initial request message, after having received 180(Ringing) response from
     * server when using clients.
     * 
     * @param set Response Timeout after Ringing response
     */
    public static void setClientResponseTimeoutAfterRinging(int set) {
        SipConfiguration.clientResponseTimeoutAfterRinging = set;
    }

    /**
     * Returns the time the client transaction stays alive after completion.
     * 
     * @return Amount of time to wait before destroying the client transaction after completion.
     */
    public static int getClientLiveAfterCompleted() {
        return clientLiveAfterCompleted;
    }

    /**
     * Sets the time the client transaction stays alive after completion.
     * 
     * @param set Amount of time to wait before destroying the client transaction after completion.
     */
    public static void setClientLiveAfterCompleted(int set) {
        SipConfiguration.clientLiveAfterCompleted = set;
    }

    /**
     * Returns the time the INVITE client transaction stays alive after completion.
     * 
     * @return INVITE client transaction live time after completion.
     */
    public static int getClientInviteLiveAfterCompleted() {
        return clientInviteLiveAfterCompleted;
    }

    /**
     * Sets the time the INVITE client transaction stays alive after completion.
     * 
     * @param set INVITE client transaction live time after completion.
     */
    public static void setClientInviteLiveAfterCompleted(int set) {
        SipConfiguration.clientInviteLiveAfterCompleted = set;
    }

    /**
     * Gets the time we must wait after client's first message.
     * 
     * @return Time we must wait after client's first message.
     */
    public static int getClientFirstRetransmission() {
        return clientFirstRetransmission;
    }

    /**
     * Sets the time we must wait after client's first message.
     * 
     * @param set Time we must wait after client's first message.
     */
    public static void setClientFirstRetransmission(int set) {
        SipConfiguration.clientFirstRetransmission = set;
    }

    /**
     * Gets the max time we must wait between retransmissions, in any type of client request.
     * 
     * @return Max time we must wait between retransmissions, in any type of client request.
     */
    public static int getClientMaxRetransmission() {
        return clientMaxRetransmission;
    }

    /**
     * Sets the max time we must wait between retransmissions, in any type of client request.
     * 
     * @param set Max time we must wait between retransmissions, in any type of client request.
     */
    public static void setClientMaxRetransmission(int set) {
        SipConfiguration.clientMaxRetransmission = set;
    }

    /**
     * Gets if we must or must not add always a Content Length, even when there is no body.
     * 
     * @return True if we always use a Content Length header.
     */
    public static boolean getUseAlwaysContentLength() {
        return useAlwaysContentLength;
    }

    /**
     * Sets if we must or must not add always a Content Length, even when there is no body.
     * 
     * @param set Turn true if we use always Content length.
     */
    public static void setUseAlwaysContentLength(boolean set) {
        SipConfiguration.useAlwaysContentLength = set;
    }

    /**
     * Gets the Max Forwards of the stack.
     * 
     * @return Max Forwards
     */
    public static int getMaxForwards() {
        return maxForwards;
    }

    /**
     * Sets the Max Forwards of the stack.
     * 
     * @param value Max forwards value
     */
    public static void setMaxForwards(int value) {
        SipConfiguration.maxForwards = value;
    }

    /**
     * Gets an unmodifiable view of the parameters collection.
     * 
     * @return Parameters map.
     * @see SipConfiguration#getParam(String)
     */
    public static Map getParametersMap() {
        // Raw Map type; the view is read-only but live, so later addParam calls show through it,
        // and the stored arrays can still be changed by whoever holds them.
        return Collections.unmodifiableMap(parametersTable);
    }

    /**
     * Gets the parameters collection value depending on key.
     * 
     * @param key Stack configuration key to get the parameters.
     * @return Parameters StringArray, or null if the key is not present.
     */
    public static String[] getParam(String key) {
        // Direct map lookup that returns the stored array itself, or null for a missing key.
        return parametersTable.get(key);
    }

    /**
     * Gets the parameters concatenated in a string
     * 
     * @param key Parameter name to reap.
     * @return All strings joined in a string value with a space between them.
     */
    public static String getAllStrParam(String key) {
        String[] values = getParam(key);
        // A missing key yields null rather than an empty string, so callers can tell absence apart
        // from an empty array, which yields "".
        if (values == null) {
            return null;
        }
        // Joins the values with single spaces: for {"a", "b", "c"} the loop appends a, then " b",
        // then " c" to give "a b c"; a null element is appended as "null".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            // The separator goes before every element except the first, so the result has no
            // leading or trailing space.
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Gets a parameter in the ParametersMap
     * 
     * @param key Parameter name to reap.
     * @param defaultValue Value returned when the parameter is not available.
     * @return String, its position "0" (first) .
     * @see SipConfiguration#getParam(String)
     */
    public static String getStrParam(final String key, final String defaultValue) {
        // Position 0 is the first value, so this behaves exactly like getStrParam(key, 0,
        // defaultValue).
        return getStrParam(key, 0, defaultValue);
    }

    /**
     * Gets a parameter in the ParametersMap.
     * 
     * @param key Parameter key.
     * @param position Parameter position in case there are more than one value.
     * @param defaultValue Value returned when the parameter is not available.
     * @return String, its position "position" .
     * @see SipConfiguration#getParam(String)
     */
    public static String getStrParam(final String key, final int position, final String defaultValue) {
        // Negative positions throw IllegalArgumentException before any lookup, while positions
        // that are too large fall back to the default below.
        if (position < 0)
            throw new IllegalArgumentException("position can't be negative");
        final String[] params = getParam(key);
        // The default covers a missing key or a position past the end; a present but null element
        // returns null, not the default. For {"udp", "5060"}, position 1 gives "5060" and position
        // 2 gives defaultValue.
        return params != null && position < params.length ? params[position] : defaultValue;
    }

    /**
     * Gets a numeric parameter in the ParametersMap at position 0; when it is missing or cannot be parsed, defaultValue is
     * returned.
     * 
     * @param key Parameter name.
     * @param defaultValue default integer value to return when no parsable parameter value is available.
     * @return Value found as integer in position 0.
     */
    public static int getIntParam(final String key, final int defaultValue) {
        // Reads the first value, the same as getIntParam(key, 0, defaultValue).
        return getIntParam(key, 0, defaultValue);
    }

    /**
     * Gets a numeric parameter in the ParametersMap at the given position (base 0); when it is missing or cannot be parsed,
     * defaultValue is returned.
     * 
     * @param key Parameter key.
     * @param position Parameter position in case there are more than one value.
     * @param defaultValue default integer value to return when no parsable parameter value is available.
     * @return Value found as integer in position "position".
     */
    public static int getIntParam(final String key, final int position, final int defaultValue) {
        if (position < 0)
            throw new IllegalArgumentException("position can't be negative");
        final String[] params = getParam(key);
        // Starts at the default, so every failure path (missing key, short array or unparsable
        // text) leaves it unchanged.
        int res = defaultValue;
        if (params != null && position < params.length) {
            try {
                // Integer.parseInt accepts only an optional sign and decimal digits; spaces,
                // fractions, values beyond int range and a null element all throw
                // NumberFormatException. For {"5060", "abc"}, position 0 gives 5060 and position 1
                // gives the default.
                res = Integer.parseInt(params[position]);
            }
            catch (NumberFormatException e) {
                // not a number: keep the default value
            }
        }
        return res;
    }

    /**
     * Adds a new parameter in the ParametersMap.
     * 
     * @param name Parameter name.
     * @param values String Array stored in the Parameters table.
     */
    public static void addParam(String name, String[] values) {
        // Stores the caller's array by reference and replaces any array already under that name; a
        // null name throws NullPointerException from the TreeMap.
        parametersTable.put(name, values);
    }

    /**
     * Resets all settings to their defaults and clears listen points, server tables and parameters.
     */
    public static void clear() {
        // Each assignment here is its field's default, and the static initializer relies on this
        // method, so a new field needs its default added here to hold both at class load and after
        // later clear() calls.
        timerThreads = 10;
        udpQueueMaxSize = 2000;
        udpTrafficClass = 0x68;
        // Server timers in milliseconds: 300000 is 5 minutes, 32000 is 32 seconds (64 times the
        // 500 first-retransmission value) and 10000 is 10 seconds.
        serverLiveWithoutSendAnswer = 300000;
        serverLiveAfterCompleted = 32000;
        serverAckTimeout = 32000;
        serverLiveAfterConfirmed = 10000;
        // Server retransmission bounds are 500 and 4000 ms; the client uses the same pair below.
        serverFirstRetransmission = 500;
        serverMaxRetransmission = 4000;
        clientResponseTimeout = 32000;
        // Client response waits are 32000 ms at first, 50000 after Trying and 120000 (2 minutes)
        // after Ringing.
        clientResponseTimeoutAfterTrying = 50000;
        clientResponseTimeoutAfterRinging = 120000;
        clientLiveAfterCompleted = 10000;
        clientInviteLiveAfterCompleted = 32000;
        clientFirstRetransmission = 500;
        clientMaxRetransmission = 4000;
        useAlwaysContentLength = false;
        // The default Max Forwards value is 70.
        maxForwards = 70;
        minUdpParsers = 5;
        maxUdpParsers = 100;
        udpInspection = 60000;
        viaReceivedCheck = true;
        viaRPortCheck = false;
        // Nulling both arrays removes the keystore triple and the trusted list, so their getters
        // return null and getTlsTrustedNumber returns 0.
        tlsKeyStore = null;
        tlsTrusted = null;
        // Both TLS store formats default to "BKS" and the provider name to "BC".
        tlsKeyStoreFormat = "BKS";
        tlsCertStoreFormat = "BKS";
        tlsKeyStoreProvider = "BC";
        maxTcpConnections = 200;
        maxTlsConnections = 200;
        // 1000 * 60 * 5 is 300000 ms of keep-alive; the cleaning intervals below are 1000 * 60,
        // 60000 ms.
        tcpKeepAlive = 1000 * 60 * 5;
        tlsKeepAlive = 1000 * 60 * 5;
        tcpCleaningInterval = 1000 * 60;
        tlsCleaningInterval = 1000 * 60;
        tlsNeedClientAuth = false;
        stSupported = false;
        // Session timers are off by default, with SE at 600 s (10 minutes), a minimum of 60 s and
        // the UAC as refresher.
        stSE = 600;
        stMinSE = 60;
        stClientForceUse = false;
        stServerForceUse = false;
        stClientForceUseMinSE = false;
        stClientUseRefresherUAC = true;
        stServerPreferRefresherUAS = false;
        // CRLF keep-alive starts enabled for both TCP and TLS, with both timers at 0.
        tcpCRLFKeepAlive = true;
        tcpCRLFKeepAliveSendPingMs = 0;
        tcpCRLFKeepAliveWaitPongMs = 0;
        tlsCRLFKeepAlive = true;
        tlsCRLFKeepAliveSendPingMs = 0;
        tlsCRLFKeepAliveWaitPongMs = 0;
        // Empties all four collections in place; the list and map objects stay the same, so views
        // already handed out by getListenPoints() and getParametersMap() now show empty contents.
        listenPoints.clear();
        transactionServerTable.clear();
        requestServerTable.clear();
        parametersTable.clear();
        natTraversalContact = false;
        tcpAcceptIncomingConnection = true;
        tlsAcceptIncomingConnection = true;
        tlsVersion = "TLSv1.2";
        // TCP, TLS and WS connection timeouts are each 1000 * 10, 10000 ms; NIO starts off and
        // both WS keep-alive timers start at 0.
        tcpConnectionTimeout = 1000 * 10;
        tlsConnectionTimeout = 1000 * 10;
        useNio = false;
        wsConnectionTimeout = 1000 * 10;
        wsKeepAliveSendPingMs = 0;
        wsKeepAliveWaitPongMs = 0;
    }

    public static String toShortString() {
        // Builds one line per transport in the order UDP, TCP, TLS, WS, WSS; the text starts with
        // a space and every line ends in a newline.
        StringBuffer sb = new StringBuffer();
        sb.append(" SIP transport:\n");
        // Each line comes from a separate getListenPoints(transport) snapshot printed through the
        // list's toString, so a transport with no points shows as "[]".
        sb.append("UDP ").append(getListenPoints(Transport.UDP)).append('\n');
        sb.append("TCP ").append(getListenPoints(Transport.TCP)).append('\n');
        sb.append("TLS ").append(getListenPoints(Transport.TLS)).append('\n');
        sb.append("WS ").append(getListenPoints(Transport.WS)).append('\n');
        sb.append("WSS ").append(getListenPoints(Transport.WSS)).append('\n');
        return sb.toString();
    }

}
