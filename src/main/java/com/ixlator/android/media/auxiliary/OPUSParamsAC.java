package com.ixlator.android.media.auxiliary;

/**
 * OPUS codec parameters of a channel.
 */
public class OPUSParamsAC {
	public int minPtime;
	public int maxPtime;
}
