/*
 * Carries SIP messages over one TLS connection on a non-blocking socket channel, driven by the
 * shared selector thread in NioTlsTransport, with an SSLEngine that wraps outgoing bytes and
 * unwraps incoming ones. Outgoing messages wait in a bounded queue. channelWrite first flushes
 * network bytes left in outBuf, then deals with the handshake: it runs delegated tasks, wraps
 * handshake records or waits for a read. Only when no handshake is in progress does it wrap queued
 * messages. channelRead reads into inBuf, unwraps into inPlain and feeds the ChunkParser, which
 * calls back parsedMessage or parsedKeepAlive. Closing moves through CLOSING1 (closeStreams),
 * CLOSING2 (close record wrapped) and CLOSED (closeFinish, once the close record is fully
 * written).
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ChunkParser;
import com.oblezo.sip.stack.message.ChunkParserListener;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;

public class NioTlsConnection extends NioConnection implements ChunkParserListener {

    private static Logger logConn = TlsTransport.logConn;

    private static Logger logSend = TlsTransport.logSend;

    private static Logger logRecv = TlsTransport.logRecv;

    private static Logger logKeepAlive = TlsTransport.logKeepAlive;

    private static Logger logSsl = TlsTransport.logSsl;

    ////////////////////
    //  TLS specific
    ////////////////////

    ByteBuffer emptyBuf = ByteBuffer.wrap(new byte[0]);
    /**
     * Cleared before every unwrap, so it holds only the plaintext produced by the most recent
     * unwrap call.
     */
    ByteBuffer inPlain; // decoded SIP messages

    /**
     * Wraps the array at the head of outQueue and keeps its position between channelWrite calls
     * while a message is only partly wrapped; it is reset to null once that message is fully
     * consumed.
     */
    ByteBuffer outPlain; // part of the queue head message not yet wrapped

    /**
     * Set to client or server mode in the shared constructor, depending on which side opened the
     * connection.
     */
    SSLEngine sslEngine;

    /**
     * Each network buffer is sized to the larger of bufferSize and the session's packet size, and
     * the plaintext buffer to the larger of bufferSize and the application size. For example, with
     * bufferSize 4096 and a packet size of 17000, inBuf and outBuf get 17000 bytes, so one full
     * TLS record always fits.
     */
    private NioTlsConnection(boolean server, TransportInfo ti) throws SipException {
        super(false, server, TcpTransport.idGenerator.incrementAndGet());

        TlsTransport.resetExpiredTime(this);
        transportInfo = ti;

        remoteHost = ti.getCurrentAddress().getAddress();
        remotePort = ti.getCurrentAddress().getPort();

        sslEngine = TlsTransport.getSSLContext().createSSLEngine();
        int bufSize = bufferSize;
        int appSize = Math.max(bufSize, sslEngine.getSession().getApplicationBufferSize());
        int netSize = Math.max(bufSize, sslEngine.getSession().getPacketBufferSize());
        inBuf = ByteBuffer.allocateDirect(netSize);
        outBuf = ByteBuffer.allocateDirect(netSize);
        ((Buffer) outBuf).flip();
        inPlain = ByteBuffer.allocateDirect(appSize);

        // When maxOutMessagesPerCon messages are queued, put in write blocks the caller until
        // channelWrite removes one.
        outQueue = new ArrayBlockingQueue<byte[]>(maxOutMessagesPerCon);
        parser = new ChunkParser(this, bufSize, maxSipHeaderLength);

        // In server mode the engine may require a client certificate, according to TlsTransport.
        // In client mode the handshake starts from the first wrap in channelWrite.
        if (server) {
            sslEngine.setUseClientMode(false);
            sslEngine.setNeedClientAuth(TlsTransport.getNeedClientAuth());
        } else {
            sslEngine.setUseClientMode(true);
        }
    }

    /**
     * This constructor creates a new SocketChannel, binds the local address and starts connect.
     */
    NioTlsConnection(TransportInfo ti) throws IOException, SipException {
        this(false, ti);

        // Non-blocking, so connect below returns at once instead of waiting for the peer.
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        logConn.debug(name + " created outgoing " + ti);

        ListenPoint lp = ti.getCurrentAddressListenPoint();
        localHost = lp.getAddress();
        localPort = 0; // any free port

        // Binds to the listen point's own address with port 0, so outgoing traffic leaves from
        // that interface on a free port.
        channel.socket().bind(new InetSocketAddress(localHost, localPort));
        // Returns true only when the connection is already established. Otherwise the state stays
        // OPENING until finishConnect runs on the selector thread.
        boolean fConnect = channel.connect(new InetSocketAddress(remoteHost, remotePort));
        if (!fConnect) {
            state = OPENING; // connecting
        } else {
            // connected immediately
            logConn.debug(name + " connected (without blocking)");
            state = OPEN;
            // Write interest is included because, in client mode, the handshake begins with a wrap
            // that channelWrite performs.
            NioTlsTransport.selectorThread.setInterestOps(this, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
            if (TlsTransport.getCRLFKeepAlive()) {
                startCRLFKeepAlive(TlsTransport.getCRLFKeepAliveSendPingMs(), TlsTransport.getCRLFKeepAliveWaitPongMs());
            }
        }
    }

    /**
     * Incoming connection
     */
    NioTlsConnection(SocketChannel channel, NioListenPoint lp) throws IOException, SipException {
        // The remote address comes from the accepted socket. The state is OPEN at once because the
        // TCP connection already exists, and the TLS handshake begins only after startRead
        // registers the channel.
        this(true, new TransportInfo(channel.socket().getInetAddress(), channel.socket().getPort(), lp));
        this.channel = channel;
        localHost = channel.socket().getLocalAddress();
        localPort = channel.socket().getLocalPort();
        state = OPEN;
        logConn.debug(name + " created incoming");
    }

    /**
     * Only read interest is registered, because the engine is in server mode and must first unwrap
     * the client's handshake record.
     */
    @Override
    void startRead() {
        // usual flow for the incoming connection
        NioTlsTransport.selectorThread.register(this, SelectionKey.OP_READ);
    }

    /**
     * Used by NioTlsTransport.sendRawMessage while the connect is still pending; the selector
     * later calls finishConnect.
     */
    void startConnect() throws ClosedChannelException {
        NioTlsTransport.selectorThread.register(this, SelectionKey.OP_CONNECT);
    }

    /**
     * Used after an immediate connect. It records the local address the OS chose and requests both
     * write and read interest so the handshake can start.
     */
    void startWrite() {
        state = OPEN;
        localHost = channel.socket().getLocalAddress();
        localPort = channel.socket().getLocalPort();
        NioTlsTransport.selectorThread.setInterestOps(this, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
    }

    @Override
    void finishConnect() {
        // A connection closed while it was connecting must not be reopened here.
        if (state == CLOSED) {
            // already closed
            return;
        }
        TlsTransport.resetExpiredTime(this);
        try {
            // A false result means the connect is still pending; this code treats that the same as
            // a failure.
            boolean fConnect = channel.finishConnect();
            if (!fConnect) {
                throw new IOException(name + " finish connect");
            }
        } catch (IOException e) {
            logConn.error(name + " connect error " + e.getMessage());
            // The state is still OPENING at this point, so closeStreams goes straight to
            // closeFinish.
            TransportManager.transportError(transportInfo, new RuntimeException("cannot finish connect"));
            closeStreams();
            return;
        }
        state = OPEN;
        // The bound port is known only now, because the socket was bound to port 0.
        localPort = channel.socket().getLocalPort();
        logConn.debug(name + " connected");
        if (TlsTransport.CRLFKeepAlive) {
            startCRLFKeepAlive(TlsTransport.CRLFKeepAliveSendPingMs, TlsTransport.CRLFKeepAliveWaitPongMs);
        }
        // Both interests are requested so that channelWrite can send the client's first handshake
        // record and channelRead can take the reply.
        NioTlsTransport.selectorThread.register(this, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
    }

    @Override
    void write(byte[] rawMessage) throws IOException, InterruptedException {
        // A message written once closing has begun is dropped without an error being reported to
        // the caller.
        if (state >= CLOSING1) {
            logConn.debug(name + " write - ignored: closing/closed");
        } else {
            // fast path: nothing queued, write directly
            if (outQueue.isEmpty() && isOpen()) {
                synchronized (writeSync) {
                    if (outQueue.isEmpty() && outBuf.remaining() == 0) {
                        logConn.debug(name + " write direct");
                        outQueue.put(rawMessage);
                        // If the socket takes only part of the data, channelWrite sets OP_WRITE so
                        // the selector finishes the send.
                        channelWrite();
                        return;
                    }
                }
            }

            // store byte[] message in the queue; wait if queue is full
            boolean full = false;
            long time = 0;
            // This only measures and logs how long put below blocks when the queue is full.
            if (outQueue.remainingCapacity() == 0) {
                full = true;
                time = System.currentTimeMillis();
                logConn.debug(name + " write queue is full");
            } else {
                logConn.debug(name + " write queue free=" + outQueue.remainingCapacity());
            }
            outQueue.put(rawMessage);
            if (full) {
                logConn.debug(name + " write queue delay=" + (System.currentTimeMillis() - time));
            }

            // make sure the selector will flush the queue
            if (key != null && (key.interestOps() & SelectionKey.OP_WRITE) == 0) {
                NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
            }
        }
    }

    /**
     * The TCP parser returns the list of SIP messages from the network.
     */
    @Override
    public void parsedMessage(SipMessage message) {
        // Any complete message resets the half-ping state, so a lone CRLF before a message and
        // another after it are not paired into a ping.
        prevCRLF = false; // drop for CRLF logic

        message.lock();
        try {
            if (message.isRequest()) {
                SipRequest request = (SipRequest) message;
                // Only requests are checked against the transport information of the connection
                // they arrived on.
                TransportManager.checkViaReceived(request, transportInfo);
            }
        } catch (SipException e) {
            logRecv.error(name + " check via error: ", e);
            TransportManager.transportError(transportInfo, new RuntimeException("check via error"));
            closeStreams();
        }

        if (logRecv.isDebugEnabled()) {
            logRecv.debug(printReceivedMessage(message.toString())); // logging with prefix names
        } else if (logRecv.isInfoEnabled()) {
            logRecv.info(name + " received " + transportInfo + " message:" + message.toShortString(true)); // shorter form
        }
        TlsTransport.receiveMessagesNumber.incrementAndGet();
        TransportManager.core.incomingMessage(message, transportInfo);
    }

    /**
     * Called by the parser for each CRLF it sees. On the server side two CRLFs in a row form a
     * ping, which is answered with PONG. On the client side each CRLF is taken as the pong for our
     * ping and restarts the keep-alive cycle.
     */
    @Override
    public void parsedKeepAlive() {
        // in client role we should initiate a CRLF keep alive;
        // in server role we should only answer
        if (!TlsTransport.CRLFKeepAlive) {
            // we did not initiate this concept and do not respond for it
            logKeepAlive.warn(name + " incoming CRLF ignored");
        } else if (openAsServer) {
            if (prevCRLF) {
                // incoming 2'nd CRLF - send answer
                try {
                    if (logKeepAlive.isDebugEnabled()) {
                        logKeepAlive.debug(name + " incoming PING, send PONG");
                    }
                    // Uses the ordinary write path, so the PONG is queued behind any pending
                    // messages. If it fails, the connection is closed.
                    write(PONG);
                } catch (Throwable e) {
                    logKeepAlive.error(name + " sending PONG error", e);
                    closeStreams();
                }
                prevCRLF = false;
            } else {
                // incoming 1st CRLF - just wait another half
                if (logKeepAlive.isDebugEnabled()) {
                    logKeepAlive.debug(name + " incoming half PING");
                }
                prevCRLF = true;
            }
        } else {
            // client role - a pong on our ping
            if (logKeepAlive.isDebugEnabled()) {
                logKeepAlive.debug(name + " incoming PONG");
            }
            if (TlsTransport.CRLFKeepAlive) {
                // Restarts the keep-alive cycle with the configured ping and pong intervals.
                startCRLFKeepAlive(TlsTransport.CRLFKeepAliveSendPingMs, TlsTransport.getCRLFKeepAliveWaitPongMs());
                prevCRLF = false;
            }
        }
    }

    /**
     * Makes one channel write from outBuf and returns the number of bytes written. It returns -1
     * when the connection has just finished closing or the write failed; every caller stops on a
     * negative result.
     */
    int doWrite() {
        int nWrote;
        try {
            nWrote = channel.write(outBuf);
            // In CLOSING2, an empty outBuf means the TLS close record has been fully sent, so the
            // socket can be closed.
            if (state == CLOSING2 && outBuf.remaining() == 0) {
                // closing and everything flushed - finish close
                closeFinish();
                nWrote = -1;
            }
        } catch (ClosedChannelException e) {
            logConn.warn(name + " write socket: closed ");
            TransportManager.transportError(transportInfo, new RuntimeException("wrote: channel closed"));
            closeStreams();
            nWrote = -1;
        } catch (IOException e) {
            logConn.error(name + " write socket error", e);
            TransportManager.transportError(transportInfo, new RuntimeException("write error"));
            closeStreams();
            nWrote = -1;
        }
        return nWrote;
    }

    /**
     * There are various combinations of events:
     * - remain (in queue and buffer)
     * - channel write (0 or n)
     * - wrap (0, message was written)
     * - wrap (overflow, message was written)
     * - closed
     * - status=NOT_HANDSHAKING (but FINISHED must be handled as NOT_HANDSHAKING)
     * - status=NEED_WRAP (as above)
     * - status=NEED_UNWRAP (wait for read)
     */
    @Override
    void channelWrite() {
        // Each pass flushes pending bytes, then acts on the handshake status, then on closing,
        // then on queued messages. A pass ends with continue when more can be done now, or with
        // break or return when it must wait for the socket, for a read, or for the close to
        // finish.
        while (true) {
            logConn.debug(name + " channelWrite");
            // Pending bytes must be sent first, because every wrap below clears outBuf and would
            // overwrite them.
            int remain = outBuf.remaining();
            if (remain > 0) {
                logConn.debug(name + " try write remain " + remain);
                int nWrote = doWrite();
                if (nWrote < 0) {
                    break;
                } else {
                    remain = outBuf.remaining();
                    if (remain > 0) {
                        logConn.debug(name + " write socket: " + nWrote + " remain: " + remain);
                        // A partial write means the socket buffer is full, so the method waits for
                        // OP_WRITE instead of spinning.
                        NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
                        break;
                    }
                    continue;
                }
            }

            // buffer is empty
            SSLEngineResult.HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();
            logSsl.debug("write hsStatus=" + hsStatus);
            // Delegated tasks run on this thread until none remain. The loop then starts again so
            // the status is read afresh.
            if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                logSsl.debug("execute delegated tasks");
                while (true) {
                    Runnable r = sslEngine.getDelegatedTask();
                    if (r == null) break;
                    r.run();
                }
                continue;
            } else if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                // No write interest is set; channelRead requests OP_WRITE once an unwrap leaves
                // the engine in NEED_WRAP.
                logSsl.debug(name + " write stopped, waiting NEED_UNWRAP");
                // don't set OP_WRITE - wait for read
                break;
            } else if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                // do not send anything, just wrap
                SSLEngineResult result;
                try {
                    ((Buffer) outBuf).clear();
                    // Wrapping an empty source produces only handshake data; no application bytes
                    // are consumed.
                    result = sslEngine.wrap(emptyBuf, outBuf);
                    logSsl.debug(name + " handshake wrap()" + result);
                    ((Buffer) outBuf).flip();
                } catch (SSLException e) {
                    logSsl.error(name + " wrap exception", e);
                    closeStreams();
                    return;
                }
                int nWrote = doWrite();
                if (nWrote < 0) {
                    break;
                } else {
                    if (outBuf.remaining() <= 0) {
                        logConn.debug(name + " write socket: " + nWrote + " complete");
                        continue;
                    }
                    logConn.debug(name + " write socket: " + nWrote + " remain: " + outBuf.remaining());
                    NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
                    break;
                }
            }

            // normal operational status - NOT_HANDSHAKING or FINISHED
            // wrap into buffer
            if (state == CLOSING1) {
                // outbound closed - emulate side-close
                try {
                    sslEngine.closeOutbound();
                    ((Buffer) outBuf).clear();
                    SSLEngineResult result = sslEngine.wrap(emptyBuf, outBuf);
                    logSsl.debug(name + "closeStreams wrap() " + result);
                    ((Buffer) outBuf).flip();
                } catch (SSLException e) {
                    logSsl.error(name + " wrap exception", e);
                    closeFinish();
                    return;
                }
                // Switching to CLOSING2 before doWrite lets doWrite call closeFinish as soon as
                // the close record is fully written.
                state = CLOSING2;
                int nWrote = doWrite();
                // A non-negative result here means bytes are still pending, since a complete flush
                // would already have returned -1 after closing.
                if (nWrote >= 0) {
                    logConn.debug(name + " write closeStreams: " + nWrote + " remain: " + outBuf.remaining());
                    NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
                }
                break;
            }
            // hsStatus is updated from each wrap result, so a handshake that starts in the middle
            // of the queue stops this loop until the engine is ready again.
            while (state == OPEN && !outQueue.isEmpty() && hsStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                // peek instead of poll keeps the message at the head of the queue until it is
                // fully wrapped, so the fast path in write sees a non-empty queue meanwhile.
                byte[] msg = outQueue.peek();
                if (outPlain == null) {
                    outPlain = ByteBuffer.wrap(msg);
                }
                SSLEngineResult result;
                SSLEngineResult.Status status;
                try {
                    ((Buffer) outBuf).clear();
                    // One wrap consumes at most one TLS record of plaintext (16384 bytes). A
                    // 40000-byte message therefore takes three passes, with outPlain keeping the
                    // offset between them.
                    result = sslEngine.wrap(outPlain, outBuf);
                    logSsl.debug(name + " main wrap() " + result);
                    ((Buffer) outBuf).flip();
                    hsStatus = result.getHandshakeStatus();
                    status = result.getStatus();
                } catch (SSLException e) {
                    logSsl.error(name + " wrap exception", e);
                    closeStreams();
                    return;
                }
                if (status == SSLEngineResult.Status.CLOSED) {
                    logSsl.debug(name + " closed by other side");
                    closeStreams();
                    return;
                }

                // outBuf is sized to the session's packet size, so overflow is not retried; the
                // connection is closed.
                if (status == SSLEngineResult.Status.BUFFER_OVERFLOW || status==SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    // buffer problems are fatal for this connection
                    logSsl.error(name + " write buffer " + status.name());
                    closeStreams();
                    return;
                }
                // wrap done
                if (!outPlain.hasRemaining()) {
                    // msg encoded - remove from queue
                    outQueue.poll();
                    outPlain = null;

                    // Messages of four bytes or fewer are not logged.
                    if (msg.length > 4) {
                        if (logSend.isDebugEnabled()) {
                            logSend.debug(printSendMessage(new String(msg)));
                        } else if (logSend.isInfoEnabled()) {
                            logSend.info(name + " send " + msg.length + " bytes");
                        }
                    }
                }

                // just continue and encode next message
                if (result.bytesProduced() > 0) {
                    // has something to send
                    int nWrote = doWrite();
                    if (nWrote < 0) {
                        // channel is closing
                        return;
                    } else {
                        if (outBuf.remaining() <= 0) {
                            logConn.debug(name + " write socket: " + nWrote + " complete");
                            continue;
                        }
                        logConn.debug(name + " write socket: " + nWrote + " remain: " + outBuf.remaining());
                        // The partly sent record stays in outBuf and is flushed first on the next
                        // OP_WRITE event.
                        NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
                        return;
                    }
                }
            }

            // A close requested while this call was running is handled by the CLOSING1 branch on
            // the next pass.
            if (state >= CLOSING1) {
                // one more iteration to close connection
                continue;
            }

            // queue empty or handshake in progress
            break;
        }
    }

    @Override
    void channelRead() {
        // Stays null when nothing was read, so the end of the method then requests only read
        // interest.
        SSLEngineResult.HandshakeStatus hsStatus = null;
        int numRead;
        try {
            // inBuf is kept in write mode between calls, so new bytes are appended after any
            // partial record left by the last call.
            numRead = channel.read(inBuf);
        } catch (IOException e) {
            logConn.debug(name + " read exception", e);
            closeStreams();
            return;
        }

        if (numRead == -1) {
            // EOF
            logConn.debug(name + " read: EOF");
            closeStreams();
        } else {
            if (numRead > 0) {
                logConn.debug(name + " read: " + numRead);
                ((Buffer) inBuf).flip();
                while (true) {
                    SSLEngineResult result;
                    int remains;
                    try {
                        ((Buffer) inPlain).clear();
                        result = sslEngine.unwrap(inBuf, inPlain);
                        // remain buffer is a sign for repeat
                        remains = inBuf.remaining();
                        inBuf.compact();
                    } catch (SSLException e) {
                        logSsl.error(name + " unwrap exception", e);
                        closeStreams();
                        return;
                    }
                    hsStatus = result.getHandshakeStatus();

                    SSLEngineResult.Status status = result.getStatus();
                    if (status == SSLEngineResult.Status.CLOSED) {
                        logSsl.debug(name + " closed by other side");
                        closeStreams();
                        return;
                    }
                    if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        // plain buffer too small - give up
                        logSsl.debug(name + " unwrap buffer overflow");
                        closeStreams();
                        return;
                    }
                    // The buffered bytes hold less than one full record. They are kept by compact
                    // and completed by a later read.
                    if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        // no data to decode to plain - read more data
                        logSsl.debug(name + " read buffer underflow");
                        break;
                    }

                    // unwrap passed - process tasks and/or parse decoded input
                    if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                        logSsl.debug(name + " read exec tasks");
                        while (true) {
                            Runnable r = sslEngine.getDelegatedTask();
                            if (r == null) break;
                            r.run();
                        }
                        hsStatus = sslEngine.getHandshakeStatus();
                        logSsl.debug(name + " after tasks hsStatus=" + hsStatus);
                    }
                    // Handshake records produce no plaintext, so the parser runs only for
                    // application data.
                    if (result.bytesProduced() > 0) {
                        try {
                            logConn.debug(name + " parse " + result.bytesProduced() + " bytes");
                            parser.parse(inPlain);
                        } catch (SipException e) {
                            logConn.debug(name + "parse exception", e);
                            closeStreams();
                            return;
                        }
                    }
                    if (remains == 0) {
                        break;
                    }
                    logConn.debug(name + " input buffer remain=" + remains);
                    ((Buffer) inBuf).flip();
                }
            } else {
                logConn.warn(name + " read: 0");
            }

            // keep reading; also write if the handshake needs to wrap or queued messages wait
            int ops = SelectionKey.OP_READ;
            // && binds tighter than ||: write interest is added on NEED_WRAP, or when the
            // handshake just FINISHED while messages were waiting in the queue.
            if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP
                    || hsStatus == SSLEngineResult.HandshakeStatus.FINISHED && !outQueue.isEmpty())
                ops |= SelectionKey.OP_WRITE;
            NioTlsTransport.selectorThread.addInterestOps(this, ops);
        }
    }

    @Override
    synchronized void closeStreams() {
        logConn.debug(name + " closeStreams");
        if (state >= CLOSING1) {
            return;
        }
        stopCRLFKeepAlive();
        // A pending connect has no TLS session to close, so the channel is closed at once.
        if (state == OPENING) {
            // still connecting - nothing to flush
            closeFinish();
        } else if (channel == null || !channel.isOpen()) {
            closeFinish();
        } else {
            try {
                state = CLOSING1;
                if (key != null && (key.interestOps() & SelectionKey.OP_WRITE) == 0) {
                    NioTlsTransport.selectorThread.addInterestOps(this, SelectionKey.OP_WRITE);
                }
            } catch (Throwable e) {
                logConn.error(name + " closeStreams error", e);
                closeFinish();
            }
        }
    }

    // no more registration with selector, channel should be closed
    synchronized void closeFinish() {
        logConn.debug(name + " closeStreams finished");
        // CLOSED is set first, so write and finishConnect ignore this connection from here on.
        state = CLOSED;
        if (key != null) {
            // Cancelling the key stops the selector from dispatching further events for this
            // connection.
            key.cancel(); // remove registration with the selector
            key = null;
        }
        try {
            channel.close();
            channel = null;
        } catch (IOException e) {
            // ignore
        }
    }

    @Override
    void closeConnection() {
        // The connection leaves connectionTable at once, so the next send to this address creates
        // a new connection while the TLS close finishes on the selector thread.
        closeStreams();
        TlsTransport.connectionTable.remove(this);
    }

}
