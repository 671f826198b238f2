/*
 * Declares the version 8 client contract on top of CmsManagerInterfaceV6. Two init overloads take
 * the service URL, the integration base URL, a Context, a branch and an SSL certificate issuer
 * filter. Every other call returns its own result wrapper type and declares no checked exception,
 * so callers read the outcome from the returned wrapper.
 */
package com.rest.android.cmsclient.api.V8;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.manager.v6.CmsManagerInterfaceV6;

import java.util.List;

/**
 * The version 8 REST CMS client: adds portal token validation, activation by phone number, the
 * number manipulation resource and user data updates.
 */
public interface CmsRestIntegrationInterfaceV8 extends CmsManagerInterfaceV6 {

    void init(String url, String integrationBaseUrl, Context context, String branch, List<String> sslCertificateIssuerFilter);

    /**
     * Takes the same arguments as the overload above, plus useNativeTrustManager.
     */
    void init(String url, String integrationBaseUrl, Context context, String branch, List<String> sslCertificateIssuerFilter,
            boolean useNativeTrustManager);

    void setBaseUrl(String baseUrl);

    BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo);

    ValidateUserResultWrapper validateUser(String token);

    ActivateResultWrapperV3 activate(String phoneNumber);

    /**
     * Unlike the other calls, this one takes its own integration service URL, domain, version and
     * path on each call, besides the integrationBaseUrl given to init.
     */
    NumberManipulationResourceResultWrapper getNumberManipulationResource(String integrationRestServiceUrl, String domain,
            String version, String path);

    LogoutResultWrapper logout();

    UpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName);

    /**
     * Adding a user and deleting one (below) take the same username and domain pair and return the
     * same StaticRegistrarResultWrapper type.
     */
    StaticRegistrarResultWrapper addUserToStaticRegistrar(String username, String domainName);

    StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String username, String domainName);

    /**
     * Takes a Context along with the push token and siUserName, unlike the other per-call methods.
     */
    CallInfoResultWrapper getCallInfo(Context context, String pushToken, String siUserName);

    UpdateUserResultWrapper updateUserData(String email, String mobileNumber, String userName);
}
