package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dynamic attribute of the combined login: type (the key) and value.
 */
public class BClientAttribute extends BaseJsonObject implements Jsonable, Serializable {

    protected String type;
    protected String value;

    public BClientAttribute(JSONObject json) throws JSONException {
        this.type = getJsonStringValue(json, "t");
        this.value = getJsonStringValue(json, "v");
    }

    public String getType() {
        return type;
    }

    /**
     * Changing the type of an attribute held in a hash set changes its hash, so the set no longer
     * finds it.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public BClientAttribute(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Attributes are equal when their types are, so a set holds one value per type.
     */
    @Override
    public boolean equals(Object o) {
        // value is ignored, so HashSet.add with a second value for the same type keeps the first;
        // remove the old one to replace it.
        return o instanceof BClientAttribute && type != null && type.equals(((BClientAttribute) o).type);
    }

    @Override
    public int hashCode() {
        return type == null ? 0 : type.hashCode();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (type != null) {
            json.put("t", type);
        }
        if (value != null) {
            json.put("v", value);
        }
        return json;
    }

    @Override
    public String toString() {
        return "BClientAttribute{" + "type=" + type + ", " + "value=" + value + '}';
    }
}
