/*
 * Manages UDP listen points, where each bound local address and port owns one DatagramSocket used
 * for both receiving and sending. It also sends SIP messages or raw bytes through the socket of
 * the listen point chosen in a TransportInfo. Socket options are kept in static fields that serve
 * as defaults for new sockets. The setters push a new value to every existing socket and then
 * store it. Adding and removing listen points are synchronized so that the existence check and the
 * list change happen together. Send and receive counters are process-wide atomics that can be read
 * or reset per direction.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for creating UDP listen points.
 * Listen point is a pair (inetAddress, port)
 * 1 listen point = 1 socket for both receiving and sending
 */
public class UdpTransport {
    /**
     * Created or replaced by createUdpQueue. It is null until that method runs.
     */
    public static UdpQueue queue;

    protected static final Logger logSend = LoggerFactory.getLogger("UdpSend");
    protected static final Logger logRecv = LoggerFactory.getLogger("UdpRecv");
    protected static final Logger logRecvThread = LoggerFactory.getLogger("UdpRecvThread");

    protected static final Logger logParser = LoggerFactory.getLogger("UdpParser");
    protected static final Logger logParserThread = LoggerFactory.getLogger("UdpParserThread");

    protected static final Logger logTrafficClass = LoggerFactory.getLogger("UdpTrafficClass");

    /**
     * Defaults applied by addListenPoint to each new socket. Each setter below updates the
     * matching field only after every existing socket accepted the value.
     */
    private static int udpReceiveBufferSize = 256 * 1024;
    private static int udpSendBufferSize = 256 * 1024;
    private static int soTimeout = 1000;                     // milliseconds
    /**
     * The value -1 means the traffic class is never set on a socket. Any other value is passed to
     * DatagramSocket.setTrafficClass.
     */
    private static int trafficClass = 0x01;

    /**
     * Shared registry keyed by address and port. Every entry added here is a UdpListenPoint, which
     * the setters and removeListenPoint rely on when they cast.
     */
    private static final ListenPointList listenPoints = new ListenPointList();

    public static void createUdpQueue(int maxSize) {
        queue = new UdpQueue(maxSize);
    }

    /**
     * check started udp transport
     */
    public static boolean isOn() {
        // Reports whether at least one listen point is currently registered.
        return listenPoints.size() > 0;
    }


// extended socket options


    public static int getTrafficClass() throws SipException {
        return trafficClass;
    }

    /**
     * setTrafficClass for all exists listen points
     *
     * @param trafficClass    traffic class value, -1 leaves the sockets unchanged
     */
    public static void setTrafficClass(int trafficClass) throws SipException {
        // With -1 the sockets are left alone, but -1 is still stored, so later listen points also
        // skip the traffic class.
        if (trafficClass != -1) {
            // Works on a snapshot array, so listen points added during the loop get the stored
            // value only if it is already updated when they open.
            ListenPoint[] points = listenPoints.getAllListenPoints();
            for (ListenPoint lp : points) {
                try {
                    DatagramSocket socket = ((UdpListenPoint) lp).inOutSocket;
                    logTrafficClass.debug("set traffic class: " + Integer.toHexString(trafficClass));
                    socket.setTrafficClass(trafficClass);
                    logTrafficClass.debug("done");
                } catch (Throwable e) {
                    // On the first failing socket the loop stops. Sockets handled before it keep
                    // the new value, while the stored field keeps the old one.
                    throw new SipException("TRAFFIC_CLASS", e);
                }
            }
        }
        UdpTransport.trafficClass = trafficClass;
    }

    public static int getSoTimeout() throws SipException {
        return soTimeout;
    }

    public static void setSoTimeout(int soTimeout) throws SipException {
        // Same pattern as setTrafficClass: apply to every current socket, then store. Any failure
        // aborts the call before the stored value changes.
        ListenPoint[] points = listenPoints.getAllListenPoints();
        for (ListenPoint lp : points) {
            try {
                ((UdpListenPoint) lp).inOutSocket.setSoTimeout(soTimeout);
            } catch (Throwable e) {
                throw new SipException("SO_TIMEOUT", e);
            }
        }
        UdpTransport.soTimeout = soTimeout;
    }

    public static int getReceiveBufferSize() throws SipException {
        return udpReceiveBufferSize;
    }

    public static void setReceiveBufferSize(int nBytes) throws SipException {
        // The OS may round or cap the requested size. The field stores the requested number, not
        // what the socket reports.
        ListenPoint[] points = listenPoints.getAllListenPoints();
        for (ListenPoint lp : points) {
            try {
                ((UdpListenPoint) lp).inOutSocket.setReceiveBufferSize(nBytes);
            } catch (Throwable e) {
                throw new SipException("RECEIVE_BUFFER_SIZE", e);
            }
        }
        udpReceiveBufferSize = nBytes;
    }

