package com.ixlator.android.media.auxiliary;

/**
 * Transport address of an audio channel (IP address and RTP/RTCP ports).
 */
public class AddressAC {
	private String IPHost;
	private int RTPPort;
	private int RTCPPort;
	/**
	 * A byte, so values above 127 are stored negative; for example 0xB8 (184) reads back as -72.
	 */
	private byte Tos;

	public String getIPHost() {
		return IPHost;
	}

	public void setIPHost(String IPHost) {
		this.IPHost = IPHost;
	}

	public int getRTPPort() {
		return RTPPort;
	}

	public void setRTPPort(int RTPPort) {
		this.RTPPort = RTPPort;
	}

	public void setRTCPPort(int RTCPPort) {
		this.RTCPPort = RTCPPort;
	}

	public void setTos(byte tos) {
		this.Tos = tos;
	}
}
