package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;

/**
 * Application users reply of the version 5 distribution service.
 */
public class ApplicationUsersQueryResultWrapper extends BApplicationUsersQueryResultWrapper {

    /**
     * Adds nothing to the base class and gives the version 5 reply its own type.
     */
    public ApplicationUsersQueryResultWrapper() {
    }
}
