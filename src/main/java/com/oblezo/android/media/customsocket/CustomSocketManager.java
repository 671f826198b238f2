/*
 * Relays a channel's RTP and RTCP over UDP between a remote peer and a media engine on the local
 * host. startChannel opens the peer-facing and engine-facing sockets, builds a send callback and
 * four relay tasks, and stores them in a CustomSocketInfo under the channel number in the shared
 * static map. Only after that does it start the task threads. Each task reads its entry from that
 * map at start and after every packet, so stopChannel ends a relay by setting stop flags, closing
 * sockets and removing the entry.
 */
package com.oblezo.android.media.customsocket;

import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;
import com.oblezo.android.media.AudioEngineACException;
import com.oblezo.mvutil.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

public class CustomSocketManager {
	protected static final String TAG = "CustomSocketManager";

	/**
	 * Shared with every relay task thread; one entry per channel, and a put for a channel already
	 * present replaces its entry.
	 */
	static public ConcurrentHashMap<Integer, CustomSocketInfo> customSocketList = new ConcurrentHashMap<Integer, CustomSocketInfo>();

	static public InetAddress host = null;
	static public DatagramPacket packet;

	/**
	 * Returns null when useCustomSocket is false, when remoteHost cannot be resolved or when any
	 * socket cannot be opened; otherwise it returns the entry it put into customSocketList.
	 */
	static public CustomSocketInfo startChannel(int channel, String remoteHost, int remotePort, int localPort,
			boolean useCustomSocket, boolean useIncomingRTP) throws AudioEngineACException {
		CustomSocketInfo info = null;
		if (useCustomSocket) {
			info = new CustomSocketInfo();
			info.useCustomSocket = true;
			info.useIncomingRtp = useIncomingRTP;

			info.localRTPPort = localPort;
			info.remoteRTPHost = remoteHost;
			info.remoteRTPPort = remotePort;

			// The engine side sits ten ports below each end: localPort 5000 gives engine receive
			// ports 4990 (RTP) and 4991 (RTCP), and remotePort 6000 gives engine send ports 5990
			// and 5991, which the sender tasks bind.
			info.engineReceivePort = localPort - 10;
			info.engineSendPort = remotePort - 10;
			final InetAddress peerHost;
			try {
				// Each channel sends to its own peerHost; the static host only records the latest
				// lookup.
				peerHost = Inet4Address.getByName(remoteHost);
				host = peerHost;
			}
			catch (Exception e) {
				Log.d(TAG, "oops: " + e.getMessage());
				return null;
			}

			// Sends the packets the engine hands over straight to the peer. Each method copies the
			// first pktLen bytes into its own array, looks up the entry by its channel argument,
			// and sends to this call's peerHost: RTCP to the remote port plus one, RTP to the
			// remote port.
			ExternalTransportWrapperCallbackAC cbk = new ExternalTransportWrapperCallbackAC() {

				@Override
				public void SendRTCPPacketWrapperCallback(int channel, byte[] pkt, int pktLen) {
					CustomSocketInfo info = customSocketList.get(channel);
					if (info != null && info.useCustomSocket) {
						try {
							byte[] pktToSend = new byte[pktLen];
							for (int i = 0; i < pktLen; i++) {
								pktToSend[i] = pkt[i];
							}
							DatagramPacket packet = new DatagramPacket(pktToSend, pktLen);
							packet.setAddress(peerHost);
							packet.setPort(info.remoteRTPPort + 1); /* send a RTCP to the next RTP port */
							info.senderRTCPSocket.send(packet);
						}
						catch (Throwable e) {
							Log.d(TAG, "oops: " + e.getMessage());
						}
					}
					else {
						Log.d(TAG, "SendRTCPPacketWrapperCallback info is null or no custom socket used/: " + channel);
					}
				}

				@Override
				public void SendPacketWrapperCallback(int channel, byte[] pkt, int pktLen) {
					CustomSocketInfo info = customSocketList.get(channel);
					if (info != null && info.useCustomSocket) {
						try {
							byte[] pktToSend = new byte[pktLen];
							for (int i = 0; i < pktLen; i++) {
								pktToSend[i] = pkt[i];
							}
							DatagramPacket packet = new DatagramPacket(pktToSend, pktLen);
							packet.setAddress(peerHost);
							packet.setPort(info.remoteRTPPort);
							info.senderRTPSocket.send(packet);
						}
						catch (Throwable e) {
							Log.d(TAG, "oops: " + e.getMessage());
						}
					}
					else {
						Log.d(TAG, "SendRTPPacketWrapperCallback info is null or no custom socket used/: " + channel);
					}
				}

			};

			try {
				packet = new DatagramPacket(new byte[4096], 4096);
				packet.setAddress(peerHost);
				packet.setPort(info.remoteRTPPort);

				// The peer-facing sockets are bound at localPort and localPort plus one and
				// connected to the peer, so their receive accepts only datagrams from the peer's
				// RTP or RTCP port.
				info.senderRTPSocket = new DatagramSocket(info.localRTPPort );
				info.senderRTPSocket.connect(peerHost, info.remoteRTPPort);

				info.senderRTCPSocket = new DatagramSocket(info.localRTPPort + 1);
				info.senderRTCPSocket.connect(peerHost, info.remoteRTPPort + 1);

				info.engineRTPSocket = new DatagramSocket();
				info.engineRTPSocket.connect(InetAddress.getLocalHost(), info.engineReceivePort);

				info.engineRTCPSocket = new DatagramSocket();
				info.engineRTCPSocket.connect(InetAddress.getLocalHost(), info.engineReceivePort + 1);

			}
			catch (Exception e) {
				Log.d(TAG, "oops: " + e.getMessage());
				return null;
			}

			info.senderTask = cbk;
			info.receiverRTPTask = new RTPReceiverTask(channel);
			info.receiverRTPThread = new Thread(info.receiverRTPTask);

			info.receiverRTCPTask = new RTCPReceiverTask(channel);
			info.receiverRTCPThread = new Thread(info.receiverRTCPTask);

			info.senderRTPTask = new RTPSenderTask(channel);
			info.senderRTPThread = new Thread(info.senderRTPTask);

			info.senderRTCPTask = new RTCPSenderTask(channel);
			info.senderRTCPThread = new Thread(info.senderRTCPTask);

			// This must come before the threads start, because each task's run reads this entry
			// once on entry and returns at once if it is missing.
			customSocketList.put(channel, info);
			
			
			
			info.receiverRTPThread.start();
			info.receiverRTCPThread.start();

			info.senderRTPThread.start();
			info.senderRTCPThread.start();

		}
		return info;
	}

