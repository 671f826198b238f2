/*
 * Static entry points for TLS: they manage listen points, each backed by a blocking server channel
 * kept in TlsTransport.listenPoints, and the single NioSelectorThread that all NioTlsConnection
 * objects register with. The selector thread is created with the first listen point and stopped
 * when the last one is removed. Sending goes from sendMessage, which serializes the message, to
 * sendRawMessage, which reuses the connection for the TransportInfo or creates one. It then starts
 * the connect or the write and queues the bytes. After the address check, failures are reported
 * through TransportManager.transportError instead of being thrown.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;

/**
 * This class manages TLS listen points and sends over TLS connections.
 * Also has static methods for opening outgoing connections.
 */
public class NioTlsTransport {

    /**
     * Null when no listen point exists; NioTlsConnection uses it for every registration and
     * interest change.
     */
    static NioSelectorThread selectorThread;

    private static final Logger logSend = TlsTransport.logSend;

    private static final Logger logConn = TlsTransport.logConn;

    /**
     * Create new blocking ServerSocketChannel and start the selector thread.
     *
     * @throws SipException if can't open the channel
     */
    public static synchronized boolean addListenPoint(InetAddress host, int port) throws SipException {
        // A duplicate host and port returns false without an error.
        boolean added = true;

        if (TlsTransport.listenPoints.getListenPoint(host, port) != null) {
            // already exists
            added = false;
        } else {
            ServerSocketChannel srvCh;
            try {
                srvCh = ServerSocketChannel.open();
                srvCh.socket().bind(new InetSocketAddress(host, port), TlsTransport.backlog);
                // A zero soTimeout leaves the socket's default timeout in place.
                if (TlsTransport.soTimeout != 0) srvCh.socket().setSoTimeout(TlsTransport.soTimeout);
                srvCh.configureBlocking(true);
            } catch (IOException e) {
                throw new SipException("Can't open server socket, address=" + host + ":" + port, e);
            }
            NioListenPoint tlp = new NioListenPoint(true, host, port, srvCh);
            // The method is synchronized and the lookup above found no entry, so a failed add is
            // treated as an internal error.
            if (!TlsTransport.listenPoints.addListenPoint(tlp)) {
                throw new SipException("developing error: can't add listen point");
            }

            // start the selector thread if not started yet
            if (selectorThread == null) {
                selectorThread = new NioSelectorThread(TlsTransport.logSel);
                selectorThread.start();
            }
        }

        return added;
    }

    /**
     * Stop listening the channel for the particular listen point.
     */
    public static synchronized boolean removeListenPoint(InetAddress host, int port) throws SipException {
        NioListenPoint tlp = (NioListenPoint) TlsTransport.listenPoints.removeListenPoint(host, port);
        boolean removed;

        if (tlp == null) {
            // does not exist
            removed = false;
        } else {
            // The wait thread is stopped and joined before the selector may be stopped; an
            // interrupted join is ignored and removal continues.
            tlp.close();
            tlp.nioWaitConnectionThread.pleaseStop();
            try {
                tlp.nioWaitConnectionThread.join();
            } catch (InterruptedException e) {
                // ignore
            }

            if (TlsTransport.getListenPoints().length == 0) {
                if (selectorThread != null) {
                    selectorThread.pleaseStop();
                    selectorThread = null;
                }
            }
            removed = true;
        }

        return removed;
    }

    /**
     * Serialize the message and send it over a TLS connection.
     */
    public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
        // Forcing CL
        message.forceContentLength();

        byte[] byteMessage = message.getMessageAsBytes();
        sendRawMessage(byteMessage, ti, flags);
        // The counter is incremented even when sendRawMessage only reported an error and returned.
        TlsTransport.sendMessagesNumber.incrementAndGet();
    }

    /**
     * Send raw bytes over an existing TLS connection, creating one if the flags allow it.
     */
    public static void sendRawMessage(byte[] rawMessage, TransportInfo ti, int flags) throws SipException {
        // Returns an error message, or null when the current address can be used for TLS.
        String err = ti.checkCurrentAddress(Transport.TLS);
        if (err != null) {
            logSend.error("sendMessage " + err);
            throw new SipException(err);
        }

        NioTlsConnection con = (NioTlsConnection) TlsTransport.connectionTable.get(ti);

        // A closed connection is treated as missing; a replacement overwrites its entry in the
        // table.
        if (con == null || con.isClosed()) {
            // Without the create flag, the failure is reported through transportError and the
            // method returns normally.
            if (!TransportManager.isCreateFlag(flags)) {
                logSend.warn("No exist TLS connection to " + ti);
                TransportManager.transportError(flags, ti, new RuntimeException("Non exist TLS connection"));
                return;
            }

            try {
                con = new NioTlsConnection(ti);
                // The connection is stored before connecting, so later sends to the same
                // TransportInfo reuse it while the connect is pending.
                TlsTransport.connectionTable.put(ti, con);
            } catch (Throwable e) {
                logConn.debug("can't create outgoing TLS connection", e);
                TransportManager.transportError(flags, ti, new RuntimeException("Non exist TLS connection"));
                return;
            }

            // isConnecting reflects the OPENING state set when connect did not finish immediately.
            // Such a connection waits for OP_CONNECT; otherwise startWrite enables writing at
            // once.
            if (con.isConnecting()) {
                try {
                    con.startConnect();
                } catch (Throwable e) {
                    logConn.error("startConnect exception", e);
                    con.closeStreams();
                    TransportManager.transportError(flags, ti, new RuntimeException("start connect error"));
                    return;
                }
            } else {
                try {
                    con.startWrite();
                } catch (Throwable e) {
                    logConn.error("startWrite exception", e);
                    con.closeStreams();
                    TransportManager.transportError(flags, ti, new RuntimeException("start write error"));
                    return;
                }
            }
        }

        try {
            // While the connection is still connecting, the bytes wait in its queue until
            // finishConnect registers write interest.
            con.write(rawMessage);
        } catch (Throwable e) {
            logConn.error("write exception", e);
            con.closeStreams();
            TransportManager.transportError(flags, ti, new RuntimeException("write error"));
        }
    }

}
