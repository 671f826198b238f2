package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of signup: the new credentials, the identities the server already knows for the number,
 * and the login that signup performs. Lists and map are copied from the constructor arguments.
 */
public class CmmsApiSignupResponse extends BaseCmmsObject {

    /**
     * The texts are stored unchecked and may be null.
     */
    private final String signupLoginNotification;
    private final String phoneNumber;
    private final String username;
    private final String password;
    private final List<CmmsApiAdditionalIdentity> knownAdditionalIdentities = new ArrayList<>();
    private final List<CmmsApiSocialIdentity> knownSocialIdentities = new ArrayList<>();
    private final CmmsApiLoginResponse loginResponse;
    private final Map<String, String> attributes = new HashMap<>();

    /**
     * Takes eight positional values. Four strings lead, so swapping phone number, username or
     * password still compiles.
     */
    public CmmsApiSignupResponse(String signupLoginNotification, String phoneNumber, String username,
                                 String password,
                                 List<CmmsApiAdditionalIdentity> knownAdditionalIdentities,
                                 List<CmmsApiSocialIdentity> knownSocialIdentities,
                                 CmmsApiLoginResponse loginResponse, Map<String, String> attributes) {
        this.signupLoginNotification = signupLoginNotification;
        this.phoneNumber = phoneNumber;
        this.username = username;
        this.password = password;
        // Null lists or a null map throw here. The copies keep the caller's later changes out.
        this.knownAdditionalIdentities.addAll(knownAdditionalIdentities);
        this.knownSocialIdentities.addAll(knownSocialIdentities);
        // Stored as passed, null included. It is the same object the caller holds.
        this.loginResponse = loginResponse;
        this.attributes.putAll(attributes);
    }

    public String getSignupLoginNotification() {
        return signupLoginNotification;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * These are read-only views, and adding to them throws UnsupportedOperationException.
     */
    public List<CmmsApiAdditionalIdentity> getKnownAdditionalIdentities() {
        return Collections.unmodifiableList(knownAdditionalIdentities);
    }

    public List<CmmsApiSocialIdentity> getKnownSocialIdentities() {
        return Collections.unmodifiableList(knownSocialIdentities);
    }

    public CmmsApiLoginResponse getLoginResponse() {
        return loginResponse;
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
