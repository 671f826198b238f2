/*
 * Adds the non-blocking channel, selection key, buffers and outgoing queue used by NIO stream
 * connections, plus the hooks NioSelectorThread calls on readiness. channelWriteSync and
 * channelReadSync take separate locks. One read and one write may therefore run at the same time
 * on pool threads, while two reads or two writes on the same connection run one after the other.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.ChunkParser;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class NioConnection extends Connection {

    static int bufferSize = 8192;
    static int maxSipHeaderLength = 2048;
    static int maxOutMessagesPerCon = 10;

    ChunkParser parser;
    SocketChannel channel;
    SelectionKey key;
    ArrayBlockingQueue<byte[]> outQueue;

    ByteBuffer inBuf;
    ByteBuffer outBuf;
    boolean prevCRLF;

    Object writeSync = new Object();
    Object readSync = new Object();

    public NioConnection(boolean tls, boolean openAsServer, int counter) {
        super(tls, openAsServer, counter);
    }

    boolean isClosed() {
        // Relies on the state order: CLOSING1, CLOSING2 and CLOSED all count as closed.
        return state >= CLOSING1;
    }

    boolean isOpen() {
        return state == Connection.OPEN;
    }

    boolean isConnecting() {
        return state == Connection.OPENING;
    }

    abstract void startRead();

    abstract void finishConnect();

    void channelWriteSync() {
        synchronized (writeSync) {
            channelWrite();
        }
    }

    void channelReadSync() {
        synchronized (readSync) {
            channelRead();
        }
    }

    abstract void channelWrite();

    abstract void channelRead();

}
