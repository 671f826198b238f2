package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call the server recorded for the user: call id, caller, time (ms since the epoch, GMT) and
 * the call id it replaces.
 */
public class CallInfoDetails extends BaseJsonObject implements Jsonable, Serializable {

    protected String cid;
    protected String c;
    protected long gt;
    protected String r;

    public CallInfoDetails(JSONObject json) throws JSONException {
        this.cid = getJsonStringValue(json, "cid");
        this.c = getJsonStringValue(json, "c");
        // gt is a primitive long, so it is never absent here. toJsonObject always writes it, while
        // null strings are left out.
        this.gt = getJsonLongValue(json, "gt");
        this.r = getJsonStringValue(json, "r");
    }

    public String getCallId() {
        return cid;
    }

    public void setCallId(String cid) {
        this.cid = cid;
    }

    public String getCaller() {
        return c;
    }

    public void setCaller(String c) {
        this.c = c;
    }

    public long getGmtTime() {
        return gt;
    }

    public void setGmtTime(long gt) {
        this.gt = gt;
    }

    public String getReplaces() {
        return r;
    }

    public void setReplaces(String r) {
        this.r = r;
    }

    /**
     * Writes the same keys the constructor reads, so a parsed object can be turned back into
     * equivalent JSON.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (cid != null) {
            json.put("cid", cid);
        }
        if (c != null) {
            json.put("c", c);
        }
        json.put("gt", gt);
        if (r != null) {
            json.put("r", r);
        }
        return json;
    }

    @Override
    public String toString() {
        return "CallInfoDetails{" + "cid=" + cid + ", " + "c=" + c + ", " + "gt=" + gt + ", " + "r=" + r + '}';
    }
}