	/**
	 * Returns 1 after changing the flag on an active custom-socket entry, else -1. Receiver tasks
	 * read the flag for each packet, and while it is false they still read datagrams but drop
	 * them.
	 */
	static public int setUseIncomingRTP(int channel, boolean useIncomingRTP ) {
		int result = -1;
		CustomSocketInfo info = customSocketList.get(channel);
		if ( info != null && info.useCustomSocket ) {
			info.useIncomingRtp = useIncomingRTP;
			customSocketList.put(channel,  info);
			result = 1;
		}
		else {
			Log.d(TAG, "setUseIncomingRTP info is null or not usecustomsocket");
		}
		return result;
	}

	/**
	 * Deregisters the engine callback even when no entry exists. An existing custom-socket entry
	 * has its sender side stopped first, then its receiver side, and is removed last.
	 */
	static public void stopChannel(int channel) {
		AcmveApi.DeRegisterExternalTransportWrapperCallback(channel);

		CustomSocketInfo info = customSocketList.get(channel);
		if (info != null && info.useCustomSocket) {

			stopSendSocket(info);
			stopReceiveSocket(info);

			customSocketList.remove(channel);
		}
		else {
			Log.d(TAG, "stopChannel info is null or not usecustomsocket");
		}
	}

	/**
	 * The sender tasks' stop also closes their engine-facing socket, which unblocks their receive.
	 * Closing the peer-facing sockets here makes the receiver tasks' blocked receive throw.
	 */
	private static void stopSendSocket(CustomSocketInfo info) {

	    Log.d(TAG, "Sender RTP thread interrupted");
		info.senderRTPTask.stop();
		info.senderRTPThread.interrupt();
		
		Log.d(TAG, "Sender RTCP thread interrupted");
		info.senderRTCPTask.stop();
		info.senderRTCPThread.interrupt();
		
		info.senderRTPSocket.close();
		info.senderRTCPSocket.close();
	}

	/**
	 * The receiver tasks' stop only sets a flag; their loops end on a receive error, on the flag
	 * after an RTP timeout, or when the entry is gone.
	 */
	private static void stopReceiveSocket(CustomSocketInfo info) {
		Log.d(TAG, "Receiver RTCP thread interrupted");
		info.receiverRTCPTask.stop();
		info.receiverRTCPThread.interrupt();

		Log.d(TAG, "Receiver RTP thread interrupted");
		info.receiverRTPTask.stop();
		info.receiverRTPThread.interrupt();

		info.engineRTPSocket.close();
		info.engineRTCPSocket.close();

	}

}
