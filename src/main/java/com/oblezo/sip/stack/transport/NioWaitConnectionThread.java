package com.oblezo.sip.stack.transport;

import java.io.InterruptedIOException;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

/**
 * Accept loop for one NIO listen point: each accepted channel is made non-blocking, becomes a TCP
 * or TLS connection registered in the table, and is read by the selector thread.
 */
public class NioWaitConnectionThread extends Thread {

	private final Logger logWaitConn;
	/**
	 * Set from another thread; pleaseStop also closes the channel so a blocked accept ends.
	 */
	private volatile boolean pleaseStop;
	private final NioListenPoint listenPoint;

	NioWaitConnectionThread(Logger logWaitConn, NioListenPoint listenPoint) {
		super("NioWaitConnectionThread, listen point=" + listenPoint.localHost.getHostAddress() + ":"
				+ listenPoint.localPort);
		this.logWaitConn = logWaitConn;
		this.listenPoint = listenPoint;
	}

	@Override
	public void run() {
		if (logWaitConn.isDebugEnabled()) logWaitConn.debug(getName() + " started");
		// SocketTimeoutException is an InterruptedIOException, so each accept timeout brings the
		// loop back here to check pleaseStop.
		while (!pleaseStop) {
			try {
				// The socket adaptor is used so the server socket's soTimeout applies.
				SocketChannel channel = listenPoint.serverSocketChannel.socket().accept().getChannel();
				// A channel must be non-blocking before it can be registered with a selector.
				channel.configureBlocking(false);
				NioConnection connection;
				// The connection is put in its table before startRead, so it is in the table
				// before any message is read from it.
				if (listenPoint.tls) {
					connection = new NioTlsConnection(channel, listenPoint);
					TlsTransport.connectionTable.put(connection.transportInfo, connection);
				} else {
					connection = new NioTcpConnection(channel, listenPoint);
					TcpTransport.connectionTable.put(connection.transportInfo, connection);
				}
				connection.startRead();
				if (logWaitConn.isDebugEnabled()) logWaitConn.debug("Incoming connection: " + connection);
			} catch (InterruptedIOException e) {
				// accept timeout
			} catch (Throwable e) {
				// After pleaseStop closes the channel, accept fails; that failure is expected and
				// not logged.
				if (!pleaseStop) logWaitConn.error(getName() + " accept error", e);
			}
		}
		if (logWaitConn.isDebugEnabled()) logWaitConn.debug(getName() + " stopped");
	}

	void pleaseStop() {
		pleaseStop = true;
		try {
			listenPoint.serverSocketChannel.close();
		} catch (Throwable e) {
		}
	}
}
