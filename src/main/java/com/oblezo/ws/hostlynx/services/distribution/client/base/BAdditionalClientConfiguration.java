package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Additional configuration of the combined login: SIP account, field visibility, VoIP policy
 * rules, the current mobile operator and the service provider name.
 */
public class BAdditionalClientConfiguration extends BaseJsonObject implements Jsonable, Serializable {

    protected BSipConfiguration sc;
    protected BConfigurationVisibility fv;
    protected List<BClientVoipPolicyRule> vpr;
    protected BMobileOperator cnmo;
    protected String spn;

    public BAdditionalClientConfiguration() {
    }

    /**
     * Each nested part is built only when its key yields a non-null value; an exception from any
     * nested constructor aborts the whole parse.
     */
    public BAdditionalClientConfiguration(JSONObject json) throws JSONException {
        JSONObject scJson = getJsonObjectValue(json, "sc");
        if (scJson != null) {
            this.sc = new BSipConfiguration(scJson);
        }
        JSONObject fvJson = getJsonObjectValue(json, "fv");
        if (fvJson != null) {
            this.fv = new BConfigurationVisibility(fvJson);
        }
        JSONArray vprArray = getJsonArrayValue(json, "vpr");
        if (vprArray != null) {
            // A null "vpr" array leaves the list null, while an empty array gives an empty list;
            // callers must tell them apart.
            this.vpr = new ArrayList<BClientVoipPolicyRule>();
            for (int i = 0; i < vprArray.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, failing the
                // whole configuration.
                this.vpr.add(new BClientVoipPolicyRule(vprArray.getJSONObject(i)));
            }
        }
        JSONObject cnmoJson = getJsonObjectValue(json, "cnmo");
        if (cnmoJson != null) {
            this.cnmo = new BMobileOperator(cnmoJson);
        }
        this.spn = getJsonStringValue(json, "spn");
    }

    public BSipConfiguration getSc() {
        return sc;
    }

    public void setSc(BSipConfiguration sc) {
        this.sc = sc;
    }

    public BConfigurationVisibility getFv() {
        return fv;
    }

    public void setFv(BConfigurationVisibility fv) {
        this.fv = fv;
    }

    /**
     * Returns the stored list itself; changes made through it change this object.
     */
    public List<BClientVoipPolicyRule> getVpr() {
        return vpr;
    }

    public void setVpr(List<BClientVoipPolicyRule> vpr) {
        this.vpr = vpr;
    }

    public BMobileOperator getCnmo() {
        return cnmo;
    }

    public String getSpn() {
        return spn;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (sc != null) {
            json.put("sc", sc.toJsonObject());
        }
        if (fv != null) {
            json.put("fv", fv.toJsonObject());
        }
        // A null list is left out; an empty one is written as [].
        if (vpr != null) {
            JSONArray array = new JSONArray();
            for (BClientVoipPolicyRule item : vpr) {
                array.put(item.toJsonObject());
            }
            json.put("vpr", array);
        }
        if (cnmo != null) {
            json.put("cnmo", cnmo.toJsonObject());
        }
        if (spn != null) {
            json.put("spn", spn);
        }
        return json;
    }

    @Override
    public String toString() {
        return "BAdditionalClientConfiguration{" + "sc=" + sc + ", " + "fv=" + fv + ", " + "vpr=" + vpr + ", " + "cnmo=" + cnmo + ", " + "spn=" + spn + '}';
    }
}
