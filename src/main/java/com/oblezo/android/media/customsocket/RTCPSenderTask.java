/*
 * Relays RTCP from the engine to the peer. It binds a socket at engineSendPort plus one (5991 for
 * remotePort 6000). Each datagram received there is readdressed to remoteRTPHost at remoteRTPPort
 * plus one and sent through the peer-facing RTCP socket.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RTCPSenderTask implements Runnable {
	private final static String TAG = "RTCPSenderTask";
	private volatile boolean interrupt = false;
	private final int channel;
	/**
	 * Created by the run thread and closed by stop from another thread.
	 */
	private DatagramSocket receiveSocket;

	public RTCPSenderTask(int channel_) {
		channel = channel_;
	}

	public void stop() {
		Log.d(TAG, "RTP send task is interrupted");
		interrupt = true;
		// Closing the socket is what unblocks receive; the flag alone is only checked between
		// packets. If run() has not yet made the socket, there is nothing to close.
		DatagramSocket socket = receiveSocket;
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	public void run() {
		interrupt = false;

		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		if (info != null && info.useCustomSocket) {
			Log.d(TAG, "creating receiver socket");
			byte[] bytes;

			try {
				// If binding fails the socket stays null, the first receive throws, and the catch
				// ends the loop.
				receiveSocket = new DatagramSocket((info.engineSendPort)+1);
			}
			catch (Exception e) {
				Log.d(TAG, "oops: " + e.getMessage());
			}

			for (;;) {
				if (Thread.currentThread().isInterrupted() || interrupt) {
					break;
				}

				bytes = new byte[1024]; 
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
				try {

					receiveSocket.receive(packet);
					packet.setAddress(InetAddress.getByName(info.remoteRTPHost));
					packet.setPort(info.remoteRTPPort+1);
					info.senderRTCPSocket.send(packet);
				}
				catch (Exception e) {
					Log.d(TAG, "oops, aborting receive thread: " + e.getMessage());
					break;
				}
				// Rechecked after each packet so the loop ends once stopChannel removes the entry.
				info = CustomSocketManager.customSocketList.get(channel);
				if (info == null || info.useCustomSocket == false) {
					Log.d(TAG, "info is null or custom socket is not set, aborting thread");
					break;
				}

			}
		}
		else {
			Log.d(TAG, "info is null or custom socket is not set");
		}
	}
}
