/*
 * Builds and keeps the device-and-user request parameters that the REST calls send, and computes
 * the client token that authenticates them. The context must be set before anything else:
 * initParams reads telephony and build data into one MobileDeviceRequestParams, and
 * syncCallInfoRequestParams merges that object and the username with a serialized copy on disk.
 * Several token schemes then fill the ct field from the at field: the index-keyed MD5 scheme, the
 * per-field schemes driven by af, and the HMAC scheme built from stored SHA-256 hashes.
 * handleParams runs the HMAC path: it sets the token, computes ct, then attaches params as the
 * body. Three SharedPreferences entries hold the key, UUID and hashed credential across runs.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.Random;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.CallInfoRequestParams;
import com.oblezo.ws.manager.DeviceIdGenerator;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.WsException;
import com.oblezo.ws.manager.v6.Base64;
import com.rest.android.cmsclient.data.HttpManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Subclasses supply the username, password, body and headers through HttpManager; this class only
 * shapes params and headers on top of them.
 */
public abstract class V7Base  extends HttpManager implements CmsRestIntegrationInterfaceV7 {
    private static final String TAG = "V7Base";

    /**
     * All three keys live in the single preferences file named by PREF_CMSCLIENT, opened in
     * private mode by each getter and setter below.
     */
    private static final String PREF_UUID = "CmsClientUuid";
    private static final String PREF_KEY = "CmsClientKey";
    private static final String PREF_FA = "CmsClientFa";
    private static final String PREF_CMSCLIENT = "CmsClient";
    /**
     * These four codes are the values af, loginMethod and overrideLoginType take; any other af
     * value is handled as UUID.
     */
    public static final int UUID = 0;
    public static final int IMSI = 1;
    public static final int IMEI = 2;
    public static final int OS_IDENTIFIER = 3;
    private static final String HASH_ALGORITHM = "HmacSHA256";
    private static final String SHARED_SECRET = "SHARED_SECRET_PLACEHOLDER";

    protected boolean useBase64Headers = false;

    /**
     * Passed to MobileDeviceRequestParams when initParams runs; setUniqueUserIdentifier keeps this
     * field and params.uid in step.
     */
    protected String uniqueUserIdentifier = "unknown";

    // Authorization field used for the client token calculation (UUID, IMSI, IMEI or OS_IDENTIFIER)
    protected int af = UUID;

    /**
     * Records which identifier the last per-field token calculation was meant to use; in the IMSI
     * case it stays IMSI even when the UUID fallback was hashed.
     */
    protected int loginMethod = UUID;

    /**
     * -1 means no override; initParams sets it to UUID whenever the IMEI cannot be read or
     * telephony access throws.
     */
    protected int overrideLoginType = -1;

    /**
     * Null until initParams or a restore in syncCallInfoRequestParams; every token method
     * dereferences it, so one of those must run first.
     */
    private MobileDeviceRequestParams params;

    private Context context;

