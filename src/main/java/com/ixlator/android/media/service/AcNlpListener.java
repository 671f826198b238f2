package com.ixlator.android.media.service;

/**
 * Told by AcNlpServiceConnection when the AcNlp service is bound.
 */
public interface AcNlpListener {
	/**
	 * Called when the binding is made; calls into the service can be made from then on.
	 */
	void onServiceStart();
}
