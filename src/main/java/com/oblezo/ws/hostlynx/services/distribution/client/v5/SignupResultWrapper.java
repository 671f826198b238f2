package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSignupResultWrapper;

/**
 * Signup reply of the version 5 distribution service.
 */
public class SignupResultWrapper extends BSignupResultWrapper {

    /**
     * Adds nothing to the base class and keeps a version 5 type name.
     */
    public SignupResultWrapper() {
    }
}
