package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;

/**
 * Field visibility of the version 4 distribution service.
 */
public class ConfigurationVisibility extends BConfigurationVisibility {

    /**
     * Adds nothing to the base class and keeps a version 4 type name.
     */
    public ConfigurationVisibility() {
    }
}
