/*
 * Holds the state shared by every stream connection of the SIP transport layer: addresses, a
 * lifecycle state, an expiry time and an optional CRLF keep-alive timer. Subclasses supply write,
 * closeConnection and closeStreams. The keep-alive code here calls write to send a ping, and calls
 * closeStreams when the ping fails or no pong arrives in time. startCRLFKeepAlive schedules a
 * KeepAliveCRLFJob on SipTimer, which then calls back sendPing and pongTimeout. The volatile
 * fields are read and written from timer and I/O threads without locking.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;

public abstract class Connection {

    boolean tls;
    boolean openAsServer;
    String name;
    Logger log;
    volatile ConnectionClosedCallback connectionClosedCallback;
    InetAddress remoteHost;
    InetAddress localHost;
    int remotePort;
    int localPort;

    TransportInfo transportInfo;
    /**
     * Wall-clock time in milliseconds after which ConnectionTable.removeExpiredLoop closes this
     * connection and drops it from the table.
     */
    volatile long expireTime;
    volatile KeepAliveCRLFJob keepAliveCRLFJob;

    /**
     * The state values are ordered, and NioConnection.isClosed treats any value from CLOSING1 up
     * as closed, so any new state must keep that order.
     */
    static final int OPENING = 0;
    static final int OPEN = 1;
    static final int CLOSING1 = 2;
    static final int CLOSING2 = 3;
    static final int CLOSED = 4;
    // names used by the blocking (OIO) connections
    static final int STATE_INITIAL = OPENING;
    static final int STATE_OPEN = OPEN;
    static final int STATE_CLOSED = CLOSED;
    /**
     * Volatile so that a change made by one thread is seen by the selector, pool and timer threads
     * without locking.
     */
    volatile int state;

    public Connection(boolean tls, boolean openAsServer, int counter) {
        super();
        this.tls = tls;
        this.openAsServer = openAsServer;
        // For example tls=false, openAsServer=true and counter=7 give "TCP-s7"; this name tags
        // every log line about the connection.
        this.name = (tls ? "TLS" : "TCP") + "-" + (openAsServer ? "s" : "c") + counter;
        log = (tls ? TlsTransport.logKeepAlive : TcpTransport.logKeepAlive);
    }

    public Connection(Transport transport, boolean openAsServer, int counter, String url) {
        super();
        // Only WSS counts as secure here, and any other transport passed in is named WS. A client
        // WSS connection with counter 3 is named "WSS-c3 (" followed by the url and ")".
        this.tls = transport == Transport.WSS;
        this.openAsServer = openAsServer;
        this.name = (tls ? "WSS" : "WS") + "-" + (openAsServer ? "s" : "c") + counter + " (" + url + ")";
        log = WebSocketTransport.logKeepAlive;
    }

    int getState() {
        return state;
    }

    String getStateName() {
        String s;
        switch (state) {
            case OPENING:
                s = "OPENING";
                break;
            case OPEN:
                s = "OPEN";
                break;
            case CLOSING1:
                s = "CLOSING1";
                break;
            case CLOSING2:
                s = "CLOSING2";
                break;
            case CLOSED:
                s = "CLOSED";
                break;
            default:
                s = "illegal state:" + state;
        }
        return s;
    }

    long getTimeBeforeRemove() {
        // Integer division truncates toward zero, so 5999 ms left gives 5. An expiry more than a
        // second past gives a negative count, which is clamped to 0 below.
        long seconds = (expireTime - System.currentTimeMillis()) / 1000;
        if (seconds < 0) {
            seconds = 0;
        }
        return seconds;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        // remote
        if (remoteHost != null) {
            sb.append(" r=");
            sb.append(remoteHost.getHostAddress());
            sb.append(':');
            sb.append(remotePort);
        }
        // local
        if (localHost != null) {
            sb.append(" l=");
            sb.append(localHost.getHostAddress());
            sb.append(':');
            sb.append(localPort);
        }
        sb.append(' ');
        sb.append(getStateName());
        // time before remove
        if (state == OPEN) {
            sb.append(" t=");
            sb.append(getTimeBeforeRemove());
        }

        return sb.toString();
    }

    /**
     * sendPing treats any Throwable from write as a dead connection and closes the streams.
     */
    abstract void write(byte[] body) throws SipException, IOException, InterruptedException;
    abstract void closeConnection();
    abstract void closeStreams();

    String printReceivedMessage(String anyMsg) {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n========== Received =========\r\n");
        sb.append("= connection " + name + "\r\n");
        // Unlike toString, these dumps read both hosts without a null check, so they are meant for
        // connections whose addresses are already set.
        sb.append("= remote ").append(remoteHost.getHostAddress());
        sb.append(':').append(remotePort).append("\r\n");
        sb.append("= local  ").append(localHost.getHostAddress());
        sb.append(':').append(localPort).append("\r\n");
        sb.append("=============================\r\n");
        sb.append(anyMsg);
        sb.append("===============================================================\r\n");
        return sb.toString();
    }

    String printSendMessage(String anyMsg) {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n========== Send =============\r\n");
        sb.append("= connection " + name + "\r\n");
        sb.append("= remote ").append(remoteHost.getHostAddress());
        sb.append(':').append(remotePort).append("\r\n");
        sb.append("= local  ").append(localHost.getHostAddress());
        sb.append(':').append(localPort).append("\r\n");
        sb.append("=============================\r\n");
        sb.append(anyMsg);
        sb.append("===============================================================\r\n");
        return sb.toString();
    }

    //------------------------------- CRLF KEEPALIVE -------------------------

    static final byte PONG[] = { '\r', '\n' };
    /**
     * The ping is two CRLF pairs and the pong is a single CRLF; both are bare line breaks, not SIP
     * messages.
     */
    static final byte PING[] = { '\r', '\n', '\r', '\n' };

    void startCRLFKeepAlive(long sendPingMs, long waitPongMs) {
        // A sendPingMs of 0 leaves keep-alive off. Any earlier job is cancelled first, so a
        // connection has at most one ping timer, and the first ping fires after sendPingMs.
        if (sendPingMs != 0) {
            if (log.isDebugEnabled()) {
                log.debug("start ping timer  " + name);
            }
            if (keepAliveCRLFJob != null) {
                SipTimer.remove(keepAliveCRLFJob);
            }
            keepAliveCRLFJob = new KeepAliveCRLFJob(this, sendPingMs, waitPongMs);
            SipTimer.insert(keepAliveCRLFJob, sendPingMs);
        }
    }

    void stopCRLFKeepAlive() {
        if (keepAliveCRLFJob != null) {
            if (log.isDebugEnabled()) {
                log.debug("stop ping timer " + name);
            }
            SipTimer.remove(keepAliveCRLFJob);
            keepAliveCRLFJob = null;
        }
    }

    public void sendPing() {
        if (log.isDebugEnabled()) {
            log.debug("send ping " + name);
        }
        try {
            write(PING);
        } catch (Throwable e) {
            log.error("send PING error " + name, e);
            closeStreams();
        }
    }

    public void pongTimeout() {
        log.error("Pong timeout " + name);
        // The reference is cleared before closing, so a later stopCRLFKeepAlive does not try to
        // remove the job that has just fired.
        keepAliveCRLFJob = null;
        closeStreams();
    }
}
