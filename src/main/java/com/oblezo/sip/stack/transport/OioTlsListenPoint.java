package com.oblezo.sip.stack.transport;

import java.net.InetAddress;

import javax.net.ssl.SSLServerSocket;

/**
 * TLS server socket of the blocking (OIO) transport. When incoming connections are accepted, the
 * constructor starts the accepting thread.
 */
public class OioTlsListenPoint extends ListenPoint {

	SSLServerSocket serverSocket;
	OioTlsWaitConnectionThread oioTlsWaitConnectionThread;

	@Override
	public Transport getTransport() {
		return Transport.TLS;
	}

	@Override
	public Object getSocket() {
		return serverSocket;
	}

	OioTlsListenPoint(InetAddress localHost, int localPort, SSLServerSocket serverSocket) {
		this.localHost = localHost;
		this.localPort = localPort;
		this.serverSocket = serverSocket;
		// The thread starts only after all fields are set, since it uses serverSocket.
		if (TlsTransport.acceptIncomingConnection) {
			oioTlsWaitConnectionThread = new OioTlsWaitConnectionThread(this);
			oioTlsWaitConnectionThread.start();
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
