package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How each SIP account field is shown in the settings screen.
 */
public class BConfigurationVisibility extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * Each field is null when the server sent no value; this class supplies no default status.
     */
    protected DistributionUserCOS.FieldVisibilityStatus uv;
    protected DistributionUserCOS.FieldVisibilityStatus anv;
    protected DistributionUserCOS.FieldVisibilityStatus apv;
    protected DistributionUserCOS.FieldVisibilityStatus dnv;
    protected DistributionUserCOS.FieldVisibilityStatus ssav;
    protected DistributionUserCOS.FieldVisibilityStatus sspv;
    protected DistributionUserCOS.FieldVisibilityStatus sstv;

    /**
     * Leaves all fields null, so toJsonObject gives {}.
     */
    public BConfigurationVisibility() {
    }

    /**
     * Fields are read in declaration order; the first unlisted name makes valueOf throw
     * IllegalArgumentException and no object is returned.
     */
    public BConfigurationVisibility(JSONObject json) throws JSONException {
        String uvValue = getJsonStringValue(json, "uv");
        // A null or empty value leaves the field null; the same holds for every field below.
        if (uvValue != null && !uvValue.equals("")) {
            this.uv = DistributionUserCOS.FieldVisibilityStatus.valueOf(uvValue);
        }
        String anvValue = getJsonStringValue(json, "anv");
        if (anvValue != null && !anvValue.equals("")) {
            this.anv = DistributionUserCOS.FieldVisibilityStatus.valueOf(anvValue);
        }
        String apvValue = getJsonStringValue(json, "apv");
        if (apvValue != null && !apvValue.equals("")) {
            this.apv = DistributionUserCOS.FieldVisibilityStatus.valueOf(apvValue);
        }
        String dnvValue = getJsonStringValue(json, "dnv");
        if (dnvValue != null && !dnvValue.equals("")) {
            this.dnv = DistributionUserCOS.FieldVisibilityStatus.valueOf(dnvValue);
        }
        String ssavValue = getJsonStringValue(json, "ssav");
        if (ssavValue != null && !ssavValue.equals("")) {
            this.ssav = DistributionUserCOS.FieldVisibilityStatus.valueOf(ssavValue);
        }
        String sspvValue = getJsonStringValue(json, "sspv");
        if (sspvValue != null && !sspvValue.equals("")) {
            this.sspv = DistributionUserCOS.FieldVisibilityStatus.valueOf(sspvValue);
        }
        String sstvValue = getJsonStringValue(json, "sstv");
        if (sstvValue != null && !sstvValue.equals("")) {
            this.sstv = DistributionUserCOS.FieldVisibilityStatus.valueOf(sstvValue);
        }
    }

    public DistributionUserCOS.FieldVisibilityStatus getUv() {
        return uv;
    }

    public void setUv(DistributionUserCOS.FieldVisibilityStatus uv) {
        this.uv = uv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getAnv() {
        return anv;
    }

    public void setAnv(DistributionUserCOS.FieldVisibilityStatus anv) {
        this.anv = anv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getApv() {
        return apv;
    }

    public void setApv(DistributionUserCOS.FieldVisibilityStatus apv) {
        this.apv = apv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getDnv() {
        return dnv;
    }

    public void setDnv(DistributionUserCOS.FieldVisibilityStatus dnv) {
        this.dnv = dnv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSsav() {
        return ssav;
    }

    public void setSsav(DistributionUserCOS.FieldVisibilityStatus ssav) {
        this.ssav = ssav;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSspv() {
        return sspv;
    }

    public void setSspv(DistributionUserCOS.FieldVisibilityStatus sspv) {
        this.sspv = sspv;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSstv() {
        return sstv;
    }

    public void setSstv(DistributionUserCOS.FieldVisibilityStatus sstv) {
        this.sstv = sstv;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Null fields are left out rather than written as null.
        JSONObject json = new JSONObject();
        if (uv != null) {
            // Written by constant name, the form the JSON constructor reads back with valueOf.
            json.put("uv", uv.name());
        }
        if (anv != null) {
            json.put("anv", anv.name());
        }
        if (apv != null) {
            json.put("apv", apv.name());
        }
        if (dnv != null) {
            json.put("dnv", dnv.name());
        }
        if (ssav != null) {
            json.put("ssav", ssav.name());
        }
        if (sspv != null) {
            json.put("sspv", sspv.name());
        }
        if (sstv != null) {
            json.put("sstv", sstv.name());
        }
        return json;
    }

    @Override
    public String toString() {
        return "BConfigurationVisibility{" + "uv=" + uv + ", " + "anv=" + anv + ", " + "apv=" + apv + ", " + "dnv=" + dnv + ", " + "ssav=" + ssav + ", " + "sspv=" + sspv + ", " + "sstv=" + sstv + '}';
    }
}
