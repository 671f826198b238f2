/*
 * Talks to a remote content-management REST service for an Android client through one shared
 * instance. init builds a request-parameter object from device, build and telephony data, and each
 * API call sends it as JSON to the distribution, token or integration endpoints. Calls share one
 * authorization token stored in params and a client token derived from it. Most calls recompute
 * the client token and send; when the server answers AUTHORIZATION_REQUIRED, they adopt the token
 * it returned and retry once. Each call records its outcome in lastErrorFromCMS, which is null
 * after success. init must run first, because the calls read baseUrl, context and params.
 */
package com.rest.android.cmsclient.api.V8;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.Random;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.CallInfoRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.MobileDeviceRequestParamsWithUserData;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UserData;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseSRW;
import com.oblezo.ws.manager.DeviceIdGenerator;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.WsException;
import com.oblezo.ws.manager.v6.Base64;
import com.rest.android.cmsclient.data.BaseJsonManager;
import com.rest.android.cmsclient.data.CustomSSLSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Most endpoint methods follow one pattern. They recompute the client token, post params and wrap
 * the JSON reply. On AUTHORIZATION_REQUIRED they store the returned token and retry once. Then
 * checkFailureReason turns a hard failure into an exception, which the method catches and records.
 * Methods that only return a constant leave all state untouched.
 */
public class CmsManagerV8 extends BaseJsonManager implements CmsRestIntegrationInterfaceV8 {

    /**
     * Login-method codes compared against af. UUID is the one init forces through
     * overrideLoginType when IMEI or other telephony data cannot be read.
     */
    public static final int UUID = 0;

    public static final int IMSI = 1;

    public static final int IMEI = 2;

    public static final int OS_IDENTIFIER = 3;

    private static final String TAG = "CmsApiRestv8";

    /**
     * Shared singleton used by getInstance. init also calls setBaseUrl on it, so it must be
     * non-null before init runs, either through getInstance or setInstance.
     */
    private static CmsRestIntegrationInterfaceV8 instance;

    private static final String INTEGRATION_ENDPOINT = "/rest/IntegrationClientRESTServiceV2/";

    private static final String DISTRIBUTION_ENDPOINT = "/rest/DistributionClientRESTServiceV8/";

    private static final String TOKEN_ENDPOINT = "/rest/DistributionClientTokenRESTServiceV8/";

    private static final String VERSION = "1.0.0";

    private static final String PREF_CMSCLIENT = "CmsClient";

    private static final String PREF_KEY = "CmsClientKey";

    private static final String PREF_UUID = "CmsClientUuid";

    /**
     * Preference key written by setFaToPreferences and read by getFaFromPreferences, in the same
     * preference file as the key and UUID entries.
     */
    private static final String PREF_FA = "CmsClientFa";

    /**
     * Mixed into the MD5 input of calculateToken between the key and the authorization token.
     */
    private static final String SHARED_SECRET = "SHARED_SECRET_PLACEHOLDER";

    private static final String HASH_ALGORITHM = "HmacSHA256";

    /**
     * Name under which syncCallInfoRequestParams saves and reads the serialized
     * CallInfoRequestParams object.
     */
    private static final String MOBILE_DEVICE_REQUEST_PARAMS_OBJECT = "mdrpo";

    /**
     * Request body shared by every call. init creates it, and its authorization token (at) and
     * client token (ct) change after each exchange with the server. It stays null until init runs,
     * unless syncCallInfoRequestParams restores it from the saved object.
     */
    protected MobileDeviceRequestParams params = null;

    /**
     * Login method reported by getLoginMethod. getToken copies it from the token reply, or from
     * overrideLoginType when that is set.
     */
    protected int af = 0;

    /**
     * Sent as uid in params. The value "unknown", like null or empty, makes combinedLogin,
     * keepAlive and updatePushToken reload it from preferences first.
     */
    protected String uniqueUserIdentifier = "unknown";

    protected int loginMethod = 0;

    /**
     * -1 means no override. init sets it to UUID when IMEI or other telephony data is unavailable,
     * and getToken then ignores the server's login method.
     */
    protected int overrideLoginType = -1;

    /**
     * Starts as a placeholder error, so a caller reading it before any successful call sees a
     * non-null error. Each successful call sets it to null.
     */
    protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

    /**
     * Static, so a positive timeout passed to one init call stays in force for later calls and
     * later inits that pass -1. It is in milliseconds and defaults to 25 seconds.
     */
    private static int shortTimeout =  25000;

    private CmsManagerV8() {
        Log.i(TAG, "CMS Version: " + VERSION);
    }

    /**
     * Lazily creates the singleton. Being synchronized, concurrent first calls cannot create two
     * instances.
     */
    public static synchronized CmsRestIntegrationInterfaceV8 getInstance() {
        if (instance == null) {
            instance = new CmsManagerV8();
        }
        return instance;
    }

    @Override
    public void init(String url, String integrationBaseUrl, Context context, String branch) {
        // Delegates with no issuer filter. The overload chain ends at the seven-argument init with
        // the platform trust manager off and timeout -1, which keeps the current timeout.
        init(url, integrationBaseUrl, context, branch, null);
    }

    @Override
    public void init(String url, String integrationBaseUrl, Context context, String branch,
                     List<String> sslCertificateIssuerFilter) {
        init(url, integrationBaseUrl, context, branch, sslCertificateIssuerFilter, false);
    }

    @Override
    public void init(String url, String integrationBaseUrl, Context context, String branch,
                     List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
        init(url, integrationBaseUrl, context, branch, sslCertificateIssuerFilter, useNativeTrustManager, -1);
    }

