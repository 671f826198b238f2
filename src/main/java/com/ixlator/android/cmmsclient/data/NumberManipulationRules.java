/*
 * Holds three values, a regular-expression string, a count of characters to remove and a prefix
 * string, built either directly or from a JSON object, and exposes them through getters. It also
 * implements Serializable, so instances can go through Java object serialization; the fields are
 * two Strings and an int.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Number manipulation rules.
 */
public class NumberManipulationRules extends BaseJsonObject implements Jsonable, Serializable {

    private String regularExpression;
    private int    charactersToRemove;
    private String prefixToAdd;

    public NumberManipulationRules(String regularExpression, int charactersToRemove, String prefixToAdd) {
        this.regularExpression = regularExpression;
        this.charactersToRemove = charactersToRemove;
        this.prefixToAdd = prefixToAdd;
    }

    /**
     * Unlike the other JSON constructors in these files, this one declares no JSONException;
     * values come from the inherited getJson*Value helpers.
     */
    public NumberManipulationRules(JSONObject json) {
        this.regularExpression = getJsonStringValue(json, "regularExpression");
        this.charactersToRemove = getJsonIntValue(json, "charactersToRemove");
        this.prefixToAdd = getJsonStringValue(json, "prefixToAdd");
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }

    public String getRegularExpression() {
        return regularExpression;
    }

    public int getCharactersToRemove() {
        return charactersToRemove;
    }

    public String getPrefixToAdd() {
        return prefixToAdd;
    }

    @Override
    public String toString() {
        // Values print without quotes, so an empty prefix shows nothing after "=" and a null one
        // shows null.
        StringBuilder sb = new StringBuilder();
        sb.append("NumberManipulationRules");
        sb.append("{regularExpression=").append(regularExpression);
        sb.append(", charactersToRemove=").append(charactersToRemove);
        sb.append(", prefixToAdd=").append(prefixToAdd);
        sb.append('}');
        return sb.toString();
    }
}
