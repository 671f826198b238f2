package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * Combined login reply of the version 5 distribution service.
 */
public class CombinedLoginResultWrapper extends BCombinedLoginResultWrapper {

    /**
     * Adds nothing to the base class and keeps a version 5 type name.
     */
    public CombinedLoginResultWrapper() {
    }
}
