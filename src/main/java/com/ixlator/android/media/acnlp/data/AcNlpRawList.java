package com.ixlator.android.media.acnlp.data;

import com.ixlator.android.media.vreModels.VREBaseContactObject;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Contacts of a list handed to the engine as they are.
 */
public class AcNlpRawList {
	/**
	 * Exposed for Gson; a null list writes no contacts key.
	 */
	@Expose
	public List<VREBaseContactObject> contacts;
}
