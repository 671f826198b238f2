package com.ixlator.android.media.auxiliary;

/**
 * Noise suppression parameters handed to the engine by the set*NS calls and filled by the get*NS calls.
 */
public class NSParamsAC {
	/**
	 * The same structure serves every set*NS and get*NS call.
	 */
	public int NsLevel;
}
