/*
 * Carries a list of ServiceDefinition entries, each a service type with its attributes, built from
 * a caller's list or from a JSON object. The JSON constructor accepts the preferences member
 * either as a single object or as an array of objects and turns each into a ServiceDefinition.
 * toJsonObject writes the list through writeList and toJsonString through jsonCollectionStr.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to save user preferences.
 * The preferences are organized into services, each one
 * expressed as potentially several attributes.
 */
class SavePreferencesRequest extends BaseJsonObject implements Jsonable {

    private final List<ServiceDefinition> preferences = new ArrayList<ServiceDefinition>();

    /**
     * The caller's list is copied; passing null throws NullPointerException from addAll.
     */
    SavePreferencesRequest(List<ServiceDefinition> preferences) {
        this.preferences.addAll(preferences);
    }

    SavePreferencesRequest(JSONObject json) throws JSONException {
        // A null value leaves the list empty. Anything other than a JSONObject is cast to
        // JSONArray, so a string or number under preferences throws ClassCastException, and an
        // array element that is not an object makes getJSONObject throw JSONException.
        Object object = getObjectValue(json, "preferences");
        if ( object != null ) {
            if (object instanceof JSONObject) {
                JSONObject obj = (JSONObject)object;
                ServiceDefinition tmp = new ServiceDefinition(obj);
                preferences.add(tmp);
            } else {
                JSONArray array = (JSONArray)object;
                for (int i=0; i<array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ServiceDefinition tmp = new ServiceDefinition(obj);
                    preferences.add(tmp);
                }
            }
        }
    }

    List<ServiceDefinition> getPreferences() { return(Collections.unmodifiableList(preferences)); }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        writeList(json,"preferences",preferences);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // An empty list produces just {}.
        if ( !preferences.isEmpty() ) {
            sb.append("\"preferences\":");
            sb.append(jsonCollectionStr(preferences,true));
        }
        sb.append("}");

        return(sb.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SavePreferencesRequest");
        sb.append("{preferences=").append(preferences);
        sb.append('}');
        return sb.toString();
    }
}
