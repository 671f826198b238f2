/*
 * Runs a login against the CMS service as a chain of background tasks that each report to one
 * listener, with some steps starting the next. Each run method records its phase in lastLoginPhase
 * before it launches its AsyncTask, so runLastLoginPhase repeats the step most recently started.
 * The network call runs in doInBackground and leaves its result in a task field. onPostExecute
 * then reads that field on the main thread, turns it into SUCCESS or FAILURE with a code, and
 * calls the listener. A successful token leads to the language strings; a combined login with no
 * pending update leads to number manipulation (unless disabled) and then the push token update.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.NumberManipulation.XmlNumberManipulationParser;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Shared through getInstance, so the listener, the credentials and the last phase are common to
 * every caller and every running task.
 */
public class GVTLoginHandler {

    private static final String TAG = "LoginHandler";

    private String userName;
    private String password;

    private GVTLoginGuiListener loginGuiListener;

    private static GVTLoginHandler instance;

    /**
     * Set by every run method before its task starts, so it names the step last launched, not the
     * last one finished. It stays null until a phase runs or setLastLoginPhase is called.
     */
    private LoginPhase lastLoginPhase;

    private boolean bypassAuthenticate = false;

    /**
     * This method returns the instance of the login handler It also creates it
     * if it's the first.
     * 
     * @return the single login handler instance
     */
    public static synchronized GVTLoginHandler getInstance() {
        // The synchronized method keeps two threads from each creating their own instance on the
        // first call.
        if (instance == null) {
            instance = new GVTLoginHandler();
        }
        return instance;
    }

    /**
     * This method is used to set the listener that receives the results of the
     * login phases.
     * 
     * @param phoneListener
     */
    public void setPhoneListener(GVTLoginGuiListener phoneListener) {
        // Every task reads this field only in onPostExecute, so a task that finishes after a swap
        // reports to the new listener. It must be set before any phase runs, because no result
        // path checks it for null.
        loginGuiListener = phoneListener;
    }

    public GVTLoginGuiListener getPhoneListener() {
        return loginGuiListener;
    }

    /**
     * Each constant has its own case in runLastLoginPhase.
     */
    public enum LoginPhase {
        GET_TOKEN, RETRIEVE_STRINGS, NUMBER_MANIPULATION, PORTAL_WEBPAGE, VALIDATE_USER, ACTIVATE_USER, UPDATE_USER_DATA, UPDATE_PUSH_TOKEN, GET_CLRW
    }

    /**
     * runs the phase of login used when trying to retry
     */
    public void runLastLoginPhase() {
        // Switching on a null phase throws a NullPointerException, so a retry must come after at
        // least one phase has run or setLastLoginPhase was called. PORTAL_WEBPAGE only reopens the
        // portal screen.
        switch (lastLoginPhase) {
        case ACTIVATE_USER:
            runActivateUser();
            break;
        case GET_CLRW:
            runGetClrw();
            break;
        case GET_TOKEN:
            runGetToken();
            break;
        case PORTAL_WEBPAGE:
            // No run method here records PORTAL_WEBPAGE; it can only come from setLastLoginPhase.
            // The portal is started from AndroidAdapter's context, not from a caller's activity.
            Intent browserIntent = new Intent(AndroidAdapter.getContext(), GVTPortalActivity.class);
            AndroidAdapter.getContext().startActivity(browserIntent);
            break;
        case RETRIEVE_STRINGS:
            runGetClientLanguageResources();
            break;
        case NUMBER_MANIPULATION:
            runRetrieveNumberManipulationLogicTask();
            break;
        case UPDATE_PUSH_TOKEN:
            runUpdatePushToken();
            break;
        case VALIDATE_USER:
            runValidateUser();
            break;
        case UPDATE_USER_DATA:
            runUpdateUserData();
            break;
        // All current constants have their own case, so this branch only matters for a constant
        // added without one.
        default:
            runGetToken();
            break;
        }
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName
     *            the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the lastLoginPhase
     */
    public LoginPhase getLastLoginPhase() {
        return lastLoginPhase;
    }

    /**
     * @param loginPhase
     *            the lastLoginPhase to set
     */
    public void setLastLoginPhase(LoginPhase loginPhase) {
        lastLoginPhase = loginPhase;
    }

    /**
     * gets the token
     */
    public void runGetToken() {
        // Recorded before execute, so a retry after a failure starts GET_TOKEN again.
        lastLoginPhase = LoginPhase.GET_TOKEN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        // A new task object is needed on every call because an AsyncTask instance can be executed
        // only once. Calling this again while a task is still running starts a second, independent
        // task.
        new GetTokenTask().execute();
    }

    private class GetTokenTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work completes.
         */
        private boolean success = false;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            GVTLoginGuiListener.ResultState state = success ? GVTLoginGuiListener.ResultState.SUCCESS
                        : GVTLoginGuiListener.ResultState.FAILURE;
            // The code argument is always 0 here; the listener learns only whether the token call
            // succeeded.
            loginGuiListener.onGetTokenResult(state, 0);

            // Only a successful token moves on to the language resources. On failure the chain
            // stops at GET_TOKEN until a retry.
            if (success) {
                runGetClientLanguageResources();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            success = LoginManager.performGetToken();
            return null;
        }
    }


