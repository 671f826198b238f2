package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A domain the user may log in to, with its country.
 */
public class IntegrationDomain extends BaseJsonObject implements Jsonable, Serializable {

    protected String dn;
    protected String cc;
    protected String cn;

    /**
     * Only dn has a setter; cc and cn keep their parsed values.
     */
    public IntegrationDomain(JSONObject json) throws JSONException {
        this.dn = getJsonStringValue(json, "dn");
        this.cc = getJsonStringValue(json, "cc");
        this.cn = getJsonStringValue(json, "cn");
    }

    public String getDomainName() {
        return dn;
    }

    public void setDomainName(String dn) {
        this.dn = dn;
    }

    public String getCountryCode() {
        return cc;
    }

    public String getCountryName() {
        return cn;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Null fields are left out, so the output holds only the keys that had values.
        JSONObject json = new JSONObject();
        if (dn != null) {
            json.put("dn", dn);
        }
        if (cc != null) {
            json.put("cc", cc);
        }
        if (cn != null) {
            json.put("cn", cn);
        }
        return json;
    }

    @Override
    public String toString() {
        return "IntegrationDomain{" + "dn=" + dn + ", " + "cc=" + cc + ", " + "cn=" + cn + '}';
    }
}
