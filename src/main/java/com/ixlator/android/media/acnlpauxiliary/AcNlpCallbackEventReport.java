package com.ixlator.android.media.acnlpauxiliary;

/**
 * Receives the events of the native NLP engine: ulDescriptor is the event (1 prepared, 2 hotword,
 * 6 result, 7 recognize end, 11 list set finished, 12 listening).
 */
public interface AcNlpCallbackEventReport {
	/**
	 * The returned int goes back to the native engine.
	 */
	int iAcNlpCallbackEventReport(int ulDescriptor, int error, String strResults, String strUser);
}
