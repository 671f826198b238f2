package com.oblezo.android.media;

/**
 * Thrown by AudioEngineACAdapter when a call to the audio engine returns an error code other
 * than 0; the message carries the code.
 */
public class AudioEngineACException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is kept only in the message; there is no getter for it.
	 */
	public AudioEngineACException(int errorCode) {
		super("AC Audio Engine error code " + errorCode);
	}
}
