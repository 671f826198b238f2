package com.oblezo.ws.manager.v5;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

import java.util.List;

/**
 * The version 5 CMS client. Its (SOAP) protocol is not part of this client: every call returns null
 * and getLastErrorFromCMS says so; version5JSON (CmsManagerV5) speaks version 5 over REST.
 */
public class CmsManager implements CmsManagerInterface {

    private static CmsManagerInterface instance;

    private String uniqueUserIdentifier = "unknown";

    private BCmsError lastErrorFromCMS;

    public static synchronized CmsManagerInterface getInstance() {
        if (instance == null) {
            instance = new CmsManager();
        }
        return instance;
    }

    public static void setInstance(CmsManagerInterface manager) {
        instance = manager;
    }

    private BCmsError notSupported() {
        return new BCmsError("CMS version 5 is not supported by this client", null);
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName) {
        lastErrorFromCMS = notSupported();
    }

    @Override
    public BTokenResultWrapper getToken() {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin() {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BKeepAliveResultWrapper keepAlive() {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BSmsResultWrapper sendSms(String message, String to) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BTriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> entries, boolean triggerViralDistribution) {
        lastErrorFromCMS = notSupported();
        return null;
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
        return -1;
    }

    @Override
    public int getLoginMethod() {
        return -1;
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter) {
        lastErrorFromCMS = notSupported();
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
        lastErrorFromCMS = notSupported();
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec) {
        lastErrorFromCMS = notSupported();
    }

    @Override
    public SRW signup(String uniqueUserIdentifier) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BCmsError getLastErrorFromCMS() {
        return lastErrorFromCMS;
    }
}
