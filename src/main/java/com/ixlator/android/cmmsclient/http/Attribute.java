/*
 * Holds one type and value pair from an attribute list and turns it back into JSON in two ways:
 * toJsonObject through org.json, and toJsonString by hand. The JSON constructor reads both keys
 * through getJsonStringValue from BaseJsonObject.
 */
package com.ixlator.android.cmmsclient.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One type-value pair as the server sends it inside an attribute list: {"type":..., "value":...}.
 */
public class Attribute extends BaseJsonObject implements Jsonable {

	private final String type;
	private final String value;

	public Attribute(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public Attribute(JSONObject json) throws JSONException {
		this.type = getJsonStringValue(json, "type");
		this.value = getJsonStringValue(json, "value");
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("value", value);
		return json;
	}

	/**
	 * Built by hand like its neighbours, so slashes stay plain here and are escaped once by the
	 * enclosing object's toJsonString.
	 */
	@Override
	public String toJsonString() throws JSONException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"type\":\"").append(escape(type)).append("\",");
		sb.append("\"value\":\"").append(escape(value)).append("\"");
		sb.append("}");
		return sb.toString();
	}

	private static String escape(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again: a"b\ becomes a\"b\\. A null value stays null, and
		// StringBuilder.append writes it as the text null, so a null type gives "type":"null".
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
