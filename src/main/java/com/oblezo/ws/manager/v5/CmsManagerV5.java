/*
 * Client for the version 5 CMS token and distribution REST services, kept as one replaceable
 * singleton. getToken fetches the first authorization token from the token endpoint. Every
 * distribution call first restores the user identifier and recomputes the client token. It then
 * posts a params body or a request object and, on an AUTHORIZATION_REQUIRED reply, hands the
 * returned token to handleParams and repeats once. finish then checks the failure reason, stores
 * the new token and clears the last error. Any exception is logged and recorded in
 * lastErrorFromCMS, and the call returns null, so callers test for null and then read
 * getLastErrorFromCMS.
 */
package com.oblezo.ws.manager.v5;

import android.content.Context;

import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BQueryApplicationUsersRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSendSmsRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseSRW;
import com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7;

import java.util.List;

import org.json.JSONObject;

/**
 * The version 5 CMS client over REST/JSON ("version5JSON"). Each call signs the request parameters
 * with the client token, posts them, signs again and repeats once when the server answers
 * AUTHORIZATION_REQUIRED, checks the failure reason and keeps the new authorization token. The
 * calls the version 5 service does not have (authentication, activation, integration services,
 * call info) return null.
 */
public class CmsManagerV5 extends V5Base {

    private static final String TAG = "CmsManagerV5";
    /**
     * getToken switches to the token endpoint, so each distribution call sets this one again
     * before posting.
     */
    private static final String DISTRIBUTION_ENDPOINT = "rest/DistributionClientRESTServiceV5";
    private static final String TOKEN_ENDPOINT = "rest/DistributionClientTokenRESTServiceV5";

    /**
     * Typed as the interface so setInstance can install any other implementation, which
     * getInstance then returns.
     */
    private static CmsRestIntegrationInterfaceV7 instance;

    /**
     * Milliseconds, static and shared. init with a positive second count replaces it, so 30
     * becomes 30000; zero or less keeps the current value.
     */
    private static int shortTimeout = 15 * 1000;

    /**
     * Starts as a placeholder error with message "?" and no reason, so the getter is not null
     * before the first call. It is null after a successful call.
     */
    protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

    private CmsManagerV5() {
    }

    /**
     * Synchronized so two threads calling at once cannot create two managers.
     */
    public static synchronized CmsRestIntegrationInterfaceV7 getInstance() {
        if (instance == null) {
            instance = new CmsManagerV5();
        }
        return instance;
    }

