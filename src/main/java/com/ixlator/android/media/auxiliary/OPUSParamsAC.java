package com.ixlator.android.media.auxiliary;

/**
 * OPUS codec parameters of a channel.
 */
public class OPUSParamsAC {
	public int minPtime;
	public int maxPtime;
	public int bitRate;
	public int maxBandWidth;
	/**
	 * cbr asks for a constant bitrate; inbandFEC turns on Opus in-band forward error correction.
	 */
	public boolean cbr;
	public boolean inbandFEC;
}
