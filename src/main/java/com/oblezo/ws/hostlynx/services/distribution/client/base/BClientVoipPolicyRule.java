package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether VoIP may be used over Wi-Fi and over mobile data (0 blocked, else allowed) on one mobile
 * network (MCC/MNC, "*" for any).
 */
public class BClientVoipPolicyRule extends BaseJsonObject implements Jsonable, Serializable {

    protected String mcc;
    protected String mnc;
    /**
     * 0 means blocked and any other value allowed, so test against 0, not against 1.
     */
    protected int wifi;
    protected int mobileData;

    public BClientVoipPolicyRule(JSONObject json) throws JSONException {
        // MCC and MNC stay strings so that leading zeros, as in MNC "01", and "*" survive.
        this.mcc = getJsonStringValue(json, "mcc");
        this.mnc = getJsonStringValue(json, "mnc");
        this.wifi = getJsonIntValue(json, "wifi");
        this.mobileData = getJsonIntValue(json, "mobileData");
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public int getWifi() {
        return wifi;
    }

    public int getMobileData() {
        return mobileData;
    }

    public BClientVoipPolicyRule(String mcc, String mnc, int wifi, int mobileData) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.wifi = wifi;
        this.mobileData = mobileData;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (mcc != null) {
            json.put("mcc", mcc);
        }
        if (mnc != null) {
            json.put("mnc", mnc);
        }
        // Both flags are always written; mcc and mnc are left out when null.
        json.put("wifi", wifi);
        json.put("mobileData", mobileData);
        return json;
    }

    @Override
    public String toString() {
        return "BClientVoipPolicyRule{" + "mcc=" + mcc + ", " + "mnc=" + mnc + ", " + "wifi=" + wifi + ", " + "mobileData=" + mobileData + '}';
    }
}
