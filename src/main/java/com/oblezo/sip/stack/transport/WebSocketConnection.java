/*
 * Carries SIP messages over a client WebSocket connection to the remote address chosen in a
 * TransportInfo. The constructor records the endpoints in OPENING state. openConnection binds,
 * connects and performs the WebSocket upgrade, then switches to OPEN and may start ping
 * keep-alive. run then blocks in the read loop, and each received frame arrives in onMessage,
 * where it is parsed and passed to the SIP core. The connection ends through the read loop
 * finishing, onDisconnect or a pong timeout. The close-notification callback fires at most once.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.SipTimer;
import com.tinywebsocket.Http;
import com.tinywebsocket.WebSocket;
import com.tinywebsocket.WebSocketListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

public class WebSocketConnection extends Connection
        implements Runnable, WebSocketListener {

    private static final Logger logSend = WebSocketTransport.logSend;
    private static final Logger logRecv = WebSocketTransport.logRecv;
    private static final Logger logConn = WebSocketTransport.logConn;
    private static final Logger logKeepAlive = WebSocketTransport.logKeepAlive;

    private WebSocket ws;
    private TransportInfo transportInfo;
    /**
     * Guards fireConnectionClosed, because both run and onDisconnect may report the same close.
     */
    private final AtomicBoolean closedNotified = new AtomicBoolean(false);

    public WebSocketConnection(TransportInfo transportInfo) {
        super(transportInfo.getCurrentAddressTransport(),
                false,
                WebSocketTransport.idGenerator.incrementAndGet(),
                transportInfo.getCurrentAddress().getAddress().getHostName());
        // The local port stays 0 until openConnection connects and reads the ephemeral port the OS
        // assigned.
        this.state = OPENING; // idle
        this.transportInfo = transportInfo;
        TransportHostPort remoteAddress = transportInfo.getCurrentAddress();
        ListenPoint listenPoint = transportInfo.getCurrentAddressListenPoint();
        this.remoteHost = remoteAddress.getAddress();
        this.remotePort = remoteAddress.getPort();
        this.localHost = listenPoint.getAddress();
        this.localPort = 0; // unknown
    }

    public void openConnection() throws IOException, SipException, URISyntaxException {
        Transport transport = transportInfo.getCurrentAddressTransport();
        Socket socket;
        // In both branches the socket binds to the listen point's address with port 0, so outgoing
        // traffic uses that interface with an OS-chosen port.
        if (tls) {
            SSLSocketFactory sslSocketFactory = TlsTransport.getClientSSLSocketFactory();
            socket = sslSocketFactory.createSocket();
            socket.bind(new InetSocketAddress(localHost, 0));
            TlsTransport.setSocketModes.setSocketModes((SSLSocket) socket);
        } else {
            SocketFactory socketFactory = SocketFactory.getDefault();
            socket = socketFactory.createSocket();
            socket.bind(new InetSocketAddress(localHost, 0));
        }
        if (logConn.isDebugEnabled()) logConn.debug(" Connecting... " + toString());
        boolean upgraded = false;
        try {
        socket.connect(new InetSocketAddress(remoteHost, remotePort), WebSocketTransport.connectionTimeout);
        localPort = socket.getLocalPort();
        // Upgrade protocol to websocket
        if (logConn.isDebugEnabled()) logConn.debug("Upgrade protocol to websocket");
        String host = remoteHost.getHostName();
        // The scheme is the transport enum name in lower case, followed by the remote host name.
        URI uri = new URI(transport.name().toLowerCase() + "://" + host);
        List<Http.Header> extraHeaders = new ArrayList<Http.Header>();
        extraHeaders.add(new Http.Header("Pragma: no-cache"));
        extraHeaders.add(new Http.Header("Cache-Control: no-cache"));
        extraHeaders.add(new Http.Header("Sec-WebSocket-Protocol: sip"));
        // The connection is handed over as the listener, so frames, pongs and disconnects come
        // back to this object.
        this.ws = WebSocket.openClient(socket, uri, extraHeaders, this);
        upgraded = true;
        } finally {
            // If connect or the upgrade throws, the socket is closed and the exception propagates,
            // and state stays OPENING.
            if (!upgraded) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        this.state = OPEN; // open
        // Keep-alive starts only when a ping interval above zero is configured.
        if (WebSocketTransport.keepAliveSendPingMs > 0L) {
            startKeepAlive(WebSocketTransport.keepAliveSendPingMs, WebSocketTransport.keepAliveWaitPongMs);
        }
        if (logConn.isDebugEnabled()) logConn.debug(" Connection is established " + toString());
    }

    @Override
    void closeStreams() {
        // Makes the close idempotent, so the several close paths here do their work only once.
        if (state == CLOSED) return; // already closed
        state = CLOSED;
        stopCRLFKeepAlive();
        if (ws != null) {
            // The field is cleared before closing, so sendPing skips a connection that is being
            // closed.
            WebSocket tmpWs = ws;
            ws = null;
            tmpWs.close(0, "stop");
        }
    }

    @Override
    void closeConnection() {
        closeStreams();
    }

    @Override
    void write(byte[] rawMessage) throws SipException, IOException {
        if (logSend.isDebugEnabled()) {
            logSend.debug("Send raw: " + new String(rawMessage));
        } else if (logSend.isInfoEnabled()) {
            logSend.info("Send raw: " + remoteHost.getHostAddress() + ":" + remotePort);
        }
        // The counter is shared with the WebSocketTransport class and goes up only after send
        // returns without throwing.
        ws.send(true, rawMessage);
        WebSocketTransport.sendMessagesNumber.incrementAndGet();
    }

    void write(SipMessage message) throws SipException, IOException {
        if (logSend.isDebugEnabled()) {
            logSend.debug(printSendMessage(message.toString()));
        } else if (logSend.isInfoEnabled()) {
            logSend.info("Send: " + remoteHost.getHostAddress() + ":" + remotePort
                    + message.toShortString(true));
        }
        byte[] messageAsBytes = message.getMessageAsBytes();
        ws.send(true, messageAsBytes);
        WebSocketTransport.sendMessagesNumber.incrementAndGet();
    }

    @Override
    public void run() {
        if (logConn.isDebugEnabled()) logConn.debug(name + " start reading thread");
        // The reading thread does nothing unless openConnection finished. In that early-return
        // case it neither closes the connection nor notifies.
        if (state != OPEN) {
            logConn.error(name + " wrong state to start reading thread: " + getStateName() + " instead OPEN");
            return;
        }
        Thread.currentThread().setName(name);
        // Blocks until the WebSocket stops reading, then closes and reports the close once.
        ws.readLoop();
        if (logConn.isDebugEnabled()) logConn.debug(name + " end reading thread");
        closeConnection();
        fireConnectionClosed();
    }

    private void fireConnectionClosed() {
        // Only the first caller passes, which keeps the callback from firing twice.
        if (!closedNotified.compareAndSet(false, true)) return;
        if (connectionClosedCallback != null) connectionClosedCallback.connectionClosed(transportInfo);
    }

// WebSocketListener

    public void onMessage(WebSocket webSocket, boolean isText, byte[] packet) {
        if (logRecv.isDebugEnabled()) logRecv.debug(printReceivedMessage(new String(packet)));
        else if (logRecv.isInfoEnabled())
            logRecv.info("Received message from " + remoteHost.getHostAddress() + ":" + remotePort + " " + toString());
        SipMessage message;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(packet);
            // Headers and body are read from the same stream, so the body parse continues where
            // the header parse stopped.
            message = SipMessage.parseHeaders(bais, false);
            message.parseBody(bais);
            message.lock();
            message.messageCheck();
        } catch (Throwable e) {
            // The keep-alive test runs only after parsing fails. Such packets are dropped with a
            // warning, and other unparsable frames are dropped with an error log.
            if (UdpParserThread.isKeepAliveMessage(packet)) {
                if (logRecv.isWarnEnabled())
                    logRecv.warn(toString() + " Seems keep alive message: ### " + UdpParserThread.viewFilter(packet) + " ###");
                return;
            }
            logRecv.error("Message parsing error", e);
            return;
        }
        // Reached only for messages that parsed and passed messageCheck.
        TransportManager.core.incomingMessage(message, transportInfo);
    }

    public void onPong(WebSocket webSocket, byte[] bytes) {
        if (logKeepAlive.isDebugEnabled()) logKeepAlive.debug("received pong " + toString());
        // Each pong reschedules the keep-alive timer, so the next ping is sent one interval after
        // the last pong.
        if (WebSocketTransport.keepAliveSendPingMs > 0L) {
            startKeepAlive(WebSocketTransport.keepAliveSendPingMs, WebSocketTransport.keepAliveWaitPongMs);
        }
    }

    public void onDisconnect(WebSocket webSocket, int code, String reason) {
        closeConnection();
        fireConnectionClosed();
    }

