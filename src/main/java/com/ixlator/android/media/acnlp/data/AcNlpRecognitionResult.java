package com.ixlator.android.media.acnlp.data;

import java.util.List;

/**
 * Recognition result as the engine reports it in JSON. operation is the recognition type the
 * result answers (2, 4 or 6 contacts, 8 dynamic, 16 devices).
 */
public class AcNlpRecognitionResult {
	/**
	 * There are no setters: the JSON parser fills these fields by name, so the names must match
	 * the engine's keys.
	 */
	private int operation;
	private int numOfResults;
	private List<AcNlpUserResult> results;

	public int getOperation() {
		return operation;
	}

	public int getNumOfResults() {
		return numOfResults;
	}

	public List<AcNlpUserResult> getResults() {
		return results;
	}
}
