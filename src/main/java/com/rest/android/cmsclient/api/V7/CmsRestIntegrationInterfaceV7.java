package com.rest.android.cmsclient.api.V7;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.manager.v6.CmsManagerInterfaceV6;

import java.util.List;

/**
 * The version 7 REST CMS client: adds logout, push token, static registrar, call info and
 * Base64-encoded credential headers.
 */
public interface CmsRestIntegrationInterfaceV7 extends CmsManagerInterfaceV6 {

    /**
     * Overload without the trust manager flag. The issuer filter lists the certificate issuers to
     * accept, in the form CustomSSLSocketFactory takes them.
     */
    void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName,
            List<String> sslCertificateIssuerFilter);

    /**
     * useNativeTrustManager is the only difference from the overload above; each client is set up
     * through one of the two before any other call.
     */
    void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName,
            List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager);

    BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo);

    LogoutResultWrapper logout();

    UpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName);

    StaticRegistrarResultWrapper addUserToStaticRegistrar(String userName, String domainName);

    StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String userName, String domainName);

    CallInfoResultWrapper getCallInfo(Context context, String pushToken, String userName);

    /**
     * Chooses whether the credential headers are sent Base64-encoded, as Base64Utility produces
     * them.
     */
    void setUseBase64Headers(boolean useBase64Headers);
}
