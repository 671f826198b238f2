package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authentication reply of the version 7 distribution service.
 */
public class AuthenticateResultWrapper extends BAuthenticateResultWrapper {

    /**
     * All parsing is done by the base class; this type only marks the reply as version 7.
     */
    public AuthenticateResultWrapper(JSONObject json) throws JSONException {
        super(json);
    }
}
