package com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the token service: the authorization token (at) to sign the next request with and the
 * authorization field (af) the client token is computed from (0 UUID, 1 IMSI, 2 IMEI, 3 OS identifier).
 */
public class BTokenResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    protected String at;
    protected String st;
    protected boolean or;
    protected OperationFailureReasons fr;
    /**
     * af has a getter but no setter, so outside this package and its subclasses it only comes from
     * a parsed reply.
     */
    protected int af;

    public BTokenResultWrapper() {
    }

    /**
     * A missing or empty "fr" leaves the failure reason null; any other value must be an
     * OperationFailureReasons constant name, or valueOf throws IllegalArgumentException.
     */
    public BTokenResultWrapper(JSONObject json) throws JSONException {
        this.at = getJsonStringValue(json, "at");
        this.st = getJsonStringValue(json, "st");
        this.or = getJsonBooleanValue(json, "or");
        String frValue = getJsonStringValue(json, "fr");
        if (frValue != null && !frValue.equals("")) {
            this.fr = OperationFailureReasons.valueOf(frValue);
        }
        this.af = getJsonIntValue(json, "af");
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

    public int getAf() {
        return af;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // "or" and "af" are always written, with "af" as 0 when never set; at, st and fr are
        // written only when not null.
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
        json.put("af", af);
        return json;
    }

    @Override
    public String toString() {
        return "BTokenResultWrapper{" + "at=" + at + ", " + "st=" + st + ", " + "or=" + or + ", " + "fr=" + fr + ", " + "af=" + af + '}';
    }
}
