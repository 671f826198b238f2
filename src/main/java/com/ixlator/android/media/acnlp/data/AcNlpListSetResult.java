package com.ixlator.android.media.acnlp.data;

/**
 * Result of a list set, as the engine reports it in JSON: the list type (2 private, 4 or 5
 * enterprise) and "ok" or "error".
 */
public class AcNlpListSetResult {
	/**
	 * Matches ASR_TYPE_PRIVATE and ASR_TYPE_ENTERPRISE in AcNlpContactList.
	 */
	public int type;
	public String result;

	@Override
	public String toString() {
		return "AcNlpListSetResult [type=" + type + ", result=" + result + "]";
	}
}
