package com.oblezo.android.pico.bluetooth;

import com.oblezo.android.media.AcAudioManager;

/**
 * The Bluetooth audio route of calls.
 */
public class Bluetooth {

	public static boolean isAvailable() {
		return AcAudioManager.getInstance().isBluetoothAvailable();
	}

	/**
	 * Takes the audio off the Bluetooth headset once no call is left.
	 */
	public static void close() {
		AcAudioManager audioManager = AcAudioManager.getInstance();
		// The audio moves to HEADSET, not to whatever route came before Bluetooth; any other route
		// is left unchanged.
		if (audioManager.getCurrentAudioRoute() == AcAudioManager.AudioRoute.BLUETOOTH)
			audioManager.setAudioRoute(AcAudioManager.AudioRoute.HEADSET);
	}
}
