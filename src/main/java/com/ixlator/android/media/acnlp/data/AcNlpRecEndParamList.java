package com.ixlator.android.media.acnlp.data;

/**
 * Parameters of a recognize end, sent to the engine as JSON; results tells the engine whether to
 * still report results ("true" or "false").
 */
public class AcNlpRecEndParamList {
	/**
	 * A string rather than a boolean, so it is written quoted.
	 */
	public String results;
}
