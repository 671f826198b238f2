/*
 * Acts as the launcher screen and decides how the app starts. onCreate either opens a configured
 * URL in a browser (when the secure client flag is on and a CMMS login is stored) or shows the
 * splash layout. Unless push mode is on, it then asks for all permissions first. Each permission
 * callback goes through initStartApp, which waits about a second on a background task when the
 * login state is CLOSED, and then calls startApp. startApp starts the phone service, checks basic
 * permissions, initialises optional integrations and routes to push-call login, stand-alone mode,
 * full or country-selection login, silent token login or the tab screen. The static
 * isPermissionRequestActive flag links the permission dialog to onStop.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import com.facebook.FacebookSdk;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqErrorHandler;
import com.oblezo.android.pico.keypad.BackupOldDB;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.LoginManager.AppLoginState;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCCountrySelection;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.permission.PermissionRequest;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

public class SplashActivity extends Activity {
    static final String TAG = "SplashActivity";
    /**
     * Static, so it outlives this instance; it is set just before the permission request and
     * cleared in initStartApp, and while it is true onStop finishes the activity.
     */
    private static boolean isPermissionRequestActive = false;
    /**
     * Intent extra key whose value should name a PicoStartTabFragment.TabItem constant; startApp
     * falls back to DIALPAD when it is missing or matches no constant.
     */
    public static final String FIRST_ACTIVITY_TO_DISPLAY = "first_activity_to_display";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Records the pid of the process running this launcher as the main process id in
        // preferences.
        Prefs.setMainProcessId(android.os.Process.myPid());

        VocanomManager.initVocanom();

        Log.d(TAG, "onCreate begin");

        // With the secure client flag on and a stored CMMS login, the app only opens the
        // configured URL and finishes; the splash layout, permission request and startApp are all
        // skipped.
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client) && Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.secure_client_url)));
            startActivity(browserIntent);
            finish();
            // With no active phone session the process exits with status 1 right after finish();
            // with a live session the process keeps running.
            if (MVPhoneCommands.getActiveSession() == null)
                System.exit(1);
        } else {

            setContentView(R.layout.splash);

            if (LoginManager.getAppState() == AppLoginState.CLOSED) {
                if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS && Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN)) {
                    // In case we signed in, don't show the white screen
                } else {
                    setContentView(R.layout.splash);
                }
            }
            // In push mode the permission dialog is skipped and startApp runs at once, though
            // startApp still finishes if phone or storage permission is missing.
            if (Prefs.getPushMode()) {
                Log.d(TAG, "pass permission check");
                startApp();
            } else {
                Log.d(TAG, "requestAllPermissions");
                // Set before the request starts so that onStop can close the splash if the request
                // sends it to the background.
                isPermissionRequestActive = true;
                // Both outcomes call initStartApp, so a denied permission does not stop startup
                // here; the basic-permission check inside startApp decides whether the app
                // continues.
                PermissionRequest permissionRequest = new PermissionRequest() {
                    @Override
                    public void granted(boolean finishedAllPermissionRequests) {
                        Log.e(TAG, "finishedAllPermissionRequests: " + finishedAllPermissionRequests);
                        initStartApp();
                    }

                    @Override
                    public void revoked(boolean finishedAllPermissionRequests) {
                        Log.e(TAG, "finishedAllPermissionRequests: " + finishedAllPermissionRequests);
                        initStartApp();
                    }
                };
                PermissionManager.getInstance().requestAllPermissions(this,permissionRequest);

            }
        }

    }

    /**
     * Resumes startup after a permission callback. It clears the request flag so onStop no longer
     * finishes the activity and relaxes StrictMode for the current thread. For a CLOSED login
     * state it delays startApp by the one-second StartApp task; otherwise it calls startApp
     * directly.
     */
    private void initStartApp() {
        isPermissionRequestActive = false;
        // permitAll removes StrictMode thread checks on this thread, so startApp and the calls it
        // makes run without those checks.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (LoginManager.getAppState() == AppLoginState.CLOSED) {
            new StartApp().execute();
        } else {
            startApp();
        }

    }

    /**
     * Returns true only when both PHONE and STORAGE are granted; no other permission type is
     * checked here.
     */
    public static boolean checkBasicPermissions() {
        boolean isBasicPermissionsChecked = true;
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.PHONE)
                || !PermissionManager.getInstance().checkPermission(PermissionManagerType.STORAGE)) {
            isBasicPermissionsChecked = false;
            Log.d(TAG, "no permission!");
        }
        return isBasicPermissionsChecked;
    }

    /**
     * Central startup router. The phone service start and the database sync run before the
     * permission check, so both happen even when startApp then finishes for missing permissions;
     * the language refresh happens only after the check.
     */
    private void startApp() {

        Intent service;

        //Start the phone service in case it isn't running
        Log.d(TAG, "start main service");
        service = new Intent(SplashActivity.this, SipPhoneService.class);
        startService(service);

        // Make sure that the new database is synced
        BackupOldDB.syncDB(AndroidAdapter.getContext());


        // In case that the language changed on the device and this application can't identify that language, force it to CLOSED
        if (!LanguageManager.getInstance().canReadCurrentLanguage()) {
            // Forcing CLOSED means a login-mode start without a notification message takes the
            // full login branch below instead of silent login.
            LoginManager.setAppState(AppLoginState.CLOSED);

        }

        // Without phone or storage permission the splash simply closes and no login or tab screen
        // is started.
        if (!checkBasicPermissions()) {
            finish();
            return;
        }
        //REFRESH THE STRINGS IN CASE LANGUAGE WAS CHANGED
        LanguageManager.getInstance().setCurrentLanguage();


        final String value = getIntent().getStringExtra(FIRST_ACTIVITY_TO_DISPLAY);
        // DIALPAD is the default. valueOf throws on a null or unknown name and the catch keeps the
        // default; for example, an absent extra gives value null, valueOf throws, and DIALPAD is
        // stored.
        PicoStartTabFragment.TabItem tabItem = PicoStartTabFragment.TabItem.DIALPAD;
        try {
            tabItem = PicoStartTabFragment.TabItem.valueOf(value);
        } catch (Exception e) {
            //nothing to do here
        }
        Prefs.setFirstActivityToDisplay(tabItem);

        if ( PicoUtils.getStringBoolean(R.string.cmms_enable) ) {
            BaseCmmsLoginActivity.initCMMS();
        }
        // The SDK is initialised only when the app id resource is non-empty.
        if ( !getString(R.string.facebook_app_id).equals("") ) {
            FacebookSdk.sdkInitialize(AndroidAdapter.getContext());
        }

        // Push mode bypasses every login branch below and runs the reduced push-call start.
        if (Prefs.getPushMode()) {
            runPushCallLogin();
        } else {
            // Outside push mode, the push call state and SYNC_FLAG are reset before routing.
            Prefs.setPushModeCallState(false);
            Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);
            // In stand-alone builds, a notification message opens the tab screen with that
            // message, and this activity is not finished on that branch. Without a message, login
            // data is loaded from a raw resource by startStandAlone.
            if (PicoUtils.isStandAlone()) {
                String notificationMessage = getIntent().getStringExtra("NOTIFICATION_MESSAGE");
                if (notificationMessage != null) {
                    Intent intent = new Intent(this, PicoStartTab.class);
                    if (notificationMessage != null) {
                        intent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
                    }
                    startActivity(intent);
                } else
                    startStandAlone();
            } else {
                // Sets the local XMPP JID from the stored username and domain before any tab
                // screen is started.
                if ( PicoUtils.getStringBoolean(R.string.xmpp_enable) )
                    XMPPAdapter.getInstance().setLocalJid(Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME), Prefs2.getString(Prefs2.PF.XMPP_DOMAIN));

                String notificationMessage = getIntent().getStringExtra("NOTIFICATION_MESSAGE");
                // Login-mode routing in priority order: right after a push call, get a token and
                // open the tabs; when CLOSED with no notification, run full login or country
                // selection; otherwise run a silent token login.
                if (PicoUtils.getStringBoolean(R.string.upc_login_mode)) {
                    if (Prefs.isAfterPushCall()) {
                        LoginManager.performGetToken();
                        LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
                        LoginManager.setAppState(AppLoginState.ACTIVE);
                        Log.d(TAG, "start after push call login");
                        Prefs.setAfterPushCall(false);
                        PicoStartTab.startTabWithBundle(null, null);
                    } else if (LoginManager.getAppState() == AppLoginState.CLOSED && notificationMessage == null) {
                        // try to do full login again
                        if ((Prefs.getDomain() == null) && (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.UPC_CLIENT) ) {
                            Log.d(TAG, "start Country selection activity");
                            startActivity(new Intent(this,
                                    UPCCountrySelection.class));
                        } else {
                            Log.d(TAG, "start full login");
                            Intent intent = new Intent(this, LoginClassification.getLoginActivity());
                            // CLEAR_TASK together with NEW_TASK makes the login activity the root
                            // of a fresh task, dropping the screens already in it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } else {
                        //Execute silent login
                        boolean result = LoginManager.performGetToken();
                        // A failed token call shows the error dialog only when first-time
                        // connection errors are enabled; otherwise the flow continues to the tab
                        // screen even though the call returned false.
                        if ((result == false) && (PicoUtils.getStringBoolean(R.string.show_first_time_connection_error))) {
                            setContentView(R.layout.splash);
                            BezeqErrorHandler.handleFirstTimeConnectionError(this, new BezeqErrorHandler.DialogCallBackHandler() {
                                @Override
                                public void retry() {
                                    // Retry runs the whole startApp sequence again, including the
                                    // service start and the permission check.
                                    startApp();
                                }

                                @Override
                                public void close() {
                                    LogoutManager.closeApplication(true);
                                }

                                @Override
                                public void backPressed() {
                                    LogoutManager.closeApplication(true);
                                }
                            });
                            // Returns before finish(), so the splash stays open behind the dialog
                            // until retry, close or back is chosen.
                            return;
                        }

                        LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
                        LoginManager.setAppState(AppLoginState.ACTIVE);
                        Log.d(TAG, "start silent login");
                        Intent intent = new Intent(this, PicoStartTab.class);
                        if (notificationMessage != null) {
                            intent.putExtra("NOTIFICATION_MESSAGE", notificationMessage);
                        }
                        startActivity(intent);

                    }

                    // Reached by all three login branches, so the splash is removed from the back
                    // stack once routing is done.
                    finish();
                } else {
                    // Without login mode the app is marked ACTIVE and goes straight to the tab
                    // screen, with no token or login step.
                    LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
                    Log.d(TAG, "start first activity");
                    startActivity(new Intent(this, PicoStartTab.class));
                    finish();
                }
                // Init location services.
                if (PicoUtils.getStringBoolean(R.string.use_location_service) && !ACLocationManagerWrapper.getInstance().isInitialized()) {
                    // A Handler bound to the looper of the current thread, which is the main
                    // thread in this flow.
                    Handler handler = new Handler();
                    // The three integer settings for valid location time, wait interval and retry
                    // count come from string resources.
                    ACLocationManagerWrapper.getInstance().buildGoogleApiClient(SplashActivity.this, handler, PicoUtils.getStringInteger(R.string.valid_location_time), PicoUtils.getStringInteger(R.string.location_wait_interval_time), PicoUtils.getStringInteger(R.string.location_wait_retry_number));
                    if (PicoUtils.getStringBoolean(R.string.generic_location_service)) {
                        ACLocationManagerWrapper.getInstance().updateLocationCheck();
                    }
                }
            }
        }
    }

    /**
     * Serves as a one-second delay: doInBackground sleeps on a worker thread, and onPostExecute
     * then calls startApp back on the main thread.
     */
    class StartApp extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            startApp();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // An interrupt only ends the wait early; onPostExecute still calls startApp.
                synchronized (this) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
            }
            return null;
        }
    }

    /**
     * Offline start. It reads the raw clrw resource into one JSON string, builds the login result
     * from it, stores that result in OfflineMode and LoginManager, sets the CMS version to
     * version7, marks the app ACTIVE and opens the tab screen. A read or parse error is only
     * logged, and clrw is then passed on as null.
     */
    private void startStandAlone() {
        OfflineMode mode = new OfflineMode(null);
        BufferedReader bufferreader;
        bufferreader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.clrw)));
        StringBuilder jsonText = new StringBuilder();
        String bufferLine;
        BCombinedLoginResultWrapper clrw = null;
        try {
            // Lines are joined without separators; for JSON this only drops whitespace between
            // tokens.
            while (((bufferLine = bufferreader.readLine()) != null)) {
                jsonText.append(bufferLine);
            }
            JSONObject json = new JSONObject(jsonText.toString());
            clrw = new BCombinedLoginResultWrapper(json);
        } catch (Exception e) {
            Log.d(TAG, "oops: " + e.toString());

        }
        mode.saveClrw(clrw);

        LoginManager.setClrw(clrw);

        LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
        CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version7);
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        Intent intent = new Intent(this, PicoStartTab.class);
        startActivity(intent);
        finish();

    }


    /**
     * Reduced start for a push call. It marks the app ACTIVE and starts the audio engine, where
     * any Throwable is logged and startup continues. It then loads settings from the stored login
     * result, reinitialises the phone thread, opens the push call screen and closes the splash.
     */
    private void runPushCallLogin() {
        // don't run full inisilaize
        Log.d(TAG, "during push call don't run full inisilaize");
        LoginManager.setAppState(AppLoginState.ACTIVE);
        try {
            AudioEngineConnection.startAudioService();
        } catch (Throwable t) {
            Log.e(TAG, "Can't start the audio engine !!!", t);
        }
        LoginManager.loginMethod = LoginClassification.LoginMethod.PUSH_LOGIN;
        LoginManager.initClrwSettings();

        PhApp.reinitPhoneThread(AndroidAdapter.getContext());
        PicoStartTab.startPushCall();
        finish();
    }


    /**
     * Hands each result to the request at the same index in PermissionManager's list, along with
     * whether it is the last result. Request codes other than PERMISSION_REQUEST_CODE are passed
     * straight to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        if(requestCode == PermissionManager.PERMISSION_REQUEST_CODE)
            for(int i=0; i<permissions.length; i++){
                String permision = permissions[i];
                int grantResult = grantResults[i];
                // Example: with three results, indices 0 and 1 pass false and index 2 passes true.
                boolean isLastPermission = (i==permissions.length-1);

                Log.d(TAG, "onRequestPermissionsResult: permision: "+ permision);
                Log.d(TAG, "onRequestPermissionsResult: grantResult: "+grantResult);
                Log.d(TAG, "isLastPermission: "+ isLastPermission);

                List<PermissionRequest> permissionRequestList = PermissionManager.getInstance().getPermissionRequestList();
                // Results beyond the number of registered requests are skipped, and grant values
                // other than denied or granted match no case.
                if(permissionRequestList.size()>i) {
                    switch (grantResult) {
                        /** Permission denied. */
                        case PackageManager.PERMISSION_DENIED:
                            permissionRequestList.get(i).revoked(isLastPermission);
                            break;
                /** Permission granted. */
                        case PackageManager.PERMISSION_GRANTED:
                            permissionRequestList.get(i).granted(isLastPermission);
                            break;
                    }
                }
            }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Leaving the screen while a permission request is pending finishes the splash; the flag
        // is static, so it reflects the most recent request from any instance.
        if(isPermissionRequestActive){
            finish();
        }
    }
}
