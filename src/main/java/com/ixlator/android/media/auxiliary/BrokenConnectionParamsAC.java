package com.ixlator.android.media.auxiliary;

/**
 * Broken connection detection parameters of a channel.
 */
public class BrokenConnectionParamsAC {
	/**
	 * Timeout in seconds, while the callback reports milliseconds.
	 */
	public int BrokenConnectionTimeoutSec;
}
