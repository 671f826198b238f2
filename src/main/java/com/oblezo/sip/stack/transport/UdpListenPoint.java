package com.oblezo.sip.stack.transport;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP listen point: one socket for both receiving and sending, read by its own receiver thread,
 * which the constructor starts.
 */
public class UdpListenPoint extends ListenPoint {

	DatagramSocket inOutSocket;
	UdpReceiverThread receiverThread;

	@Override
	public Transport getTransport() {
		return Transport.UDP;
	}

	@Override
	public Object getSocket() {
		return inOutSocket;
	}

	UdpListenPoint(InetAddress localHost, int localPort, DatagramSocket inOutSocket) {
		this.localHost = localHost;
		this.localPort = localPort;
		this.inOutSocket = inOutSocket;
		// The receiver thread starts only after inOutSocket is set, since it reads that socket.
		receiverThread = new UdpReceiverThread(this);
		receiverThread.start();
	}

	@Override
	public void close() {
		super.close();
		inOutSocket.close();
	}

	/**
	 * Stops the receiver thread and waits for it, so the caller can read the socket itself.
	 */
	public void pauseReceiver() {
		receiverThread.pleasePause();
	}

	/**
	 * Starts a new receiver thread after pauseReceiver.
	 */
	public void continueReceiver() {
		// A new thread is made because a Thread cannot be started twice.
		receiverThread = new UdpReceiverThread(this);
		receiverThread.start();
	}
}
