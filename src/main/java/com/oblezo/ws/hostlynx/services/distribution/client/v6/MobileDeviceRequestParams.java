package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;

/**
 * Request parameters of the version 6 (and later) distribution service.
 */
public class MobileDeviceRequestParams extends BMobileDeviceRequestParams {

    public MobileDeviceRequestParams() {
    }

    /**
     * Hands uid to the base class constructor and adds nothing else.
     */
    public MobileDeviceRequestParams(String uid) {
        super(uid);
    }
}
