package com.oblezo.ws.manager.v6;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseSRW;

import java.util.List;

/**
 * The version 6 CMS client. Its (SOAP) protocol is not part of this client: every call returns null
 * and getLastErrorFromCMS says so.
 */
public class CmsManagerV6 implements CmsManagerInterfaceV6 {

    private static CmsManagerInterfaceV6 instance;

    private String uniqueUserIdentifier = "unknown";

    private BCmsError lastErrorFromCMS;

    public static synchronized CmsManagerInterfaceV6 getInstance() {
        if (instance == null) {
            instance = new CmsManagerV6();
        }
        return instance;
    }

    public static void setInstance(CmsManagerInterfaceV6 manager) {
        instance = manager;
    }

    private BCmsError notSupported() {
        return new BCmsError("CMS version 6 is not supported by this client", null);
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
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec) {
        lastErrorFromCMS = notSupported();
    }

    @Override
    public BaseSRW signup(String uniqueUserIdentifier) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BAuthenticateResultWrapper firstAuthenticate(String username, String password, String domainName) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BAuthenticateResultWrapper secondAuthenticate(String username, String domainName) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BActivateResultWrapperV2 activateV2(String username, String password, String domainName, String customerId) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public AvailableDomainsResultWrapperV2 getAvailableDomains() {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl, String domain, String languageCode, String platform, String version, String filePath) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public ReactivateServiceResultWrapper resetService(String customerId) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public ReactivateServiceResultWrapper reactivateService(String customerId) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public DeactivateServiceResultWrapper deactivateService(String customerId) {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public UninstallServiceResultWrapper uninstallServiceForDevice() {
        lastErrorFromCMS = notSupported();
        return null;
    }

    @Override
    public BCmsError getLastErrorFromCMS() {
        return lastErrorFromCMS;
    }
}
