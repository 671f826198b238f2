package com.ixlator.android.media.auxiliary;

/**
 * Receives the engine's audio route changes.
 */
public interface AudioRouteChangeWrapperCallbackAC {
	/**
	 * Takes the audioRouteState values: 0 receiver, 1 speaker, 2 Bluetooth.
	 */
	void AudioRouteChangeWrapperCallback(short currentAudioRoute);
}
