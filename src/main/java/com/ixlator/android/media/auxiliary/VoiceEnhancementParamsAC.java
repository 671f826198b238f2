package com.ixlator.android.media.auxiliary;

/**
 * Voice enhancement parameters of a channel.
 */
public class VoiceEnhancementParamsAC {
	public boolean RtcpFeedbackEnable;
	public boolean EncoderBitrateControlEnable;
	public boolean SilenceCompressionControlEnable;
	public int MaxFecLevel;
	public int OveruseFactor;
	public int MaxTMMBRTransmissionRate;
	/**
	 * Takes a VoiceEnhancementRTCPFeedbackMode getValue(): 0 for the RTCP extension, 1 for TMMBR.
	 */
	public int RTCPFeedbackMode;
	public int InitialBitrate;
	public int MinBitrate;
	public int MaxBitrate;
	public int InitialRemoteBandwidth;
	public int MinRemoteBandwidth;
	public int MaxRemoteBandwidth;
	public int MinPacketFramesize;
	public int MaxPacketFramesize;
	public int HeaderSize;
}
