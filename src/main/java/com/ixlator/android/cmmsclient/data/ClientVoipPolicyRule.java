/*
 * A mutable, serializable per-network VoIP policy rule, keyed by mobile country and network code,
 * with separate integer policy values for WiFi and mobile data. It is built from explicit values
 * or parsed from a JSONObject using the keys mcc, mnc, wifi and mobileData. It can then be
 * adjusted through setters. What each integer policy value means is not defined here.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains VoIP policy rule data
 * Cmms can apply different policies per network
 * */

public class ClientVoipPolicyRule extends BaseJsonObject implements Jsonable, Serializable {
    /**
     * Mobile Country Code
     */
    private String mcc;
    /**
     * Mobile Network Code
     */
    private String mnc;
    /**
     * Policy value for VoIP over WiFi
     */
    private int wifi;
    /**
     * Policy value for VoIP over mobile data
     */
    private int mobileData;

    public ClientVoipPolicyRule(String mcc, String mnc, int wifi, int mobileData) {

        this.mcc = mcc;
        this.mnc = mnc;
        this.wifi = wifi;
        this.mobileData = mobileData;
    }

    /**
     * Reads the same four keys through the inherited helpers. Unlike the instruction parser, it
     * declares no JSONException.
     */
    public ClientVoipPolicyRule(JSONObject jsonObject) {
        this.mcc = getJsonStringValue(jsonObject, "mcc");
        this.mnc = getJsonStringValue(jsonObject, "mnc");
        this.wifi = getJsonIntValue(jsonObject, "wifi");
        this.mobileData = getJsonIntValue(jsonObject, "mobileData");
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

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public int getMobileData() {
        return mobileData;
    }

    public void setMobileData(int mobileData) {
        this.mobileData = mobileData;
    }

    /**
     * Debug text only: mcc and mnc are single-quoted without escaping.
     */
    @Override
    public String toString() {
        return "ClientVoipPolicyRule{" +
                "mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", wifi=" + wifi +
                ", mobileData=" + mobileData +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }
}
