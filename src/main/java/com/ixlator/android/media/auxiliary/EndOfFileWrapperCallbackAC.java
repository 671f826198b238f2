package com.ixlator.android.media.auxiliary;

/**
 * Told by the engine when a played file ends.
 */
public interface EndOfFileWrapperCallbackAC {
	/**
	 * Carries no arguments, so the listener must know which file was playing.
	 */
	void EndOfFileWrapperCallback();
}
