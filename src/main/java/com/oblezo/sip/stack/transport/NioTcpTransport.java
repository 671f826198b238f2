/*
 * Static entry point for NIO TCP. It manages listen points (server channels bound with the
 * configured backlog and wrapped in NioListenPoint) and the single selector thread the connections
 * share. It also sends messages by finding or creating a NioTcpConnection per TransportInfo. The
 * listen-point methods are synchronized on the class, so starting and stopping the selector thread
 * stays in step with the listen-point count. Sends go from sendMessage to sendRawMessage to
 * NioTcpConnection.write. Most failures there are reported through TransportManager.transportError
 * rather than thrown.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.slf4j.Logger;

public class NioTcpTransport {

	/**
	 * Selector thread shared by the NIO TCP connections; started with the
	 * first listen point and stopped when the last one is removed.
	 */
	static NioSelectorThread selectorThread;

	private static final Logger logSend = TcpTransport.logSend;
	private static final Logger logConn = TcpTransport.logConn;

	// ListenPoint's ------------------------------------------------

	public static synchronized boolean addListenPoint(InetAddress host, int port)
			throws SipException {
		boolean added = false;
		// Returns false without change when a listen point for this host and port already exists.
		ListenPoint lp = TcpTransport.listenPoints.getListenPoint(
				host, port);
		if (lp == null) {
			ServerSocketChannel srvCh;
			try {
				srvCh = ServerSocketChannel.open();
				srvCh.socket().bind(new InetSocketAddress(host, port),
						TcpTransport.backlog);
				// A zero soTimeout leaves the socket's default in place.
				if (TcpTransport.soTimeout != 0) {
					srvCh.socket().setSoTimeout(TcpTransport.soTimeout);
				}
				// The server channel stays in blocking mode and is not registered with the
				// selector thread here.
				srvCh.configureBlocking(true);
			} catch (IOException e) {
				throw new SipException(
						"Can't open server socket, address=" + host + ":" + port, e);
			}
			NioListenPoint tlp = new NioListenPoint(false, host, port,
					srvCh);
			if (!TcpTransport.listenPoints.addListenPoint(tlp)) {
				throw new SipException("developing error: can't add listen point");
			}
			// The selector thread is created lazily with the first listen point.
			if (selectorThread == null) {
				selectorThread = new NioSelectorThread(TcpTransport.logSel);
				selectorThread.start();
			}
			added = true;
		}
		return added;
	}

	public static synchronized boolean removeListenPoint(InetAddress host, int port)
			throws SipException {
		// The cast relies on every TCP listen point here being a NioListenPoint.
		NioListenPoint tlp = (NioListenPoint) TcpTransport.listenPoints.removeListenPoint(host, port);
		boolean removed;
		if (tlp == null) {
			removed = false;
		} else {
			// The wait thread is stopped and joined before the selector check; an interrupt while
			// joining is ignored.
			tlp.close();
			tlp.nioWaitConnectionThread.pleaseStop();
			try {
				tlp.nioWaitConnectionThread.join();
			} catch (InterruptedException e) {
			}
			// Removing the last listen point also stops the selector thread and clears the
			// reference, so the next addListenPoint starts a new one.
			if (TcpTransport.getListenPoints().length == 0 && selectorThread != null) {
				selectorThread.pleaseStop();
				selectorThread = null;
			}
			removed = true;
		}
		return removed;
	}

	// Connection's --------------------------------------------------

	public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {

		// Content-Length is forced before the message is turned into bytes.
		message.forceContentLength();
		byte[] byteMessage = message.getMessageAsBytes();

		sendRawMessage(byteMessage, ti, flags);

		// Counted whenever sendRawMessage returns normally, including cases where it reported a
		// transport error instead of throwing.
		TcpTransport.sendMessagesNumber.incrementAndGet();
	}

	public static void sendRawMessage(byte[] rawMessage, TransportInfo ti, int flags)
			throws SipException {
		// An invalid address is the only failure thrown to the caller; later failures go to
		// transportError.
		String err = ti.checkCurrentAddress(Transport.TCP);
		if (err != null) {
			logSend.error("sendMessage " + err);
			throw new SipException(err);
		}
		
		// look for con
		NioTcpConnection con = (NioTcpConnection) TcpTransport.connectionTable
				.get(ti);
		// A closed connection counts as absent and is replaced when the create flag is set.
		if (con == null || con.isClosed()) {
			// con is not exist
			if (TransportManager.isCreateFlag(flags)) {
				if (con == null || con.isClosed()) {
					try {
						con = new NioTcpConnection(ti);
						// Stored before connecting, so concurrent sends to the same TransportInfo
						// find this connection and queue behind it.
						TcpTransport.connectionTable.put(ti, con);
					} catch (Throwable e) {
						logConn.error("can't create outgoing TCP connection", e);
						TransportManager.transportError(
								flags, ti,
								new RuntimeException("Non exist TCP connection"));
						return;
					}
					// A pending connect waits for OP_CONNECT; one that finished at once goes
					// straight to read and write interest.
					if (con.isConnecting()) {
						try {
							con.startConnect();
						} catch (Throwable e) {
							logConn.error("startConnect exception", e);
							con.closeStreams();
							TransportManager.transportError(flags,
									ti,
									new RuntimeException("start connect error"));
							return;
						}
					} else {
						try {
							con.startWrite();
						} catch (Throwable e) {
							logConn.error("startWrite exception", e);
							con.closeStreams();
							TransportManager.transportError(flags,
									ti, new RuntimeException("start write error"));
							return;
						}
					}
					
				}
			} else {
				// Without the create flag the message is dropped after reporting the error.
				logSend.error("No exist TCP connection to " + ti);
				TransportManager.transportError(
						flags,
						ti,
						new RuntimeException("Non exist TCP connection"));
				return;
			}
		}
		try {
			// May block while the connection's outgoing queue is full.
			con.write(rawMessage);
		} catch (Throwable e) {
			logConn.error("write exception", e);
			con.closeStreams();
			TransportManager.transportError(
					flags, ti, new RuntimeException("write error"));
		}
	}

}
