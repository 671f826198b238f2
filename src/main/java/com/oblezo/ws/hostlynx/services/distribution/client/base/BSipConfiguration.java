package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.mvutil.enums.TransportType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SIP account settings of the combined login: user name, authorization name and password,
 * domain, soft switch address, port and transport, registration expiry (seconds).
 */
public class BSipConfiguration extends BaseJsonObject implements Jsonable, Serializable {

    protected String un;
    protected String an;
    protected String ap;
    protected String dn;
    protected String ssa;
    /**
     * Port and expiry are primitives, so an unset value is 0 and is never absent.
     */
    protected int ssp;
    protected TransportType sst;
    protected int re;

    public BSipConfiguration() {
    }

    /**
     * Reads every field from the reply. A missing or empty "sst" leaves the transport null; any
     * other value must match a TransportType constant name exactly, or Enum.valueOf throws
     * IllegalArgumentException.
     */
    public BSipConfiguration(JSONObject json) throws JSONException {
        this.un = getJsonStringValue(json, "un");
        this.an = getJsonStringValue(json, "an");
        this.ap = getJsonStringValue(json, "ap");
        this.dn = getJsonStringValue(json, "dn");
        this.ssa = getJsonStringValue(json, "ssa");
        this.ssp = getJsonIntValue(json, "ssp");
        String sstValue = getJsonStringValue(json, "sst");
        if (sstValue != null && !sstValue.equals("")) {
            this.sst = TransportType.valueOf(sstValue);
        }
        this.re = getJsonIntValue(json, "re");
    }

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getSsa() {
        return ssa;
    }

    public void setSsa(String ssa) {
        this.ssa = ssa;
    }

    public int getSsp() {
        return ssp;
    }

    public void setSsp(int ssp) {
        this.ssp = ssp;
    }

    public TransportType getSst() {
        return sst;
    }

    public void setSst(TransportType sst) {
        this.sst = sst;
    }

    public int getRe() {
        return re;
    }

    public void setRe(int re) {
        this.re = re;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Null strings and a null transport are left out, but ssp and re are always written, as 0
        // when never set. The transport goes out by constant name, which is the form the JSON
        // constructor reads back.
        JSONObject json = new JSONObject();
        if (un != null) {
            json.put("un", un);
        }
        if (an != null) {
            json.put("an", an);
        }
        if (ap != null) {
            json.put("ap", ap);
        }
        if (dn != null) {
            json.put("dn", dn);
        }
        if (ssa != null) {
            json.put("ssa", ssa);
        }
        json.put("ssp", ssp);
        if (sst != null) {
            json.put("sst", sst.name());
        }
        json.put("re", re);
        return json;
    }

    @Override
    public String toString() {
        return "BSipConfiguration{" + "un=" + un + ", " + "an=" + an + ", " + "ap=" + ap + ", " + "dn=" + dn + ", " + "ssa=" + ssa + ", " + "ssp=" + ssp + ", " + "sst=" + sst + ", " + "re=" + re + '}';
    }
}
