package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BStaticRegistrarResultWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static registrar reply of the version 7 distribution service.
 */
public class StaticRegistrarResultWrapper extends BStaticRegistrarResultWrapper {

    /**
     * All parsing is done by the base class; this type only marks the reply as version 7.
     */
    public StaticRegistrarResultWrapper(JSONObject json) throws JSONException {
        super(json);
    }
}
