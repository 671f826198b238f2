/*
 * Relays RTCP from the peer to the engine: it reads each datagram on the channel's peer-facing
 * RTCP socket and, while useIncomingRtp is true, resends it to the local host at engineReceivePort
 * plus one through the engine RTCP socket.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class RTCPReceiverTask implements Runnable {
	private final static String TAG = "RTCPReceiverTask";
	private volatile boolean interrupt = false;
	private final int channel;

	public RTCPReceiverTask(int channel_) {
		channel = channel_;
	}

	public void stop() {
		Log.d(TAG, "RTCP receive task is interrupted");
		interrupt = true;
	}

	@Override
	public void run() {
		interrupt = false;

		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		if (info != null && info.useCustomSocket) {
			Log.d(TAG, "creating receiver socket");
			byte[] bytes;

			// No timeout is set, so stop is only seen between packets; a blocked receive ends when
			// the socket is closed, which throws and breaks the loop.
			for (;;) {
				if (interrupt) {
					break;
				}
				// Each packet gets a fresh 1024-byte buffer; longer datagrams are truncated to it.
				bytes = new byte[1024];
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length);

				try {

					info.senderRTCPSocket.receive(packet);
					if (info.useIncomingRtp) {
						packet.setPort(info.engineReceivePort + 1);
						packet.setAddress(InetAddress.getLocalHost());
						info.engineRTCPSocket.send(packet);

					}
				}
				catch (Exception e) {
					Log.d(TAG, "oops, aborting receive thread: " + e.getMessage());
					break;
				}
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
