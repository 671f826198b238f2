package com.ixlator.android.media.auxiliary;

/**
 * SILK codec parameters of a channel.
 */
public class SILKParamsAC {
	/**
	 * A sampling rate; MaxAverageBitrate caps the average bitrate.
	 */
	public int EncoderInternalSamplingRate;
	public boolean ForwardErrorCorrectionEnable;
	public int MaxAverageBitrate;
}
