package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message the server sends with a keep-alive reply.
 */
public class BClientMessage extends BaseJsonObject implements Jsonable, Serializable {

    protected BClientMessage.ClientMessageTypes mt;

    public BClientMessage(JSONObject json) throws JSONException {
        String mtValue = getJsonStringValue(json, "mt");
        // An empty "mt" leaves the type null; an unlisted name makes valueOf throw
        // IllegalArgumentException from this constructor.
        if (mtValue != null && !mtValue.equals("")) {
            this.mt = BClientMessage.ClientMessageTypes.valueOf(mtValue);
        }
    }

    public BClientMessage.ClientMessageTypes getMessageType() {
        return mt;
    }

    /**
     * Constant names are the wire values, so renaming one breaks parsing.
     */
    public enum ClientMessageTypes {
        RELOAD_CONFIGURATION,
        SIGN_OFF,
        RESET_AND_LOGIN
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (mt != null) {
            json.put("mt", mt.name());
        }
        return json;
    }

    @Override
    public String toString() {
        return "BClientMessage{" + "mt=" + mt + '}';
    }
}
