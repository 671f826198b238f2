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
import com.oblezo.ws.manager.ManagerInterface;

import java.util.List;

/**
 * The version 6 CMS client: adds authentication, activation and the integration services
 * (domains, language resources, service state).
 */
public interface CmsManagerInterfaceV6 extends ManagerInterface {

    /**
     * Only the full init exists here. Callers must pass the trust-manager choice and a timeout,
     * where zero or below keeps the current one in CmsManagerV5.
     */
    void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName,
            List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec);

    /**
     * This returns the base signup result, not the version 5 SRW with its XSI fields.
     */
    BaseSRW signup(String uniqueUserIdentifier);

    BAuthenticateResultWrapper firstAuthenticate(String username, String password, String domainName);

    BAuthenticateResultWrapper secondAuthenticate(String username, String domainName);

    BActivateResultWrapperV2 activateV2(String username, String password, String domainName, String customerId);

    AvailableDomainsResultWrapperV2 getAvailableDomains();

    /**
     * The language file is written to filePath. In CmsManagerV5, NONE and NOT_MODIFIED count as
     * success and every other reason is returned in the result.
     */
    ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl, String domain, String languageCode,
            String platform, String version, String filePath);

    /**
     * Reset shares its result type with reactivateService.
     */
    ReactivateServiceResultWrapper resetService(String customerId);

    ReactivateServiceResultWrapper reactivateService(String customerId);

    DeactivateServiceResultWrapper deactivateService(String customerId);

    UninstallServiceResultWrapper uninstallServiceForDevice();
}
