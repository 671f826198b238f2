/*
 * Relays RTP from the engine to the peer. It binds a socket at engineSendPort (5990 for remotePort
 * 6000) and sends each datagram received there to remoteRTPHost at remoteRTPPort through the
 * peer-facing RTP socket. It runs until stop, a thread interrupt, an error, or removal of the
 * channel's entry.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;

public class RTPSenderTask implements Runnable {
	private final static String TAG = "RTPSenderTask";
	private volatile boolean interrupt = false;
	private final int channel;
	/**
	 * Written by the run thread; stop reads and closes it on the stopping thread.
	 */
	private DatagramSocket receiveSocket;

	public void stop() {
		Log.d(TAG, "RTP send task is interrupted");
		interrupt = true;
		// receiveSocket is null if run() has not created it yet or binding failed.
		DatagramSocket socket = receiveSocket;
		if (socket != null) {
			socket.close();
		}
	}

	public RTPSenderTask(int channel_) {
		channel = channel_;
	}

	@Override
	public void run() {
		Log.d(TAG, "RTP send task is started");
		interrupt = false;
		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		if (info != null && info.useCustomSocket) {
			try {
				Log.d(TAG, "creating receiver socket on " + Inet4Address.getLocalHost() + ":"
						+ (info.engineSendPort));
				receiveSocket = new DatagramSocket((info.engineSendPort));
			}
			catch (Exception e) {
				Log.d(TAG, "oops: " + e.getMessage());
			}

			// One 4096-byte buffer is reused; each new DatagramPacket restores the full receive
			// length.
			byte[] bytes = new byte[4096];
			for (;;) {
				// stopSendSocket both sets the flag and interrupts the thread, and either one ends
				// the loop before the next receive.
				if (Thread.currentThread().isInterrupted() || interrupt) {
					break;
				}
				DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
				try {
					receiveSocket.receive(packet);
					// The host name is resolved again for each packet.
					packet.setAddress(InetAddress.getByName(info.remoteRTPHost));
					packet.setPort(info.remoteRTPPort ); 
					info.senderRTPSocket.send(packet);
				}catch (IOException e){
					Log.d(TAG, "oops, io exception: " + e.getMessage());
					break;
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
			// Logs which of the two stop signals was set when the loop ended.
			Log.d(TAG, "interrupt = " + interrupt);
			Log.d(TAG, "Thread.currentThread().isInterrupted() = " + Thread.currentThread().isInterrupted());
		}
		else {
			Log.d(TAG, "info is null or custom socket is not set");
		}
	}
}
