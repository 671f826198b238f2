package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the combined login with user interface requests: the request parameters (mdrp), the
 * user interface request (ui) and the authorization token (at).
 */
public class MobileDeviceRequestParamsWithUiInfo extends BaseJsonObject implements Jsonable, Serializable {

    private BMobileDeviceRequestParams mdrp;
    private BUiInfo ui;
    private String at;

    public void setMdrp(BMobileDeviceRequestParams mdrp) {
        this.mdrp = mdrp;
    }

    public void setUi(BUiInfo ui) {
        this.ui = ui;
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
        // This put has no null check: org.json's put removes the key for a null value, so "at" is
        // left out when no token is set.
        json.put("at", at);
        // The request parameters and the user interface request are nested as objects, and each is
        // left out when null.
        if (mdrp != null) {
            json.put("mdrp", mdrp.toJsonObject());
        }
        if (ui != null) {
            json.put("ui", ui.toJsonObject());
        }
        return json;
    }

    @Override
    public String toString() {
        return "MobileDeviceRequestParamsWithUiInfo{mdrp=" + mdrp + ", ui=" + ui + ", at='" + at + "'}";
    }
}
