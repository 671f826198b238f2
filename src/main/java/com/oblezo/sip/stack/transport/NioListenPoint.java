/*
 * A TCP or TLS listen point backed by a server socket channel. Constructing it at once starts a
 * NioWaitConnectionThread for the point, which logs to the TLS or TCP wait-connection logger
 * according to the tls flag.
 */
package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.nio.channels.ServerSocketChannel;

public class NioListenPoint extends ListenPoint {

    boolean tls;
    ServerSocketChannel serverSocketChannel;
    NioWaitConnectionThread nioWaitConnectionThread;

    @Override
    public Transport getTransport() {
        return (tls ? Transport.TLS : Transport.TCP);
    }

    @Override
    public Object getSocket() {
        return serverSocketChannel.socket();
    }

    NioListenPoint(boolean tls, InetAddress localHost, int localPort, ServerSocketChannel serverSocketChannel) {
        super();
        this.tls = tls;
        this.localHost = localHost;
        this.localPort = localPort;
        this.serverSocketChannel = serverSocketChannel;
        // thread for wait connections
        nioWaitConnectionThread = new NioWaitConnectionThread((tls ? TlsTransport.logWaitConn : TcpTransport.logWaitConn), this);
        // The thread is started inside the constructor, so the point is live as soon as it is
        // created.
        nioWaitConnectionThread.start();
    }
}