    public static int getSendBufferSize() throws SipException {
        return udpSendBufferSize;
    }

    public static void setSendBufferSize(int nBytes) throws SipException {
        ListenPoint[] points = listenPoints.getAllListenPoints();
        for (ListenPoint lp : points) {
            try {
                ((UdpListenPoint) lp).inOutSocket.setSendBufferSize(nBytes);
            } catch (Throwable e) {
                throw new SipException("SEND_BUFFER_SIZE", e);
            }
        }
        udpSendBufferSize = nBytes;
    }


// life cycle of listen points


    /**
     * add listen point for receiving UDP and sending UDP messages and raw messages
     *
     * @return true if listen point is added
     * false if listen point already exists
     */
    public static synchronized boolean addListenPoint(InetAddress host, int port) throws SipException {
        // Synchronized so that two callers cannot both pass the lookup and bind the same address
        // and port.
        boolean added;
        if (listenPoints.getListenPoint(host, port) != null) {
            added = false;
        } else {
            DatagramSocket inOutSocket;
            try {
                // Binds to the given host and port. A port already taken by another socket makes
                // this throw SocketException, which is rethrown as SipException below.
                inOutSocket = new DatagramSocket(port, host);
                inOutSocket.setReceiveBufferSize(udpReceiveBufferSize);
                inOutSocket.setSendBufferSize(udpSendBufferSize);
                inOutSocket.setSoTimeout(soTimeout);
                // Uses the same -1 convention as setTrafficClass.
                if (trafficClass != -1) {
                    logTrafficClass.debug("set traffic class: " + Integer.toHexString(trafficClass));
                    inOutSocket.setTrafficClass(trafficClass);
                    logTrafficClass.debug("done");
                }
            } catch (SocketException e) {
                throw new SipException("Can't open udp socket: host=" + host + " port=" + port, e);
            }
            UdpListenPoint ulp = new UdpListenPoint(host, port, inOutSocket);
            // The lookup above found no entry under the same lock, so a false result here is
            // unexpected and is reported as an exception.
            if (!listenPoints.addListenPoint(ulp)) {
                throw new SipException("developing error: can't add listen point");
            }
            added = true;
        }

        return added;
    }

    /**
     * add listen point for receiving UDP and sending UDP messages and raw messages
     *
     * @return port value
     */
    public static int addListenPointSearchFreePort(InetAddress host, int minPort, int maxPort) throws SipException {
        // Tries ports in ascending order and returns the first one that is newly added. For
        // example, with range 5060..5062, where 5060 is already registered (false) and 5061 fails
        // to bind (SipException, ignored), the method returns 5062.
        for (int port = minPort; port <= maxPort; port++) {
            try {
                if (addListenPoint(host, port)) {
                    return port;
                }
            } catch (SipException e) {
            }
        }
        // Also reached at once when minPort is greater than maxPort, because the loop body never
        // runs.
        throw new SipException("Can't open udp socket in port range: " + minPort + ".." + maxPort + " at host: " + host);
    }

    /**
     * return true if listen point is removed
     * return false if listen point is not found
     */
    public static synchronized boolean removeListenPoint(InetAddress host, int port) throws SipException {
        // The entry leaves the registry before the socket is closed, so lookups done meanwhile no
        // longer return it.
        UdpListenPoint ulp = (UdpListenPoint) listenPoints.removeListenPoint(host, port);
        boolean removed;
        if (ulp == null) {
            removed = false;
        } else {
            // The socket is closed first, then the receiver thread is told to stop and is joined,
            // so the call returns only after that thread ends.
            ulp.close();
            ulp.receiverThread.pleaseStop();
            try {
                // If the wait is interrupted, the interruption is swallowed and the listen point
                // still counts as removed.
                ulp.receiverThread.join();
            } catch (InterruptedException e) {
            }
            removed = true;
        }
        return removed;
    }

    public static void removeAllListenPoints() {
        // Iterates a snapshot and ignores each failure, so one bad listen point does not stop the
        // others from being removed.
        ListenPoint[] lps = listenPoints.getAllListenPoints();
        for (ListenPoint lp : lps) {
            try {
                removeListenPoint(lp.getAddress(), lp.getPort());
            } catch (Throwable e) {
            }
        }
    }


    public static ListenPoint[] getListenPoints() {
        return listenPoints.getAllListenPoints();
    }

    public static ListenPoint[] getListenPoints(InetAddress host) {
        return listenPoints.getListenPoint(host);
    }

    public static ListenPoint getListenPoint(InetAddress host, int port) {
        return listenPoints.getListenPoint(host, port);
    }

    /**
     * Process-wide totals for all UDP listen points. sendMessagesNumber grows only after
     * DatagramSocket.send returns in sendMessage.
     */
    static final AtomicLong sendMessagesNumber = new AtomicLong();
    static final AtomicLong receiveMessagesNumber = new AtomicLong();

