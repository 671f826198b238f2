package com.ixlator.android.media.acnlp.data;

import java.util.List;

/**
 * One result of a recognition: the list type it came from ("E" enterprise or "private"), the
 * recognized names and device, and the contacts that match them.
 */
public class AcNlpUserResult {
	public String type;
	public String firstname;
	public String lastname;
	public String firstnameprompt;
	public String lastnameprompt;
	/**
	 * confidence arrives as text; parse it before comparing numerically.
	 */
	public String confidence;
	public String device;
	public List<AcNlpUserOption> options;
}
