/*
 * Adds a type-to-value attribute map to a JSON model object, stored under a key that the subclass
 * chooses. readAttributes fills the map from either a single attribute object or an array of them.
 * writeAttributes and attributesToJsonString emit the map back as an array of Attribute entries.
 * HashMap iteration order is unspecified, so written attributes can come out in any order.
 */
package com.ixlator.android.cmmsclient.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObjectWithAttributes extends BaseJsonObject {
	/**
	 * Keyed by attribute type; when a type repeats while reading, the last value wins.
	 */
	protected final Map<String, String> attributes;
	protected final String attributesKey;
	
	public BaseJsonObjectWithAttributes(String attributesKey) {
		this.attributes = new HashMap<String, String>();
		this.attributesKey = attributesKey;
	}
	
	protected void readAttributes(JSONObject jsonObject) throws JSONException {
		Object o = getObjectValue(jsonObject, attributesKey);
		if (o != null) {
			if (o instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject)o;
				Attribute attribute = new Attribute(jsonObj);
				attributes.put(attribute.getType(), attribute.getValue());
			} else {
				// getObjectValue returns only JSONObject or JSONArray, so anything that is not an
				// object here is an array.
				JSONArray jsonArray = (JSONArray)o;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					Attribute attribute = new Attribute(jsonObj);
					attributes.put(attribute.getType(), attribute.getValue());
				}
			}
		}
	}
	
	protected void writeAttributes(JSONObject jsonObject) throws JSONException {
		List<Attribute> list = new ArrayList<Attribute>();
		for (String type : attributes.keySet()) {
			String value = attributes.get(type);
			Attribute attribute = new Attribute(type, value);
			list.add(attribute);
		}
		
		// includeArray is true, so an empty map yields "[]" and a single attribute is still
		// bracketed; otherwise the text would not parse as a JSONArray.
		JSONArray jsonArray = new JSONArray(jsonCollectionStr(list, true));
		jsonObject.put(attributesKey, jsonArray);
	}
	
	protected void attributesToJsonString(StringBuilder strBuilder) throws JSONException {
		if (!attributes.isEmpty()) {
			// The leading comma assumes the caller has already written at least one member of the
			// enclosing object; nothing is appended when the map is empty.
			strBuilder.append(",\"").append(attributesKey).append("\":");
			List<Attribute> list = new ArrayList<Attribute>();
			for (String type : attributes.keySet()) {
				list.add(new Attribute(type, attributes.get(type)));
			}
			strBuilder.append(jsonCollectionStr(list, true));
		}
	}
	
	public Map<String, String> getAttributes() {
		// A read-only view backed by the live map, so later changes show through it.
		return Collections.unmodifiableMap(attributes);
	}
}
