package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activation reply of the version 7 distribution service.
 */
public class ActivateResultWrapperV2 extends BActivateResultWrapperV2 {

    /**
     * This is the only constructor, so instances come only from a parsed reply, which is passed to
     * the base class unchanged.
     */
    public ActivateResultWrapperV2(JSONObject json) throws JSONException {
        super(json);
    }
}
