package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a call info request: the authorization token, the failure reason and the calls the
 * server recorded for the user. A null object or a missing key leaves the field null.
 */
public class CallInfoResultWrapper {

    private String at; // authorization token
    private OperationFailureReasons fr; // failure reason
    private List<CallInfoDetails> ci; // call info

    /**
     * This reply reads the JSONObject directly instead of through BaseJsonObject. A null json
     * leaves every field null instead of throwing.
     */
    public CallInfoResultWrapper(JSONObject json) throws JSONException {
        if (json != null && json.has("at")) {
            this.at = json.getString("at");
        }
        // An empty fr counts as absent. Any other value must name an OperationFailureReasons
        // constant, or valueOf throws IllegalArgumentException.
        if (json != null && json.has("fr") && !json.getString("fr").equals("")) {
            this.fr = OperationFailureReasons.valueOf(json.getString("fr"));
        }
        if (json != null && json.has("ci")) {
            // A ci that is present but not an array, or an element that is not an object, makes
            // the constructor throw JSONException.
            JSONArray array = json.getJSONArray("ci");
            this.ci = new ArrayList<CallInfoDetails>();
            for (int i = 0; i < array.length(); i++) {
                this.ci.add(new CallInfoDetails(array.getJSONObject(i)));
            }
        }
    }

    public String getAuthorizationToken() {
        return at;
    }

    public OperationFailureReasons getFailureReason() {
        return fr;
    }

    public List<CallInfoDetails> getCallInfo() {
        return ci;
    }

    @Override
    public String toString() {
        return "CallInfoResultWrapper{at='" + at + "', fr=" + fr + ", ci=" + ci + '}';
    }
}
