package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * TCP server socket of the blocking (OIO) transport. When incoming connections are accepted, the
 * constructor starts the accepting thread.
 */
public class OioTcpListenPoint extends ListenPoint {

	ServerSocket serverSocket;
	OioTcpWaitConnectionThread oioTcpWaitConnectionThread;

	@Override
	public Transport getTransport() {
		return Transport.TCP;
	}

	@Override
	public Object getSocket() {
		return serverSocket;
	}

	OioTcpListenPoint(InetAddress localHost, int localPort, ServerSocket serverSocket) {
		this.localHost = localHost;
		this.localPort = localPort;
		this.serverSocket = serverSocket;
		// The thread starts only after all fields are set, since it uses serverSocket.
		if (TcpTransport.acceptIncomingConnection) {
			oioTcpWaitConnectionThread = new OioTcpWaitConnectionThread(this);
			oioTcpWaitConnectionThread.start();
		}
	}

	@Override
	public void close() {
		super.close();
		try {
			// Closing the server socket also ends any accept blocked on it.
			serverSocket.close();
		} catch (Throwable e) {
		}
	}
}
