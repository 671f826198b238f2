/*
 * Static, process-wide entry point that wraps a single CmmsManager and keeps the client session
 * state: server URL list and index, credentials, the last requestId, the client configuration
 * version and device parameters. init must run first. It creates the prefs store and the manager,
 * picks a base URL, and restores saved credentials, so that later calls authenticate without
 * signing up again. Most calls pass a connection check and, where needed, a signed-up check,
 * forward to the manager and convert its results into Cmms-prefixed API objects. Sign-up and login
 * calls also write credentials both to memory and to prefs, so they survive a restart.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiAdditionalIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiApplicationUserAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.api.CmmsApiBlackListManipulationInstruction;
import com.ixlator.android.cmmsclient.api.CmmsApiContactsRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSingleUserRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialPrivacySettings;
import com.ixlator.android.cmmsclient.http.SpecialType;
import com.ixlator.android.cmmsclient.util.DeviceUtils;
import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CmmsApi {
    private static final String TAG = "CmmsApi";
    /**
     * Logged once at the end of init so the library release shows up in the device log.
     */
    private static final String VERSION = "1.0.30";
    /**
     * Index into urls of the base URL in use. It is -1 until setUrls runs, and each change is
     * saved under "urlPosition" so a restart keeps the same server.
     */
    public static int urlPosition = -1;
    private static CmmsPrefs prefs;
    private static Context context;
    private static CmmsManager cmmsManager;
    /**
     * userName and password use "-" as the not-signed-up marker. It comes from the prefs default
     * in init and is written back by clear; every signed-up guard compares against it.
     */
    private static String userName;
    private static String password;
    private static String clientConfigurationVersion;
    private static Random random = new Random();
    /**
     * Set by getDomainList, checkKeepAlive and both validation calls, and read by signup and
     * assignAdditionalIdentity. Any of these calls made between a validation and its follow-up
     * replaces the id the follow-up will send.
     */
    private static String requestId;
    /**
     * Built once in init from the device and app version fields. It is sent with keep-alive,
     * signup, login, reassignDevice and getCallInfo.
     */
    private static MobileDeviceParams mdp;
    private static String language;
    private static String[] urls;
    /**
     * Holds the flag from the most recent validation call.
     */
    private static boolean passiveValidation;


    /**
     * Chooses a uniform index in [0, urls.length), saves it and points the manager at that URL.
     * With three URLs the result is 0, 1 or 2. It needs urls, prefs and cmmsManager already set,
     * and Random.nextInt throws IllegalArgumentException when the list is empty.
     */
    public static void randomizeUrls() {
        urlPosition = random.nextInt(urls.length);
        Log.d(TAG, "randomizeUrls, new urlPosition: " + urlPosition);
        prefs.putInt("urlPosition", urlPosition);
        cmmsManager.setBaseUrl(urls[urlPosition]);
    }

    public static void incUrls() {
        // Steps to the next URL with wrap-around. With three URLs, position 2 becomes (2+1)%3 = 0,
        // and a starting value of -1 becomes 0.
        urlPosition = (urlPosition + 1) % urls.length;
        Log.d(TAG, "incUrls, new urlPosition: " + urlPosition);
        prefs.putInt("urlPosition", urlPosition);
        cmmsManager.setBaseUrl(urls[urlPosition]);
    }

    public static void setUrls(String[] u) {
        urls = u;
        // Restores the saved index. A missing value comes back as -1 and forces a random pick.
        urlPosition = prefs.getInt("urlPosition", -1);

        // The upper-bound test covers a URL list that has shrunk since the index was saved. For
        // example, a saved 4 with only three URLs falls out of range and triggers a fresh random
        // choice instead of an ArrayIndexOutOfBoundsException.
        if (urlPosition < 0 || urlPosition >= urls.length)
            randomizeUrls();
        else
            cmmsManager.setBaseUrl(urls[urlPosition]);
    }

    public static void init(Context context, String[] urls, String endPoint,
                            String xx_yy, int majorVersion, int minorVersion, int patchVersion,
                            String applicationProvider, String applicationVendor, String osIdentifier, boolean noImsi,
                            boolean trustAllKeys) {
        // Passes a null baseUrlVersion, so the manager keeps its own default version.
        init(context, urls, endPoint, xx_yy, majorVersion, minorVersion, patchVersion, applicationProvider,
                applicationVendor, osIdentifier, noImsi, null, trustAllKeys);
    }

    /**
     * @param context cannot be null
     * @param urls cannot be null
     * @param xx_yy language, cannot be null
     */
    public static void init(Context context, String[] urls, String endPoint,
                            String xx_yy, int majorVersion, int minorVersion, int patchVersion,
                            String applicationProvider, String applicationVendor, String osIdentifier, boolean noImsi,
                            String baseUrlVersion, boolean trustAllKeys) {

        // All three arguments are dereferenced later in init, so they are rejected up front before
        // any static state is touched.
        if (context == null)
            throw new IllegalArgumentException("Invalid null context argument passed to init");
        if (urls == null)
            throw new IllegalArgumentException("Invalid null CMMS url argument passed to init");
        if (xx_yy == null)
            throw new IllegalArgumentException("Invalid null xx_yy language argument passed to init");

        // prefs must exist before setUrls and the credential reads below, which all go through it.
        CmmsApi.prefs = new CmmsPrefs(context);

        cmmsManager = new CmmsManager();

        // Builds the User-Agent as "Android-MV-<app versionName>-AndroidOS-<release>".
        String currentVactoryClientVersion = DeviceUtils.getVersionName(context);
        String currentAndroidVersion = Build.VERSION.RELEASE;
        // Dashes and spaces in the OS release become underscores so the release cannot add extra
        // dash-separated parts to the agent string. For example, "11-beta 2" becomes "11_beta_2".
        currentAndroidVersion = currentAndroidVersion.replace('-', '_');
        currentAndroidVersion = currentAndroidVersion.replace(' ', '_');
        String userAgent = "Android-MV-" + currentVactoryClientVersion + "-AndroidOS-" + currentAndroidVersion;
        cmmsManager.setUserAgent(userAgent);

        // The device id sent to the server is the telephony device id followed by the subscriber
        // id. With noImsi true, or no subscriber id available, only the device id is used.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = telephonyManager.getSubscriberId();
        if (noImsi || (subscriberId == null)) {
            subscriberId = "";
        }
        cmmsManager.setDeviceId(telephonyManager.getDeviceId() + subscriberId);

        // Runs after both prefs and cmmsManager exist, because setUrls reads the saved index and
        // sets the manager's base URL.
        setUrls(urls);
        // A null or empty baseUrlVersion leaves the manager's version unchanged.
        if ((baseUrlVersion != null) && (!baseUrlVersion.equals("")))
            cmmsManager.setVersion(baseUrlVersion);
        cmmsManager.setEndPoint(endPoint);

        if (trustAllKeys) {
            cmmsManager.trustAllKeys();
        }
        // Carries the language and version fields; built before any request that needs it can be
        // made.
        mdp = new MobileDeviceParams(context, xx_yy, majorVersion,
                minorVersion, patchVersion, applicationProvider, applicationVendor,
                osIdentifier, noImsi);

        // context is assigned late. The prefs writes guarded by context != null elsewhere stay
        // skipped until init has got this far.
        CmmsApi.context = context;
        CmmsApi.language = xx_yy;
        // Restores credentials saved by signup or the getUser calls. "-" means none are stored
        // yet.
        userName = prefs.getString("userName", "-");
        password = prefs.getString("password", "-");

        // A domain is only saved by getUserCredentials and the getUserByLogin calls; when present
        // it is given back to the manager on each start.
        String domain = prefs.getString("domain", null);
        if (domain != null) {
            Log.d(TAG, "set domain: " + domain);
            setDomainName(domain);
        }

        clientConfigurationVersion = prefs.getString("clientConfigurationVersion", "-");

        // Hands the restored credentials and configuration version to the manager, so later calls
        // are authenticated without another login round trip.
        cmmsManager.setCradentials(userName, password);
        cmmsManager.setClientConfigurationVersion(clientConfigurationVersion);

        Log.i(TAG, "CMMS Version: " + VERSION);
    }

    public static String getUserName() {
        return userName;
    }

    public static String getPassword() {
        return password;
    }

    public static String getClientConfigurationVersion() {
        return clientConfigurationVersion;
    }

    public static void setDomainName(String domainName) {
        cmmsManager.setDomainName(domainName);
    }

    /**
     * Reloads userName from prefs before testing it. A name saved by updateUserName therefore also
     * replaces the in-memory value here. The result is false for null or "-" and true otherwise.
     */
    public static boolean isInitialized() {
        if (context != null)
            userName = prefs.getString("userName", "-");

        if (userName == null || userName.equals("-"))
            return false;
        else
            return true;
    }

    public static void setLogLevel(int logLevel) {
        Log.setLogLevel(logLevel);
    }


    /**
     * The returned requestId replaces any id kept from a validation call.
     */
    public static DomainListResponse getDomainList() throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        DomainListResponse des = cmmsManager.getDomains();
        requestId = des.getRequestId();
        return des;
    }

    /**
     * Unlike getDomainList, this does not touch requestId.
     */
    public static DomainByMDNResponse getDomainByMDN(String mobileNumber) throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        return cmmsManager.getDomainByMDN(mobileNumber);
    }

    public static DomainLanguagesResponse getDomainLanguages(String domain, String platform) throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        return cmmsManager.getDomainLanguages(domain, platform);
    }

    /**
     * Sends the configuration version last saved by login, so the server can compare it. Its
     * requestId also replaces the stored one.
     */
    public static KeepAliveResponse checkKeepAlive() throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        KeepAliveResponse kar = cmmsManager.checkKeepAlive(mdp, clientConfigurationVersion);
        requestId = kar.getRequestId();
        return kar;
    }

    /**
     * Keeps the requestId in memory only. A signup after a process restart therefore finds no id
     * unless the SBB variant, which also saves it, was used.
     */
    public static CmmsApiPhoneValidationResponse validateMobileNumber(
            String userName, String phoneNumber, String country, String language,
            boolean passiveValidation, String validationMethod, String mobilePhoneNumber, String emailAddress,
            String passKey)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        CmmsApi.passiveValidation = passiveValidation;

        PhoneValidationResponse res = cmmsManager.validateMobileNumber(userName,
                phoneNumber, country, language, passiveValidation, validationMethod,
                mobilePhoneNumber, emailAddress, passKey);
        requestId = res.getRequestId();
        return new CmmsApiPhoneValidationResponse(requestId, res.getAttributes());
    }

    /**
     * Same flow as validateMobileNumber without the mobile number and e-mail fields. It also saves
     * the requestId to prefs so signup can still find it after a restart.
     */
    public static CmmsApiPhoneValidationResponse validateMobileNumberSBB(
            String userName, String phoneNumber, String country, String language,
            boolean passiveValidation, String validationMethod, String passKey)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        CmmsApi.passiveValidation = passiveValidation;

        PhoneValidationResponse res = cmmsManager.validateMobileNumberSBB(userName,
                phoneNumber, country, language, passiveValidation, validationMethod,
                passKey);
        requestId = res.getRequestId();
        prefs.putString("requestId", requestId);

        return new CmmsApiPhoneValidationResponse(requestId, res.getAttributes());
    }

    /**
     * Completes sign-up with the code from the last validation. It stores and saves the returned
     * credentials, then converts identities and the embedded login data into API objects.
     */
    public static CmmsApiSignupResponse signup(String validationCode) throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }

        // The code is checked before the requestId, so a null code reports the same error whether
        // or not validation has run.
        if (validationCode == null) {
            throw new JsonManagerException("Validation is required before signup", SpecialType.AUTHENTICATE_ERROR);
        }

        // Falls back to the id saved by validateMobileNumberSBB when the in-memory one is gone,
        // for example after a restart.
        if (requestId == null) {
            requestId = prefs.getString("requestId", null);
            if (requestId == null)
                throw new JsonManagerException("Validation is required before signup", SpecialType.AUTHENTICATE_ERROR);
        }

        SignupResponse sr = cmmsManager.signup(requestId, validationCode, mdp);

        userName = sr.getUsername();
        password = sr.getPassword();
        // The manager gets the new credentials right away, so calls made after signup authenticate
        // as the new user.
        cmmsManager.setCradentials(userName, password);

        if (context != null) {
            prefs.putString("userName", userName);
            prefs.putString("password", password);
        }


        Log.d(TAG, "Saved user name " + userName + " and password in the cache");

        List<CmmsApiAdditionalIdentity> additionalIdentities = new ArrayList<>();
        for (AdditionalIdentity ai : sr.getKnownAdditionalIdentities()) {
            CmmsApiAdditionalIdentity cmmsApiAdditionalIdentity =
                    new CmmsApiAdditionalIdentity(ai.getId(), ai.getPhoneNumber());
            additionalIdentities.add(cmmsApiAdditionalIdentity);
        }

        List<CmmsApiSocialIdentity> socialIdentities = new ArrayList<>();
        for (SocialIdentity si : sr.getKnownSocialIdentities()) {
            CmmsApiSocialIdentity cmmsApiSocialIdentity =
                    new CmmsApiSocialIdentity(si.getId(), si.getType(), si.getSocialId(),
                            si.getName(), si.getEmail(), si.getImageUrl());
            socialIdentities.add(cmmsApiSocialIdentity);
        }


        // This conversion of LoginResponse repeats the one in login and getLoginResponseByJson; a
        // change to CmmsApiLoginResponse has to be made in all three.
        LoginResponse loginResponse = sr.getLoginResponse();
        List<CmmsApiResourceAllocation> cmmsApiResourceAllocations =
                new ArrayList<CmmsApiResourceAllocation>();
        for (ResourceAllocation cmmsResourceAllocation : loginResponse.getResources()) {
            CmmsApiResourceAllocation cmmsApiResourceAllocation =
                    new CmmsApiResourceAllocation(cmmsResourceAllocation.getResourceType(),
                            cmmsResourceAllocation.getIp(),
                            cmmsResourceAllocation.getPort(),
                            cmmsResourceAllocation.getAllocationExpiration(),
                            cmmsResourceAllocation.getProtocol(),
                            cmmsResourceAllocation.getAttributes());
            cmmsApiResourceAllocations.add(cmmsApiResourceAllocation);
        }

        List<CmmsApiServiceDefinition> cmmsApiServiceDefinitions =
                new ArrayList<CmmsApiServiceDefinition>();

        for (ServiceDefinition sd : loginResponse.getServices()) {
            CmmsApiServiceDefinition cmmsApiServiceDefinition =
                    new CmmsApiServiceDefinition(sd.getServiceType(), sd.getAttributes());
            cmmsApiServiceDefinitions.add(cmmsApiServiceDefinition);
        }

        // Always an empty CmmsApiBalanceInformation built with the no-argument constructor; actual
        // balance values come only from getBalance or redeem.
        CmmsApiBalanceInformation cmmsApiBalanceInformation = new CmmsApiBalanceInformation();
        Map<String, String> attributes = loginResponse.getAttributes();
        CmmsApiLoginResponse cmmsApiLoginResponse =
                new CmmsApiLoginResponse(cmmsApiResourceAllocations, cmmsApiServiceDefinitions,
                        loginResponse.getNmr(), cmmsApiBalanceInformation, attributes,
                        loginResponse.getVoipPolicyRules(),
                        loginResponse.getOverrideVoipList(),
                        loginResponse.getOverrideMobileList(),
                        loginResponse.getOverrideSMSList(),
                        loginResponse.getPrioritizedCodecs(),
                        loginResponse.getAudioConfiguration());
        // Username and password are read again from the response rather than taken from the fields
        // set above; both hold the same values.
        return new CmmsApiSignupResponse(
                sr.getSignupLoginNotification(), sr.getPhoneNumber(),
                sr.getUsername(), sr.getPassword(), additionalIdentities, socialIdentities,
                cmmsApiLoginResponse, sr.getAttributes());
    }

    /**
     * Fetches credentials and a domain for the given device id, then stores them in memory, in the
     * manager and in prefs. The write happens even when the server returns a null user name. The
     * boolean tells the caller whether a user name was actually received.
     */
    public static boolean getUserCredentials(String imei) throws JsonManagerException, JSONException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        UserCredentialsResponse res = cmmsManager.getUserCredentials(imei);

        userName = res.getUsername();
        password = res.getPassword();
        setDomainName(res.getDomain());

        cmmsManager.setCradentials(userName, password);

        if (context != null) {
            prefs.putString("userName", userName);
            prefs.putString("password", password);
            prefs.putString("domain", res.getDomain());
        }

        Log.d(TAG, "Saved user name " + userName + " and password in the cache");

        return !(userName == null);
    }

    /**
     * The parameter password hides the static field, so CmmsApi.password is written out in full
     * wherever the field is meant.
     */
    public static boolean getUserByLogin(String username, String password) throws JsonManagerException, JSONException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        UserCredentialsResponse res = cmmsManager.getUserByLogin(username, password);
        userName = res.getUsername();
        CmmsApi.password = res.getPassword();
        setDomainName(res.getDomain());

        // The credentials stored are the ones returned by the server, not the username and
        // password passed in.
        cmmsManager.setCradentials(userName, CmmsApi.password);

        if (context != null) {
            prefs.putString("userName", userName);
            prefs.putString("password", CmmsApi.password);
            prefs.putString("domain", res.getDomain());
        }

        Log.d(TAG, "Saved user name " + userName + " and password in the cache");

        return (userName != null);
    }

    /**
     * Single-value lookup that follows the same store-and-persist steps as the two-argument form.
     */
    public static boolean getUserByLogin(String login) throws JsonManagerException, JSONException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        UserCredentialsResponse res = cmmsManager.getUserByLogin(login);

        userName = res.getUsername();
        password = res.getPassword();
        setDomainName(res.getDomain());

        cmmsManager.setCradentials(userName, password);

        if (context != null) {
            prefs.putString("userName", userName);
            prefs.putString("password", password);
            prefs.putString("domain", res.getDomain());
        }

        Log.d(TAG, "Saved user name " + userName + " and password in the cache");

        return !(userName == null);
    }

    /**
     * Only rewrites the saved user name. The in-memory userName and the manager's credentials stay
     * as they are until isInitialized or the next init reads prefs again. Null or empty names are
     * ignored.
     */
    public static void updateUserName(String newUserName){
        if (context != null) {
            if ((newUserName != null) && (!newUserName.equals(""))){
                Log.d(TAG, "updateUserName: " + newUserName);
                prefs.putString("userName", newUserName);
            }
        }
        else Log.d(TAG, "updateUserName error - no context");
    }

    /**
     * The new password is stored in memory, prefs and the manager before the server call. If
     * reassignDevice throws, the new password is already in place. When no exception is thrown the
     * result is always true.
     */
    public static Boolean reassignDevice(String pass, String deviceID) throws JsonManagerException {
        if (!checkForConnection())
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet");
        password = pass;
        prefs.putString("password", password);
        cmmsManager.setCradentials(userName, password);
        cmmsManager.reassignDevice(mdp, deviceID);
        return true;
    }

    /**
     * Returns CmmsApiLoginResponse object. Requires user name and password to be already acquired.
     * If they are not, throws JsonManagerException.
     */
    public static CmmsApiLoginResponse login() throws JsonManagerException {
        // Requires credentials from signup, a getUser call or prefs, and throws "Not signed up
        // yet" otherwise.
        if (!checkForConnection())
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet");
        cmmsManager.setCradentials(userName, password);
        LoginResponse loginResponse = cmmsManager.login(mdp);
        Log.d(TAG, "Login successfuly");

        // The server's configuration version replaces the cached one in memory, in the manager and
        // in prefs, so later checkKeepAlive calls send it.
        clientConfigurationVersion = loginResponse.getClientConfigurationVersion();
        cmmsManager.setClientConfigurationVersion(clientConfigurationVersion);
        if (context != null)
            prefs.putString("clientConfigurationVersion", clientConfigurationVersion);

        List<CmmsApiResourceAllocation> cmmsApiResourceAllocations =
                new ArrayList<CmmsApiResourceAllocation>();
        for (ResourceAllocation cmmsResourceAllocation : loginResponse.getResources()) {
            CmmsApiResourceAllocation cmmsApiResourceAllocation =
                    new CmmsApiResourceAllocation(cmmsResourceAllocation.getResourceType(),
                            cmmsResourceAllocation.getIp(),
                            cmmsResourceAllocation.getPort(),
                            cmmsResourceAllocation.getAllocationExpiration(),
                            cmmsResourceAllocation.getProtocol(),
                            cmmsResourceAllocation.getAttributes());
            cmmsApiResourceAllocations.add(cmmsApiResourceAllocation);
        }

        List<CmmsApiServiceDefinition> cmmsApiServiceDefinitions =
                new ArrayList<>();

        for (ServiceDefinition sd : loginResponse.getServices()) {
            CmmsApiServiceDefinition cmmsApiServiceDefinition =
                    new CmmsApiServiceDefinition(sd.getServiceType(), sd.getAttributes());
            cmmsApiServiceDefinitions.add(cmmsApiServiceDefinition);
        }

        CmmsApiBalanceInformation cmmsApiBalanceInformation = new CmmsApiBalanceInformation();
        Map<String, String> attributes = loginResponse.getAttributes();
        CmmsApiLoginResponse cmmsApiLoginResponse =
                new CmmsApiLoginResponse(cmmsApiResourceAllocations, cmmsApiServiceDefinitions,
                        loginResponse.getNmr(), cmmsApiBalanceInformation, attributes,
                        loginResponse.getVoipPolicyRules(),
                        loginResponse.getOverrideVoipList(),
                        loginResponse.getOverrideMobileList(),
                        loginResponse.getOverrideSMSList(),
                        loginResponse.getPrioritizedCodecs(),
                        loginResponse.getAudioConfiguration());

        return cmmsApiLoginResponse;
    }

    /**
     * Forwards the token with no signed-up check.
     */
    public static void updatePushToken(String token) throws JsonManagerException {
        if (!checkForConnection())
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        cmmsManager.updatePushToken(token);
    }

    /**
     * Returns CmmsApiAddressBookSyncResponse object
     */
    public static CmmsApiAddressBookSyncResponse checkAddressBookRecords(
            boolean clearPreviousValues,
            List<CmmsApiRawAddressBookEntry> addedEntries,
            List<CmmsApiRawAddressBookEntry> modifiedEntries,
            List<CmmsApiRawAddressBookEntry> deletedEntries)
            throws JsonManagerException {

        // A null characterFilter makes the full overload fall back to its default set.
        return checkAddressBookRecords(clearPreviousValues, addedEntries, modifiedEntries, deletedEntries, null);
    }

    public static CmmsApiAddressBookSyncResponse checkAddressBookRecords(
            boolean clearPreviousValues,
            List<CmmsApiRawAddressBookEntry> addedEntries,
            List<CmmsApiRawAddressBookEntry> modifiedEntries,
            List<CmmsApiRawAddressBookEntry> deletedEntries, String characterFilter)

            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);

        // The default filter is the three characters single quote, double quote and slash.
        if (characterFilter == null)
            characterFilter = "'\"/";

        // The filter is saved before the request is sent, so getCharacterFilter reflects it even
        // if the sync then fails.
        prefs.setCharacterFilter(characterFilter);

        List<RawAddressBookEntry> added = new ArrayList<RawAddressBookEntry>();
        // A null list is sent as empty. This applies to added, modified and deleted alike, so
        // callers may pass only the changes they have.
        if (addedEntries != null) {
            for (CmmsApiRawAddressBookEntry apiRawAddressBookEntry : addedEntries)
                added.add(new RawAddressBookEntry(apiRawAddressBookEntry.getNativeEntryId(),
                        apiRawAddressBookEntry.getFirstName(),
                        apiRawAddressBookEntry.getLastName(),
                        apiRawAddressBookEntry.getMiddleName(),
                        apiRawAddressBookEntry.getEmailAddresses(),
                        apiRawAddressBookEntry.getPhoneNumbers()));
        }
        List<RawAddressBookEntry> modified = new ArrayList<RawAddressBookEntry>();
        if (modifiedEntries != null) {
            for (CmmsApiRawAddressBookEntry apiRawAddressBookEntry : modifiedEntries)
                modified.add(new RawAddressBookEntry(apiRawAddressBookEntry.getNativeEntryId(),
                        apiRawAddressBookEntry.getFirstName(),
                        apiRawAddressBookEntry.getLastName(),
                        apiRawAddressBookEntry.getMiddleName(),
                        apiRawAddressBookEntry.getEmailAddresses(),
                        apiRawAddressBookEntry.getPhoneNumbers()));
        }
        List<RawAddressBookEntry> deleted = new ArrayList<RawAddressBookEntry>();
        if (deletedEntries != null) {
            for (CmmsApiRawAddressBookEntry apiRawAddressBookEntry : deletedEntries)
                deleted.add(new RawAddressBookEntry(apiRawAddressBookEntry.getNativeEntryId(),
                        apiRawAddressBookEntry.getFirstName(),
                        apiRawAddressBookEntry.getLastName(),
                        apiRawAddressBookEntry.getMiddleName(),
                        apiRawAddressBookEntry.getEmailAddresses(),
                        apiRawAddressBookEntry.getPhoneNumbers()));
        }
        AddressBookSyncRequest abs = new AddressBookSyncRequest(added, modified, deleted);
        // clearPreviousValues goes to the manager unchanged alongside the three converted lists.
        AddressBookSyncResponse absrl = cmmsManager.checkAddressBookRecords(clearPreviousValues, abs);
        List<CmmsApiApplicationUserAddressBookEntry> entries = new ArrayList<>();
        // Only entries the server reports as app users come back, each mapped field for field into
        // the API type.
        for (ApplicationUserAddressBookEntry e : absrl.getApplicationUserEntries()) {
            CmmsApiApplicationUserAddressBookEntry cmmsApiApplicationUserAddressBookEntry =
                    new CmmsApiApplicationUserAddressBookEntry(
                            e.getNativeEntryId(),
                            e.getNativePhoneNumber(),
                            e.getE164PhoneNumber(),
                            e.isPrimaryNumber(),
                            e.getPrimaryPhoneNumber(),
                            e.getUserId(),
                            e.isBlockCall(),
                            e.isBlockChat());
            entries.add(cmmsApiApplicationUserAddressBookEntry);
        }
        return new CmmsApiAddressBookSyncResponse(entries);
    }

    public static void savePreferences(List<CmmsApiServiceDefinition> preferences)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        // preferences must be non-null because it is iterated without a check; an empty list sends
        // an empty request.
        List<ServiceDefinition> serviceDefinitions = new ArrayList<>();
        Iterator<CmmsApiServiceDefinition> siIt = preferences.iterator();

        while (siIt.hasNext()) {
            CmmsApiServiceDefinition si = siIt.next();
            serviceDefinitions.add(new ServiceDefinition(si.getServiceType(), si.getAttributes()));
        }
        SavePreferencesRequest savePreferencesRequest = new SavePreferencesRequest(serviceDefinitions);
        cmmsManager.savePreferences(savePreferencesRequest);
    }

    public static CmmsApiBalanceInformation getBalance() throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        // The server's balance is logged and copied field by field, unlike the empty placeholder
        // put into login responses.
        BalanceInformation balanceInformation = cmmsManager.getBalance();
        Log.d(TAG, balanceInformation.toString());
        return new CmmsApiBalanceInformation(balanceInformation.getId(), balanceInformation.getBillingModel(),
                balanceInformation.getBalance(), balanceInformation.getExpiration(),
                balanceInformation.getDisplayName(),
                balanceInformation.getCode(), balanceInformation.getRechargeValue(),
                balanceInformation.getCurrency());
    }

    /**
     * Returns CmmsApiBalanceInformation object
     */
    public static CmmsApiBalanceInformation redeem(String type, String voucher)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        // Same conversion as getBalance, applied to the balance the server returns after the
        // voucher is applied.
        BalanceInformation balanceInformation = cmmsManager.redeem(type, voucher);
        Log.d(TAG, balanceInformation.toString());
        return new CmmsApiBalanceInformation(balanceInformation.getId(),
                balanceInformation.getBillingModel(),
                balanceInformation.getBalance(),
                balanceInformation.getExpiration(),
                balanceInformation.getDisplayName(),
                balanceInformation.getCode(),
                balanceInformation.getRechargeValue(),
                balanceInformation.getCurrency());
    }

    public static void connectSocialNetwork(String socialType, String accessToken) throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        cmmsManager.connectSocialNetwork(socialType, accessToken);
    }

    public static void disconnectSocialNetwork(String socialType) throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        cmmsManager.disconnectSocialNetwork(socialType);
    }

    /**
     * Returns CmmsApiSocialIdentity object
     */
    public static CmmsApiSocialIdentity socialNetworkConnectionCompleted(String socialType)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        SocialIdentity socialIdentity = cmmsManager.getSocialIdentity(socialType);
        Log.d(TAG, socialIdentity.toString());
        return new CmmsApiSocialIdentity(socialIdentity.getId(), socialIdentity.getType(), socialIdentity.getSocialId(),
                socialIdentity.getName(), socialIdentity.getEmail(), socialIdentity.getImageUrl());
    }

    public static SocialContactsResponse getSocialContacts(String socialType, String queryType)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        SocialContactsResponse socialContactsResponse = cmmsManager.getSocialContacts(socialType, queryType);
        Log.d(TAG, socialContactsResponse.toString());
        return socialContactsResponse;
    }

    /**
     * Returns SocialContactsResponse
     */
    public static SocialContactsResponse getSocialContactsPaging(
            String socialType,
            String queryType,
            int pageNumber,
            int numberOfItemsPerPage)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        SocialContactsResponse socialContactsResponse = cmmsManager.getSocialContactsPaging(socialType, queryType, pageNumber, numberOfItemsPerPage);
        Log.d(TAG, socialContactsResponse.toString());
        return socialContactsResponse;
    }

    public static void saveSocialPrivacySettings(String socialType, CmmsApiSocialPrivacySettings settings)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        // settings must be non-null; only visibility and permission requirement are passed on.
        SocialPrivacySettings sps = new SocialPrivacySettings(
                settings.getVisibility(),
                settings.getPermissionRequirement());
        cmmsManager.saveSocialPrivacySettings(socialType, sps);
    }

    public static void requestPrivacyApproval(String socialType, String socialId) throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        cmmsManager.requestPrivacyApproval(socialType, socialId);
    }

    public static void respondPrivacyRequest(String socialType, String socialId, String approvalStatus)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        cmmsManager.respondPrivacyRequest(socialType, socialId, approvalStatus);
    }

    public static CmmsApiAdditionalIdentity assignAdditionalIdentity(String validationCode)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        // Uses only the in-memory requestId from a validation in this process; unlike signup it
        // has no prefs fallback.
        if (requestId == null || validationCode == null) {
            throw new JsonManagerException("Validation is required before assigning an additional identity", SpecialType.AUTHENTICATE_ERROR);
        }
        AdditionalIdentity additionalIdentity = cmmsManager.assignAdditionalIdentity(requestId, validationCode);
        Log.d(TAG, additionalIdentity.toString());
        return new CmmsApiAdditionalIdentity(additionalIdentity.getId(), additionalIdentity.getPhoneNumber());
    }

    public static void unassignAdditionalIdentity(CmmsApiAdditionalIdentity additionalIdentity)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        // Only the identity's id is sent; additionalIdentity must be non-null.
        cmmsManager.unassignAdditionalIdentity(additionalIdentity.getId());
    }

    public static void unassignDevice() throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        // Local credentials are cleared only after the server call succeeds; an exception leaves
        // the session intact.
        cmmsManager.unassignDevice();
        clear();
    }

    public static void deactivateService() throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        // Same order as unassignDevice: server first, then the local reset.
        cmmsManager.deactivateService();
        clear();
    }

    /**
     * Resets both credentials to the "-" marker so every signed-up guard and isInitialized report
     * no user. The saved domain and configuration version are kept.
     */
    private static void clear() {
        userName = "-";
        password = "-";
        if (context != null) {
            prefs.putString("userName", userName);
            prefs.putString("password", password);
        }
        Log.d(TAG, "Saved user name " + userName + " and password " + password + " in the cache");
    }

    public static CmmsApiContactsRanking updateRanking(int currentRanking)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        if (userName == null || userName.equals("-"))
            throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
        // The ranking passed in is sent to the server; the reply's per-user rankings are converted
        // into the API list.
        ContactsRanking contactsRankingUpdateResponse = cmmsManager.updateRanking(currentRanking);
        List<SingleUserRanking> applicationUserRankings = contactsRankingUpdateResponse.getApplicationUserRankings();

        List<CmmsApiSingleUserRanking> csaur = new ArrayList<>();
        for (SingleUserRanking sur : applicationUserRankings)
            csaur.add(new CmmsApiSingleUserRanking(sur.getUserId(), sur.getPrimaryPhoneNumber(), sur.getCurrentRanking()));
        return new CmmsApiContactsRanking(csaur);
    }

    public static void performBlackListManipulation(List<CmmsApiBlackListManipulationInstruction> instructions)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        // Has no signed-up check, and instructions must be non-null; each one is copied with all
        // eight fields.
        List<BlackListManipulationInstruction> list = new ArrayList<>();
        for (CmmsApiBlackListManipulationInstruction instruction : instructions)
            list.add(new BlackListManipulationInstruction(instruction.getUserId(), instruction.getPrimaryPhoneNumber(),
                    instruction.isBlockCall(), instruction.isBlockChat(), instruction.getContactType(), instruction.getAlternativeIdentityPhoneNumber(),
                    instruction.getSocialId(), instruction.getSocialType()));
        BlackListManipulationList blackListManipulationRequest = new BlackListManipulationList(list);
        cmmsManager.performBlackListManipulation(blackListManipulationRequest);
    }

    public static List<CmmsApiBlackListManipulationInstruction> getBlackListStatus() throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        // Mirrors performBlackListManipulation in the reverse direction, with the same field
        // order.
        BlackListManipulationList blackListManipulationInstructions = cmmsManager.getBlackListStatus();
        List<CmmsApiBlackListManipulationInstruction> res = new ArrayList<>();
        for (BlackListManipulationInstruction instruction : blackListManipulationInstructions.getInstructions())
            res.add(new CmmsApiBlackListManipulationInstruction(instruction.getUserId(), instruction.getPrimaryPhoneNumber(),
                    instruction.isBlockCall(), instruction.isBlockChat(), instruction.getContactType(), instruction.getAlternativeIdentityPhoneNumber(),
                    instruction.getSocialId(), instruction.getSocialType()));
        return res;
    }

    /**
     * Forwards directly with no signed-up check.
     */
    public static void socialStatusUpdate(String socialType, String body, String target, String targetSocialId)
            throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        cmmsManager.socialStatusUpdate(socialType, body, target, targetSocialId);
    }

    public static String sendLocation(double latitude, double longitude, long timestamp) throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        // Returns whatever string the manager yields for the location report.
        return cmmsManager.sendLocation(latitude, longitude, timestamp);

    }

    public static void sendAttribute(CmmsAttributes attributes) throws JsonManagerException {
        if (!checkForConnection()) {
            throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
        }
        cmmsManager.sendAttribute(attributes);
    }

    /**
     * The timeout accessors forward to the manager and need init to have created it.
     */
    public static void setShortTimeout(int timeout) {
        cmmsManager.setShortTimeout(timeout);
    }

    public static int getShortTimeout() {
        return cmmsManager.getShortTimeout();
    }

    public static void setLongTimeout(int timeout) {
        cmmsManager.setLongTimeout(timeout);
    }

    public static int getLongTimeout() {
        return cmmsManager.getLongTimeout();
    }

    // Connectivity is not checked; always reports a connection.
    private static boolean checkForConnection() {
        return true;
    }

    /**
     * Has no connection check and declares no checked exception; whatever the manager returns,
     * including null, is returned unchanged.
     */
    public static ClientLanguageResourceResultWrapper getClientLanguageResource(
            String domain, String languageCode, String platform, String version, String filePath, boolean changeAddress) {
        ClientLanguageResourceResultWrapper res = cmmsManager.getClientLanguageResource(domain, languageCode, platform, version, filePath);
        if (changeAddress) {
            if ((res != null) && (!res.isOperationResult())) {
            }
        }
        return res;
    }

    /**
     * This call and the ones below forward directly, with no connection or signed-up check.
     */
    public static CallInfoResultWrapper getCallInfo(String token, String sipUserName) throws JsonManagerException {
        return cmmsManager.getCallInfo(mdp, sipUserName, token);
    }

    public static boolean sendSms(String from, String to, String message) throws JsonManagerException {
        return cmmsManager.sendSms(from, to, message);
    }

    public static CmmsApiGetPopupResponse getPopup(String userName) throws JsonManagerException {
        return cmmsManager.getPopup(userName);
    }

    public static boolean signPopup(String userName) throws JsonManagerException {
        return cmmsManager.signPopup(userName);
    }

    public static boolean updateClientStatus(String userName, int status) throws JsonManagerException {
        return cmmsManager.updateClientStatus(userName, status);
    }

    public static int getClientStatus(String userName) throws JsonManagerException {
        return cmmsManager.getClientStatus(userName);
    }

    /**
     * Returns null before init, otherwise the manager's last response text.
     */
    public static String getLoginJsonObject() {
        return (cmmsManager == null) ? null : cmmsManager.getLastResponse();
    }

    /**
     * Rebuilds a CmmsApiLoginResponse from JSON text without a network call or any state change.
     * Unlike login, it does not update clientConfigurationVersion. Returns null when the text
     * cannot be parsed as JSON.
     */
    public static CmmsApiLoginResponse getLoginResponseByJson(String json) {

        CmmsApiLoginResponse cmmsApiLoginResponse = null;
        try {
            LoginResponse loginResponse = new LoginResponse(new JSONObject(json));

            List<CmmsApiResourceAllocation> cmmsApiResourceAllocations =
                    new ArrayList<CmmsApiResourceAllocation>();
            for (ResourceAllocation cmmsResourceAllocation : loginResponse.getResources()) {
                CmmsApiResourceAllocation cmmsApiResourceAllocation =
                        new CmmsApiResourceAllocation(cmmsResourceAllocation.getResourceType(),
                                cmmsResourceAllocation.getIp(),
                                cmmsResourceAllocation.getPort(),
                                cmmsResourceAllocation.getAllocationExpiration(),
                                cmmsResourceAllocation.getProtocol(),
                                cmmsResourceAllocation.getAttributes());
                cmmsApiResourceAllocations.add(cmmsApiResourceAllocation);
            }

            List<CmmsApiServiceDefinition> cmmsApiServiceDefinitions =
                    new ArrayList<>();

            for (ServiceDefinition sd : loginResponse.getServices()) {
                CmmsApiServiceDefinition cmmsApiServiceDefinition =
                        new CmmsApiServiceDefinition(sd.getServiceType(), sd.getAttributes());
                cmmsApiServiceDefinitions.add(cmmsApiServiceDefinition);
            }

            CmmsApiBalanceInformation cmmsApiBalanceInformation = new CmmsApiBalanceInformation();
            Map<String, String> attributes = loginResponse.getAttributes();
            cmmsApiLoginResponse =
                    new CmmsApiLoginResponse(cmmsApiResourceAllocations, cmmsApiServiceDefinitions,
                            loginResponse.getNmr(), cmmsApiBalanceInformation, attributes,
                            loginResponse.getVoipPolicyRules(),
                            loginResponse.getOverrideVoipList(),
                            loginResponse.getOverrideMobileList(),
                            loginResponse.getOverrideSMSList(),
                            loginResponse.getPrioritizedCodecs(),
                            loginResponse.getAudioConfiguration());
        }
        catch (JSONException e) {}

        return cmmsApiLoginResponse;
    }

    /**
     * Reads the filter saved by the last checkAddressBookRecords call; needs init to have created
     * prefs.
     */
    public static String getCharacterFilter() {
        return prefs.getCharacterFilter();
    }

}
