package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device part of every request: application version (major, minor, patch, branch),
 * platform, IMSI, IMEI, device uuid, MSISDN, device name and OS version.
 */
public class MobileDeviceInfo extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * The three version parts are primitives, so an unset part is 0 and is still sent. For
     * example, calling only setVmj(5) sends vmj 5, vmn 0 and vpt 0.
     */
    protected int vmj;
    protected int vmn;
    protected int vpt;
    protected String vbr;
    protected String pi;
    protected String imsi;
    protected String imei;
    protected String uuid;
    protected String msisdn;
    protected String di;
    protected String oi;

    /**
     * This object is only sent: there is no JSON constructor, so it is filled through setters.
     */
    public MobileDeviceInfo() {
    }

    public void setVmj(int vmj) {
        this.vmj = vmj;
    }

    public void setVmn(int vmn) {
        this.vmn = vmn;
    }

    public void setVpt(int vpt) {
        this.vpt = vpt;
    }

    public void setVbr(String vbr) {
        this.vbr = vbr;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setDi(String di) {
        this.di = di;
    }

    public String getOi() {
        return oi;
    }

    public void setOi(String oi) {
        this.oi = oi;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // The version numbers are always written. Every string field is written only when not
        // null, so an unset identifier such as the IMSI is left out rather than sent as null.
        JSONObject json = new JSONObject();
        json.put("vmj", vmj);
        json.put("vmn", vmn);
        json.put("vpt", vpt);
        if (vbr != null) {
            json.put("vbr", vbr);
        }
        if (pi != null) {
            json.put("pi", pi);
        }
        if (imsi != null) {
            json.put("imsi", imsi);
        }
        if (imei != null) {
            json.put("imei", imei);
        }
        if (uuid != null) {
            json.put("uuid", uuid);
        }
        if (msisdn != null) {
            json.put("msisdn", msisdn);
        }
        if (di != null) {
            json.put("di", di);
        }
        if (oi != null) {
            json.put("oi", oi);
        }
        return json;
    }

    @Override
    public String toString() {
        return "MobileDeviceInfo{" + "vmj=" + vmj + ", " + "vmn=" + vmn + ", " + "vpt=" + vpt + ", " + "vbr=" + vbr + ", " + "pi=" + pi + ", " + "imsi=" + imsi + ", " + "imei=" + imei + ", " + "uuid=" + uuid + ", " + "msisdn=" + msisdn + ", " + "di=" + di + ", " + "oi=" + oi + '}';
    }
}
