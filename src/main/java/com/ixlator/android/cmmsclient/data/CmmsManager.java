/*
 * Client for the CMMS server's HTTP API. Most public methods build an address with a fluent URL
 * builder, issue one GET, PUT, POST or DELETE through the inherited request calls, and turn the
 * reply into a typed response object. Each call first sets its inputs: the body with setBody,
 * headers with addHeader, and in some calls a cookie or a device id. It then runs the request,
 * mostly with shortTimeout or longTimeout, and reads the reply afterwards with getLastJsonObject,
 * getLastResponse or getResponseCode. The one value this class keeps between calls is a cookie.
 * The domain lookups and number validations store it, and signup replays it, so their order
 * matters. Parse failures are usually rethrown as JsonManagerException, while a few calls return a
 * sentinel such as null or -1 instead.
 */
package com.ixlator.android.cmmsclient.data;

import android.os.Build;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.http.HttpManager;
import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;

import java.net.CookieManager;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

class CmmsManager extends HttpManager {

    private static final String TAG = "CmmsManager";
    /**
     * Session cookie read with getLastCookie after getDomains, getDomainLanguages,
     * validateMobileNumber and validateMobileNumberSBB parse their replies. Only signup sends it
     * back, so it carries the value from whichever of those ran last, or null if none has run.
     */
    private CookieManager cookie;
    /**
     * Timeout argument for quick calls such as getDomains, login, keepAlive, the push token and
     * the privacy requests. It is public and read when each request starts, so a change applies
     * from the next call on.
     */
    public int shortTimeout = 5000;
    /**
     * Timeout argument for slower calls such as getDomainByMDN, signup, address book sync,
     * balance, social contacts, and the identity and device deletions.
     */
    public int longTimeout = 20000;

    public void setShortTimeout(int timeout) {
        shortTimeout = timeout;
    }

    public int getShortTimeout() {
        return shortTimeout;
    }

    public void setLongTimeout(int timeout) {
        longTimeout = timeout;
    }

    public int getLongTimeout() {
        return longTimeout;
    }

