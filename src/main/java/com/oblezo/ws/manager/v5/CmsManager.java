package com.oblezo.ws.manager.v5;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.manager.UnsupportedCmsManager;

import java.util.List;

/**
 * The version 5 CMS client. Its (SOAP) protocol is not part of this client: every call returns null
 * and getLastErrorFromCMS says so; version5JSON (CmsManagerV5) speaks version 5 over REST.
 */
public class CmsManager extends UnsupportedCmsManager implements CmsManagerInterface {

    /**
     * This holds the shared client. getInstance creates it lazily; setInstance replaces it for
     * every later getInstance caller.
     */
    private static CmsManagerInterface instance;

    private CmsManager() {
        super("5");
    }

    public static synchronized CmsManagerInterface getInstance() {
        if (instance == null) {
            instance = new CmsManager();
        }
        return instance;
    }

    public static void setInstance(CmsManagerInterface manager) {
        instance = manager;
    }

    /**
     * None of the init overloads stores the URLs, context or filter. Each one only records the
     * not-supported error.
     */
    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter) {
        notSupported();
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
        notSupported();
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec) {
        notSupported();
    }

    /**
     * Like every call here, this returns null. The reason is then read from getLastErrorFromCMS.
     */
    @Override
    public SRW signup(String uniqueUserIdentifier) {
        return notSupported();
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
        return notSupported();
    }
}
