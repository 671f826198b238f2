package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.SipConfiguration;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static holder of TLS settings, lazily built key/trust managers, the SSL context, listen points
 * and the connection table. Every member is static, so the whole process shares one configuration
 * and one set of sockets.
 */
public class TlsTransport {

    
    static final Logger logSend = LoggerFactory.getLogger("TlsSend");
    static final Logger logRecv = LoggerFactory.getLogger("TlsRecv");
    static final Logger logWaitConn = LoggerFactory.getLogger("TlsWaitConn");
    static final Logger logConn = LoggerFactory.getLogger("TlsConn");
    static final Logger logConnTable = LoggerFactory.getLogger("TlsConnTable");
    static final Logger logCert = LoggerFactory.getLogger("TlsCert");
    static final Logger logKeepAlive = LoggerFactory.getLogger("TlsKeepAlive");
    static final Logger logSel = LoggerFactory.getLogger("TlsSel");
    static final Logger logSsl = LoggerFactory.getLogger("TlsSsl");
    
        
    //контекст для сервера
    static String keyStoreFormat = "BKS";
    static String certStoreFormat = "BKS";
    static String keystoreProvider = "BC";

    static String tlsVersion;
    static String keyStoreFile;
    static String keyStorePass;
    static String keyStoreKeyPass;
    static boolean needClientAuth;

    static KeyManager[] keyManagers;
    static TrustManager[] trustManagers;
    /**
     * Flat array of pairs: even index holds a store file name, the following odd index holds its
     * password. Two stores give a length of 4.
     */
    static String trusted[];
    static TrustManager customTrustManager;

    static SSLContext sslContext;
    static SSLSocketFactory clientSslSocketFactory;
    static ConnectionTable connectionTable;
    static final int CONNECTION_TABLE_INITIAL_SIZE = 100;

    public static void setCustomSocketModes(SetSocketModes sm) {
        setSocketModes = sm;
    }

    public static void setCustomTrustManager(TrustManager trustManager) {
        customTrustManager = trustManager;
    }

    /**
     * Очистка данных SSL. Делается при удалении всех серверных сокетов.
     */
    static void clearSSL() {
        // Only the cached objects are dropped; file names, passwords and the custom trust manager
        // stay, so the next getSSLContext call rebuilds everything from the same settings.
        keyManagers = null;
        trustManagers = null;
        sslContext = null;
        clientSslSocketFactory = null;
    }

    public static String getKeyStoreFile() {
        return keyStoreFile;
    }

    public static String getKeyStorePass() {
        return keyStorePass;
    }

    public static String getKeyStoreKeyPass() {
        return keyStoreKeyPass;
    }

    public static boolean getNeedClientAuth() {
        return needClientAuth;
    }

    public static String getKeyStoreFormat() {
        return keyStoreFormat;
    }
    public static String getCertStoreFormat() {
        return certStoreFormat;
    }

    public static String getKeyStoreProvider() {
        return keystoreProvider;
    }

    public static String getTlsVersion() {
        return tlsVersion;
    }

    public static void setKeyStoreFile(String fileName) {
        keyStoreFile = fileName;
    }

    public static void setKeyStorePass(String storePass) {
        keyStorePass = storePass;
    }

    public static void setKeyStoreKeyPass(String keyPass) {
        keyStoreKeyPass = keyPass;
    }

    public static void setNeedClientAuth(boolean set) {
        needClientAuth = set;
    }

    /**
     * Задание формата ключового хранилища.
     * Форматы должны поддерживаться провайдером "keystoreProvider".
     */
    public static void setKeyStoreFormat(String format) {
        keyStoreFormat = format;
    }
    public static void setCertStoreFormat(String format) {
        certStoreFormat = format;
    }

    /**
     * Задание провайдера ключей.
     */
    public static void setKeyStoreProvider(String set) {
        keystoreProvider = set;
    }

    public static void setTlsVersion(String v) {
        tlsVersion = v;
    }

    /**
     * Время ожидания подключения (миллисекунды).
     * Время ожидания подключения это время от посылки запроса на
     * подключение, до создания сокета.
     */
    static int connectionTimeout = 10 * 1000;

