package com.oblezo.android.pico.gcm.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can be written as JSON.
 */
public interface Jsonable {

	JSONObject toJsonObject() throws JSONException;

	/**
	 * CmpnsMessage.toString uses this and falls back when it throws.
	 */
	String toJsonString() throws JSONException;
}
