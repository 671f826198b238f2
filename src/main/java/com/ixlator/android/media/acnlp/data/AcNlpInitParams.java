package com.ixlator.android.media.acnlp.data;

/**
 * Parameters of the engine init, sent to the engine as JSON.
 */
public class AcNlpInitParams {
	/**
	 * The field names are the JSON keys, hence the snake case.
	 */
	public String dialect;
	public String ro_dir;
	public String rw_dir;
	public String log_level;
	public String ext_dir;
}