    /**
     * Время ожидания подключения (миллисекунды)
     */
    public static int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Задание времени ожидания подключения (миллисекунды).
     */
    public static void setConnectionTimeout(int timeout) {
        connectionTimeout = timeout;
    }

    /**
     * Создание таблицы соединений.
     */
    public static void createConnectionTable() {
        connectionTable = new ConnectionTable(logConnTable,
                CONNECTION_TABLE_INITIAL_SIZE, cleaningInterval);
    }

    /**
     * Возвращает таблицу соединений.
     */
    public static ConnectionTable getConnectionTable() {
        return connectionTable;
    }

    /**
     * Очистка таблицы соединений.
     */
    public static void clearConnectionTable() {
        if (connectionTable != null) {
            connectionTable.clear();
        }
    }

    /**
     * Включение/выключение поддержки для соединения CRLFKeepAlive.
     */
    static boolean CRLFKeepAlive = true;

    /**
     * Период посылки CRLFKeepAlive.
     */
    static long CRLFKeepAliveSendPingMs = 0;

    /**
     * Таймаут ожидания ответа на CRLFKeepAlive.
     */
    static long CRLFKeepAliveWaitPongMs = 0;

    /**
     * Включение/выключение поддержки для соединения CRLFKeepAlive.
     */
    public static void setCRLFKeepAlive(boolean enable, long sendPingMs, 
                                        long waitPongMs) {
        CRLFKeepAlive = enable;
        CRLFKeepAliveSendPingMs = sendPingMs;
        CRLFKeepAliveWaitPongMs = waitPongMs;
    }

    /**
     * Включение/выключение поддержки для соединения CRLFKeepAlive.
     */
    public static boolean getCRLFKeepAlive() {
        return CRLFKeepAlive;
    }

    /**
     * Период посылки CRLFKeepAlive.
     */
    public static long getCRLFKeepAliveSendPingMs() {
        return CRLFKeepAliveSendPingMs;
    }

    /**
     * Таймаут ожидания ответа на CRLFKeepAlive.
     */
    public static long getCRLFKeepAliveWaitPongMs() {
        return CRLFKeepAliveWaitPongMs;
    }

    /**
     * Включение/выключение возможности создавать входящие соединения.
     */
    static boolean acceptIncomingConnection = true;
    
    /**
     * Включение/выключение возможности создавать входящие соединения.
     */
    public static void setAcceptIncomingConnection(boolean set) {
        acceptIncomingConnection = set;
    }

   /**
     * Получение значения включения/выключения возможности создавать 
     * входящие соединения.
     */
    public static boolean getAcceptIncomingConnection() {
        return acceptIncomingConnection;
    }

    /**
     * Значение поддержки NIO.
     */
    static boolean useNio;
    
    /**
     * Применяется ли в данный момент NIO.
     */
    public static boolean isUseNio() {
        return useNio;
    }

    /**
     * Выбор режима с использованием nio или нет.
     * 
     * @param useNio режим работы: true - nio, false - blocking
     */
    public static void setUseNio(boolean useNio) {
        TlsTransport.useNio = useNio;
    }

    /**
     * Число записей о trust certificate store.
     */
    public static int getTrustedNumber() {
        // Each entry takes two slots, so the count is half the array length; null means no
        // entries.
        return trusted == null ? 0 : trusted.length / 2;
    }

    /**
     * Имя файла с хранилищем.
     */
    public static String getTrustedFile(int n) {
        return getTrustedElement(n * 2);
    }

    /**
     * Пароль для хранилища.
     */
    public static String getTrustedPass(int n) {
        return getTrustedElement(n * 2 + 1);
    }

    private static String getTrustedElement(int index) {
        // Out-of-range indexes return null instead of throwing.
        return (trusted != null) && (index < trusted.length) ? trusted[index] : null;
    }

    /**
     * Добавление еще одной пары файл-пароль к имеющимся.
     */
    public static void addTrusted(String storeFile, String storePass) {
        // The array is replaced with a copy two slots longer on every call, so a duplicate pair is
        // appended again rather than ignored.
        int length = ((trusted != null) ? trusted.length : 0);
        String[] newArr = new String[length + 2];
        if (length != 0) {
            System.arraycopy(trusted, 0, newArr, 0, length);
        }
        newArr[length] = storeFile;
        newArr[length + 1] = storePass;
        trusted = newArr;
    }

