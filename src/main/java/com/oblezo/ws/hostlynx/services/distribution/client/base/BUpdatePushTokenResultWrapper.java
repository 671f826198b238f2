package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a push token update.
 */
public class BUpdatePushTokenResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    protected String at;
    protected String st;
    protected boolean or;
    protected OperationFailureReasons fr;

    /**
     * This is the only constructor, so instances and subclasses always come from a parsed reply. A
     * missing or empty "fr" leaves the failure reason null; another value must name an
     * OperationFailureReasons constant, or valueOf throws IllegalArgumentException.
     */
    public BUpdatePushTokenResultWrapper(JSONObject json) throws JSONException {
        this.at = getJsonStringValue(json, "at");
        this.st = getJsonStringValue(json, "st");
        this.or = getJsonBooleanValue(json, "or");
        String frValue = getJsonStringValue(json, "fr");
        if (frValue != null && !frValue.equals("")) {
            this.fr = OperationFailureReasons.valueOf(frValue);
        }
    }

    public String getAuthorizationToken() {
        return at;
    }

    public void setAuthorizationToken(String at) {
        this.at = at;
    }

    public void setServerToken(String st) {
        this.st = st;
    }

    public boolean isOperationResult() {
        return or;
    }

    public void setOperationResult(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFailureReason() {
        return fr;
    }

    public void setFailureReason(OperationFailureReasons fr) {
        this.fr = fr;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Mirrors the constructor: "or" is always written, at, st and fr only when not null, fr as
        // its constant name.
        JSONObject json = new JSONObject();
        if (at != null) {
            json.put("at", at);
        }
        if (st != null) {
            json.put("st", st);
        }
        json.put("or", or);
        if (fr != null) {
            json.put("fr", fr.name());
        }
        return json;
    }

    @Override
    public String toString() {
        return "BUpdatePushTokenResultWrapper{" + "at=" + at + ", " + "st=" + st + ", " + "or=" + or + ", " + "fr=" + fr + '}';
    }
}
