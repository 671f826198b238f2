package com.ixlator.android.media.auxiliary;

/**
 * Receives the engine's quality of service reports.
 */
public interface QoSReportWrapperCallbackAC {
	/**
	 * One report per channel, as the channel argument identifies.
	 */
	void QoSReportWrapperCallback(int channel, int qosScore);
}
