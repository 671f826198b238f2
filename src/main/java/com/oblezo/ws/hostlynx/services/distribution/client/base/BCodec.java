/*
 * Carries one codec's settings as fields named after short JSON keys. An instance is filled from a
 * JSONObject through the base class's getJsonStringValue and getJsonIntValue helpers, or through
 * setters. It is written out either as a JSONObject with typed values or as hand-built JSON text
 * in which every value is quoted. The configuration field travels under the key "conf" in all
 * three paths.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BCodec
        extends BaseJsonObject
        implements Jsonable, Serializable {

    private String cdc; // codec
    private String pr; // params
    private int pt; // payload type
    private int jbs; // jitter buffer size
    private int ptm; // ptime
    private int ect; // echo cancellation type
    private int ecp; // echo cancellation param
    private int nsp; // noise suppression param
    private int vadp; // vad param
    /**
     * Unlike the other fields, this one's JSON key ("conf") differs from its name.
     */
    private String configuration;

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public BCodec() {
    }

    /**
     * Uses the same keys that toJsonObject writes, so that method's output can be passed back in
     * here to rebuild an equal set of fields.
     */
    public BCodec(JSONObject json) {
        this.cdc = getJsonStringValue(json, "cdc");
        this.pr = getJsonStringValue(json, "pr");
        this.pt = getJsonIntValue(json, "pt");
        this.jbs = getJsonIntValue(json, "jbs");
        this.ptm = getJsonIntValue(json, "ptm");
        this.ect = getJsonIntValue(json, "ect");
        this.ecp = getJsonIntValue(json, "ecp");
        this.nsp = getJsonIntValue(json, "nsp");
        this.vadp = getJsonIntValue(json, "vadp");
        this.configuration = getJsonStringValue(json, "conf");
    }

    public String getCdc() {
        return cdc;
    }

    public void setCdc(String cdc) {
        this.cdc = cdc;
    }

    public int getPt() {
        return pt;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    public String getPr() {
        return pr;
    }

    public void setPr(String pr) {
        this.pr = pr;
    }

    public int getJbs() {
        return jbs;
    }

    public void setJbs(int jbs) {
        this.jbs = jbs;
    }

    public int getPtm() {
        return ptm;
    }

    public void setPtm(int ptm) {
        this.ptm = ptm;
    }

    public int getEct() {
        return ect;
    }

    public void setEct(int ect) {
        this.ect = ect;
    }

    public int getEcp() {
        return ecp;
    }

    public void setEcp(int ecp) {
        this.ecp = ecp;
    }

    public int getNsp() {
        return nsp;
    }

    public void setNsp(int nsp) {
        this.nsp = nsp;
    }

    public int getVadp() {
        return vadp;
    }

    public void setVadp(int vadp) {
        this.vadp = vadp;
    }

    /**
     * Quotes only the two string fields and prints null ones as the text null. Note that conf is
     * printed before vadParam, which is not the field order.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Codec");
        sb.append("{codec='").append(this.cdc).append('\'');
        sb.append(", payloadType=").append(this.pt);
        sb.append(", params='").append(this.pr).append('\'');
        sb.append(", jitterBufferSize=").append(this.jbs);
        sb.append(", ptime=").append(this.ptm);
        sb.append(", echoCancellationType=").append(this.ect);
        sb.append(", echoCancellationParam=").append(this.ecp);
        sb.append(", noiseSupressionParam=").append(this.nsp);
        sb.append(", conf=").append(this.configuration);
        sb.append(", vadParam=").append(this.vadp);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Integer fields go in as JSON numbers. With org.json, putting a null string value removes the
     * key instead of storing JSON null, so an unset cdc, pr or configuration is simply absent from
     * the result.
     */
    public JSONObject toJsonObject()
            throws org.json.JSONException {
        JSONObject json = new JSONObject();

        json.put("cdc", this.cdc);
        json.put("pt", this.pt);
        json.put("jbs", this.jbs);
        json.put("pr", this.pr);
        json.put("ptm", this.ptm);
        json.put("ect", this.ect);
        json.put("ecp", this.ecp);
        json.put("nsp", this.nsp);
        json.put("vadp", this.vadp);
        json.put("conf", this.configuration);

        return json;
    }

    /**
     * Builds the text by hand rather than through JSONObject. Every value is wrapped in quotes,
     * including the ints, so a payload type of 8 becomes "pt":"8". A null string field becomes the
     * quoted text "null" instead of being left out.
     */
    public String toJsonString()
            throws org.json.JSONException {
        StringBuilder buf = new StringBuilder();

        buf.append("{");
        // The key order here is cdc, pt, pr, jbs, ptm, ect, ecp, nsp, conf, vadp, which differs
        // from toJsonObject. Only the last pair has no trailing comma.
        buf.append("\"cdc\":\"").append(this.cdc).append("\",");
        buf.append("\"pt\":\"").append(this.pt).append("\",");
        buf.append("\"pr\":\"").append(this.pr).append("\",");
        buf.append("\"jbs\":\"").append(this.jbs).append("\",");
        buf.append("\"ptm\":\"").append(this.ptm).append("\",");
        buf.append("\"ect\":\"").append(this.ect).append("\",");
        buf.append("\"ecp\":\"").append(this.ecp).append("\",");
        buf.append("\"nsp\":\"").append(this.nsp).append("\",");
        buf.append("\"conf\":\"").append(this.configuration).append("\",");
        buf.append("\"vadp\":\"").append(this.vadp).append("\"");
        buf.append("}");

        String stringToEscape = buf.toString();
        // Replaces each "/" in the whole text with "\/", so a pr of a/b is emitted as a\/b. JSON
        // parsers read that escape back as a plain slash.
        String output = stringToEscape.replace("/", "\\/");

        return output;
    }
}
