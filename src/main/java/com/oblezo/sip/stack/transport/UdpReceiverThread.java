/*
 * Receive loop for one UDP listen point: each datagram is read into a reused buffer, copied into
 * an array of its exact length, wrapped in a TransportInfo with the sender's address and port,
 * counted, and put on the shared UdpTransport queue for the parser threads. pleaseStop() ends the
 * loop by setting the flag and closing the socket; pleasePause() sets the flag and blocks until
 * run() reports stopped.
 */
package com.oblezo.sip.stack.transport;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;

import org.slf4j.Logger;

/**
 * The thread reads from the UDP socket of one listen point.
 */

public class UdpReceiverThread extends Thread {

	private static final Logger logRecvThread = UdpTransport.logRecvThread;
	private static final Logger logRecv = UdpTransport.logRecv;
	boolean pleaseStop;
	boolean pleaseNotify;
	boolean stopped;
	/**
	 * 20 * 1024 = 20480 bytes; DatagramPacket cuts a longer datagram to this size.
	 */
	byte[] buffer = new byte[SIP_MESSAGE_MAX_SIZE_KB * 1024];
	UdpListenPoint udpListenPoint;

	static final int SIP_MESSAGE_MAX_SIZE_KB = 20;

	public UdpReceiverThread(UdpListenPoint udpListenPoint) {
		super("UdpReceiverThread listen point=" + udpListenPoint.localHost.getHostAddress() + ":" + udpListenPoint.localPort);
		this.udpListenPoint = udpListenPoint;
	}

	public void run() {
		if (logRecvThread.isDebugEnabled()) {
			logRecvThread.debug(getName() + " started");
		}
		TransportInfo ti;
		byte[] smallBuffer;
		DatagramPacket dp = new DatagramPacket(this.buffer, this.buffer.length);
		while (!pleaseStop) {
			try {
				// receive() shrinks the packet length to the last datagram, so it is reset each
				// time or later packets would be cut short.
				dp.setLength(buffer.length);
				this.udpListenPoint.inOutSocket.receive(dp);
			} catch (InterruptedIOException e) {
				continue; /* Okay to just ignore */
			} catch (IOException e) {
				// Once pleaseStop() has closed the socket, the resulting error is expected and not
				// logged.
				if (!pleaseStop) {
					logRecv.error(getName() + " inSocket.receive error: ", e);
				}
				continue;
			}
			try {
				int packetLength = dp.getLength();
				if (packetLength == 0) {
					logRecv.info("dropped packet with zero length");
					continue;
				}
				smallBuffer = new byte[packetLength];
				// The copy lets the receive buffer be reused while parsers still hold this packet.
				System.arraycopy(buffer, 0, smallBuffer, 0, smallBuffer.length);
				ti = new TransportInfo(dp.getAddress(), dp.getPort(), this.udpListenPoint);
				ti.setData(smallBuffer);
			} catch (Throwable e) {
				logRecv.error("buffer copy", e);
				continue;
			}
			try {
				if (logRecv.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("\r\n========== Received =========\r\n");
					sb.append("= transport ").append(Transport.UDP.name()).append("\r\n");
					sb.append("= remote ").append(dp.getAddress().getHostAddress());
					sb.append(':').append(dp.getPort()).append("\r\n");
					sb.append("= local ").append(this.udpListenPoint.localHost.getHostAddress());
					sb.append(':').append(this.udpListenPoint.localPort).append("\r\n");
					sb.append("=============================\r\n");
					sb.append(new String(smallBuffer));
					sb.append("===============================================================\r\n");
					logRecv.debug(sb.toString());
				}
			} catch (Throwable e) {
				logRecv.error("message print", e);
			}
			try {
				// The counter is raised before put(), so packets the queue rejects are still
				// counted, then dropped with an error log.
				UdpTransport.receiveMessagesNumber.getAndIncrement();
				UdpTransport.queue.put(ti);
			} catch (Throwable e) {
				logRecv.error("queue error", e);
			}
		}
		if (logRecvThread.isDebugEnabled()) {
			logRecvThread.debug(getName() + " stopped");
		}
		this.stopped = true;
		if (this.pleaseNotify) {
			synchronized (this) {
				notifyAll();
			}
		}		
	}

	public void pleaseStop() {
		this.pleaseStop = true;
		this.udpListenPoint.inOutSocket.close();
	}

	/**
	 * The socket stays open here, so the wait ends only after the pending receive returns and the
	 * loop sees the flag; wait() releases this monitor so run() can enter it to notify.
	 */
	public synchronized void pleasePause() {
		this.pleaseNotify = true;
		this.pleaseStop = true;
		while (!this.stopped) {
			try {
				wait();
			} catch (InterruptedException e) {
				// do nothing
			}
		}
	}

}
