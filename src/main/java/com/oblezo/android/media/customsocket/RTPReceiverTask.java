/*
 * Relays RTP from the peer to the engine: it receives on the channel's peer-facing RTP socket and,
 * while useIncomingRtp is true, resends each datagram to the local host at engineReceivePort. An
 * I/O error after stop ends the loop quietly. Any other error ends it and, when the
 * use_secure_poc_client setting is true, also closes the application.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class RTPReceiverTask implements Runnable {
	private final static String TAG = "RTPReceiverTask";
	private volatile boolean interrupt = false;
	private final int channel;

	public RTPReceiverTask(int channel_) {
		channel = channel_;
	}

	public void stop() {
		Log.d(TAG, "RTP receive task is interrupted");
		interrupt = true;
	}

	@Override
	public void run() {
		interrupt = false;

		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		if (info != null && info.useCustomSocket) {
			// One buffer is reused for all packets. A new DatagramPacket on each pass resets the
			// length to the full 4096 bytes, since receive shrinks it to the last datagram's size.
			byte[] bytes = new byte[4096]; // max size of an incoming packet
			try {
				// The 5-second timeout lets the loop recheck its state while the peer is silent;
				// receiving then continues.
				info.senderRTPSocket.setSoTimeout(5000);
			}
			catch (SocketException e) {
				Log.d(TAG, "oops: " + e.getMessage());
			}
			for (;;) {
				if(interrupt){
					break;
				}
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
				try {
					info.senderRTPSocket.receive(packet);
					if (info.useIncomingRtp) {
						packet.setPort(info.engineReceivePort);
						packet.setAddress(InetAddress.getLocalHost());
						info.engineRTPSocket.send(packet);

					}
				}catch (SocketTimeoutException e){
					// no packet within the timeout; keep receiving
				}catch (IOException e){
					Log.d(TAG, "oops, io exception: " + e.getMessage());
					if (interrupt) {
						break;
					}
					if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)  ) {
						LogoutManager.closeApplication(false);
					}
					break;
				}
				catch (Exception e) {
					Log.d(TAG, "oops, aborting receive thread: " + e.getMessage());
					if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)  ) {
						LogoutManager.closeApplication(false);
					}
					break;
				}
				// An entry removed by stopChannel ends the loop after the current packet or
				// timeout.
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
