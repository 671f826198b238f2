package com.ixlator.android.cmmsclient.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can be written as JSON, either as a JSONObject or as JSON text.
 */
public interface Jsonable {

	JSONObject toJsonObject() throws JSONException;

	/**
	 * Text form, for callers that join it into a larger hand-built JSON string.
	 */
	String toJsonString() throws JSONException;
}
