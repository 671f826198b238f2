package com.ixlator.android.media.acnlp.data;

import com.google.gson.annotations.Expose;

/**
 * One grammar of a list set: a private list carries its contacts in raw, an enterprise list the
 * path of its installed file.
 */
public class AcNlpContactList {
	/**
	 * Same type codes the engine reports in AcNlpListSetResult.type.
	 */
	public static final int ASR_TYPE_PRIVATE = 2;
	public static final int ASR_TYPE_ENTERPRISE = 4;

	@Expose
	public int type;
	@Expose
	public String path;
	@Expose
	public AcNlpRawList raw;

	public void setType(int type) {
		this.type = type;
	}
}
