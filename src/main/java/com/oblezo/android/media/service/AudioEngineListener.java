package com.oblezo.android.media.service;

/**
 * Told by AudioEngineConnection when the AudioEngineService is bound.
 */
public interface AudioEngineListener {
	/**
	 * Takes no arguments, so the listener receives no binder from this call.
	 */
	void onServiceStart();
}
