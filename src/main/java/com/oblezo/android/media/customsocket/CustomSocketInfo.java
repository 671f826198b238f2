package com.oblezo.android.media.customsocket;

import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;

import java.net.DatagramSocket;

/**
 * What CustomSocketManager keeps for one channel: the peer's and the engine's ports, the sockets
 * facing the peer (sender*) and the engine (engine*), and the relay tasks with their threads.
 */
public class CustomSocketInfo {
	/**
	 * These are plain fields with no locking; the relay tasks read useIncomingRtp on their own
	 * threads.
	 */
	public boolean useCustomSocket;
	/**
	 * While false, the receiver tasks drop what the peer sends instead of passing it to the engine.
	 */
	public boolean useIncomingRtp;

	public int localRTPPort;
	public String remoteRTPHost;
	public int remoteRTPPort;
	public int engineReceivePort;
	public int engineSendPort;

	public DatagramSocket senderRTPSocket;
	public DatagramSocket senderRTCPSocket;
	public DatagramSocket engineRTPSocket;
	public DatagramSocket engineRTCPSocket;

	public ExternalTransportWrapperCallbackAC senderTask;

	/**
	 * Each task field is kept next to the Thread that runs it.
	 */
	public RTPReceiverTask receiverRTPTask;
	public Thread receiverRTPThread;
	public RTCPReceiverTask receiverRTCPTask;
	public Thread receiverRTCPThread;
	public RTPSenderTask senderRTPTask;
	public Thread senderRTPThread;
	public RTCPSenderTask senderRTCPTask;
	public Thread senderRTCPThread;
}
