package com.oblezo.ws.manager.v6;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseSRW;
import com.oblezo.ws.manager.UnsupportedCmsManager;

import java.util.List;

/**
 * The version 6 CMS client. Its (SOAP) protocol is not part of this client: every call returns null
 * and getLastErrorFromCMS says so.
 */
public class CmsManagerV6 extends UnsupportedCmsManager implements CmsManagerInterfaceV6 {

    /**
     * This holds the shared client. getInstance creates it lazily, and setInstance replaces it for
     * every later caller.
     */
    private static CmsManagerInterfaceV6 instance;

    private CmsManagerV6() {
        super("6");
    }

    public static synchronized CmsManagerInterfaceV6 getInstance() {
        if (instance == null) {
            instance = new CmsManagerV6();
        }
        return instance;
    }

    /**
     * The setter is not synchronized. A replacement made while getInstance runs may be overwritten
     * by the lazily created instance.
     */
    public static void setInstance(CmsManagerInterfaceV6 manager) {
        instance = manager;
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec) {
        // Nothing given to init is stored. The call only records the not-supported error.
        notSupported();
    }

    @Override
    public BaseSRW signup(String uniqueUserIdentifier) {
        // Every call from here on returns null through notSupported. Callers must check for null
        // and read getLastErrorFromCMS for the reason.
        return notSupported();
    }

    @Override
    public BAuthenticateResultWrapper firstAuthenticate(String username, String password, String domainName) {
        return notSupported();
    }

    @Override
    public BAuthenticateResultWrapper secondAuthenticate(String username, String domainName) {
        return notSupported();
    }

    @Override
    public BActivateResultWrapperV2 activateV2(String username, String password, String domainName, String customerId) {
        return notSupported();
    }

    @Override
    public AvailableDomainsResultWrapperV2 getAvailableDomains() {
        return notSupported();
    }

    @Override
    public ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl, String domain, String languageCode, String platform, String version, String filePath) {
        // No file is written to filePath.
        return notSupported();
    }

    @Override
    public ReactivateServiceResultWrapper resetService(String customerId) {
        return notSupported();
    }

    @Override
    public ReactivateServiceResultWrapper reactivateService(String customerId) {
        return notSupported();
    }

    @Override
    public DeactivateServiceResultWrapper deactivateService(String customerId) {
        return notSupported();
    }

    @Override
    public UninstallServiceResultWrapper uninstallServiceForDevice() {
        return notSupported();
    }

}