    /**
     * gets client language resource
     */
    public void runGetClientLanguageResources() {
        lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveStringsTask().execute();
    }

    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

        private ClientLanguageResourceResultWrapper clrrw;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // SUCCESS needs both a non-null wrapper and a true operation result. A null wrapper,
            // for example after a failed call, reports FAILURE.
            if ((clrrw != null)
                        && ((clrrw).isOperationResult())) {
                // The file is parsed only when the failure reason is NONE. Any other reason with a
                // true operation result still reports SUCCESS but parses nothing.
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlParser xmlParser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() +
                                " version: " + clrrw.getLanguageVerion());
                    xmlParser.parse(clrrw.getLanguageCode());
                }
                // No further phase is started from here, so the chain ends after the strings
                // unless the listener starts the next step.
                loginGuiListener.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
            } else {
                loginGuiListener.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Falls back to the bundled default domain when no domain has been stored yet.
            String dominName = Prefs.getDomain();
            if (dominName == null) {
                dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
            }

            // Sends the domain, the local language, the platform name, the current resource
            // version as a string and the parser's file name.
            clrrw = CmsWrapper.getClientLanguageResource(dominName,
                        ResourceManager.getLocalLanguage(), "Android", String.valueOf(ResourceManager
                                    .getInstance().getVersion()), XmlParser.xmlfileName);

            return null;
        }
    }

    /**
     * gets number manipulation resource
     */
    public void runRetrieveNumberManipulationLogicTask() {
        lastLoginPhase = LoginPhase.NUMBER_MANIPULATION;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveNumberManipulationLogicTask().execute();
    }

    private class RetrieveNumberManipulationLogicTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the number manipulation result, though the field name matches the one in
         * RetrieveStringsTask.
         */
        private NumberManipulationResourceResultWrapper clrrw;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if ((clrrw != null) && ((clrrw).isOperationResult())) {
                // The success check reuses LanguageResourceFailureReason, and only NONE triggers a
                // parse of the new file.
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlNumberManipulationParser xmlNumberManipulationParser = new XmlNumberManipulationParser();
                    Log.d(TAG, "New number manipulation file from server:   version: " +
                                clrrw.getLanguageVerion());
                    xmlNumberManipulationParser.parse();
                }
                loginGuiListener.onGetNumberManipulationResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
            } else {
                loginGuiListener.onGetNumberManipulationResourcesResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
            }
            // The push token update runs after both success and failure, so a failed download does
            // not stop the chain.
            runUpdatePushToken();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            String dominName = Prefs.getDomain();
            if (dominName == null) {
                dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
            }

            // A -1 version is sent when no rules are loaded yet; a loaded object with version 3 is
            // sent as "3".
            int oldVersion = -1;
            if (NumberManipulationManager.getInstance().numberManipulationObject != null) {
                oldVersion = NumberManipulationManager.getInstance().numberManipulationObject.version;
            }

            clrrw = CmsWrapper.getNumberManipulationResource(dominName, String
                        .valueOf(oldVersion), XmlNumberManipulationParser.xmlfileName);

            Log.d(TAG, "clrrw: " + clrrw);
            return null;
        }
    }

    /**
     * validates user
     */
    public void runValidateUser() {
        lastLoginPhase = LoginPhase.VALIDATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new ValidateUserTask().execute();
    }

    private class ValidateUserTask extends AsyncTask<Void, Void, Void> {

        ValidateUserResultWrapper vurw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // vurw stays null either because no access token was stored, so nothing was sent, or
            // because the call returned null. In the first case the last CMS error may come from
            // an earlier call.
            if (vurw == null) {
                int cmsResult = 0;
                try {
                    // Any of the chained getters may be null after a connection error. The catch
                    // leaves cmsResult at 0 and lets the failure report go ahead.
                    cmsResult = CmsWrapper.getLastErrorFromCMS()
                                .getFailureReason().getCode();
                } catch (Exception e) {
                    // All these getters might result in null pointer if there was a server
                    // connection error. But we do not want such an error to cause a crash,
                    // thus catching,errors such as this may fail silently!
                }
                // FAILURE is reported with no mobile numbers and -1 as the final value, together
                // with the last CMS failure reason or null when there is none.
                loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.FAILURE, cmsResult, null,
                            CmsWrapper.getLastErrorFromCMS() != null
                                        ? CmsWrapper.getLastErrorFromCMS().getFailureReason() : null, -1);
            } else if (vurw.isOperationResult()) {
                loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.SUCCESS, 0, vurw
                            .getMobileNumbers(),
                            OperationFailureReasons.NONE, -1);
            } else {
                // The server answered but refused, so its own reason code, reason and getGec value
                // are passed on.
                loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.FAILURE, vurw.getFailureReason()
                            .getCode(), null, vurw.getFailureReason(), vurw.getGec());
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String accessToken = Prefs.getAccessToken();
            // A null or empty token skips the call and leaves vurw null, which onPostExecute
            // reports as FAILURE.
            if ((accessToken != null) && (!accessToken.equals(""))) {
                // The customer id is cleared before validation and is set again only when
                // ActivateUserTask succeeds.
                Prefs.setCustomerId(null);
                vurw = CmsWrapper.validateUser(accessToken);
            }
            return null;
        }
    }


    /**
     * activates user
     */
    public void runActivateUser() {
        lastLoginPhase = LoginPhase.ACTIVATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new ActivateUserTask().execute();
    }

    private class ActivateUserTask extends AsyncTask<Void, Void, Void> {

        BActivateResultWrapperV3 arw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null wrapper reports the last CMS error code, or 0 if reading it throws.
            if (arw == null) {
                int cmsResult = 0;
                try {
                    cmsResult = CmsWrapper.getLastErrorFromCMS()
                                .getFailureReason().getCode();
                } catch (Exception e) {
                    // All these getters might result in null pointer if there was a server
                    // connection error.
                    // But we do not want such an error to cause a crash,
                    // thus catching, errors such as this may fail silently!
                }
                loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.FAILURE, cmsResult);
            } else if (arw.isOperationResult()) {
                // The order matters: customer id is set first because the next two lines key the
                // activated flag and the UUID by getCustomerId.
                Prefs.setCustomerId(Prefs.getLoginPhoneNumber());
                Prefs.setActivated(Prefs.getCustomerId(), true);

                Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());

                // update Role Shared Preferences uuid to Activation uuid
                Prefs.setSPUuid(arw.getUniqueUserIdentifier());

                loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
            } else {
                // A refusal from the server reports code 0, unlike the null path, which tries the
                // last CMS error.
                loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String phoneNumber = Prefs.getLoginPhoneNumber();
            arw = CmsWrapper.activate(phoneNumber);
            return null;
        }
    }

    /**
     * sends the collected user data
     */
    public void runUpdateUserData() {
        lastLoginPhase = LoginPhase.UPDATE_USER_DATA;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new UpdateUserDataTask().execute();
    }

    private class UpdateUserDataTask extends AsyncTask<Void, Void, Void> {

        UpdateUserResultWrapper uurw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Both a null wrapper and a false result go to the failure branch, which reads the
            // last CMS error even when the server did answer.
            if (uurw != null && uurw.isOperationResult()) {
                loginGuiListener.onUpdateUserDataResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
            } else {
                int cmsResult = 0;
                try {
                    cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                    cmsResult = 0;
                }
                loginGuiListener.onUpdateUserDataResult(GVTLoginGuiListener.ResultState.FAILURE, cmsResult);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Sends the email and phone number stored in Prefs2 together with the login phone
            // number.
            uurw = CmsWrapper.updateUserData(Prefs2.getString(Prefs2.PF.GVT_USER_DATA_EMAIL),
                        Prefs2.getString(Prefs2.PF.GVT_USER_DATA_PHONENUMBER), Prefs.getLoginPhoneNumber());
            return null;
        }
    }

    /**
     * sends the push token
     */
    public void runUpdatePushToken() {
        lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new UpdatePushTokenTask().execute();
    }

    private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {

        BUpdatePushTokenResultWrapper uptrw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Without a push registration nothing is sent and the result is reported as not
            // registered.
            boolean isRegistered = uptrw != null && uptrw.isOperationResult();
            // The code is always 0; the flag repeats the state as a boolean.
            loginGuiListener.onUpdatePushTokenResult(isRegistered ? GVTLoginGuiListener.ResultState.SUCCESS
                        : GVTLoginGuiListener.ResultState.FAILURE, 0, isRegistered);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String pushToken = Prefs.getDeviceRegistrationID();
            // With no registration ID the call is skipped and uptrw stays null.
            if (pushToken != null) {
                uptrw = CmsWrapper.updatePushToken(pushToken, AndroidAdapter.getContext().getString(R.string.app_name));
            }
            return null;
        }
    }

    /**
     * gets the CLRW
     */
    public void runGetClrw() {
        lastLoginPhase = LoginPhase.GET_CLRW;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new GetClrwTask().execute();
    }

    private class GetClrwTask extends AsyncTask<Void, Void, Void> {

        BCombinedLoginResultWrapper clrw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A null CLRW reports FAILURE with the last CMS error code and no login result, and
            // starts no further phase.
            if (clrw == null) {
                int cmsResult = 0;
                try {
                    cmsResult = CmsWrapper.getLastErrorFromCMS()
                                .getFailureReason().getCode();
                } catch (Exception e) {
                    cmsResult = 0;
                }
                loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.FAILURE, cmsResult,
                            null);
            } else {
                // check if exist version update and remember it
                UPCLoginActivity.LoginResult loginResult = checkVersionUpdate(clrw);
                // When an update must be shown, the notification registration is removed, the app
                // state is set to CLOSED and FAILURE is reported with the update result. Neither
                // number manipulation nor the push token update runs.
                if (loginResult != null) {
                    // remove from NS REGISTER
                    NotificationUtils.getInstance().removeRegisterState();

                    LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);

                    loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.FAILURE, 0,
                                loginResult);
                } else {
                    loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.SUCCESS, 0,
                                null);

                    // read the setting from the new CLRW, then restore the previous one
                    BCombinedLoginResultWrapper oldClrw = LoginManager.getClrw();
                    LoginManager.setClrw(clrw);
                    // Reads the setting as an int from CmsAttributeWrapper while the new CLRW is
                    // set in LoginManager. Whatever LoginManager held before the read is put back
                    // right after.
                    Enums.UserControlledWithDefaults numberManipulationSetting =
                                Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper
                                            .getInstance().getInt(
                                                        CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING));
                    LoginManager.setClrw(oldClrw);

                    // Any result other than DISABLED, a null one included, fetches the number
                    // manipulation rules. That task then starts the push token update itself.
                    if (numberManipulationSetting != Enums.UserControlledWithDefaults.DISABLED) {
                        runRetrieveNumberManipulationLogicTask();
                    } else {
                        runUpdatePushToken();
                    }
                }
            }

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The stored UUID is handed to CmsWrapper before the combined login call.
            CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
            clrw = CmsWrapper.combinedLogin();
            // Only a non-null result is saved for offline mode and marks the login method as
            // UPC_LOGIN.
            if (clrw != null) {
                OfflineMode offlineMode = new OfflineMode(null);
                offlineMode.saveClrw(clrw);
                LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
            }

            // Set even when the call returned null, so a failed login also clears the CLRW held by
            // LoginManager.
            LoginManager.setClrw(clrw);
            return null;
        }
    }

    /**
     * Check if exist update version
     * 
     * @param clrw
     * @return the update result to report if an update exists (it is also
     *         remembered), otherwise null
     */
    private UPCLoginActivity.LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
        // Returns null unless an update is available, should be shown, and comes with a non-empty
        // link.
        UPCLoginActivity.LoginResult result = null;

        // Check Critical Update and remember it
        boolean criticalUpdate = clrw.isCu();
        boolean updateAvailable = clrw.isUa();
        String updateLink = clrw.getUl();
        String updateVersionName = clrw.getUvfi();
        if (updateAvailable) {
            // The message is shown when the offered version differs from the last one shown, or
            // when the display flag is still set, or when the update is critical. With a last
            // shown version X, an offered version X, the flag false and a non-critical update, the
            // method returns null.
            if (!Prefs.getLastUpdateVersionMsg().equals(updateVersionName)
                        || Prefs.getDisplayUpdateVersionMsg() == true || criticalUpdate == true) {
                // A null or empty link suppresses the result even for a critical update, and
                // nothing is stored.
                if (updateLink != null && !updateLink.equals("")) {
                    // Stores the flag, the version name and the link before returning. If version
                    // Y is offered after X, the last shown version becomes Y and UPDATE_VERSION is
                    // returned.
                    Prefs.setDisplayUpdateVersionMsg(true);
                    Prefs.setLastUpdateVersionMsg(updateVersionName);
                    UpdateManager.getInstance().setUpdateVersionLink(updateLink);
                    // A critical update takes priority over a plain one when choosing which result
                    // to return.
                    if (criticalUpdate == true) {
                        result = UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION;
                    } else {
                        result = UPCLoginActivity.LoginResult.UPDATE_VERSION;
                    }
                }
            }
        }

        return result;
    }
}