    @Override
    public void init(String url, String integrationBaseUrl, Context context, String branch,
                     List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec) {


        // Context and URL are checked before any state changes, so a rejected call leaves the
        // earlier configuration intact.
        if (context == null) {
            throw new IllegalArgumentException(
                    "Invalid null context argument passed to init");
        }
        if (url == null) {
            throw new IllegalArgumentException(
                    "Invalid null CMS url argument passed to init");
        }

        this.useNativeTrustManager = useNativeTrustManager;
        this.sslCertificateIssuerFilter = sslCertificateIssuerFilter;

        // Goes through the static instance rather than this, so the base URL lands on whatever
        // object setInstance or getInstance put there.
        instance.setBaseUrl(url);
        setCertificateList(sslCertificateIssuerFilter);
        this.context = context;
        // Seconds to milliseconds. For example, 10 becomes 10000. Zero or negative values leave
        // the previous timeout unchanged.
        if(timeOutIntervalSec > 0){
            shortTimeout = timeOutIntervalSec * 1000;
        }
        Log.d(TAG,"connection timeout to: "+shortTimeout);


        // MobileDeviceInfo gathers the app version components, branch, platform name, telephony
        // identifiers, device name and SDK level that travel inside params.
        MobileDeviceInfo mdi = new MobileDeviceInfo();
        mdi.setVmj(getVersionMajor());
        mdi.setVmn(getVersionMinor());
        mdi.setVpt(getVersionPatch());
        mdi.setVbr(branch);
        mdi.setPi("Android");

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Telephony reads can throw, for example when the app lacks the phone-state permission.
        // The catch blanks IMSI and IMEI and forces UUID login instead of failing init.
        try {
            String imsi = telephonyManager.getSubscriberId();
            if (imsi == null) {
                mdi.setImsi("");
            } else {
                mdi.setImsi(imsi);
            }
            Log.d(TAG, "Current IMSI " + imsi);

            String imei = telephonyManager.getDeviceId();
            // Without an IMEI, a generated device ID fills both IMEI and UUID, and an empty string
            // is used if generation also yields null. The UUID set here is replaced further down
            // by the Android ID.
            if (imei == null) {
                Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
                overrideLoginType = UUID;
                imei = DeviceIdGenerator.generateDeviceID();
                if(imei == null) {
                    imei = "";
                }
            }
            mdi.setImei(imei);
            mdi.setUuid(imei);
            Log.d(TAG, "Current IMEI " + imei);


            String msisdn = telephonyManager.getLine1Number();
            if (msisdn == null) {
                mdi.setMsisdn("");
            } else {
                mdi.setMsisdn(msisdn);
            }
            Log.d(TAG, "Current MSISDN " + msisdn);

        } catch (Exception e) {
            Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            overrideLoginType = UUID;
            mdi.setImsi("");
            mdi.setImei("");
        }

        mdi.setDi(Build.DEVICE);
        mdi.setOi(Build.VERSION.SDK);
        // Overwrites any UUID set above. The UUID sent, and used by calculateClientToken, is
        // always the value from getUUID.
        mdi.setUuid(getUUID());

        // params setup
        params = new MobileDeviceRequestParams(uniqueUserIdentifier);

        String networkOperator = telephonyManager.getNetworkOperator();

        // network operator string is MCC (3 digits) followed by MNC
        if (networkOperator != null) {
            // The first three characters are the MCC and the rest is the MNC. For example,
            // "310260" gives MCC "310" and MNC "260". A string shorter than three characters
            // throws here and falls back to "0" for both.
            try {
                String mcc = networkOperator.substring(0, 3);
                params.setMcc(mcc);
                String mnc = networkOperator.substring(3);
                params.setMnc(mnc);
            } catch (Exception e) {
                Log.e(TAG, "Error getting network operator: " + networkOperator);
                params.setMcc("0");
                params.setMnc("0");
            }
        } else {
            params.setMcc("0");
            params.setMnc("0");
        }
        // GPS coordinates are always sent as zero.
        params.setGpsn(0.0f);
        params.setGpst(0.0f);
        params.setMdi(mdi);
        Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
    }

