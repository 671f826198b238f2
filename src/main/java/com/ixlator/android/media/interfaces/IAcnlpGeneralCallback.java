package com.ixlator.android.media.interfaces;

import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;

/**
 * Told when a contact list set starts and finishes.
 */
public interface IAcnlpGeneralCallback {

	enum LIST_SET_TYPE {
		PRIVATE, ENTERPRISE
	}

	void listSetStarted(LIST_SET_TYPE type);

	/**
	 * result carries the engine's list type and "ok" or "error".
	 */
	void listSetFinished(LIST_SET_TYPE type, boolean success, AcNlpListSetResult result);
}
