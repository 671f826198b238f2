package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of most distribution requests: the user's unique identifier (uid), the server's
 * authorization token (at), the client token computed from it (ct), the mobile network (mcc,
 * mnc), the GPS position (gpsn, gpst) and the device (mdi).
 */
public class BMobileDeviceRequestParams extends BaseJsonObject implements Jsonable, Serializable {

    protected String uid;
    protected String at;
    protected String ct;
    protected String mcc;
    protected String mnc;
    protected float gpsn;
    protected float gpst;
    protected MobileDeviceInfo mdi;

    public BMobileDeviceRequestParams() {
    }

    public BMobileDeviceRequestParams(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public void setCt(String ct) {
        this.ct = ct;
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

    public void setGpsn(float gpsn) {
        this.gpsn = gpsn;
    }

    public void setGpst(float gpst) {
        this.gpst = gpst;
    }

    public MobileDeviceInfo getMdi() {
        return mdi;
    }

    public void setMdi(MobileDeviceInfo mdi) {
        this.mdi = mdi;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Unlike the reply classes, these fields are put without null checks. org.json's put with
        // a null value removes the key, so null fields are simply absent.
        json.put("uid", uid);
        json.put("at", at);
        json.put("ct", ct);
        json.put("mcc", mcc);
        json.put("mnc", mnc);
        // The float is widened to double, so 0.1f is sent as 0.10000000149011612. NaN or infinite
        // values make put throw JSONException. Unset positions are sent as 0.0.
        json.put("gpsn", (double) gpsn);
        json.put("gpst", (double) gpst);
        // mdi is nested as a JSON object and left out when null.
        if (mdi != null) {
            json.put("mdi", mdi.toJsonObject());
        }
        return json;
    }

    @Override
    public String toString() {
        return "MobileDeviceRequestParams{uid='" + uid + "', at='" + at + "', ct='" + ct + "', mcc='" + mcc + "', mnc='" + mnc
                + "', gpsn=" + gpsn + ", gpst=" + gpst + ", mdi=" + mdi + '}';
    }
}
