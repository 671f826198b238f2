package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to validating a portal access token: tokens, result, failure reason, the user's mobile
 * numbers and the portal's error code (gec, -1 when none).
 */
public class ValidateUserResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    protected String at;
    protected String st;
    protected boolean or;
    protected OperationFailureReasons fr;
    protected List<String> mn;
    protected int gec;

    public ValidateUserResultWrapper(JSONObject json) throws JSONException {
        this.at = getJsonStringValue(json, "at");
        this.st = getJsonStringValue(json, "st");
        this.or = getJsonBooleanValue(json, "or");
        // An absent or empty fr leaves the failure reason null. Any other value must match an
        // OperationFailureReasons constant name exactly, or valueOf throws
        // IllegalArgumentException and the whole reply fails to parse.
        String frValue = getJsonStringValue(json, "fr");
        if (frValue != null && !frValue.equals("")) {
            this.fr = OperationFailureReasons.valueOf(frValue);
        }
        // Without an mn array the list stays null, not empty, and toJsonObject then leaves the key
        // out.
        JSONArray mnArray = getJsonArrayValue(json, "mn");
        if (mnArray != null) {
            this.mn = new ArrayList<String>();
            for (int i = 0; i < mnArray.length(); i++) {
                this.mn.add(mnArray.getString(i));
            }
        }
        // or and gec are primitives, so they always have a value and toJsonObject always writes
        // them.
        this.gec = getJsonIntValue(json, "gec");
    }

    public String getAuthorizationToken() {
        return at;
    }

    public void setAuthorizationToken(String at) {
        this.at = at;
    }

    /**
     * st has no getter; it is read back only through toJsonObject and toString.
     */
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

    /**
     * Returns the stored list itself, so changes made through it change this reply.
     */
    public List<String> getMobileNumbers() {
        return mn;
    }

    public int getGec() {
        return gec;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Null strings are left out rather than written as JSON null, so the output holds only
        // keys that had values.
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
        if (mn != null) {
            JSONArray array = new JSONArray();
            for (String item : mn) {
                array.put(item);
            }
            json.put("mn", array);
        }
        json.put("gec", gec);
        return json;
    }

    @Override
    public String toString() {
        return "ValidateUserResultWrapper{" + "at=" + at + ", " + "st=" + st + ", " + "or=" + or + ", " + "fr=" + fr + ", " + "mn=" + mn + ", " + "gec=" + gec + '}';
    }
}