    /**
     * Needs setContext first, since both the telephony lookup and the version lookups use context.
     */
    public void initParams(String branchName) {
        MobileDeviceInfo mdi = new MobileDeviceInfo();
        mdi.setVmj(getVersionMajor());
        mdi.setVmn(getVersionMinor());
        mdi.setVpt(getVersionPatch());
        mdi.setVbr(branchName);

        // set to Android
        mdi.setPi("Android");

        // Only the reads inside the try are guarded, so a read failure, such as a refused
        // permission, drops to the fallback branch with empty IMSI and IMEI.
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        try {
            String imsi = telephonyManager.getSubscriberId();
            if (imsi == null) {
                mdi.setImsi("");
            } else {
                mdi.setImsi(imsi);
            }
            Log.d(TAG, "Current IMSI " + imsi);

            String imei = telephonyManager.getDeviceId();
            if (imei == null) {
                Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
                overrideLoginType = V7Base.UUID;

                // A generated ID stands in for the IMEI, and the same value also becomes the
                // device UUID two lines down.
                imei = DeviceIdGenerator.generateDeviceID();
                if (imei == null) {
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
            // just keep going
            Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            overrideLoginType = V7Base.UUID;
            mdi.setImsi("");
            mdi.setImei("");
        }

        // Device description is brand and model joined by one space, and the OS identifier is the
        // SDK level string.
        mdi.setDi(Build.BRAND + " " + Build.MODEL);
        mdi.setOi(Build.VERSION.SDK);

        params = new MobileDeviceRequestParams(uniqueUserIdentifier);
        // This call sits outside the try above, so a failure here is not caught by it.
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator != null) {
            try {
                // The first three characters are the MCC and the rest the MNC, so "310260" gives
                // MCC "310" and MNC "260"; a string shorter than three characters throws and both
                // fall back to "0".
                params.setMcc(networkOperator.substring(0, 3));
                params.setMnc(networkOperator.substring(3));
            } catch (Exception e) {
                Log.e(TAG, "Error getting network operator: " + networkOperator);
                params.setMcc("0");
                params.setMnc("0");
            }
        } else {
            params.setMcc("0");
            params.setMnc("0");
        }
        params.setGpsn(0f);
        params.setGpst(0f);
        params.setMdi(mdi);

        Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
        // With no username in memory, the sync below restores the saved username and keeps the
        // freshly built params in place of the saved ones.
        if (getUsername() == null)
            syncCallInfoRequestParams();
    }

    public void setParamsBody(){
        setBody(params);
    }

    public void setAuthorizationToken(String authorizationToken) {
        params.setAt(authorizationToken);
    }

    protected void printMobileDeviceRequestParams() {
        if (params != null) {
            Log.d(TAG, this.params.toString());
        }
    }

    private static final String MOBILE_DEVICE_REQUEST_PARAMS_OBJECT = "mdrpo";

    /**
     * Keeps memory and the file named by MOBILE_DEVICE_REQUEST_PARAMS_OBJECT consistent: the
     * values in memory always win, and a missing value is filled from the file.
     */
    public void syncCallInfoRequestParams() {

        // When both values are present, they are written straight through and nothing is read
        // back.
        if (params != null && getUsername() != null) {//Saving
            GeneralUtils.saveSerializableObject(context, new CallInfoRequestParams(params, getUsername()), MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
        } else {
            CallInfoRequestParams callInfoRequestParams = null;
            if (params == null || getUsername() == null) { //Read from memory

                try {
                    // A missing file or a failed cast only prints a stack trace and leaves the
                    // object null, so a blank object is used below.
                    Object savedParams = GeneralUtils.readSerializableObject(context, MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
                    callInfoRequestParams = (CallInfoRequestParams) savedParams;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (callInfoRequestParams == null) {
                callInfoRequestParams = new CallInfoRequestParams();
                //Nothing in memory, this will create new object
            }

            if (params != null) { //The current is not null. Override memory
                callInfoRequestParams.setMobileDeviceRequestParams(params);
            } else { //if memory is not null assign memory to runtime
                // With nothing in memory, params takes whatever was saved, which can still be null
                // for a blank object.
                params = callInfoRequestParams.getMobileDeviceRequestParams();
            }

            if (getUsername() != null) {
                callInfoRequestParams.setUserName(getUsername());
            } else {
                setUsername(callInfoRequestParams.getUserName());
            }

            // The merged result is written back so the next run sees both halves.
            GeneralUtils.saveSerializableObject(context, callInfoRequestParams, MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);

        }
    }

    /**
     * Picks the identifier named by af, records it in loginMethod, and sets ct from the auth token
     * and that identifier through DistributionServerUtils; it also always overwrites at, even with
     * null.
     */
    protected void calculateClientTokenOld(String authorizationToken) throws WsException {
        String valueToEncrypt; // Depending on the authorization field to be used for the token calculation, using IMSI, IMEI, UUID or OS Identifier
        params.setAt(authorizationToken);

        switch (af) {
            case UUID:
                valueToEncrypt = params.getUid();
                loginMethod = V7Base.UUID;
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + valueToEncrypt + "\"");
                break;
            case IMSI:
                valueToEncrypt = params.getMdi().getImsi();
                if (valueToEncrypt != null) {
                    Log.d(TAG, "Client token calculated using IMSI \"" + valueToEncrypt + "\"");
                } else {
                    // IMSI is null => fallback to Unique User Identifier
                    valueToEncrypt = params.getUid();
                    Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + valueToEncrypt + "\"");
                }
                loginMethod = V7Base.IMSI;
                break;
            case IMEI:
                valueToEncrypt = params.getMdi().getImei();
                Log.d(TAG, "Client token calculated using IMEI \"" + valueToEncrypt + "\"");
                loginMethod = V7Base.IMEI;
                break;
            case OS_IDENTIFIER:
                valueToEncrypt = params.getMdi().getOi();
                Log.d(TAG, "Client token calculated using OS Identifier \"" + valueToEncrypt + "\"");
                loginMethod = V7Base.OS_IDENTIFIER;
                break;
            default:
                Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
                valueToEncrypt = params.getUid();
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + valueToEncrypt + "\"");
                loginMethod = V7Base.UUID;
                break;

        }
        // A null identifier is only tolerated for af UUID; the default case also hashes the uid
        // but still throws when it is null, because af is not UUID.
        if (valueToEncrypt == null && af != UUID) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }
        // When the token or the identifier is null, ct keeps its previous value.
        if (authorizationToken != null && valueToEncrypt != null) {
            String sValue = DistributionServerUtils.getAuthValue(authorizationToken, valueToEncrypt);
            params.setCt(sValue);
        }
    }


    /**
     * The argument picks the version component, 0 for major, 1 for minor and 2 for patch, and
     * these feed the vmj, vmn and vpt fields in initParams.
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


    protected void printObject(Object object) {
        if (object != null) {
            String s = object.toString();
            // Log output is split at 4000 characters so a long object prints as two entries.
            if (s != null && s.length() > 4000) {
                Log.d(TAG, "Object part 1: " + s.substring(0, 4000));
                Log.d(TAG, "Object part 2: " + s.substring(4000, s.length() - 1));
            } else {
                Log.d(TAG, s);
            }
        }
    }

    @Override
    public void setUseBase64Headers(boolean useBase64Headers) {
        this.useBase64Headers = useBase64Headers;
    }


    /**
     * Same selection, fallback and exception rules as calculateClientTokenOld, step for step,
     * apart from the extra log line.
     */
    protected void calculateClientTokenV3(String authorizationToken) throws WsException {
        Log.d(TAG, "calculateClientToken CmsManagerBase");
        String valueToEncrypt; // Depending on the authorization field to be used for the token calculation, using IMSI, IMEI, UUID or OS Identifier
        params.setAt(authorizationToken);

        switch (af) {
            case UUID:
                valueToEncrypt = params.getUid();
                loginMethod = V7Base.UUID;
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + valueToEncrypt + "\"");
                break;
            case IMSI:
                valueToEncrypt = params.getMdi().getImsi();
                if (valueToEncrypt != null) {
                    Log.d(TAG, "Client token calculated using IMSI \"" + valueToEncrypt + "\"");
                } else {
                    // IMSI is null => fallback to Unique User Identifier
                    valueToEncrypt = params.getUid();
                    Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + valueToEncrypt + "\"");
                }
                loginMethod = V7Base.IMSI;
                break;
            case IMEI:
                valueToEncrypt = params.getMdi().getImei();
                Log.d(TAG, "Client token calculated using IMEI \"" + valueToEncrypt + "\"");
                loginMethod = V7Base.IMEI;
                break;
            case OS_IDENTIFIER:
                valueToEncrypt = params.getMdi().getOi();
                Log.d(TAG, "Client token calculated using OS Identifier \"" + valueToEncrypt + "\"");
                loginMethod = V7Base.OS_IDENTIFIER;
                break;
            default:
                Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
                valueToEncrypt = params.getUid();
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + valueToEncrypt + "\"");
                loginMethod = V7Base.UUID;
                break;

        }
        if (valueToEncrypt == null && af != UUID) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }
        if (authorizationToken != null && valueToEncrypt != null) {
            String sValue = DistributionServerUtils.getAuthValue(authorizationToken, valueToEncrypt);
            params.setCt(sValue);
        }
    }

    /**
     * Returns null when no key has been stored yet.
     */
    protected String getKeyFromPreferences() {
        SharedPreferences settings =
                context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return settings.getString(PREF_KEY, null);
    }

    protected void setKeyToPreferences(String sKey) {
        SharedPreferences settings =
                context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_KEY, sKey);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    protected String getUUIDFromPreferences() {
        SharedPreferences settings =
                context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return settings.getString(PREF_UUID, null);
    }

    protected void setUUIDToPreferences(String sUUID) {
        SharedPreferences settings =
                context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_UUID, sUUID);
        editor.commit();
    }

    /**
     * Holds the SHA-256 credential hash that getAuthValue reuses when no password is available.
     */
    protected String getFaFromPreferences() {
        SharedPreferences settings =
                context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return settings.getString(PREF_FA, null);
    }

    protected void setFaToPreferences(String sFA) {
        SharedPreferences settings =
                context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_FA, sFA);
        editor.commit();
    }

    /**
     * Does nothing when params or its at field is null, so ct is then left unchanged.
     */
    protected void calculateClientTokenV2() throws WsException {
        Log.d(TAG, "CalculateClientToken CmsRestAPIV7");
        if (params != null && params.getAt() != null) {
            String sValue = getAuthValue(params.getAt());
            params.setCt(sValue);
        }
    }

    /**
     * Returns Base64 of HMAC-SHA256 keyed by key over key followed by value, with CR and LF
     * removed; a failure inside the try is logged and yields null, while a null key throws before
     * it.
     */
    public static String calculateHMACToken(String key, String value) {

        String result = null;
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
        Mac mac;
        try {
            mac = Mac.getInstance(HASH_ALGORITHM);
            mac.init(signingKey);
            byte[] encoded = Base64.encode(mac.doFinal((key + value).getBytes()), Base64.DEFAULT);
            result = new String(encoded).replaceAll("[\\n]", "").replaceAll("[\\r]", "");
        } catch (Exception e) {
            Log.d("BBB", "An error has occured", e);
        }
        return result;
    }

    /**
     * Returns Base64 of the SHA-256 digest of key followed by value; string concatenation turns a
     * null argument into the text "null".
     */
    protected static String encryptTwoStrings(String key, String value) {
        String result = null;
        String fa = key + value;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            if (fa == null) {
                md.update("".getBytes());
            } else {
                md.update(fa.getBytes());
            }
            byte digest[] = md.digest();
            byte[] encoded = null;
            encoded = Base64.encode(digest, Base64.DEFAULT);
            result = new String(encoded).replaceAll("[\\n]", "").replaceAll("[\\r]", "");
        } catch (NoSuchAlgorithmException e) {
            Log.d("BBB", "An error has occured", e);
        }
        return result;
    }

    /**
     * A null reason, NONE or PASSWORD_CHANGED_NEED_ACTIVATE passes; any other reason becomes a
     * WsException carrying its message.
     */
    protected void checkFailureReason(OperationFailureReasons failureReason) throws WsException {
        if (failureReason != null) {
            if (failureReason != OperationFailureReasons.NONE && failureReason != OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
                String msg = failureReason.getMessage();
                throw new WsException(msg);
            }
        }
    }

    /**
     * fa is the credential hash, fb hashes the server token with the username, and the result is
     * the HMAC of fb keyed by fa.
     */
    public String getAuthValue(String csToken) {
        String fa;
        // A non-empty password refreshes the stored hash; otherwise the hash saved on an earlier
        // login is used, and it must exist because a null key fails in calculateHMACToken.
        if (getPassword() != null && !getPassword().equals("")) {
            fa = encryptTwoStrings(getUsername(), getPassword());
            setFaToPreferences(fa);
        } else {
            fa = getFaFromPreferences();
        }
        String fb = encryptTwoStrings(csToken, getUsername());

        String authToken = calculateHMACToken(fa, fb);
        return authToken;
    }

    /**
     * Uses whatever at already holds, so the authorization token must be set first.
     */
    protected void calculateClientToken() throws WsException {
        calculateClientToken(params.getAt());
    }

    protected void calculateClientToken(String csToken) throws WsException {

        // The token picks a key from Random.KEY_LIST, and that key goes into the MD5 together with
        // the token.
        int index = calculateTokenIndex(csToken);
        String sKey = getKeyFromIndex(index);
        String sValue = calculateToken(sKey, csToken);
        params.setCt(sValue);
    }


    // MD5 over the indexed key, the shared secret and the authorization token, Base64 encoded
    protected static String calculateToken(String sKey, String authTokenKey) {
        String result = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Update order matters: key, then secret, then token, and a null token hashes as
            // empty.
            md.update(sKey.getBytes());
            md.update(SHARED_SECRET.getBytes());
            if (authTokenKey == null) {
                md.update("".getBytes());
            } else {
                md.update(authTokenKey.getBytes());
            }
            byte digest[] = md.digest();
            // Returns null when MD5 is unavailable, in which case ct is set to null.
            result = Base64.encodeToString(digest, Base64.DEFAULT).replaceAll("[\\n]", "");

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }


    // Index into the key list derived from the sum of the token's characters
    public int calculateTokenIndex(String authTokenKey) {
        // Worked example: "AB" sums to 65+66=131, times 11 is 1441, integer-divided by 7 is 205,
        // and mod 50 gives index 5; an empty token gives 0 and a null token throws.
        int count = 0;
        char cc;
        char[] cArr = authTokenKey.toCharArray();
        for (char aCArr : cArr) {
            cc = aCArr;
            count += cc;
        }
        count = count * 11;
        count = count / 7;
        // A non-negative sum keeps the index from 0 to 49, which is the range used against
        // Random.KEY_LIST.
        count = count % 50;
        return count;
    }

    private String getKeyFromIndex(int index) {
        return Random.KEY_LIST[index];
    }


    @Override
    public void setUniqueUserIdentifier(String uuid) {
        uniqueUserIdentifier = uuid;

        // Before initParams there is no params object, and the new value is then only picked up
        // when initParams builds one.
        if (params != null) {
            params.setUid(uniqueUserIdentifier);
        }
    }

    /**
     * Both values are sent Base64-encoded, and only the username is logged in clear.
     */
    protected void encodeHeaders(String userName, String password) {

        // Tells the server which charset the encoded header values use
        addHeader("base64OriginalCharset", "utf8");

        Log.d("BBB", "userName before encoding = " + userName);
        userName = encodeHeader(userName);
        Log.d("BBB", "userName encoded = " + userName);

        Log.d("BBB", "password before encoding");
        password = encodeHeader(password);
        Log.d("BBB", "password encoded");

        addHeader("userName", userName);
        addHeader("password", password);
    }


    protected void encodeUsername(String userName) {

        // Tells the server which charset the encoded header values use
        addHeader("base64OriginalCharset", "utf8");

        Log.d("BBB", "userName before encoding = " + userName);
        userName = encodeHeader(userName);
        Log.d("BBB", "userName encoded = " + userName);

        addHeader("userName", userName);
    }

    /**
     * Encodes the UTF-8 bytes and removes any line breaks, so "ab" becomes "YWI="; if UTF-8 is
     * reported unsupported, the raw value is returned, and a null header throws.
     */
    private String encodeHeader(String header) {
        String encoded = header;
        try {
            byte[] encodedValue = Base64.encode(header.getBytes("utf-8"), Base64.DEFAULT);
            encoded = new String(encodedValue);
            encoded = encoded.replaceAll("[\\n]", "");
            encoded = encoded.replaceAll("[\\r]", "");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "oops: " + e.getMessage());
        }
        return encoded;
    }


    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * The order is required: at must be set before calculateClientTokenV2 reads it, and the body
     * is set only after ct has been filled in.
     */
    public void handleParams(String authToken) throws WsException {
        setAuthorizationToken(authToken);
        calculateClientTokenV2();
        setParamsBody();
    }

    /**
     * Returns the live object, so changes made by the caller show up in later requests.
     */
    public MobileDeviceRequestParams getParams() {
        return params;
    }
}
