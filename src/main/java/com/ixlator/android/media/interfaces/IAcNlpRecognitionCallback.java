package com.ixlator.android.media.interfaces;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;

/**
 * Receives the recognition events of AcNlpServiceConnection.
 */
public interface IAcNlpRecognitionCallback {

	/**
	 * Outcome of a recognition step; passed between the engine service and its client by name.
	 */
	enum UICallbackError {
		/**
		 * Only the name crosses between service and client, so renaming a constant breaks decoding
		 * on the other side.
		 */
		NONE, RECOGNIZE_PREPARE_ERROR, RECOGNIZE_ERROR, RECOGNIZE_NO_RESULTS, USER_ABORT
	}

	void prepared(boolean success, UICallbackError errorCode);

	void listening();

	void recognizedContacts(UICallbackError errorCode, AcNlpRecognitionResult recognitionResult);

	void recognizedDynamic(UICallbackError errorCode, AcNlpRecognitionResult recognitionResult);

	void recognizedDevices(UICallbackError errorCode, String device);
}