    /**
     * Result is cached in trustManagers. A custom trust manager wins over configured stores, and a
     * single store named "*" selects the platform default trust managers.
     */
    static TrustManager[] getTrustManagers() throws SipException {
        if (trustManagers != null) {
            return trustManagers;
        } else if (customTrustManager != null) {
            trustManagers = new TrustManager[]{customTrustManager};
            return trustManagers;
        } else {
            int nTrusted = getTrustedNumber();
            if (nTrusted == 0) {
                throw new SipException("TlsTransport: you must set certificate-store to create trust manager");
            } else if (nTrusted == 1 && "*".equals(getTrustedFile(0))) {
                logCert.debug("use default trust manager");
                try {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory fall back to the platform's default
                    // trusted certificates.
                    trustManagerFactory.init((KeyStore) null);
                    trustManagers = trustManagerFactory.getTrustManagers();
                } catch (Throwable e) {
                    throw new SipException("TlsTransport Can't create default trustManager", e);
                }
                return trustManagers;
            } else {
                // Инициализация ключей для проверки входящих сертификатов.
                KeyStore summKeyStore = null;
                for (int ix = 0; ix < nTrusted; ix++) {
                    KeyStore store;
                    // A null password is passed through to KeyStore.load as it stands.
                    char[] storePass = (getTrustedPass(ix) != null)
                            ? getTrustedPass(ix).toCharArray() : null;
                    String storeFile = getTrustedFile(ix);

                    try {
                        store = KeyStore.getInstance(certStoreFormat,
                                                     keystoreProvider);
                    } catch (Exception e) {
                        throw new SipException("Tls: Can't instantiate certificate-store", e);
                    }
                    InputStream is=null;
                    try{
                        // Any failure while opening the resource is swallowed here and reported
                        // below as a null stream.
                        Object context = SipConfiguration.getAndroidContext();
                        is = GeneralUtils.openRawResourceInputStream(context,storeFile);
                    }catch(Throwable e){}
                    if (is == null) {
                        throw new SipException("TlsTransport Can't open certificate-store file: " + storeFile);
                    }
                    try {
                        long startTime = System.currentTimeMillis();
                        store.load(is, storePass);
                        logCert.debug("certificate store loading take "+(System.currentTimeMillis()-startTime)+
                                      " ms type="+certStoreFormat);
                        is.close();
                    } catch (Throwable e) {
                        throw new SipException("TlsTransport Wrong format/password of certificate-store: " + storeFile, e);
                    }
                    // The first store becomes the combined store; later stores only add their
                    // certificate entries to it. The alias stays the same, so an alias already in
                    // the combined store is overwritten by the later store.
                    if (ix == 0) {
                        summKeyStore = store;
                    } else
                    try {
                        Enumeration<String> aliases = store.aliases();
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            Certificate cert = store.getCertificate(alias);
                            if (logCert.isTraceEnabled()) {
                                if (cert != null)
                                     logCert.trace("Copy "+
                                         (store.isCertificateEntry(alias) ? "certificate" : "key")+": "+alias+
                                         " from "+storeFile);
                                else logCert.trace("Skip non-certificate: "+alias+" from "+storeFile);
                            }
                            // Entries whose getCertificate returns null are skipped. A copy that
                            // fails is only logged, and the loop goes on.
                            if (cert != null)
                            try {
                                summKeyStore.setCertificateEntry(alias, cert);
                            } catch(KeyStoreException e) {
                                logCert.error("Can't copy "+alias+" from "+storeFile+" "+e.getMessage());
                            }
                        }
                    } catch(KeyStoreException ee) {
                        throw new SipException("TlsTransport: can't copy certificate-store from "+storeFile, ee);
                    }
                }

                try {
                    // The combined store is used with the "X509" algorithm, not the platform
                    // default used for the "*" case.
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                    trustManagerFactory.init(summKeyStore);
                    trustManagers = trustManagerFactory.getTrustManagers();
                } catch (Throwable e) {
                    throw new SipException("TlsTransport Can't create trustManager (with certificate-store)", e);
                }
                return trustManagers;
            }
        }
    }

    /**
     * Result is cached in keyManagers. The store password unlocks the file and the separate key
     * password is given to the KeyManagerFactory.
     */
    static KeyManager[] getKeyManagers() throws SipException {
        if (keyManagers != null) {
            return keyManagers;
        }
        String storeName = getKeyStoreFile();
        if (storeName == null) {
            throw new SipException("TlsTransport: key-store did not set");
        }
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(keyStoreFormat, keystoreProvider);
        } catch (Exception e) {
            // Messages thrown from here on contain "key-store", which addListenPointSearchFreePort
            // depends on to stop scanning ports.
            throw new SipException("TlsTransport Can't instantiate key-store", e); 
        }

        InputStream is = null;
        try{
            String storeFile = getKeyStoreFile();
            Object context = SipConfiguration.getAndroidContext();
            is = GeneralUtils.openRawResourceInputStream(context,storeFile);
        }catch(Throwable e){}
        if (is == null) {
            throw new SipException("TlsTransport Can't open key-store file: " + storeName);
        }

        char[] storePass =
                (getKeyStorePass() != null) ? getKeyStorePass().toCharArray()
                : null;
        char[] keyPass =
                (getKeyStoreKeyPass() != null) ? getKeyStoreKeyPass().toCharArray()
                : null;
        try {
            long startTime = System.currentTimeMillis();
            keyStore.load(is, storePass);
            logCert.debug("key store loading take "+(System.currentTimeMillis()-startTime)+
                          " ms type="+keyStoreFormat);
            is.close();
        } catch (Throwable e) {
            throw new SipException("TlsTransport Wrong format/password of key-store: " + storeName, e);
        }
        try {
            String algorithm = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
            keyManagerFactory.init(keyStore, keyPass);
            keyManagers = keyManagerFactory.getKeyManagers();
        } catch (Throwable e) {
            throw new SipException("TlsTransport Can't create keyManager (check key-store password)", e);
        }

        return keyManagers;
    }

    /**
     * Создание SSL контекста.
     *
     * @return SSLContext
     */
    static SSLContext getSSLContext() throws SipException {
        // Key managers are built before trust managers, so a key-store error is reported before a
        // certificate-store error. tlsVersion must be set before this call.
        if (sslContext == null) {
            KeyManager[] keyManagers = getKeyManagers();
            TrustManager[] trustManagers = getTrustManagers();

            try {
                sslContext = SSLContext.getInstance(tlsVersion);
                // A null SecureRandom makes the context use the default source.
                sslContext.init(keyManagers, trustManagers, null);
            } catch (Throwable e) {
                throw new SipException("TlsTransport Can't create SSLContext", e);
            }
        }

        return sslContext;

    }

    /**
     * Время ожидания входящих данных от соединения (мс).
     */
    static int soTimeout = 1000;

    /**
     * Время ожидания входящих данных от соединения (мс).
     */
    public static int getSoTimeout() {
        return soTimeout;
    }

    /**
     * Задание времени ожидания входящих данных от соединения (мс).
     *
     * @param soTimeout время ожидания в мс
     */
    public static void setSoTimeout(int soTimeout) throws SipException {
        // This cast assumes every listen point is an OioTlsListenPoint. The first failure throws,
        // so ports earlier in the list keep the new timeout but the stored value is not updated.
        for (ListenPoint lp : listenPoints.getAllListenPoints()) {
            try {
                ((OioTlsListenPoint) lp).serverSocket.setSoTimeout(soTimeout);
            } catch (Throwable e) {
                throw new SipException("SO_TIMEOUT", e);
            }
        }
        TlsTransport.soTimeout = soTimeout;
    }

    /**
     * Функция настройки режимов сокета по умолчанию (ничего не делает).
     */
    static SetSocketModes setSocketModes =
            new SetSocketModes() {
                @Override
                public void setSocketModes(SSLSocket socket) {
                }
            };

    /**
     * Время ожидания хэндшека на сокете.
     */
    static int handshakeSoTimeout = 15 * 1000;

    /**
     * Время ожидания хэндшека на сокете.
     */
    public static int getHandshakeSoTimeout() {
        return handshakeSoTimeout;
    }

    /**
     * Задание времени ожидания хэндшека на сокете.
     */
    public static void setHandshakeSoTimeout(int handshakeSoTimeout) {
        TlsTransport.handshakeSoTimeout = handshakeSoTimeout;
    }
    
    /**
     * Значение параметра backlog.
     */
    static int backlog = 200;

    /**
     * Значение параметра backlog.
     */
    public static int getBacklog() {
        return backlog;
    }

    /**
     * Параметр backlog.
     *
     * @param n значение параметра backlog
     */
    public static void setBacklog(int n) {
        backlog = n;
    }

    /**
     * Время жизни соединения (мс).
     */
    static long connKeepAlive = 300000;

    /**
     * Время жизни соединения (мс).
     */
    public static long getConnKeepAlive() {
        return connKeepAlive;
    }

    /**
     * Время жизни соединения (мс).
     *
     * @param ms время жизни соединения
     */
    public static void setConnKeepAlive(long ms) {
        connKeepAlive = ms;
    }

    /**
     * Вызывается после успешной отправки или приёма сообщения.
     */
    public static void resetExpiredTime(Connection con) {
        con.expireTime = System.currentTimeMillis() + getConnKeepAlive();
    }

    /**
     * Задание интервала очистки таблицы соединений.
     *
     * @param ms пауза между очистками таблицы соединений
     */
    public static void setCleaningInterval(long ms) {
        cleaningInterval = ms;
    }

    /** Пауза между очистками таблицы соединений. */
    static long cleaningInterval = 60000;

    /**
     * Пауза между очистками таблицы соединений.
     */
    public static long getCleaningInterval() {
        return cleaningInterval;
    }

    /**
     * Создание фабрики сокетов только для клиента.
     */
    static SSLSocketFactory getClientSSLSocketFactory() throws SipException {
        // Built once from the shared SSL context and reset by clearSSL.
        if (clientSslSocketFactory == null) {
            SSLContext context = getSSLContext();
            try {
                clientSslSocketFactory = context.getSocketFactory();
            } catch (Throwable e) {
                throw new SipException("TlsTransport can't create SSLSocketFactory", e);
            }
        }
        return clientSslSocketFactory;
    }

    /**
     * Счетчик переданных сообщений.
     */
    static final AtomicLong sendMessagesNumber = new AtomicLong();

    /**
     * Счетчик принятых сообщений.
     */
    static final AtomicLong receiveMessagesNumber = new AtomicLong();

    /**
     * Генератор id для потоков прослушивания соединений.
     */
    static final AtomicInteger idGenerator = new AtomicInteger();
    /*
     * Хранилище прослушивающих портов.
     */
    static final ListenPointList listenPoints = new ListenPointList();

    /**
     * Добавление прослушивающего порта в список открытых портов.
     * В этой реализации будет пытаться назначить свободный порт
     * в диапазоне portMin-portMax, начиная с портов portMin.
     * @param portMin  базовый порт
     * @param portMax  максимальный порт
     * @return назначенный порт
     * @throws SipException если не смог открыть порт на диапазоне
     */
    public static int addListenPointSearchFreePort(
            InetAddress host, int portMin, int portMax) throws SipException {
        // Ports are tried in ascending order and the first port that is added is returned. A false
        // result (point already present) moves on to the next port.
        for(int port = portMin; port <= portMax; port++)
            try {
                if (addListenPoint(host, port)) return port;
            } catch (SipException e) {
                // проверяем не ошибка ли доступа к сертификату или паролю
                String m = e.getMessage();
                // Key and trust store errors would fail on every port the same way, so they are
                // rethrown at once instead of scanning the rest of the range.
                if (m !=  null &&
                    (m.contains("certificate-store") ||
                     m.contains("key-store")))
                    // надо немедленно пробросить вверх
                    throw e;
            }
        throw new SipException("Can't open tls socket in port range: "+
                               portMin+".."+portMax+ " at host: "+host);
    }

    /**
     * Назначение подписчика на событие закрытия соединения.
     * 
     * @param conClosed подписчик
     * @param ti описание транспортного адреса
     * @return true, если подписчик назначен
     */
    public static boolean setConnectionClosedCallback(
            ConnectionClosedCallback conClosed, TransportInfo ti) {
        Connection con = connectionTable.get(ti);
        // A connection in state 4 does not get the callback.
        if (con != null && con.getState() != Connection.CLOSED) {
            con.connectionClosedCallback = conClosed;
            return true;
        }
        
        return false;
    }
    
    /**
     * Возврат числа переданных или принятых сообщений стэком.
     * 
     * @param send true - для посланных, false - для принятых
     * @return число посланных/принятых сообщений.
     */
    public static long getMessagesNumber(boolean send) {
        return send ? sendMessagesNumber.get() : receiveMessagesNumber.get();
    }
    
    /**
     * Очистка числа переданных или принятых сообщений стэком.
     * 
     * @param send true - для посланных, false - для принятых
     */
    public static void clearMessagesNumber(boolean send) {
        if (send) sendMessagesNumber.set(0);
        else receiveMessagesNumber.set(0);
    }

    /**
     * Признак функционирования транспорта
     * (то есть слушающие сокета есть хоть один).
     *
     * @return true - функционирует
     */
    public static boolean isOn() {
        // True when at least one listen point is open.
        return !(listenPoints.size() <= 0);
    }

    /**
     * Возвращает все прослушивающие точки транспорта.
     *
     * @return список прослушивающих точек
     */
    public static ListenPoint[] getListenPoints() {
        return listenPoints.getAllListenPoints();
    }

    /**
     * Возвращает все прослушивающие точки для данного host.
     *
     * @return список прослушивающих точек
     */
    public static ListenPoint[] getListenPoints(InetAddress host) {
        return listenPoints.getListenPoint(host);
    }

    public static ListenPoint getListenPoint(InetAddress host, int port) {
        return listenPoints.getListenPoint(host, port);
    }

    /**
     * Удаление всех слушающих точек.
     * Вызывает дополнительно очистку sslContexta при удалении последнего
     * серверного сокета.
     */
    public static void removeAllListenPoints() {
        // Errors are ignored so that one failing point does not stop the others from being
        // removed. The last removal also clears SSL through removeListenPoint.
        for (ListenPoint lp : getListenPoints()) {
            try {
                removeListenPoint(lp.getAddress(), lp.getPort());
            } catch (Throwable e) {}
        }
    }

    /**
     * Добавление прослушивающего порта в список открытых портов.
     * Возвращает false, если такой прослушивающий порт есть в списке.
     *
     * @param host IP адрес
     * @param port TCP порт
     * @return true, если соединение открыто
     * @throws SipException если не смог открыть порт
     */
    public static boolean addListenPoint(InetAddress host, int port) throws SipException {
        return useNio
                ? NioTlsTransport.addListenPoint(host, port)
                : OioTlsTransport.addListenPoint(host, port);
    }

    /**
     * Удаление прослушивающего порта из списка открытых портов.
     * Возвращает false, если такого прослушивающего порта нет в списке.
     * Вызывает дополнительно очистку sslContexta, если удаляемый порт
     * последний.
     *
     * @param host IP адрес
     * @param port TCP порт
     * @return true, если порт закрыт
     */
    public static boolean removeListenPoint(InetAddress host, int port) throws SipException {
        // When no listen points are left, the cached SSL objects are dropped, so a later add loads
        // the stores again.
        boolean res = useNio
                ? NioTlsTransport.removeListenPoint(host, port)
                : OioTlsTransport.removeListenPoint(host, port);
        // проверка на закрытие последних сокетов..
        if (!isOn()) {
            clearSSL();
        }
        return res;
    }
    /**
     * Отправка сообщения по TLS транспорту.
     *
     * @param message сообщение
     * @param to адрес получателя
     * @param flags флаги отправки
     * @throws SipException — исключение
     */
    public static void sendMessage(
            SipMessage message, TransportInfo to, int flags) throws SipException {
        if (useNio)
             NioTlsTransport.sendMessage(message, to, flags);
        else OioTlsTransport.sendMessage(message, to, flags);
    }
}
