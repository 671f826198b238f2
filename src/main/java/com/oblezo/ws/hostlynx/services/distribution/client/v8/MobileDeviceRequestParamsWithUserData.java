/*
 * Bundles a BMobileDeviceRequestParams, a UserData and the string at into one JSON request body
 * under the keys "at", "mdrp" and "ud". It builds this either as an org.json object or as
 * hand-built text, and both forms nest the parts through their own toJsonString.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;
import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileDeviceRequestParamsWithUserData extends BaseJsonObject
        implements Jsonable, Serializable {

    private BMobileDeviceRequestParams mdrp;

    private UserData ud;

    private String at;

    public BMobileDeviceRequestParams getMdrp() {
        return mdrp;
    }

    public void setMdrp(BMobileDeviceRequestParams mdrp) {
        this.mdrp = mdrp;
    }

    public UserData getUd() {
        return ud;
    }

    public void setUd(UserData ud) {
        this.ud = ud;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value leaves the key out, so a null at, mdrp or ud is simply
        // absent from this object.
        json.put("at", at);
        // Converts the nested objects to JSON from their toJsonString form, as in toJsonString.
        json.put("mdrp", mdrp == null ? null : new JSONObject(mdrp.toJsonString()));
        json.put("ud", ud == null ? null : new JSONObject(ud.toJsonString()));
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"at\":\"").append(at).append("\",");
        // Unlike toJsonObject, this calls mdrp and ud directly, so both must be set. The value of
        // at is quoted as it is, so a null at becomes the text "null".
        sb.append("\"mdrp\":").append(mdrp.toJsonString()).append(",");
        sb.append("\"ud\":").append(ud.toJsonString()).append("");
        sb.append("}");
        return sb.toString();
    }

}