    public static void setInstance(CmsRestIntegrationInterfaceV7 managerInterface) {
        instance = managerInterface;
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName) {
        // The overloads chain down to the last one, defaulting to no issuer filter, no native
        // trust manager and timeout -1, which keeps the current timeout.
        init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, null);
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName,
            List<String> sslCertificateIssuerFilter) {
        init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, false);
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName,
            List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
        init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, useNativeTrustManager, -1);
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName,
            List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec) {
        // Both checks run before any setter, so a rejected call leaves earlier settings untouched.
        if (context == null) {
            throw new IllegalArgumentException("Invalid null context argument passed to init");
        }
        if (distributionServiceBaseUrl == null) {
            throw new IllegalArgumentException("Invalid null CMS url argument passed to init");
        }
        setBaseUrl(distributionServiceBaseUrl);
        setContext(context);
        setUseNativeTrustManager(useNativeTrustManager);
        setCertificateList(sslCertificateIssuerFilter);
        if (timeOutIntervalSec > 0) {
            shortTimeout = timeOutIntervalSec * 1000;
        }
        initParams(branchName);
    }

    @Override
    public BTokenResultWrapper getToken() {
        Log.d(TAG, "--->>> Performing getToken() CMS API");
        OperationFailureReasons failureReason = null;
        try {
            setEndPoint(TOKEN_ENDPOINT);
            // A GET with the shared timeout; the reply is read back through getLastJsonObject.
            requestGet(shortTimeout, getUrl().field("getToken"));
            BTokenResultWrapper trw = new BTokenResultWrapper(getLastJsonObject());
            failureReason = trw.getFr();
            // af is set from the reply before the failure check, so it changes even when the reply
            // reports a failure. A non -1 overrideLoginType always wins over the reply.
            af = trw.getAf();
            if (overrideLoginType != -1) {
                af = overrideLoginType;
            }
            checkFailureReason(failureReason);
            // Reached only if checkFailureReason returns normally, so a failing reply never stores
            // its token.
            setAuthorizationToken(trw.getAt());
            lastErrorFromCMS = null;
            return trw;
        } catch (Exception e) {
            Log.e(TAG, "Error in getToken", e);
            // failureReason is still null when the exception came before the reply was parsed, and
            // the error then carries only the message.
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }
    }

    /**
     * Posts the body to the distribution service and returns the reply; on AUTHORIZATION_REQUIRED
     * the parameters are signed with the token sent along and the request is repeated once.
     */
    private JSONObject post(String method, Jsonable body) throws Exception {
        // Runs on every post, including when the caller already ran it while building the body.
        calculateClientToken();
        // A null body means the request carries the stored params; otherwise the caller's Jsonable
        // is sent.
        if (body == null) {
            setParamsBody();
        } else {
            setBody(body);
        }
        setEndPoint(DISTRIBUTION_ENDPOINT);
        requestPost(shortTimeout, getUrl().field(method));
        JSONObject json = getLastJsonObject();
        // The raw "fr" string is compared with the enum name before any wrapper is built, so this
        // retry works for every reply type. A null reply skips the retry.
        if (json != null && OperationFailureReasons.AUTHORIZATION_REQUIRED.name().equals(json.optString("fr"))) {
            // optString with a null fallback passes null when the reply has no "at".
            handleParams(json.optString("at", null));
            // The caller's body is set again so the repeat sends the same object; a params body is
            // not set again here.
            if (body != null) {
                setBody(body);
            }
            // Only one repeat. If the second reply still says AUTHORIZATION_REQUIRED, it is
            // returned as is and the caller's finish sees it.
            repeatRequest();
            json = getLastJsonObject();
        }
        return json;
    }

    /**
     * Checks the failure reason, keeps the new authorization token and records the outcome.
     */
    private void finish(OperationFailureReasons failureReason, String authorizationToken) throws Exception {
        // If this throws, the token is not stored and lastErrorFromCMS keeps the placeholder or
        // older error until the caller's catch overwrites it.
        checkFailureReason(failureReason);
        // A reply without a token keeps the stored one. A new token triggers an immediate client
        // token recompute, so the next call signs with it.
        if (authorizationToken != null) {
            setAuthorizationToken(authorizationToken);
            calculateClientToken();
        }
        lastErrorFromCMS = null;
    }

    private void restoreUniqueUserIdentifier() {
        // A null, empty or literal "unknown" identifier is replaced from preferences; any other
        // value is kept.
        if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
            setUniqueUserIdentifier(getUUIDFromPreferences());
        }
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin() {
        return combinedLogin(null);
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
        Log.d(TAG, "--->>> Performing combinedLogin() CMS API");
        OperationFailureReasons failureReason = null;
        try {
            restoreUniqueUserIdentifier();
            BCombinedLoginResultWrapper clrw;
            // Without UI info the plain params go to combinedLogin. With it, a wrapper of the
            // params, the UI info and the params' current token goes to combinedLoginWithUiInfo.
            if (uiInfo == null) {
                clrw = new BCombinedLoginResultWrapper(post("combinedLogin", null));
            } else {
                // Recomputed before getParams so the wrapper copies the current token.
                calculateClientToken();
                MobileDeviceRequestParamsWithUiInfo wrapper = new MobileDeviceRequestParamsWithUiInfo();
                wrapper.setMdrp(getParams());
                wrapper.setUi(uiInfo);
                wrapper.setAt(getParams().getAt());
                clrw = new BCombinedLoginResultWrapper(post("combinedLoginWithUiInfo", wrapper));
            }
            failureReason = clrw.getFr();
            printObject(clrw);
            finish(failureReason, clrw.getAt());
            return clrw;
        } catch (Exception e) {
            Log.e(TAG, "Error in combinedLogin", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }
    }

    /**
     * Like the later versions, a failure reason other than AUTHORIZATION_REQUIRED is returned to
     * the caller in the reply rather than as an error.
     */
    @Override
    public BKeepAliveResultWrapper keepAlive() {
        Log.d(TAG, "--->>> Performing keepAlive() CMS API");
        OperationFailureReasons failureReason = null;
        try {
            restoreUniqueUserIdentifier();
            BKeepAliveResultWrapper rw = new BKeepAliveResultWrapper(post("keepAlive", null));
            failureReason = rw.getFr();
            printObject(rw);
            // failureReason is still read above, so if finish throws, the recorded error carries
            // it.
            finish(null, rw.getAt());
            return rw;
        } catch (Exception e) {
            Log.e(TAG, "Error in keepAlive", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }
    }

    @Override
    public BSmsResultWrapper sendSms(String message, String to) {
        Log.d(TAG, "--->>> Performing sendSms() CMS API");
        OperationFailureReasons failureReason = null;
        try {
            restoreUniqueUserIdentifier();
            calculateClientToken();
            BSendSmsRequest sendRequest = new BSendSmsRequest();
            // The request carries the signed params together with the message and the recipient.
            sendRequest.setRequestParameters(getParams());
            sendRequest.setMessage(message);
            sendRequest.setTo(to);
            BSmsResultWrapper rsw = new BSmsResultWrapper(post("sendSms", sendRequest));
            failureReason = rsw.getFr();
            printObject(rsw);
            finish(failureReason, rsw.getAt());
            return rsw;
        } catch (Exception e) {
            Log.e(TAG, "Error in sendSms", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }
    }

    @Override
    public BApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> entries,
            boolean triggerViralDistribution) {
        Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");
        OperationFailureReasons failureReason = null;
        try {
            restoreUniqueUserIdentifier();
            calculateClientToken();
            // The params, the country with the address book entries, and the viral distribution
            // flag go in one request object.
            BQueryApplicationUsersRequestParams requestParams = new BQueryApplicationUsersRequestParams(getParams(),
                    new BApplicationUsersQueryRequest(country, entries), triggerViralDistribution);
            BApplicationUsersQueryResultWrapper rw = new BApplicationUsersQueryResultWrapper(post("queryApplicationUsers", requestParams));
            // These reply wrappers use the long getter names, but the check and token handling
            // match the other calls.
            failureReason = rw.getFailureReason();
            printObject(rw);
            finish(failureReason, rw.getAuthorizationToken());
            return rw;
        } catch (Exception e) {
            Log.e(TAG, "Error in queryApplicationUsers", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }
    }

    @Override
    public LogoutResultWrapper logout() {
        Log.d(TAG, "--->>> Performing logout() CMS API");
        OperationFailureReasons failureReason = null;
        try {
            restoreUniqueUserIdentifier();
            LogoutResultWrapper lrw = new LogoutResultWrapper(post("logout", null));
            failureReason = lrw.getFailureReason();
            printObject(lrw);
            finish(failureReason, lrw.getAuthorizationToken());
            return lrw;
        } catch (Exception e) {
            Log.e(TAG, "Error in logout", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }
    }

    @Override
    public UpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName) {
        Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
        OperationFailureReasons failureReason = null;
        try {
            restoreUniqueUserIdentifier();
            calculateClientToken();
            setParamsBody();
            setEndPoint(DISTRIBUTION_ENDPOINT);
            // pushToken and appName travel as URL values rather than in the body, so this call
            // builds its own request instead of using post.
            requestPost(shortTimeout, getUrl().field("updatePushToken").value("pushToken", pushToken).value("appName", appName));
            UpdatePushTokenResultWrapper uptr = new UpdatePushTokenResultWrapper(getLastJsonObject());
            // The retry tests the parsed wrapper's reason rather than the raw "fr" string, then
            // repeats once, as post does.
            if (uptr.getFailureReason() == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                handleParams(uptr.getAuthorizationToken());
                repeatRequest();
                uptr = new UpdatePushTokenResultWrapper(getLastJsonObject());
            }
            failureReason = uptr.getFailureReason();
            printObject(uptr);
            finish(failureReason, uptr.getAuthorizationToken());
            return uptr;
        } catch (Exception e) {
            Log.e(TAG, "Error in updatePushToken", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }
    }

    @Override
    public StaticRegistrarResultWrapper addUserToStaticRegistrar(String userName, String domainName) {
        return staticRegistrar("addUserToStaticRegistrar", userName, domainName);
    }

    @Override
    public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String userName, String domainName) {
        return staticRegistrar("deleteUserFromStaticRegistrar", userName, domainName);
    }

    /**
     * Shared by add and delete: the method name picks both the URL field and the log text.
     * userName is sent as a header and domainName as a URL value.
     */
    private StaticRegistrarResultWrapper staticRegistrar(String method, String userName, String domainName) {
        Log.d(TAG, "--->>> Performing " + method + "() CMS API");
        OperationFailureReasons failureReason = null;
        try {
            restoreUniqueUserIdentifier();
            calculateClientToken();
            addHeader("userName", userName);
            setParamsBody();
            setEndPoint(DISTRIBUTION_ENDPOINT);
            requestPost(shortTimeout, getUrl().field(method).value("domainName", domainName));
            StaticRegistrarResultWrapper srrw = new StaticRegistrarResultWrapper(getLastJsonObject());
            if (srrw.getFailureReason() == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                handleParams(srrw.getAuthorizationToken());
                repeatRequest();
                srrw = new StaticRegistrarResultWrapper(getLastJsonObject());
            }
            failureReason = srrw.getFailureReason();
            printObject(srrw);
            finish(failureReason, srrw.getAuthorizationToken());
            return srrw;
        } catch (Exception e) {
            Log.e(TAG, "Error in " + method, e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            return null;
        }
    }

    /**
     * Downloads the language file to filePath. NONE (a new file) and NOT_MODIFIED are success.
     */
    @Override
    public ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl, String domain, String languageCode,
            String platform, String version, String filePath) {
        // Uses the base URL instead of an endpoint, with its own 10 second timeout, and writes the
        // reply to filePath.
        ClientLanguageResourceResultWrapper retval = null;
        try {
            setFilePath(filePath);
            // The response headers must be registered before the request so their values can be
            // read after it.
            addResponseHeader("X-language-version");
            addResponseHeader("X-language-code");
            requestGet(10000, getBaseUrl().field("ClientLanguageResourceServlet").value("domain", domain)
                    .value("languageCode", languageCode).value("platform", platform).value("version", version));
            retval = new ClientLanguageResourceResultWrapper();
            retval.setLanguageVerion(getResponseHeaderValue("X-language-version"));
            retval.setLanguageCode(getResponseHeaderValue("X-language-code"));
            // Cleared right after reading so the next request does not collect these headers.
            clearResponseHeaders();
            // The reason is mapped from the HTTP response code. It is set on every reply, but the
            // operation counts as successful only for NONE or NOT_MODIFIED.
            LanguageResourceFailureReason fr = LanguageResourceFailureReason.findValue(getResponseCode());
            if (fr == LanguageResourceFailureReason.NONE || fr == LanguageResourceFailureReason.NOT_MODIFIED) {
                retval.setOperationResult(true);
            }
            retval.setFailureReason(fr);
        } catch (Throwable e) {
            // Any Throwable, not just Exception, ends here, and the recorded error has no failure
            // reason.
            Log.e(TAG, "ERROR", e);
            lastErrorFromCMS = new BCmsError(e.getMessage());
            retval = null;
        }
        return retval;
    }

    @Override
    public BTriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
        // Sends no request and leaves lastErrorFromCMS as the previous call set it; the same holds
        // for the other null-returning calls below.
        return null;
    }

    @Override
    public BaseSRW signup(String uniqueUserIdentifier) {
        return null;
    }

    @Override
    public BAuthenticateResultWrapper firstAuthenticate(String username, String password, String domainName) {
        return null;
    }

    @Override
    public BAuthenticateResultWrapper secondAuthenticate(String username, String domainName) {
        return null;
    }

    @Override
    public BActivateResultWrapperV2 activateV2(String username, String password, String domainName, String customerId) {
        return null;
    }

    @Override
    public AvailableDomainsResultWrapperV2 getAvailableDomains() {
        return null;
    }

    @Override
    public ReactivateServiceResultWrapper resetService(String customerId) {
        return null;
    }

    @Override
    public ReactivateServiceResultWrapper reactivateService(String customerId) {
        return null;
    }

    @Override
    public DeactivateServiceResultWrapper deactivateService(String customerId) {
        return null;
    }

    @Override
    public UninstallServiceResultWrapper uninstallServiceForDevice() {
        return null;
    }

    @Override
    public CallInfoResultWrapper getCallInfo(Context context, String pushToken, String userName) {
        return null;
    }

    @Override
    public void setUseBase64Headers(boolean useBase64Headers) {
    }

    @Override
    public int getLoginMethod() {
        return loginMethod;
    }

    @Override
    public BCmsError getLastErrorFromCMS() {
        // Null after the last call succeeded, the placeholder before any call, or else the error
        // recorded by the last failing call.
        return lastErrorFromCMS;
    }
}
