package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;

/**
 * User interface request of the version 5 distribution service.
 */
public class UiInfo extends BUiInfo {

    /**
     * Adds nothing to the base class and keeps a version 5 type name.
     */
    public UiInfo() {
    }
}
