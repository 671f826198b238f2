package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a keep-alive: tokens, result, failure reason and the server's messages to the client.
 */
public class BKeepAliveResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    protected String at;
    protected String st;
    protected boolean or;
    protected OperationFailureReasons fr;
    protected List<BClientMessage> msg;

    public BKeepAliveResultWrapper() {
    }

    public BKeepAliveResultWrapper(JSONObject json) throws JSONException {
        this.at = getJsonStringValue(json, "at");
        this.st = getJsonStringValue(json, "st");
        this.or = getJsonBooleanValue(json, "or");
        String frValue = getJsonStringValue(json, "fr");
        // An empty or null fr leaves fr null. Any other name that is not an
        // OperationFailureReasons constant makes valueOf throw IllegalArgumentException, and the
        // whole reply fails to parse.
        if (frValue != null && !frValue.equals("")) {
            this.fr = OperationFailureReasons.valueOf(frValue);
        }
        // msg stays null, not empty, when the array is absent. toJsonObject keeps the difference
        // by leaving out null and writing [] for an empty list.
        JSONArray msgArray = getJsonArrayValue(json, "msg");
        if (msgArray != null) {
            this.msg = new ArrayList<BClientMessage>();
            for (int i = 0; i < msgArray.length(); i++) {
                // Each element must be a JSON object, or getJSONObject throws JSONException.
                this.msg.add(new BClientMessage(msgArray.getJSONObject(i)));
            }
        }
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public List<BClientMessage> getMsg() {
        return msg;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (at != null) {
            json.put("at", at);
        }
        if (st != null) {
            json.put("st", st);
        }
        // or is always written, as false when never set.
        json.put("or", or);
        if (fr != null) {
            json.put("fr", fr.name());
        }
        if (msg != null) {
            JSONArray array = new JSONArray();
            for (BClientMessage item : msg) {
                array.put(item.toJsonObject());
            }
            json.put("msg", array);
        }
        return json;
    }

    @Override
    public String toString() {
        return "BKeepAliveResultWrapper{" + "at=" + at + ", " + "st=" + st + ", " + "or=" + or + ", " + "fr=" + fr + ", " + "msg=" + msg + '}';
    }
}
