package com.oblezo.ws.hostlynx.services.integration.client.v2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a call info request. A null object or a missing key leaves the field null.
 */
public class CallInfoResultWrapper {

    private String at; // authorization token

    public CallInfoResultWrapper(JSONObject json) throws JSONException {
        if (json != null && json.has("at")) {
            this.at = json.getString("at");
        }
    }

    public String getAuthorizationToken() {
        return at;
    }
}
