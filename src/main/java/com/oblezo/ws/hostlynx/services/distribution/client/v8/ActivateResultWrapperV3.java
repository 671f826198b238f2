package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activation reply of the version 8 distribution service.
 */
public class ActivateResultWrapperV3 extends BActivateResultWrapperV3 {

    /**
     * Parsing is left entirely to the base class; this type only fixes the version.
     */
    public ActivateResultWrapperV3(JSONObject json) throws JSONException {
        super(json);
    }
}
