package com.ixlator.android.media.auxiliary;

/**
 * Receives the engine's broken connection events.
 */
public interface BrokenConnectionWrapperCallbackAC {
	/**
	 * timeFromLastRTPMsec is in milliseconds, unlike the seconds in BrokenConnectionParamsAC.
	 */
	void BrokenConnectionWrapperCallback(int channel, int eventType, int timeFromLastRTPMsec);
}
