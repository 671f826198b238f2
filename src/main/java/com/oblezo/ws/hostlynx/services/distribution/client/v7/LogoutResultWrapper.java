package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BLogoutResultWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logout reply of the version 7 distribution service.
 */
public class LogoutResultWrapper extends BLogoutResultWrapper {

    /**
     * Parsing is left entirely to the base class; this type only fixes the version.
     */
    public LogoutResultWrapper(JSONObject json) throws JSONException {
        super(json);
    }
}