    /**
     * The cookie is stored only after the reply parses, so a JSONException leaves the earlier
     * cookie in place.
     */
    public DomainListResponse getDomains() throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getDomains() CMMS API");
        requestGet(shortTimeout, getUrl().field("getDomains"));
        DomainListResponse res;
        try {
            res = new DomainListResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in getDomains execution", e);
        }
        cookie = getLastCookie();
        return res;
    }

    public DomainByMDNResponse getDomainByMDN(String mobileNumber) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getDomainByMDN() CMMS API");
        // The phone number travels in an "mdn" header instead of the URL. Unlike getDomains, this
        // call does not update the stored cookie.
        addHeader("mdn", mobileNumber);

        requestGet(longTimeout, getUrl().field("getDomainByMDN"));
        try {
            return new DomainByMDNResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in getDomainByMDN execution", e);
        }
    }

    public DomainLanguagesResponse getDomainLanguages(String domain, String platform) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getDomainLanguages() CMMS API");
        // Domain and platform go in as query values on the "getDomainLanguages" path, built from
        // getUrl rather than getExtendedUrl.
        requestGet(shortTimeout, getUrl().field("getDomainLanguages").value("domainName", domain).value("platform", platform));
        DomainLanguagesResponse res;
        try {
            res = new DomainLanguagesResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in getDomainLanguages execution", e);
        }
        cookie = getLastCookie();
        return res;
    }

    public KeepAliveResponse checkKeepAlive(MobileDeviceParams mdp, String clientConfigurationVersion) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing checkKeepAlive() CMMS API");
        setBody(mdp);
        // Device parameters form the PUT body. The configuration version is a query value, and the
        // domain is appended last.
        requestPut(shortTimeout, getExtendedUrl().field("keepAlive").value("clientConfigurationVersion", clientConfigurationVersion).addDomain());
        try {
            return new KeepAliveResponse(getLastJsonObject());
        } catch (JSONException e1) {
            throw new JsonManagerException("Exception in checkKeepAlive parsing", e1);
        }

    }

    public PhoneValidationResponse validateMobileNumber(String userName, String phoneNumber, String country, String language,
                                                        boolean passiveValidation, String validationMethod, String mobilePhoneNumber, String emailAddress, String passKey) throws JsonManagerException {
        // The request path carries the user name and device id, and every contact and validation
        // field goes in as a query value. A parsed reply also refreshes the cookie that signup
        // later replays.
        Log.d(TAG, "--->>> Performing validateMobileNumber() CMMS API");
        try {
            // If this request throws on a device older than Lollipop (API 21), it is sent once
            // more with the language forced to "English". On Lollipop or later the failure is
            // thrown to the caller, keeping the server's error code.
            requestGet(shortTimeout, getUrl().field(userName).addDeviceId().field("validateMobileNumber").value("phoneNumber", phoneNumber).value("country", country)
                    .value("language", language).value("passiveValidation", passiveValidation).value("validationMethod", validationMethod).value("mobilePhoneNumber", mobilePhoneNumber)
                    .value("emailAddress", emailAddress).value("passKey", passKey).addDomain());
        } catch (Exception e) {
            // The catch takes any Exception, runtime ones included. On the older-API branch, a
            // failure of the second request is not caught here and leaves the method directly.
            Log.d(TAG, "Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.d(TAG, "Trying to validate mobile number with English language");
                requestGet(shortTimeout, getUrl().field(userName).addDeviceId().field("validateMobileNumber").value("phoneNumber", phoneNumber).value("country", country)
                        .value("language", "English").value("passiveValidation", passiveValidation).value("validationMethod", validationMethod).value("mobilePhoneNumber", mobilePhoneNumber)
                        .value("emailAddress", emailAddress).value("passKey", passKey).addDomain());
            } else if (e instanceof JsonManagerException) {
                // Rethrown as is rather than nested inside a new JsonManagerException.
                throw (JsonManagerException) e;
            } else {
                throw new JsonManagerException("Exception in validateMobileNumber execution", e);
            }
        }


        PhoneValidationResponse res;

        try {
            // Reached after either the first request or the English retry succeeded, so both paths
            // share the same parse and cookie capture.
            res = new PhoneValidationResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in validateMobileNumber execution", e);
        }

        cookie = getLastCookie();
        return res;
    }

    public PhoneValidationResponse validateMobileNumberSBB(String userName, String phoneNumber, String country, String language,
                                                           boolean passiveValidation, String validationMethod, String passKey) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing validateMobileNumberSBB() CMMS API");
        try {
            // Percent-encodes the pass key as UTF-8 before it becomes the "password" query value,
            // so "a b&c" is sent as "a+b%26c". If encoding throws, the error is only logged and
            // the unencoded value is sent.
            passKey = URLEncoder.encode(passKey, "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "oops; " + e.getMessage());
        }
        // Same shape as validateMobileNumber, but with the "validateMobileNumberSbb" path, no
        // language retry, and no mobile number or email fields.
        requestGet(shortTimeout, getUrl().field(userName).addDeviceId().field("validateMobileNumberSbb").value("phoneNumber", phoneNumber).value("country", country)
                .value("language", language).value("passiveValidation", passiveValidation).value("validationMethod", validationMethod).value("password", passKey).addDomain());


        PhoneValidationResponse res;

        try {
            res = new PhoneValidationResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in validateMobileNumberSBB execution", e);
        }

        cookie = getLastCookie();
        return res;
    }

    /**
     * Completes registration with the validation request id and the code from an earlier
     * validation call.
     */
    public SignupResponse signup(String validationRequestId, String validationCode, MobileDeviceParams mdp) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing signup() CMMS API");
        setBody(mdp);
        // Replays the cookie stored by the last domain or validation call, tying signup to that
        // server session. It is set before requestPost so that it belongs to this request.
        setCookie(cookie);
        // The "-" segment sits where the validation calls put the user name, followed by the
        // device id and the two validation values.
        requestPost(longTimeout, getUrl().field("-").addDeviceId().value("validationRequestId", validationRequestId).value("validationCode", validationCode).addDomain());
        try {
            return new SignupResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in SignupResponse parsing", e);
        }
    }

    public LoginResponse login(MobileDeviceParams mdp) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing login() CMMS API");
        setBody(mdp);
        // Device parameters are the PUT body on the extended "login" path.
        requestPut(shortTimeout, getExtendedUrl().field("login").addDomain());
        try {
            return new LoginResponse(getLastJsonObject());
        } catch (JSONException e1) {
            throw new JsonManagerException("Exception in LoginResponse parsing", e1);
        }

    }

    public void updatePushToken(String token) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing updatePushToken() CMMS API");
        // The token is a query value. The reply is only checked for being readable, and any
        // Throwable from that read is wrapped into JsonManagerException.
        requestPut(shortTimeout, getExtendedUrl().field("push").value("token", token).addDomain());
        try {
            getLastJsonObject();
        } catch (Throwable t) {
            throw new JsonManagerException("updatePushToken error", t);
        }
    }

    public void reassignDevice(MobileDeviceParams mdp, String deviceId) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing reassignDevice() CMMS API");
        setBody(mdp);
        // The body and the device id passed in are both set before the POST is built and issued.
        setDeviceId(deviceId);
        requestPost(shortTimeout, getExtendedUrl().field("reassignDevice").addDomain());
        try {
            // The reply is read twice: once to confirm it parses and once for the log line. Both
            // reads are inside the try, so a failure in either is wrapped.
            getLastJsonObject();
            Log.d(TAG, "--->>> Performing reassignDevice() res: " + getLastJsonObject());

        } catch (Throwable t) {
            throw new JsonManagerException("reassignDevice error", t);
        }
    }

    public AddressBookSyncResponse checkAddressBookRecords(boolean clearPreviousValues, AddressBookSyncRequest addressBookSyncRequest) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing checkAddressBookRecords() CMMS API");
        setBody(addressBookSyncRequest);
        // The clearPreviousValues flag goes as a query value alongside the sync request body.
        requestPost(longTimeout, getExtendedUrl().field("addressBook").value("clearPreviousValues", clearPreviousValues).addDomain());
        try {
            return new AddressBookSyncResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in AddressBookSyncResponse parsing", e);
        }

    }

    public void savePreferences(SavePreferencesRequest savePreferencesRequest) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing savePreferences() CMMS API");
        setBody(savePreferencesRequest);
        // Only a readable reply is required; its content is discarded.
        requestPost(shortTimeout, getExtendedUrl().field("preferences").addDomain());
        try {
            getLastJsonObject();
        } catch (Throwable t1) {
            throw new JsonManagerException("savePreferences error", t1);
        }

    }

    public BalanceInformation getBalance() throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getBalance() CMMS API");
        // Balance uses longTimeout and the extended address with the domain.
        requestGet(longTimeout, getExtendedUrl().field("balance").addDomain());
        try {
            return new BalanceInformation(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in getBalance execution", e);
        }
    }


    public BalanceInformation redeem(String type, String voucher) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing redeem() CMMS API");
        // Builds the JSON body by hand, with JSONObject.quote escaping and quoting each value. For
        // type "card" and voucher "123" the body is
        // {"type":"card","redeemAttributes":[{"name":"flashVoucher","value":"123"}]}.
        String body = "\"type\":" + JSONObject.quote(type);
        String flashVoucher = "\"name\":\"flashVoucher\",\"value\":" + JSONObject.quote(voucher);

        String attributes = "[{" + flashVoucher + "}]";
        body += ",\"redeemAttributes\":" + attributes;
        body = "{" + body + "}";
        Log.d(TAG, "body: " + body);
        setBody(body);

        // Unlike most calls, this address starts from getUrl with the user name and has no domain
        // appended.
        requestPost(longTimeout, getUrl().addUserName().field("redeem"));
        try{
            return new BalanceInformation(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in redeem execution", e);
        }
    }

    public void connectSocialNetwork(String socialType, String accessToken) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing connectSocialNetwork() CMMS API");
        // The social type becomes a path segment, and the access token a query value.
        requestPost(longTimeout, getExtendedUrl().field("social").field(socialType).value("accessToken", accessToken).addDomain());
        try {
            getLastJsonObject();
        } catch (Throwable t1) {
            throw new JsonManagerException("connectSocialNetwork response error", t1);
        }
    }

    public void disconnectSocialNetwork(String socialType) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing disconnectSocialNetwork() CMMS API");
        // The reply is not read, so only failures raised by requestDelete itself reach the caller.
        requestDelete(shortTimeout, getExtendedUrl().field("social").field(socialType).addDomain());
    }

    public SocialIdentity getSocialIdentity(String socialType) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getSocialIdentity() CMMS API");
        requestGet(shortTimeout, getExtendedUrl().field("social").field(socialType).addDomain());
        try {
            return new SocialIdentity(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in getSocialIdentity execution", e);
        }
    }


    public SocialContactsResponse getSocialContacts(String socialType, String queryType) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getSocialContacts() CMMS API");
        // Both social contact calls use social/{type}/ under the extended address; this one
        // returns a single unpaged result.
        requestGet(longTimeout, getExtendedUrl().field("social").field(socialType).field("contacts").value("queryType", queryType).addDomain());
        try {
            return new SocialContactsResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in getSocialContacts execution", e);
        }
    }

    public SocialContactsResponse getSocialContactsPaging(String socialType, String queryType, int pageNumber, int numberOfItemsPerPage)
            throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getSocialContactsPaging() CMMS API");
        // Page number and page size are passed through unchecked as query values.
        requestGet(longTimeout, getExtendedUrl().field("social").field(socialType).field("contactsPages").value("queryType", queryType)
                .value("pageNumber", pageNumber).value("numberOfItemsPerPage", numberOfItemsPerPage).addDomain());
        try {
            return new SocialContactsResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in getSocialContactsPaging execution", e);
        }

    }

    public void saveSocialPrivacySettings(String socialType, SocialPrivacySettings socialPrivacySettings) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing saveSocialPrivacySettings() CMMS API");
        setBody(socialPrivacySettings);
        // The privacy settings object is the POST body on social/{type}/privacy/settings.
        requestPost(shortTimeout, getExtendedUrl().field("social").field(socialType).field("privacy").field("settings").addDomain());
        try {
            getLastJsonObject();
        } catch (Throwable t1) {
            throw new JsonManagerException("saveSocialPrivacySettings error", t1);
        }
    }

    public void requestPrivacyApproval(String socialType, String socialId) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing requestPrivacyApproval() CMMS API");
        // There is no setBody call here; the social id is the last path segment.
        requestPost(shortTimeout, getExtendedUrl().field("social").field(socialType).field("privacy").field("request").field(socialId).addDomain());
        try {
            getLastJsonObject();
        } catch (Throwable t1) {
            throw new JsonManagerException("requestPrivacyApproval error", t1);
        }
    }

    public void respondPrivacyRequest(String socialType, String socialId, String approvalStatus) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing respondPrivacyRequest() CMMS API");
        PrivacyRequestApproval privacyRequestApproval = new PrivacyRequestApproval(approvalStatus);
        setBody(privacyRequestApproval);
        // Uses the same path as requestPrivacyApproval, but as a PUT carrying the approval status,
        // so the HTTP method tells asking apart from answering.
        requestPut(shortTimeout, getExtendedUrl().field("social").field(socialType).field("privacy").field("request").field(socialId).addDomain());
        try {
            getLastJsonObject();
        } catch (Throwable t1) {
            throw new JsonManagerException("respondPrivacyRequest error", t1);
        }
    }

    public AdditionalIdentity assignAdditionalIdentity(String validationRequestId, String validationCode) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing assignAdditionalIdentity() CMMS API");
        // The validation id and code from an earlier validation add another identity; the reply
        // describes the identity that was assigned.
        requestPost(longTimeout, getExtendedUrl().field("identity").value("validationRequestId", validationRequestId).
                value("validationCode", validationCode).addDomain());
        try {
            return new AdditionalIdentity(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in assignAdditionalIdentity parsing", e);
        }
    }

    public void unassignAdditionalIdentity(long identityId) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing unassignAdditionalIdentity() CMMS API");
        // The numeric identity id is a path segment. As with the other deletes, the reply is not
        // read.
        requestDelete(longTimeout, getExtendedUrl().field("identity").field(identityId).addDomain());
    }

    public void unassignDevice() throws JsonManagerException {
        Log.d(TAG, "--->>> Performing unassignDevice() CMMS API");
        // Uses the bare extended address plus the domain, with no extra path segment.
        requestDelete(longTimeout, getExtendedUrl().addDomain());
    }

    public void deactivateService() throws JsonManagerException {
        Log.d(TAG, "--->>> Performing deactivateService() CMMS API");
        // Unlike unassignDevice, this starts from getUrl with the user name and the device id
        // value.
        requestDelete(longTimeout, getUrl().addUserName().addDeviceIdValue().addDomain());
    }

    public ContactsRanking updateRanking(int currentRanking) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing updateRanking() CMMS API");
        // The current ranking is sent as a query value, and the reply parses into a
        // ContactsRanking.
        requestPut(longTimeout, getExtendedUrl().field("ranking").value("currentRanking", currentRanking).addDomain());
        try {
            return new ContactsRanking(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in ContactsRanking parsing", e);
        }
    }

    public void performBlackListManipulation(BlackListManipulationList blackListManipulationRequest) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing performBlackListManipulation() CMMS API");
        setBody(blackListManipulationRequest);
        // A PUT to "blackList" sends changes, while getBlackListStatus reads the same path with
        // GET.
        requestPut(shortTimeout, getExtendedUrl().field("blackList").addDomain());
        try {
            getLastJsonObject();
        } catch (Throwable t1) {
            throw new JsonManagerException("performBlackListManipulation error", t1);
        }
    }


    public BlackListManipulationList getBlackListStatus() throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getBlackListStatus() CMMS API");
        requestGet(shortTimeout, getExtendedUrl().field("blackList").addDomain());
        try {
            // Any Throwable from parsing or building the list is wrapped, not just JSONException.
            BlackListManipulationList res = new BlackListManipulationList(getLastJsonObject());
            return res;
        } catch (Throwable t1) {
            throw new JsonManagerException("Exception in getBlackListStatus execution", t1);
        }
    }

    public void socialStatusUpdate(String socialType, String body, String target, String targetSocialId) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing socialStatusUpdate() CMMS API");
        // The status text, target and target id are wrapped into one request object used as the
        // POST body.
        SocialStatusUpdateRequest socialStatusUpdateRequest = new SocialStatusUpdateRequest(body, target, targetSocialId);
        setBody(socialStatusUpdateRequest);
        requestPost(longTimeout, getExtendedUrl().field("social").field(socialType).field("status").addDomain());
        try {
            getLastJsonObject();
        } catch (Throwable t1) {
            throw new JsonManagerException("socialStatusUpdate error", t1);
        }
    }

    /**
     * Never throws. Any failure returns null, so callers must check for null rather than only the
     * operation result.
     */
    public ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode, String platform, String version, String filePath) {
        ClientLanguageResourceResultWrapper wrapper = null;
        try {
            if (domain == null) {
                // A null domain falls back to the manager's own getDomain value.
                domain = getDomain();
            }
            // The legacy Hebrew code "iw" is sent as "he"
            languageCode = languageCode != null && languageCode.equalsIgnoreCase("iw") ? "he" : languageCode;
            // The file path and both response header names are registered before requestGet,
            // because their values are read back right after it.
            setFilePath(filePath);
            setResponseHeaderTAG("X-language-version");
            setResponseHeaderTAG("X-language-code");
            // Uses a fixed 10000 timeout instead of the timeout fields, and the base address with
            // the servlet name instead of getUrl.
            requestGet(10000, getBaseUrl().field("ClientLanguageResourceServlet").value("domain", domain).value("languageCode", languageCode).value("platform", platform).value("version", version));

            wrapper = new ClientLanguageResourceResultWrapper();
            wrapper.setLanguageVerion(getResponseHeaderValue("X-language-version"));
            wrapper.setLanguageCode(getResponseHeaderValue("X-language-code"));
            // Both header values are copied into the wrapper before clearResponseHeaders runs.
            clearResponseHeaders();

            // The response code maps to a failure reason. NONE and NOT_MODIFIED both count as
            // success, so an unchanged resource still reports true. The reason is stored in every
            // case, success included.
            LanguageResourceFailureReason lrfr = LanguageResourceFailureReason.findValue(getResponseCode());
            if (lrfr == LanguageResourceFailureReason.NONE || lrfr == LanguageResourceFailureReason.NOT_MODIFIED) {
                wrapper.setOperationResult(true);
            }
            wrapper.setFailureReason(lrfr);
        } catch (Throwable th) {
            Log.e(TAG, "ERROR", th);
            // Any error, from the request or the header reads, yields null rather than a wrapper
            // with a false result.
            wrapper = null;
        }

        return wrapper;
    }

    public CallInfoResultWrapper getCallInfo(MobileDeviceParams mdp, String sipUserName, String token) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getCallInfo() CMMS API");
        // The SIP user name goes in a "userName" header, the device parameters form the body, and
        // the token is a query value.
        addHeader("userName", sipUserName);
        setBody(mdp);

        requestPost(longTimeout, getUrl().field("getCallInfo").value("token", token).addDomain());
        try {
            return new CallInfoResultWrapper(getLastJsonObject());
        } catch (JSONException e1) {
            throw new JsonManagerException("Exception in getCallInfo execution", e1);
        }
    }

    public boolean sendSms(String from, String to, String message) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing sendSms() CMMS API");
        // Returns true or throws; it never returns false. The recipient is a path segment, and the
        // raw message string is the body.
        addHeader("userName", from);
        setBody(message);

        requestPost(longTimeout, getUrl().field(to).field("sendSMS").addDomain());
        try {
            getLastJsonObject();
            return true;
        } catch (Throwable e) {
            throw new JsonManagerException("Exception in sendSms execution", e);
        }
    }

    public CmmsApiGetPopupResponse getPopup(String userName) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getPopup() CMMS API");
        addHeader("userName", userName);

        requestGet(longTimeout, getUrl().field("getPopup").addDomain());
        CmmsApiGetPopupResponse res;
        // The parsed reply goes straight into CmmsApiGetPopupResponse, with no try block around
        // it.
        res = new CmmsApiGetPopupResponse(getLastJsonObject());
        return res;
    }


    public boolean signPopup(String userName) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing signPopup() CMMS API");
        addHeader("userName", userName);

        requestPost(longTimeout, getUrl().field("signPopup").addDomain());


        // True when the reply yields a non-null JSON object; the object itself is not inspected.
        return getLastJsonObject() != null;
    }


    public boolean updateClientStatus(String userName, int status) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing updateClientStatus() CMMS API");
        addHeader("userName", userName);

        // The numeric status is a path segment placed before "updateClientStatus".
        requestPost(longTimeout, getUrl().field(status).field("updateClientStatus").addDomain());


        // Success is judged from the HTTP code alone, without reading the body: a 204 returns true
        // and a 404 returns false.
        return getResponseCode() < 400;
    }

    public int getClientStatus(String userName) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getClientStatus() CMMS API");
        addHeader("userName", userName);

        requestGet(longTimeout, getUrl().field("getClientStatus").addDomain());
        // -1 is returned when the request succeeded but the reply lacks an integer "status" or
        // cannot be read at all.
        int res = -1;
        try {
            res = getLastJsonObject().getInt("status");
        } catch (Throwable e) {
        }


        return res;
    }

    public UserCredentialsResponse getUserCredentials(String imei) throws JsonManagerException, JSONException {
        Log.d(TAG, "--->>> Performing getUserCredentials  () CMMS API");
        // The IMEI goes in a header. A JSONException from parsing reaches the caller unwrapped, as
        // the signature declares.
        addHeader("imei", imei);

        requestGet(longTimeout, getUrl().field("getUserByImei"));
        return new UserCredentialsResponse(getLastJsonObject());
    }

    public UserCredentialsResponse getUserByLogin(String login) throws JsonManagerException, JSONException {
        Log.d(TAG, "--->>> Performing getUserByLogin() CMMS API");
        // Looks a user up by login header only; the overload below also sends a password header to
        // the same path.
        addHeader("login", login);

        requestGet(longTimeout, getUrl().field("getUserByLogin"));
        return new UserCredentialsResponse(getLastJsonObject());
    }

    public UserCredentialsResponse getUserByLogin(String username, String password) throws JsonManagerException, JSONException {
        Log.d(TAG, "--->>> Performing getUserCredentials() CMMS API");
        addHeader("login", username);
        addHeader("password", password);

        requestGet(longTimeout, getUrl().field("getUserByLogin"));
        return new UserCredentialsResponse(getLastJsonObject());
    }

    public void setClientConfigurationVersion(String clientConfigurationVersion) {
    }

    public String sendLocation(double latitude, double longitude, long timestamp) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing sendLocation() CMMS API");
        // Coordinates and timestamp are added as query values after the domain. The method returns
        // the raw reply text rather than parsed JSON.
        requestPost(shortTimeout, getUrl().addUserName().field("location").addDomain()
                .value("latitude", latitude).value("longitude", longitude).value("timestamp", timestamp));
        try {
            return getLastResponse();
        } catch (Throwable throwable) {
            throw new JsonManagerException("Exception in sendLocation execution", throwable);
        }
    }

    public void sendAttribute(CmmsAttributes attributes) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing sendAttribute() CMMS API");
        // The attributes' own JSON text is the body. The reply is not read, so only request
        // failures reach the caller.
        setBody(attributes.toJson());
        requestPost(shortTimeout, getUrl().addUserName().field("attributes").addDomain());
    }
}
