package com.oblezo.ws.manager.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.manager.BaseSRW;

/**
 * Signup result of the version 5 distribution service, with the user's XSI (Xtended Services
 * Interface) account.
 */
public class SRW extends BaseSRW {

    private String xsiUsername;
    private String xsiUrl;
    private boolean xsiEnabled;

    /**
     * The base result comes from the signup wrapper. The XSI fields stay null and false until
     * their setters run.
     */
    public SRW(SignupResultWrapper srw) {
        super(srw);
    }

    public void setXsiUsername(String xsiUsername) {
        this.xsiUsername = xsiUsername;
    }

    public void setXsiUrl(String xsiUrl) {
        this.xsiUrl = xsiUrl;
    }

    public void setXsiEnabled(boolean xsiEnabled) {
        this.xsiEnabled = xsiEnabled;
    }
}
