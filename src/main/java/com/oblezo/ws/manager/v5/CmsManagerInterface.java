package com.oblezo.ws.manager.v5;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.manager.ManagerInterface;

import java.util.List;

/**
 * The version 5 CMS client.
 */
public interface CmsManagerInterface extends ManagerInterface {

    /**
     * The shorter overloads pass no trust-manager choice or timeout. In CmsManagerV5 they chain to
     * the longest one with false and -1.
     */
    void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName,
            List<String> sslCertificateIssuerFilter);

    void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName,
            List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager);

    void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName,
            List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec);

    /**
     * Signup and combined login return null on failure. getLastErrorFromCMS then holds the reason.
     */
    SRW signup(String uniqueUserIdentifier);

    BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo);
}
