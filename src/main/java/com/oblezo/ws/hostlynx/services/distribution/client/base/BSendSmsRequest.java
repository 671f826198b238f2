package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a send-SMS request: the request parameters (rp), the message text (m) and the
 * destination number (t).
 */
public class BSendSmsRequest extends BaseJsonObject implements Jsonable, Serializable {

    private BMobileDeviceRequestParams rp;
    private String m;
    private String t;

    public void setRequestParameters(BMobileDeviceRequestParams requestParameters) {
        this.rp = requestParameters;
    }

    public void setMessage(String message) {
        this.m = message;
    }

    public void setTo(String to) {
        this.t = to;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (rp != null) {
            json.put("rp", rp.toJsonObject());
        }
        // m and t are put without null checks. org.json drops a key whose value is null, so an
        // unset message or destination is absent from the body.
        json.put("m", m);
        json.put("t", t);
        return json;
    }

    @Override
    public String toString() {
        return "SendSmsRequest{rp=" + rp + ", m='" + m + "', t='" + t + "'}";
    }
}
