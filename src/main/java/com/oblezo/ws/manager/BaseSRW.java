package com.oblezo.ws.manager;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSignupResultWrapper;

/**
 * A signup result together with the unique identifier the CMS gave the user.
 */
public class BaseSRW {

    private BSignupResultWrapper srw;
    /**
     * cmsUniqueId is not taken from srw. It stays null until setCmsUniqueId is called.
     */
    private String cmsUniqueId;

    public BaseSRW(BSignupResultWrapper srw) {
        this.srw = srw;
    }

    public BSignupResultWrapper getSrw() {
        return srw;
    }

    public String getCmsUniqueId() {
        return cmsUniqueId;
    }

    public void setCmsUniqueId(String cmsUniqueId) {
        this.cmsUniqueId = cmsUniqueId;
    }
}
