/*
 * Runs the login as a chain of background tasks held by one shared instance. Each run method
 * records the phase and starts its task; the task's onPostExecute reports the outcome to the GUI
 * listener on the UI thread and, on success, starts the next phase. The usual path is token, then
 * language strings, then authentication. Authentication leads either straight to the combined
 * login result (when the account is already activated with a stored UUID) or through activation or
 * the terms screen, and a successful combined login ends with the push token update. The user
 * name, password and two flags sit on the instance and are shared across the tasks, so the
 * listener must be set before any phase runs.
 */
package com.oblezo.android.pico.genericlogin;

import android.content.Context;
import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

public class LoginHandler {

    private static final String TAG = "LoginHandler";
    /**
     * Created lazily in getInstance; getInstance is synchronized on the class, so concurrent first
     * calls still get one object.
     */
    private static LoginHandler instance;
    /**
     * Every task's onPostExecute calls this listener without checking it for null, so
     * setPhoneListener must come before the first run method.
     */
    private LoginGuiListener loginGuiListener;
    private String userName;
    private String password;
    /**
     * Set only when authentication succeeds under a domain other than the current resource domain.
     * It makes the next successful strings fetch jump straight to the post-authentication step.
     */
    private boolean bypassAuthenticate = false;
    /**
     * Holds the phase most recently started, not the one last completed. It is written on the
     * calling thread before the task executes.
     */
    private LoginPhase lastLoginPhase;
    /**
     * Forces the next strings fetch to request version -1, so a full resource set is fetched for
     * the new domain. It is cleared inside that fetch.
     */
    private boolean newDomainflag = false;

    public enum LoginPhase {
        GET_TOKEN, RETRIEVE_STRINGS, AUTHENTICATE_USER, ACTIVATE_USER, GET_CLRW, UPDATE_PUSH_TOKEN
    }

    public synchronized static LoginHandler getInstance() {

        if (instance == null) {
            instance = new LoginHandler();
        }

        return instance;
    }

    public void setPhoneListener(LoginGuiListener phoneListener) {
        this.loginGuiListener = phoneListener;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public LoginPhase getLastLoginPhase() {
        return lastLoginPhase;
    }

    /**
     * Every run method follows the same pattern: record the phase, log it, and start a fresh
     * AsyncTask, since an AsyncTask instance can execute only once.
     */
    public void runGetToken() {
        lastLoginPhase = LoginPhase.GET_TOKEN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        new GetTokenTask().execute();
    }

    public void runGetClientLanguageResources() {
        lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        new RetrieveStringsTask().execute();
    }

    public void runAuthenticateUser() {
        lastLoginPhase = LoginPhase.AUTHENTICATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        new AuthenticateUserTask().execute();
    }

    public void runActivateUser() {
        lastLoginPhase = LoginPhase.ACTIVATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        new ActivateUserTask().execute();
    }

    public void runGetClrw() {
        lastLoginPhase = LoginPhase.GET_CLRW;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        new GetClrwTask().execute();
    }

    public void runUpdatePushToken() {
        lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);

        new UpdatePushTokenTask().execute();
    }

    /**
     * Returns null unless an update is available, the link is non-empty, and at least one of three
     * holds: the version name differs from the last one shown, the display flag is still set, or
     * the update is critical. For example, with update available, name "2.1", last shown "2.1",
     * display flag false and not critical, the result is null. When a result is given, the display
     * flag, version name and link are stored first.
     */
    private UPCLoginActivity.LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
        UPCLoginActivity.LoginResult updateResult = null;
        boolean criticalUpdate = clrw.isCu();
        boolean updateAvailable = clrw.isUa();
        String updateLink = clrw.getUl();
        String updateVersionName = clrw.getUvfi();

