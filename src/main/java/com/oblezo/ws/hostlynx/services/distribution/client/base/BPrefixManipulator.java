package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialling prefix rule: numbers starting with op get ap instead; noctr is the number of
 * characters to remove.
 */
public class BPrefixManipulator extends BaseJsonObject implements Jsonable, Serializable {

    protected String op;
    protected String ap;
    protected int noctr;

    /**
     * The object is built only from JSON. op and noctr have no setters, while ap can be replaced
     * after parsing.
     */
    public BPrefixManipulator(JSONObject json) throws JSONException {
        this.op = getJsonStringValue(json, "op");
        this.ap = getJsonStringValue(json, "ap");
        this.noctr = getJsonIntValue(json, "noctr");
    }

    public String getOp() {
        return op;
    }

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public int getNoctr() {
        return noctr;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (op != null) {
            json.put("op", op);
        }
        if (ap != null) {
            json.put("ap", ap);
        }
        // noctr is always written as a number, even when op or ap is absent.
        json.put("noctr", noctr);
        return json;
    }

    @Override
    public String toString() {
        return "BPrefixManipulator{" + "op=" + op + ", " + "ap=" + ap + ", " + "noctr=" + noctr + '}';
    }
}
