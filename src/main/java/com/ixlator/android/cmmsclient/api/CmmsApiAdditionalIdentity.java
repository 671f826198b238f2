package com.ixlator.android.cmmsclient.api;

/**
 * A further phone number of the user and its server-given id, as handed to the application.
 */
public class CmmsApiAdditionalIdentity extends BaseCmmsObject {

    private final long id;
    private final String phoneNumber;

    public CmmsApiAdditionalIdentity(long id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
