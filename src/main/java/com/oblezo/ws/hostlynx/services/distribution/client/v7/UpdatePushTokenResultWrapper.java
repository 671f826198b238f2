package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push token reply of the version 7 distribution service.
 */
public class UpdatePushTokenResultWrapper extends BUpdatePushTokenResultWrapper {

    /**
     * All parsing is done by the base class; this type only marks the reply as version 7.
     */
    public UpdatePushTokenResultWrapper(JSONObject json) throws JSONException {
        super(json);
    }
}