// keep alive

    void startKeepAlive(long sendPingMs, long waitPongMs) {
        // A zero interval leaves any existing job in place.
        if (sendPingMs == 0) return;
        if (log.isDebugEnabled()) log.debug("start ping timer  " + name);
        // Any pending job is removed before the new one is inserted, so at most one timer per
        // connection is tracked in keepAliveCRLFJob.
        if (keepAliveCRLFJob != null) SipTimer.remove(keepAliveCRLFJob);
        keepAliveCRLFJob = new KeepAliveCRLFJob(this, sendPingMs, waitPongMs);
        SipTimer.insert(keepAliveCRLFJob, sendPingMs);
    }

    void stopKeepAlive() {
        if (keepAliveCRLFJob != null) {
            if (log.isDebugEnabled()) log.debug("stop ping timer " + name);
            SipTimer.remove(keepAliveCRLFJob);
            keepAliveCRLFJob = null;
        }
    }

    @Override
    public void sendPing() {
        if (log.isDebugEnabled()) log.debug("send ping " + name);
        if (ws != null) {
            // Does nothing after closeStreams has cleared ws.
            ws.ping("ac".getBytes());
        }
    }

    @Override
    public void pongTimeout() {
        log.error("Pong timeout " + name);
        // The field is cleared before closing, but closeStreams does not invoke the
        // connection-closed callback.
        keepAliveCRLFJob = null;
        closeStreams();
    }
}