    /**
     * send SIP message to set in the TransportInfo object host and port
     */
    public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
        // A non-null result is an error text. That case is the only one thrown to the caller;
        // failures during the send go to TransportManager.transportError instead.
        String err = ti.checkCurrentAddress(Transport.UDP);
        if (err != null) {
            logSend.error("sendMessage " + err);
            throw new SipException(err);
        }
        TransportHostPort remoteAddress = ti.getCurrentAddress();
        // The socket belongs to the listen point selected in the TransportInfo, so the datagram
        // leaves from that listen point's local address and port.
        UdpListenPoint ulp = (UdpListenPoint) ti.getCurrentAddressListenPoint();
        DatagramSocket inOutSocket = ulp.inOutSocket;

        try {
            byte[] messageAsBytes = message.getMessageAsBytes();
            // The length comes from getMessageLength rather than the array length, so only that
            // many leading bytes of the array are sent.
            DatagramPacket dp = new DatagramPacket(messageAsBytes, message.getMessageLength());
            dp.setAddress(remoteAddress.getAddress());
            dp.setPort(remoteAddress.getPort());

            // At debug level the whole packet text goes into one log entry. Otherwise only a short
            // summary is built, and it is still subject to the debug check inside the logger.
            if (logSend.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer();
                sb.append("\r\n========== Send =============\r\n");
                sb.append("= transport UDP\r\n");
                sb.append("= remote ").append(remoteAddress.getAddress().getHostAddress());
                sb.append(':').append(remoteAddress.getPort()).append("\r\n");
                sb.append("= local ").append(inOutSocket.getLocalAddress().getHostAddress());
                sb.append(':').append(inOutSocket.getLocalPort()).append("\r\n");
                sb.append("=============================\r\n");
                sb.append(new String(dp.getData(), 0, dp.getLength()));
                sb.append("===============================================================\r\n");
                logSend.debug(sb.toString());
            } else {
                logSend.debug("Send: " + ti + message.toShortString(true));
            }

            inOutSocket.send(dp);
            sendMessagesNumber.incrementAndGet();
        } catch (Throwable e) {
            logSend.error("Send error: " + ti + " " + message.toShortString(true), e);
            // The flags are passed through so that TransportManager decides how the failure is
            // handled. This method returns normally afterwards.
            TransportManager.transportError(flags, ti, e);
        }
    }

    /**
     * see description sendMessage
     */
    public static void sendRawMessage(byte[] messageAsBytes, TransportInfo ti, int flags) throws SipException {
        // Same address check and socket selection as sendMessage, but the whole byte array is
        // sent.
        String err = ti.checkCurrentAddress(Transport.UDP);
        if (err != null) {
            logSend.error("sendMessage " + err);
            throw new SipException(err);
        }
        TransportHostPort remoteAddress = ti.getCurrentAddress();
        UdpListenPoint ulp = (UdpListenPoint) ti.getCurrentAddressListenPoint();
        DatagramSocket inOutSocket = ulp.inOutSocket;

        try {
            DatagramPacket dp = new DatagramPacket(messageAsBytes, messageAsBytes.length);
            dp.setAddress(remoteAddress.getAddress());
            dp.setPort(remoteAddress.getPort());

            // Payloads of 4 bytes or fewer are logged only as "raw message" without their content,
            // even at debug level.
            if (logSend.isDebugEnabled() && messageAsBytes.length > 4) {
                StringBuffer sb = new StringBuffer();
                sb.append("========== Send =============\r\n");
                sb.append("= transport UDP\r\n");
                sb.append("= remote ").append(remoteAddress.getAddress().getHostAddress());
                sb.append(':').append(remoteAddress.getPort()).append("\r\n");
                sb.append("= local ").append(inOutSocket.getLocalAddress().getHostAddress());
                sb.append(':').append(inOutSocket.getLocalPort()).append("\r\n");
                sb.append("=======\r\n");
                sb.append(new String(messageAsBytes));
                sb.append("=======\r\n");
                logSend.debug(sb.toString());
            } else if (logSend.isDebugEnabled()) {
                logSend.debug("Send: " + ti + " raw message");
            }

            inOutSocket.send(dp);
        } catch (Throwable e) {
            logSend.error("Send error: " + ti + " raw message" + e);
            TransportManager.transportError(flags, ti, e);
        }
    }

    public static long getMessagesNumber(boolean send) {
        // True selects the send counter and false selects the receive counter. clearMessagesNumber
        // uses the same convention.
        return send ? sendMessagesNumber.get() : receiveMessagesNumber.get();
    }

    public static void clearMessagesNumber(boolean send) {
        if (send) {
            sendMessagesNumber.set(0);
        } else {
            receiveMessagesNumber.set(0);
        }
    }

}
