package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A short number and the full number it dials.
 */
public class BShortNumber extends BaseJsonObject implements Jsonable, Serializable {

    protected String sn;
    protected String fn;

    public BShortNumber() {
    }

    public BShortNumber(JSONObject json) throws JSONException {
        this.sn = getJsonStringValue(json, "sn");
        this.fn = getJsonStringValue(json, "fn");
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getFn() {
        return fn;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }

    /**
     * Two entries are equal when both sn and fn match, nulls included. The configuration keeps
     * them in a HashSet, so exact duplicates collapse to one.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BShortNumber)) {
            return false;
        }
        BShortNumber other = (BShortNumber) o;
        return (sn == null ? other.sn == null : sn.equals(other.sn)) && (fn == null ? other.fn == null : fn.equals(other.fn));
    }

    @Override
    public int hashCode() {
        // This agrees with equals. For example, sn "1" (hash 49) and a null fn give 49 * 31 + 0 =
        // 1519.
        return (sn == null ? 0 : sn.hashCode()) * 31 + (fn == null ? 0 : fn.hashCode());
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (sn != null) {
            json.put("sn", sn);
        }
        if (fn != null) {
            json.put("fn", fn);
        }
        return json;
    }

    @Override
    public String toString() {
        return "BShortNumber{" + "sn=" + sn + ", " + "fn=" + fn + '}';
    }
}
