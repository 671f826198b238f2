package com.ixlator.android.media.auxiliary;

/**
 * Receives the audio routes available to the engine.
 */
public interface AudioRoutesWrapperCallbackAC {
	/**
	 * One short per route; bluetoothName names the Bluetooth device.
	 */
	void AudioRoutesWrapperCallback(short headsetAudioRoute, short speakerAudioRoute, short bluetoothAudioRoute, String bluetoothName);
}