    /**
     * Fetches a fresh authorization token with a plain GET and stores it in params. It also
     * decides the login method af as a side effect.
     */
    @Override
    public BTokenResultWrapper getToken() {
        Log.d(TAG, "--->>> Performing getToken() CMS API");

        BTokenResultWrapper trw = null;
        String url = baseUrl + TOKEN_ENDPOINT + "getToken";
        try {
            JSONObject jsonObject = (JSONObject) performHttpGet(url,
                    null, shortTimeout);
            trw = new BTokenResultWrapper(jsonObject);
        } catch (Exception ex) {
            Log.e(TAG, "Oops: ", ex);
        }

        // A network or parse failure on the first attempt returns null without changing
        // lastErrorFromCMS.
        if (trw == null) {
            Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
            return null;
        } else {
            OperationFailureReasons fr = trw.getFr();

            try {
                // The token and login method come from the first reply. After a retry, only the
                // failure reason is taken from the second reply.
                String at = trw.getAt();
                af = trw.getAf();
                if (overrideLoginType != -1) {
                    af = overrideLoginType;
                }
                Log.e(TAG, "this.af = " + af);

                // Retries the same GET once. A second failure records an error and returns null.
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
                    try {
                        JSONObject jsonObject = (JSONObject) performHttpGet(url,
                                null, shortTimeout);
                        trw = new BTokenResultWrapper(jsonObject);
                    } catch (Exception ex) {
                        Log.e(TAG, "Oops: ", ex);
                        trw = null;
                    }
                    if (trw == null) {
                        Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
                        lastErrorFromCMS = new BCmsError("Could not perform getToken", fr);
                        return null;
                    }
                    fr = trw.getFr();
                }

                printObject(trw);
                // Throws WsException for any reason outside the accepted set. The catch below
                // records it and the method returns null, even though a wrapper was received.
                checkFailureReason(fr);
                params.setAt(at);

                // success
                lastErrorFromCMS = null;

            } catch (UndeclaredThrowableException ute) {
                Log.e(TAG, ute.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ute.getMessage(), fr);
                return null;
            } catch (Exception ex) {
                Log.e(TAG, "Error in getToken", ex);
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                return null;
            }
        }
        return trw;
    }

    /**
     * Always returns null and has no side effects.
     */
    @Override
    public AuthenticateResultWrapper firstAuthenticate(String userName,
                                                       String password, String domainName) {
        return null;
    }

    @Override
    public AuthenticateResultWrapper secondAuthenticate(String userName,
                                                        String domainName) {
        return null;
    }


    /**
     * Posts params with the caller's access token in an "accessToken" header. It syncs the saved
     * call-info parameters first so params and username are restored or persisted.
     */
    @Override
    public ValidateUserResultWrapper validateUser(String token) {
        Log.d(TAG, "--->>> Performing ValidateUserResultWrapper() CMS API");
        String url = baseUrl + DISTRIBUTION_ENDPOINT + "GVT/validate";

        OperationFailureReasons fr = null;
        try {
            syncCallInfoRequestParams(context);
            calculateClientToken();

            ValidateUserResultWrapper vurw = null;
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("accessToken", token);

            try {
                HttpResponse httpResponse = performHttpPost(params, url,
                        shortTimeout, header);

                JSONObject jsonObject = getJsonObject(httpResponse);

                vurw = new ValidateUserResultWrapper(jsonObject);
            } catch (Exception ex) {
                Log.e(TAG, "Oops: ", ex);
            }

            if (vurw == null) {
                Log.e(TAG, "Could not perform validateUser. Maybe there's no network connection?");
                // Network or parse failure records a NONE reason, so callers see a non-null error
                // even though the server gave no reason.
                lastErrorFromCMS = new BCmsError(OperationFailureReasons.NONE.getMessage(), OperationFailureReasons.NONE);
                return null;
            } else {
                fr = vurw.getFailureReason();
                String at = vurw.getAuthorizationToken();
                // Stores the server-issued token and rebuilds the client token before the single
                // retry, since the client token is derived from the authorization token.
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

                    params.setAt(at);
                    calculateClientToken();

                    try {
                        HttpResponse httpResponse = performHttpPost(params, url,
                                shortTimeout,header);

                        JSONObject jsonObject = getJsonObject(httpResponse);

                        vurw = new ValidateUserResultWrapper(jsonObject);
                    } catch (Exception ex) {
                        Log.e(TAG, "Oops: ", ex);
                    }

                    if (vurw == null) {
                        Log.e(TAG, "Could not perform activateV2. Maybe there's no network connection?");
                        lastErrorFromCMS = new BCmsError(OperationFailureReasons.NONE.getMessage(), OperationFailureReasons.NONE);
                        return null;
                    } else {
                        fr = vurw.getFailureReason();
                    }
                }

                // Unlike activate and getToken, a successful validation does not store the
                // returned token back into params.
                printObject(vurw);
                checkFailureReason(fr);

                // success
                lastErrorFromCMS = null;
            }
            return vurw;
        } catch (Exception e) {
            Log.e(TAG, "Error in validateUser", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
            return null;
        }
    }



    /**
     * Posts params with the phone number in a "phoneNum" header. On success it stores the returned
     * token and persists the server's unique user identifier to preferences, where later calls
     * look for it when no identifier is set.
     */
    @Override
    public ActivateResultWrapperV3 activate(String phoneNumber) {

        Log.d(TAG, "--->>> Performing activate(String)() CMS API");
        String url = baseUrl + DISTRIBUTION_ENDPOINT + "GVT/activate";

        OperationFailureReasons fr = null;
        try {
            calculateClientToken();

            ActivateResultWrapperV3 arwV3 = null;
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("phoneNum", phoneNumber);

            try {
                HttpResponse httpResponse = performHttpPost(params, url,
                        shortTimeout, header);

                JSONObject jsonObject = getJsonObject(httpResponse);

                arwV3 = new ActivateResultWrapperV3(jsonObject);

            } catch (Exception ex) {

                Log.e(TAG, "Oops: ", ex);
            }

            // A null wrapper here, and after the retry, returns null without updating
            // lastErrorFromCMS.
            if (arwV3 == null) {
                Log.e(TAG, "Could not perform secondAuthenticate. Maybe there's no network connection?");
                return null;
            } else {
                fr = arwV3.getFailureReason();
                String at = arwV3.getAuthorizationToken();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

                    params.setAt(at);
                    calculateClientToken();

                    try {
                        HttpResponse httpResponse = performHttpPost(params, url,
                                shortTimeout, header);

                        JSONObject jsonObject = getJsonObject(httpResponse);

                        arwV3 = new ActivateResultWrapperV3(jsonObject);

                    } catch (Exception ex) {
                        Log.e(TAG, "Oops: ", ex);
                    }

                    if (arwV3 == null) {
                        Log.e(TAG, "Could not perform activateV2. Maybe there's no network connection?");
                        return null;
                    } else {
                        fr = arwV3.getFailureReason();
                    }
                }

                printObject(arwV3);
                checkFailureReason(fr);
                // Only after checkFailureReason passes are the token and identifier saved, so a
                // rejected activation changes neither params nor preferences.
                params.setAt(at);
                setUUIDToPreferences(arwV3.getUniqueUserIdentifier());
                // success
                lastErrorFromCMS = null;

            }
            return arwV3;

        } catch (Exception e) {
            Log.e(TAG, "Error in activateV2", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
            return null;
        }
    }

    /**
     * Like the other methods below that only return null or a constant, this one changes no state.
     */
    @Override
    public ActivateResultWrapperV2 activateV2(String userName, String password,
                                              String domainName, String customerId) {
        return null;
    }

    @Override
    public UninstallServiceResultWrapper uninstallServiceForDevice() {
        return null;
    }

    @Override
    public DeactivateServiceResultWrapper deactivateService(String customerId) {
        return null;
    }

    @Override
    public ReactivateServiceResultWrapper reactivateService(String customerId) {
        return null;
    }

    @Override
    public ReactivateServiceResultWrapper resetService(String customerId) {
        return null;
    }

    @Override
    public AvailableDomainsResultWrapperV2 getAvailableDomains() {
        return null;
    }

    /**
     * Downloads a language resource file to path with a GET against the given integration URL
     * rather than baseUrl, using its own short-lived HTTP client. The result wrapper is always
     * returned. A thrown error leaves it at its defaults and sets lastErrorFromCMS.
     */
    @Override
    public ClientLanguageResourceResultWrapper getClientLanguageResource(String integrationRestServiceUrl, String domain,
                                                                         String clientLangCode,
                                                                         String platform, String version,
                                                                         String path) {
        Log.d(TAG, "--->>> Performing ClientLanguageResourceResultWrapper() CMS API");
        String url = integrationRestServiceUrl + "/ClientLanguageResourceServlet?domain=" + domain +
                "&languageCode=" + clientLangCode + "&platform=" + platform + "&version=" + version;
        HttpParams httpParams = new BasicHttpParams();

        // A 10-second connection timeout, separate from shortTimeout.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);

        ClientLanguageResourceResultWrapper clrw = new ClientLanguageResourceResultWrapper();

        try {
            // An empty keystore initialized with no data, passed to CustomSSLSocketFactory
            // together with the issuer filter set in init.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            // Chooses HTTPS handling from init's flag. The platform factory gets strict hostname
            // checks, while the custom factory gets browser-compatible hostname checks.
            if (useNativeTrustManager) {
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory(); // normal
                socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                schemeRegistry.register(new Scheme("https", socketFactory, 443));
            } else {
                SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore, sslCertificateIssuerFilter);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                schemeRegistry.register(new Scheme("https", sf, 443));
            }

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            HttpClient httpclient = new DefaultHttpClient(ccm, httpParams);
            HttpGet request = new HttpGet(url);
            HttpResponse httpResponse = httpclient.execute(request);
            // The body is written to disk only on HTTP 200. Version and language code come from
            // the X-language-version and X-language-code headers, or are empty strings when the
            // headers are missing.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                HttpEntity entity = httpResponse.getEntity();

                if (entity != null) {

                    InputStream inputStream = entity.getContent();

                    saveInputStream(inputStream, path);

                    clrw.setLanguageVerion(getHttpResponseHeader(httpResponse, "X-language-version"));
                    clrw.setLanguageCode(getHttpResponseHeader(httpResponse, "X-language-code"));
                }
            }

            // The status code maps to a failure reason, and both NONE and NOT_MODIFIED count as
            // success. A 304 therefore reports success without writing any file.
            LanguageResourceFailureReason lrfr = LanguageResourceFailureReason.findValue(httpResponse.getStatusLine()
                    .getStatusCode());

            if (lrfr == LanguageResourceFailureReason.NONE || lrfr == LanguageResourceFailureReason.NOT_MODIFIED) {
                clrw.setOperationResult(true);
            }

            clrw.setFailureReason(lrfr);
            // Releases the connections of the per-call client. This is reached only when no
            // exception was thrown above.
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            lastErrorFromCMS = new BCmsError(e.getMessage());
        }

        return clrw;
    }

    /**
     * Same download flow as getClientLanguageResource, aimed at the number-manipulation servlet.
     * Only the version header is read, and it is stored through setLanguageVerion.
     */
    @Override
    public NumberManipulationResourceResultWrapper getNumberManipulationResource(String integrationRestServiceUrl, String domain,
                                                                                 String version, String path) {
        Log.d(TAG, "--->>> Performing getNumberManipulationResource() CMS API");
        String url = integrationRestServiceUrl + "/NumberManipulationResourceServlet?domain=" + domain +
                "&version=" + version;
        HttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);

        NumberManipulationResourceResultWrapper nmrrw = new NumberManipulationResourceResultWrapper();

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            if (useNativeTrustManager) {
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory(); // normal
                socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                schemeRegistry.register(new Scheme("https", socketFactory, 443));
            } else {
                SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore, sslCertificateIssuerFilter);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                schemeRegistry.register(new Scheme("https", sf, 443));
            }

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            HttpClient httpclient = new DefaultHttpClient(ccm, httpParams);
            HttpGet request = new HttpGet(url);
            HttpResponse httpResponse = httpclient.execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                HttpEntity entity = httpResponse.getEntity();

                if (entity != null) {

                    InputStream inputStream = entity.getContent();

                    saveInputStream(inputStream, path);

                    nmrrw.setLanguageVerion(getHttpResponseHeader(httpResponse, "X-language-version"));
                }
            }

            LanguageResourceFailureReason lrfr = LanguageResourceFailureReason.findValue(httpResponse.getStatusLine()
                    .getStatusCode());

            if (lrfr == LanguageResourceFailureReason.NONE || lrfr == LanguageResourceFailureReason.NOT_MODIFIED) {
                nmrrw.setOperationResult(true);
            }

            nmrrw.setFailureReason(lrfr);
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            lastErrorFromCMS = new BCmsError(e.getMessage());
        }

        return nmrrw;
    }

    /**
     * Major, minor and patch come from DeviceUtils.getVersion with component indexes 0, 1 and 2,
     * and need context to be set.
     */
    protected int getVersionMajor() {
        return DeviceUtils.getVersion(context, 0);
    }

    protected int getVersionMinor() {
        return DeviceUtils.getVersion(context, 1);

    }

    protected int getVersionPatch() {
        return DeviceUtils.getVersion(context, 2);

    }

    /**
     * Splits long text into at most two debug lines at character 4000. Anything beyond that goes
     * into the second line, whatever its length.
     */
    protected void printObject(Object o) {
        if (o != null) {
            String tmp = o.toString();

            if (tmp != null && tmp.length() > 4000) {
                Log.d(TAG, "Object part 1: " + tmp.substring(0, 4000));
                Log.d(TAG, "Object part 2: " + tmp.substring(4000, tmp.length()));
            } else {
                Log.d(TAG, tmp);
            }
        }
    }

    /**
     * Null, NONE, PASSWORD_CHANGED_NEED_ACTIVATE, FAIL_TO_VALIDATE and ERROR_ON_PORTAL_GVT count
     * as non-fatal. Every other reason throws WsException with the reason's message, which the
     * calling method catches and records in lastErrorFromCMS.
     */
    protected void checkFailureReason(OperationFailureReasons failureReason) throws WsException {

        if (failureReason == null || failureReason == OperationFailureReasons.NONE
                || failureReason == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE
                || failureReason == OperationFailureReasons.FAIL_TO_VALIDATE || failureReason == OperationFailureReasons.ERROR_ON_PORTAL_GVT) {
            return;
        }
        String msg = failureReason.getMessage();
        throw new WsException(msg);
    }

    /**
     * HMAC-SHA256 keyed with et over the concatenation et + en, Base64-encoded with CR and LF
     * removed so it fits on one line. A failure inside the MAC step is logged and returns null.
     */
    public static String calculateHMACToken(String et, String en) {

        String result = null;
        String data = et + en;

        SecretKeySpec signingKey = new SecretKeySpec(et.getBytes(), HASH_ALGORITHM);
        try {
            Mac mac = Mac.getInstance(HASH_ALGORITHM);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(data.getBytes());
            byte[] encoded = Base64.encode(rawHmac, Base64.DEFAULT);

            result = new String(encoded);
            result = result.replaceAll("[\\n]", "");
            result = result.replaceAll("[\\r]", "");

        } catch (Exception ex) {
            Log.d("BBB", "An error has occured", ex);
        }
        return result;
    }

    /**
     * SHA-256 of en + password, Base64-encoded with CR and LF removed. It returns null only if the
     * platform lacks SHA-256.
     */
    protected static String encryptTwoStrings(String en, String password) {
        String stringToEncrypt;

        stringToEncrypt = en + password;

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-256");
            if (stringToEncrypt == null) {
                md.update(("").getBytes());
            } else {
                md.update(stringToEncrypt.getBytes());
            }
            byte[] digest = md.digest();
            byte[] encoded = Base64.encode(digest, Base64.DEFAULT);
            String b64 = new String(encoded);
            b64 = b64.replaceAll("[\\n]", "");
            b64 = b64.replaceAll("[\\r]", "");
            return b64;
        } catch (NoSuchAlgorithmException e) {
            Log.d("BBB", "An error has occured", e);
            return null;
        }
    }

    /**
     * Each preference helper uses the private "CmsClient" file. The setters use commit, so the
     * value is written before they return.
     */
    private String getKeyFromPreferences() {
        SharedPreferences shared = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return shared.getString(PREF_KEY, null);
    }

    private void setKeyToPreferences(String key) {
        SharedPreferences shared = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(PREF_KEY, key);
        editor.commit();
    }

    private String getUUIDFromPreferences() {
        SharedPreferences shared = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return shared.getString(PREF_UUID, null);
    }

    private void setUUIDToPreferences(String uuid) {

        SharedPreferences shared = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();

        editor.putString(PREF_UUID, uuid);
        editor.commit();
    }

    private String getFaFromPreferences() {
        SharedPreferences shared = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        String fa = shared.getString(PREF_FA, null);
        return fa;
    }

    private void setFaToPreferences(String fa) {

        SharedPreferences shared = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();

        editor.putString(PREF_FA, fa);
        editor.commit();
    }

    /**
     * MD5 over the key, the shared secret and the authorization token, in that order, with a null
     * token treated as empty. The Base64 result has only LF removed.
     */
    protected static String calculateToken(String key, String at) {

        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes());
            md.update(SHARED_SECRET.getBytes());
            if (at == null) {
                md.update(("").getBytes());
            } else {
                md.update(at.getBytes());
            }
            String b64 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            b64 = b64.replaceAll("[\\n]", "");
            return b64;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Sums the character codes, scales by 11/7 with integer division and reduces modulo 50. For
     * "abc": 97+98+99=294, 294*11=3234, 3234/7=462, 462%50=12. An empty string gives 0, and a
     * non-negative sum always lands in 0..49.
     */
    public int calculateTokenIndex(String randomNumber) {

        int ans = 0;
        for (char c : randomNumber.toCharArray()) {
            ans += c;
        }
        ans = ((ans * 11) / 7) % 50;
        return ans;

    }

    /**
     * Looks up Random.KEY_LIST at the given position, normally a value from calculateTokenIndex.
     * An index outside the list throws ArrayIndexOutOfBoundsException.
     */
    private String getKeyFromIndex(int randomIndex) {

        return Random.KEY_LIST[randomIndex];
    }

    /**
     * Before init creates params, only the field is stored, and init then copies it into the new
     * params.
     */
    @Override
    public void setUniqueUserIdentifier(String uid) {
        uniqueUserIdentifier = uid;
        if (params != null) {
            params.setUid(uniqueUserIdentifier);
        }
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin() {
        // Passes a fresh BUiInfo, so the no-argument form always takes the combinedLoginWithUiInfo
        // endpoint.
        return combinedLogin(new BUiInfo());
    }

    /**
     * Logs in with params, optionally wrapped with UI info. It returns the wrapper on success, or
     * null with lastErrorFromCMS set on any failure, including a rejected failure reason.
     */
    @Override
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo ui) {

        Log.d(TAG, "--->>> Performing combinedLogin() CMSManagerV8 API" + (ui == null ? "" : " with uiInfo requests"));

        String url = baseUrl + DISTRIBUTION_ENDPOINT + "combinedLogin";

        OperationFailureReasons fr = null;
        String at = null;
        BCombinedLoginResultWrapper clrw = null;

        try {

            //check the uuid value in preference
            String uid = getUniqueUserIdentifier();
            // Falls back to the identifier that activate saved in preferences.
            // setUniqueUserIdentifier pushes it into params before the client token is computed.
            if (uid == null || uid.equals("") || uid.equals("unknown")) {
                uid = getUUIDFromPreferences();
                setUniqueUserIdentifier(uid);
            }
            calculateClientToken();

            try {
                // Fixes the UI language to "en" and asks for the HELP and ABOUT pages with version
                // -1, overwriting any language or page list already in ui.
                if (ui != null) {
                    ui.setL("en");
                    List<ContentPageDescription> cpdList = new ArrayList<ContentPageDescription>();
                    ContentPageDescription cpd = new ContentPageDescription();
                    cpd.setType(DistributionEnums.ContentPageType.HELP);
                    cpd.setVersion(Long.valueOf(-1));
                    cpdList.add(cpd);
                    cpd = new ContentPageDescription();
                    cpd.setType(DistributionEnums.ContentPageType.ABOUT);
                    cpd.setVersion(Long.valueOf(-1));
                    cpdList.add(cpd);
                    ui.setCp(cpdList);
                }
            } catch (UndeclaredThrowableException ute) {
                Log.e(TAG, "Error in combinedLogin (uiInfo)", ute);
            }

            printMobileDeviceRequestParams();

            if (ui == null) {
                HttpResponse httpResponse = performHttpPost(params, url, shortTimeout);
                JSONObject jsonObject = getJsonObject(httpResponse);
                clrw = new BCombinedLoginResultWrapper(jsonObject);
            } else {
                // The wrapper carries params, the UI request and the current token. url is
                // switched here, so the retry below goes to the same UI-info endpoint.
                MobileDeviceRequestParamsWithUiInfo mdrpwui = new MobileDeviceRequestParamsWithUiInfo();

                mdrpwui.setMdrp(params);
                mdrpwui.setUi(ui);
                mdrpwui.setAt(params.getAt());

                Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");

                Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo JSON" + mdrpwui.toJsonString());
                Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo" + mdrpwui.toString());

                url = baseUrl + DISTRIBUTION_ENDPOINT + "combinedLoginWithUiInfo";

                HttpResponse httpResponse = performHttpPost(mdrpwui, url, shortTimeout);

                JSONObject jsonObject = getJsonObject(httpResponse);

                clrw = new BCombinedLoginResultWrapper(jsonObject);
            }

            if (clrw == null) {
                Log.e(TAG, "CMS error in combinedLogin");
                lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
                return null;
            }

            Log.d(TAG, "Got the clrw. Proceeding (1)");

            at = clrw.getAt();
            fr = clrw.getFr();
            // The retry sends the server's token. The second reply supplies only the failure
            // reason, and the token from the first reply is kept.
            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                params.setAt(at);
                calculateClientToken();

                if (ui == null) {
                    HttpResponse httpResponse = performHttpPost(params, url, shortTimeout);
                    JSONObject jsonObject = getJsonObject(httpResponse);
                    clrw = new BCombinedLoginResultWrapper(jsonObject);
                } else {

                    printMobileDeviceRequestParams();

                    MobileDeviceRequestParamsWithUiInfo mdrpwui = new MobileDeviceRequestParamsWithUiInfo();

                    mdrpwui.setMdrp(params);
                    mdrpwui.setUi(ui);
                    mdrpwui.setAt(params.getAt());

                    Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
                    url = baseUrl + DISTRIBUTION_ENDPOINT + "combinedLoginWithUiInfo";

                    HttpResponse httpResponse = performHttpPost(mdrpwui, url, shortTimeout);

                    JSONObject jsonObject = getJsonObject(httpResponse);

                    clrw = new BCombinedLoginResultWrapper(jsonObject);
                }
            }

            Log.d(TAG, "Got the clrw. Proceeding (2)");

            fr = clrw.getFr();
            printObject(clrw);
            checkFailureReason(fr);

            // Stores the first reply's token and rebuilds the client token, so the next call
            // starts from the session this login returned.
            params.setAt(at);
            calculateClientToken();

            lastErrorFromCMS = null;

        } catch (UndeclaredThrowableException ute) {

            Log.e(TAG, ute.getUndeclaredThrowable().getClass().getName());
            lastErrorFromCMS = new BCmsError(ute.getMessage(), fr);
            clrw = null;
        } catch (Exception e) {

            Log.e(TAG, "Error in combinedLogin", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
            clrw = null;
        }

        return clrw;
    }


    /**
     * Posts params to keep the session alive. It uses keepAliveV2 with a "passwordDecryptKey"
     * header when a key is stored in preferences, and plain keepAlive otherwise.
     */
    @Override
    public BKeepAliveResultWrapper keepAlive() {
        Log.d(TAG, "--->>> Performing keepAlive() CMS API");

        BKeepAliveResultWrapper kaw = null;


        OperationFailureReasons fr = null;

        String url = baseUrl + DISTRIBUTION_ENDPOINT;
        String decryptKey = getKeyFromPreferences();
        HashMap<String, String> header = null;
        if (decryptKey == null) {
            url += "keepAlive";
        } else {
            url += "keepAliveV2";
            header = new HashMap<String, String>();
            header.put("passwordDecryptKey", decryptKey);
        }

        try {
            //check the uuid value in preference
            String uid = getUniqueUserIdentifier();
            if (uid == null || uid.equals("") || uid.equals("unknown")) {
                uid = getUUIDFromPreferences();
                setUniqueUserIdentifier(uid);
            }

            // Any exception, including a network failure before kaw is assigned, is caught below,
            // so the method returns null with the error recorded.
            calculateClientToken();
            HttpResponse httpResponse = performHttpPost(params, url,
                    shortTimeout, header);
            JSONObject jsonObject = getJsonObject(httpResponse);
            kaw = new BKeepAliveResultWrapper(jsonObject);
            fr = kaw.getFr();
            String at = kaw.getAt();
            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                params.setAt(at);
                calculateClientToken();
                httpResponse = performHttpPost(params, url,
                        shortTimeout, header);
                jsonObject = getJsonObject(httpResponse);
                kaw = new BKeepAliveResultWrapper(jsonObject);
                fr = kaw.getFr();
            }
            // No checkFailureReason call here, so a non-fatal or failing reason other than
            // AUTHORIZATION_REQUIRED still returns the wrapper and clears lastErrorFromCMS.
            printObject(kaw);

            // As in combinedLogin, the token from the first reply becomes the session token, even
            // when a retry happened.
            params.setAt(at);
            calculateClientToken();

            lastErrorFromCMS = null;

        } catch (Exception e) {
            Log.e(TAG, "Error in keepAlive", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
            kaw = null;
        }

        return kaw;
    }

    @Override
    public BTriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
        return null;
    }

    @Override
    public BApplicationUsersQueryResultWrapper queryApplicationUsers(String country,
                                                                     List<BNativeAddressBookEntry> entries, boolean triggerViralDistribution) {
        return null;
    }

    @Override
    public BSmsResultWrapper sendSms(String message, String to) {
        return null;
    }

    @Override
    public BaseSRW signup(String uniqueUserIdentifier) {
        return null;
    }

    @Override
    public LogoutResultWrapper logout() {
        return null;
    }

    @Override
    public String getUniqueUserIdentifier() {
        return uniqueUserIdentifier;
    }

    /**
     * Always -1.
     */
    @Override
    public int getKeepAliveSecondsInterval() {
        return -1;
    }

    /**
     * Holds 0 until getToken sets it from the server or from overrideLoginType.
     */
    @Override
    public int getLoginMethod() {
        return af;
    }

    @Override
    public BCmsError getLastErrorFromCMS() {
        return lastErrorFromCMS;
    }

    /**
     * Posts params to the push-token endpoint, with the token and app name appended as query
     * parameters rather than in the body or headers.
     */
    @Override
    public UpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName) {
        Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
        OperationFailureReasons fr = null;
        try {

            String url = baseUrl + DISTRIBUTION_ENDPOINT + "GVT/updatePushToken";
            url += "/?pushToken=" + pushToken + "&appName=" + appName;


            //check the uuid value in preference
            String uid = getUniqueUserIdentifier();
            if (uid == null || uid.equals("") || uid.equals("unknown")) {
                uid = getUUIDFromPreferences();
                setUniqueUserIdentifier(uid);
            }
            calculateClientToken();
            UpdatePushTokenResultWrapper uptr = null;
            try {
                HttpResponse httpResponse = performHttpPost(params, url,
                        shortTimeout);

                JSONObject jsonObject = getJsonObject(httpResponse);

                uptr = new UpdatePushTokenResultWrapper(jsonObject);
            } catch (Exception e) {
                Log.e(TAG, "Oops: ", e);
            }
            // The failure reason of the reply decides whether to store the returned token and
            // retry once. Exceptions from the request are logged inside, and the outer catch turns
            // anything else into a null result with the error recorded.
            fr = uptr.getFailureReason();
            String at = uptr.getAuthorizationToken();

            if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                params.setAt(at);
                calculateClientToken();

                try {
                    HttpResponse httpResponse = performHttpPost(params, url,
                            shortTimeout);
                    JSONObject jsonObject = getJsonObject(httpResponse);
                    uptr = new UpdatePushTokenResultWrapper(jsonObject);
                } catch (Exception e) {
                    Log.e(TAG, "Oops: ", e);
                }
                fr = uptr.getFailureReason();
            }

            printObject(uptr);
            checkFailureReason(fr);
            params.setAt(at);

            // success
            calculateClientToken();
            lastErrorFromCMS = null;
            return uptr;

        } catch (Exception e) {
            Log.e(TAG, "Error in updatePushToken", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
            return null;
        }


    }

    @Override
    public StaticRegistrarResultWrapper addUserToStaticRegistrar(String username, String domainName) {
        return null;
    }

    @Override
    public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String username, String domainName) {
        return null;
    }

    /**
     * Replaces the stored context with the one given, syncs the saved call-info parameters and
     * posts params with a "userName" header. The result is the call-info wrapper, or null with an
     * error recorded.
     */
    @Override
    public CallInfoResultWrapper getCallInfo(Context context, String pushToken, String siUserName) {
        Log.d(TAG, "--->>> Performing getCallInfo() CMS API");

        CallInfoResultWrapper adrw = null;
        String url = baseUrl + DISTRIBUTION_ENDPOINT + "GVT/getCallInfo";
        url += "/?token=" + pushToken;
        OperationFailureReasons fr = null;

        this.context = context;

        try {
            syncCallInfoRequestParams(context);
            calculateClientToken();
            printMobileDeviceRequestParams();
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("userName", siUserName);


            // Catches Throwable on the first attempt but only Exception on the retry. Errors
            // thrown during the retry propagate out of the method.
            try {
                HttpResponse httpResponse = performHttpPost(params, url,
                        shortTimeout, header);
                JSONObject jsonObject = getJsonObject(httpResponse);
                adrw = new CallInfoResultWrapper(jsonObject);
            } catch (Throwable e) {
                Log.e(TAG, "Oops: ", e);
            }

            if (adrw == null) {
                Log.e(TAG, "Could not perform getCallInfo. Maybe there's no network connection?");
                return null;
            } else {
                fr = adrw.getFailureReason();
                String at = adrw.getAuthorizationToken();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    params.setAt(at);
                    calculateClientToken();
                    try {
                        HttpResponse httpResponse = performHttpPost(params, url,
                                shortTimeout, header);
                        JSONObject jsonObject = getJsonObject(httpResponse);
                        adrw = new CallInfoResultWrapper(jsonObject);
                    } catch (Exception e) {
                        Log.e(TAG, "Oops: ", e);
                    }

                    if (adrw == null) {
                        Log.e(TAG, "Could not perform getCallInfo. Maybe there's no network connection?");
                        return null;
                    }
                    fr = adrw.getFailureReason();
                }

                printObject(adrw);
                // The client token is recomputed from the current token before checkFailureReason
                // runs. Unlike other calls, the returned token is stored only when a retry
                // happened.
                calculateClientToken();
                checkFailureReason(fr);
                lastErrorFromCMS = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error in getCallInfo", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
            return null;
        }
        return adrw;
    }

    /**
     * Keeps params and username in step with a serialized copy stored under "mdrpo". When both are
     * set, they are saved together. Otherwise the saved copy is read back to fill whichever is
     * missing, an empty object is used if none can be read, and the merged result is saved again.
     */
    public void syncCallInfoRequestParams(Context context) {
        if (params != null && username != null) {
            CallInfoRequestParams callInfoRequestParams = new CallInfoRequestParams(params, username);

            GeneralUtils.saveSerializableObject(context, callInfoRequestParams,
                    MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
        } else {
            CallInfoRequestParams callInfoRequestParams = null;
            // Always true in this branch, since the branch is reached only when one of the two is
            // null. A read or cast failure is printed and treated as no saved copy.
            if (params == null || username == null) {
                try {
                    Object object = GeneralUtils.readSerializableObject(context,
                            MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
                    callInfoRequestParams = (CallInfoRequestParams) object;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (callInfoRequestParams == null) {
                callInfoRequestParams = new CallInfoRequestParams();
            }
            if (params != null) {
                callInfoRequestParams.setMobileDeviceRequestParams(params);
            } else {
                params = callInfoRequestParams.getMobileDeviceRequestParams();
            }
            if (username != null) {
                callInfoRequestParams.setUserName(username);
            } else {
                username = callInfoRequestParams.getUserName();
            }
            GeneralUtils.saveSerializableObject(context, callInfoRequestParams,
                    MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
        }

    }

    /**
     * The client token depends on the current authorization token and the device UUID. It must be
     * recomputed after every change to params' token, and params and its device info must not be
     * null.
     */
    private void calculateClientToken() {
        String clientToken = DistributionServerUtils.getAuthValue(params.getAt(), params.getMdi().getUuid());
        params.setCt(clientToken);
    }

    protected void printMobileDeviceRequestParams() {
        if (params != null) {
            Log.d(TAG, params.toString());
        }
    }

    /**
     * Replaces the singleton. The new object also receives the base URL on the next init, because
     * init sets it through this static field.
     */
    public static void setInstance(CmsRestIntegrationInterfaceV8 inst) {
        instance = inst;
    }

    /**
     * Returns the Android ID. It gives "?" if the read throws before assigning, and "??" when the
     * second read after a null result is still null.
     */
    private String getUUID() {
        String android_id="?";
        try {
            android_id= Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if(android_id == null) {
                if (context != null) {
                    android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    android_id = ( android_id == null ? "??" : android_id );
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, "cant get android id from the native api, using "+android_id);
        }


        return android_id;
    }


    /**
     * Returns the first header whose name matches exactly, case-sensitively, or an empty string
     * when none does.
     */
    private String getHttpResponseHeader(HttpResponse httpResponse, String headerName) {
        for (Header header : httpResponse.getAllHeaders()) {
            if (headerName.equals(header.getName())) {
                return header.getValue();
            }
        }
        return "";
    }

    /**
     * Streams the response body to path in 1 KB chunks, replacing any existing file. An
     * IOException is rethrown unchecked, so the download methods' catch records it in
     * lastErrorFromCMS.
     */
    private void saveInputStream(InputStream inputStream, String path) {
        try {
            File dbFile = new File(path);
            // mkdirs creates every directory along the path, including one named like the file.
            // The delete then removes that last one, leaving only the parent directories for the
            // file to go into.
            if (!dbFile.exists()) {
                dbFile.mkdirs();
                dbFile.delete();
            }
            OutputStream out = new FileOutputStream(new File(path));
            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            inputStream.close();
            out.flush();
            out.close();
            Log.d(TAG, "file saved successfully");
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Could not save file " + path, e);
        }
    }

	/**
	 * Posts params together with the given email and mobile number, with the user name in a
	 * "userName" header. It does not recompute the client token, retry on AUTHORIZATION_REQUIRED,
	 * check the failure reason or touch lastErrorFromCMS.
	 */
	@Override
	public UpdateUserResultWrapper updateUserData(String email, String mobileNumber, String userName) {

		Log.d(TAG, "--->>> Performing updateUserData() CMS API");
		
		UpdateUserResultWrapper result = null;
		
        String url = baseUrl + DISTRIBUTION_ENDPOINT + "GVT/updateUserData";

        try {
			MobileDeviceRequestParamsWithUserData mdrpwud = new MobileDeviceRequestParamsWithUserData();
			
			mdrpwud.setMdrp(params);
			// params must be non-null here. Before init, the dereference throws, and the catch
			// returns null.
			mdrpwud.setAt(params.getAt());
			
			UserData userData = new UserData();
			userData.setEmailAddress(email);
			userData.setMobileNumber(mobileNumber);
			mdrpwud.setUd(userData);
			

            HashMap<String, String> header = new HashMap<String, String>();
    		Log.d(TAG,"userName in header for updateUserData"+ userName);
            header.put("userName", userName);			
			
            HttpResponse httpResponse = performHttpPost(mdrpwud, url, shortTimeout,header);
			
			JSONObject jsonObject = getJsonObject(httpResponse);
			
			result = new UpdateUserResultWrapper(jsonObject);
        } catch (Exception e) {
            Log.e(TAG, "Error in updateUserData", e);
            result = null;
        }
		
		return result;
	}
}
