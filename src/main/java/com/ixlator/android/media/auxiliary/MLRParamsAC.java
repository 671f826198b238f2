package com.ixlator.android.media.auxiliary;

/**
 * Multi-level redundancy parameters of a channel.
 */
public class MLRParamsAC {
	public int RedundancyLevel;
	/**
	 * An RTP payload type number.
	 */
	public int MLRPayloadType;
}
