package com.oblezo.ws.manager;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

import java.util.List;

/**
 * A CMS client generation whose (SOAP) protocol is not part of this client (versions 4, 5 and 6):
 * every call returns null and getLastErrorFromCMS says so.
 */
public abstract class UnsupportedCmsManager implements ManagerInterface {

    private final String version;

    /**
     * It starts as "unknown" instead of null, so the getter has a value before any set.
     */
    private String uniqueUserIdentifier = "unknown";

    private BCmsError lastErrorFromCMS;

    protected UnsupportedCmsManager(String version) {
        this.version = version;
    }

    /** Records that the call is not supported; returns null for the caller to return. */
    protected <T> T notSupported() {
        // Each call replaces the previous error and nothing clears it. getLastErrorFromCMS
        // therefore keeps reporting this message from the first call on.
        lastErrorFromCMS = new BCmsError("CMS version " + version + " is not supported by this client", null);
        return null;
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName) {
        // init records the error too, so it is already set right after setup.
        notSupported();
    }

    @Override
    public BTokenResultWrapper getToken() {
        return notSupported();
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin() {
        return notSupported();
    }

    @Override
    public BKeepAliveResultWrapper keepAlive() {
        return notSupported();
    }

    @Override
    public BSmsResultWrapper sendSms(String message, String to) {
        return notSupported();
    }

    @Override
    public BTriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
        return notSupported();
    }

    @Override
    public BApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> entries, boolean triggerViralDistribution) {
        return notSupported();
    }

    @Override
    public BCmsError getLastErrorFromCMS() {
        return lastErrorFromCMS;
    }

    @Override
    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        this.uniqueUserIdentifier = uniqueUserIdentifier;
    }

    @Override
    public String getUniqueUserIdentifier() {
        return uniqueUserIdentifier;
    }

    @Override
    public int getKeepAliveSecondsInterval() {
        // -1 is returned because no interval and no login method are known for an unsupported
        // version.
        return -1;
    }

    @Override
    public int getLoginMethod() {
        return -1;
    }
}
