package com.oblezo.android.pico.gcm.json;

import com.oblezo.android.pico.c2dm.Attribute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A push message as handed from GCMWrapper to C2dmIntentService: a version, an id, a display
 * type and the message's name/value attributes, carried as JSON.
 */
public class CmpnsMessage extends BaseJsonObject {
	private static final String VERSION = "version";
	private static final String ID = "id";
	private static final String DISPLAY_TYPE = "displayType";
	private static final String ATTRIBUTES = "attributes";
	private static final String NAME = "name";
	private static final String VALUE = "value";

	private String version;
	private String id;
	private String displayType;
	private List<Attribute> attributes = new ArrayList<Attribute>();

	public CmpnsMessage(String version, String id, String displayType) {
		this.version = version;
		this.id = id;
		this.displayType = displayType;
	}

	/**
	 * Reads a message written by toJsonString.
	 */
	public CmpnsMessage(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		version = getJsonStringValue(object, VERSION);
		id = getJsonStringValue(object, ID);
		displayType = getJsonStringValue(object, DISPLAY_TYPE);
		// A missing attributes array gives a message with no attributes.
		JSONArray array = object.optJSONArray(ATTRIBUTES);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Throws JSONException when an element is not an object.
				JSONObject attribute = array.getJSONObject(i);
				// An explicit JSON null stays null instead of being read as text. Because
				// toJsonObject writes null values as JSONObject.NULL, a round trip keeps them
				// null.
				String value = attribute.isNull(VALUE) ? null : getJsonStringValue(attribute, VALUE);
				attributes.add(new Attribute(getJsonStringValue(attribute, NAME), value));
			}
		}
	}

	public String getDisplayType() {
		return displayType;
	}

	/**
	 * Stores the given list itself, so later addAttriubute calls change the caller's list.
	 */
	public void setAttribute(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public void addAttriubute(String name, String value) {
		attributes.add(new Attribute(name, value));
	}

	/**
	 * The value of the named attribute, or null when the message has none.
	 */
	public String getAttribute(String name) {
		for (Attribute attribute : attributes) {
			// The first attribute with the name wins when names repeat. A null name throws.
			if (name.equals(attribute.getName()))
				return attribute.getValue();
		}
		return null;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();
		object.put(VERSION, version);
		object.put(ID, id);
		object.put(DISPLAY_TYPE, displayType);
		JSONArray array = new JSONArray();
		for (Attribute attribute : attributes) {
			JSONObject item = new JSONObject();
			item.put(NAME, attribute.getName());
			// org.json's put with a null value removes the key, so JSONObject.NULL keeps the
			// attribute's value entry.
			item.put(VALUE, attribute.getValue() == null ? JSONObject.NULL : attribute.getValue());
			array.put(item);
		}
		object.put(ATTRIBUTES, array);
		return object;
	}

	@Override
	public String toString() {
		try {
			return toJsonString();
		} catch (JSONException e) {
			// Falls back to Object.toString when the JSON cannot be built.
			return super.toString();
		}
	}
}
