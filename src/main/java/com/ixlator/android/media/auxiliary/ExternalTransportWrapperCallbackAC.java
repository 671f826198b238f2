package com.ixlator.android.media.auxiliary;

/**
 * Sends the engine's outgoing RTP/RTCP packets when the application provides the transport.
 */
public interface ExternalTransportWrapperCallbackAC {
	/**
	 * Send only the first packetLength bytes of packet.
	 */
	void SendPacketWrapperCallback(int channel, byte[] packet, int packetLength);

	void SendRTCPPacketWrapperCallback(int channel, byte[] packet, int packetLength);
}
