package com.ixlator.android.media.acnlp.data;

/**
 * One contact matched by a recognition.
 */
public class AcNlpUserOption {
	/**
	 * The field names are the engine's JSON keys; keep them unchanged.
	 */
	public String contactId;
	public String firstname;
	public String lastname;
}