        if (updateAvailable) {
            if (Prefs.getLastUpdateVersionMsg().equals(updateVersionName) == false || Prefs.getDisplayUpdateVersionMsg() == true
                    || criticalUpdate == true) {
                if (updateLink != null && updateLink.equals("") == false) {
                    Prefs.setDisplayUpdateVersionMsg(true);
                    Prefs.setLastUpdateVersionMsg(updateVersionName);
                    UpdateManager.getInstance().setUpdateVersionLink(updateLink);
                    updateResult = criticalUpdate ? UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION : UPCLoginActivity.LoginResult.UPDATE_VERSION;
                }
            }
        }
        return updateResult;
    }

    /**
     * The customer id is userName plus "@" plus the domain, for example "user1@d1". A stored
     * activation with a UUID reuses that UUID and skips activation. The terms check reads
     * Prefs.getCustomerId(), which AuthenticateUserTask sets to this same id before either caller
     * reaches here.
     */
    private void onAuthenticateUserTaskSuccess() {
        String cutomerID = userName + "@" + Prefs.getDomain();

        if (Prefs.isActivated(cutomerID) && Prefs.getUUID(cutomerID) != null) {

            Prefs.setSPUuid(Prefs.getUUID(cutomerID));

            // Only the cached branch reports onAuthenticateResult success; the activation path
            // reports through onActivateResult instead.
            loginGuiListener.onAuthenticateResult(ResultState.SUCCESS, 0);
            runGetClrw();

        } else {

            // for TAC
            if (Prefs.isTAndCApproved(Prefs.getCustomerId())) {
                runActivateUser();
            } else {
                loginGuiListener.openTCScreen();
            }
        }

    }

    /**
     * success is written in the background and read in onPostExecute, which the AsyncTask runs
     * after doInBackground. The error code sent is always 0.
     */
    private class GetTokenTask extends AsyncTask<Void, Void, Void> {

        private boolean success = false;

        @Override
        protected Void doInBackground(Void... arg0) {

            success = LoginManager.performGetToken();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ResultState state = success ? ResultState.SUCCESS : ResultState.FAILURE;
            int errorCode = 0;
            loginGuiListener.onGetTokenResult(state, errorCode);

            if (success) {
                runGetClientLanguageResources();
            }
        }
    }

    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

        private ClientLanguageResourceResultWrapper clrrw;

        @Override
        protected Void doInBackground(Void... arg0) {

            // The version is sent as a string; -1 is used right after a domain switch, and
            // otherwise the version of the cached resources is used.
            int version = -1;

            String domain = Prefs.getDomain();
            // With no stored domain, the default_domain_name resource is used.
            if (domain == null) {
                Context mContext = AndroidAdapter.getContext();

                String defaultValue = mContext.getString(R.string.default_domain_name);
                domain = defaultValue;
            }

            if(newDomainflag == true){
                newDomainflag = false;
                version = -1;
            } else {
                version = ResourceManager.getInstance().getVersion();
            }

            clrrw = CmsWrapper.getClientLanguageResource(domain, ResourceManager.getInstance().getLanguageID(), "Android", String.valueOf(version),
                    XmlParser.xmlfileName);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null wrapper or a false operation result goes to the failure branch. With a true
            // result, only FailureReason NONE parses a new file, but any other reason still counts
            // as success.
            if (clrrw != null && clrrw.isOperationResult() == true) {

                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) { // new xml file from server
                    XmlParser parser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    parser.parse(clrrw.getLanguageCode());
                }
                loginGuiListener.onGetClientLanguageResourcesResult(ResultState.SUCCESS, 0);
                // bypassAuthenticate is cleared once the fetch completes, so only the fetch that
                // follows a domain switch skips authentication.
                if (bypassAuthenticate == true) {
                    bypassAuthenticate = false;
                    onAuthenticateUserTaskSuccess();
                } else if (Prefs.getRememberMe() && Prefs.getUsername() != null) {
                    LoginHandler.getInstance().setUserName(Prefs.getUsername());
                    LoginHandler.getInstance().runAuthenticateUser();
                }
            } else {
                // Cleared on failure too, so a later fetch does not skip authentication.
                bypassAuthenticate = false;
                int errorCode = 0;
                loginGuiListener.onGetClientLanguageResourcesResult(ResultState.FAILURE, errorCode);
            }

        }
    }

    private class AuthenticateUserTask extends AsyncTask<Void, Void, Void> {

        BAuthenticateResultWrapper arw = null;

        @Override
        protected Void doInBackground(Void... arg0) {
            // The previous customer id is saved, then cleared in both branches. The second
            // authentication needs remember-me and a prior customer id, and it sends no password.
            // The first authentication lowercases userName, so userName must be non-null.
            Prefs.setLastCustomerId(Prefs.getCustomerId());
            if (Prefs.getRememberMe() && Prefs.getCustomerId() != null) {
                Prefs.setCustomerId(null);
                arw = CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
            } else {
                Prefs.setCustomerId(null);
                arw = CmsWrapper.firstAuthenticate(userName.toLowerCase(), password, Prefs.getDomain());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Built from the userName field; on the remember-me path that field was filled from
            // Prefs before runAuthenticateUser.
            String cutomerID = userName + "@" + Prefs.getDomain();

            if (arw == null) {
                int errorCode = 0;
                // The call chain on the last CMS error may throw; any exception leaves the
                // reported code at 0.
                try {
                    errorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                    // no error details available, report code 0
                }

                loginGuiListener.onAuthenticateResult(ResultState.FAILURE, errorCode);
            } else {
                // Stored whenever a wrapper came back, even if the operation itself failed.
                Prefs.setCustomerId(cutomerID);

                if (arw.isOperationResult()) {
                    // A mismatch between the current resource domain and the stored domain
                    // refetches the strings for the new domain before continuing. The two flags
                    // make that fetch use version -1 and then go straight to
                    // onAuthenticateUserTaskSuccess.
                    if (ResourceManager.getInstance().getCurrentSto().getDomainID().equals(Prefs.getDomain())) {
                        onAuthenticateUserTaskSuccess();
                    } else {
                        newDomainflag = true;
                        bypassAuthenticate = true;
                        runGetClientLanguageResources();
                    }

                } else {

                    // Only PASSWORD_CHANGED_NEED_ACTIVATE is acted on: activation is cleared and
                    // rerun. Any other failure reason is reported to the listener as a failure.
                    if (arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {

                        Prefs.setActivated(cutomerID, false);
                        runActivateUser();
                    } else {
                        loginGuiListener.onAuthenticateResult(ResultState.FAILURE, 0);
                    }
                }
            }

        }
    }

    private class ActivateUserTask extends AsyncTask<Void, Void, Void> {

        BActivateResultWrapperV2 arw = null;

        @Override
        protected Void doInBackground(Void... arg0) {

            // Uses the held password, so it must still be set when activation runs, including
            // after a PASSWORD_CHANGED_NEED_ACTIVATE reply.
            arw = CmsWrapper.activateV2(userName.toLowerCase(), password, Prefs.getDomain(), "-1");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (arw == null) {
                int errorCode = 0;
                try {
                    errorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                    // no error details available, report code 0
                }
                loginGuiListener.onActivateResult(ResultState.FAILURE, errorCode);
            } else {
                // On success, the activated flag and UUID are stored under the customer id, which
                // lets the next login take the cached branch in onAuthenticateUserTaskSuccess. The
                // SP UUID set here is what GetClrwTask sends.
                if (arw.isOperationResult()) {
                    Prefs.setCustomerId(userName + "@" + Prefs.getDomain());
                    Prefs.setActivated(Prefs.getCustomerId(), true);
                    Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
                    Prefs.setSPUuid(arw.getUniqueUserIdentifier());
                    loginGuiListener.onActivateResult(ResultState.SUCCESS, 0);
                    runGetClrw();
                } else {
                    loginGuiListener.onActivateResult(ResultState.FAILURE, 0);
                }

            }
        }

    }

    private class GetClrwTask extends AsyncTask<Void, Void, Void> {

        BCombinedLoginResultWrapper clrw = null;

        @Override
        protected Void doInBackground(Void... arg0) {

            // The SP UUID must already be set, either by the cached branch of
            // onAuthenticateUserTaskSuccess or by a successful activation.
            CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());

            clrw = CmsWrapper.combinedLogin();

            // The result is saved for offline mode and the login method is recorded only when a
            // result came back. setClrw runs even with null, which replaces any earlier result.
            if (clrw != null) {
                OfflineMode offlineMode = new OfflineMode(null);
                offlineMode.saveClrw(clrw);

                LoginManager.loginMethod = LoginMethod.UPC_LOGIN;
            }

            LoginManager.setClrw(clrw);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (clrw == null) {
                int errorCode = 0;
                try {
                    errorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                    // no error details available, report code 0
                }
                loginGuiListener.onGetClrwResult(ResultState.FAILURE, errorCode, null);
            } else {
                // A pending update is reported as a failure carrying the update result. The app
                // state is set to CLOSED and the push token update is not started.
                UPCLoginActivity.LoginResult lr = checkVersionUpdate(clrw);
                if (lr != null) {
                    NotificationUtils.getInstance().removeRegisterState();
                    LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
                    loginGuiListener.onGetClrwResult(ResultState.FAILURE, 0, lr);
                } else {
                    loginGuiListener.onGetClrwResult(ResultState.SUCCESS, 0, null);
                    runUpdatePushToken();
                }
            }

        }

    }

    private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {

        BUpdatePushTokenResultWrapper uptrw = null;

        @Override
        protected Void doInBackground(Void... arg0) {

            // Without a push registration there is nothing to send; the listener is told it is
            // not registered.
            String pushToken = Prefs.getDeviceRegistrationID();
            if (pushToken != null) {
                // The app_name resource is sent along with the token.
                uptrw = CmsWrapper.updatePushToken(pushToken, AndroidAdapter.getContext().getString(R.string.app_name));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Registration counts only when a token existed and the call returned a successful
            // operation; the error code is always 0.
            boolean isRegistered = uptrw != null && uptrw.isOperationResult();
            loginGuiListener.onUpdatePushTokenResult(isRegistered ? ResultState.SUCCESS : ResultState.FAILURE, 0, isRegistered);
        }
    }

}
