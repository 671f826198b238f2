/*
 * Sets up process-wide state when the application is created: preferences, logging, the database,
 * call interception in the main process, an optional watchdog broadcast, custom resources and the
 * current language. Static fields hold shared state that other code reads through the static
 * accessors: the current and previous activity, the audio manager, the GUI handler, the telephony
 * listener and several flags. The later, synchronized init() runs its body once per process. It
 * starts audio, video and contact sync, then calls reinitPhoneThread. That method initializes the
 * phone engine, obtains an account token and calls reinitNetwork, which hands the device's network
 * configurations to the engine and logs in again when they change. Two nested telephony hooks keep
 * GSMServiceAvailable current and hold or resume VoIP sessions around native GSM calls.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.AppLifecycleTracker;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.addressbook.ContactContentObserver;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.resource.CustomResource;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.AESUtil;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.SecretKey;

public class PhApp extends MultiDexApplication {

    /**
     * onCreate compares this with the stored INTERNAL_APP_VERSION pref. For PEERLESS branding, a
     * stored value lower than this wipes preferences and tables through clearApplicationData, and
     * then the stored value is overwritten with this one. Raising it by one therefore causes one
     * wipe on the next start of such builds.
     */
    public static int INTERNAL_APP_VERSION = 1;//needed for data reset should be incremented on changes
    private static final String TAG = "App";

    public static final String STARTCALL = "StartCall";
    public static final String RECORDID = "RecordID";
    public static final String REMOTEUID = "RemoteUID";
    public static final String STARTSIP = "StartSip";

    /**
     * Call filter types
     */
    public static final int CALLTYPEALL = 0;
    public static final int CALLTYPEINCOMING = 1;
    public static final int CALLTYPEOUTGOING = 2;
    public static final int CALLTYPEMISSED = 3;
    public static final String OS_NAME = "Android";
    public static final int PHONE_NR_SELECTION = 133;
    public static boolean appInit = false;
    /**
     * Both activity fields are maintained by setCurrentActivity, which moves the old current
     * activity into previousActivity under the conditions described there.
     */
    public static Activity currentActivity;
    public static Activity previousActivity;
    /**
     * Assigned to the application instance at the start of onCreate. setGuiHandler, setListeners,
     * init and clearApplicationData use it, so they must not run before onCreate.
     */
    private static Context context;
    /**
     * Created by setGuiHandler with the no-argument Handler constructor, which binds it to the
     * calling thread's Looper. It stays null until then.
     */
    private static Handler guiHandler;
    /**
     * Set to true as the first step of init(), so later calls skip the body even if an earlier run
     * threw partway through.
     */
    public static boolean initialized = false;
    private static PhoneStateListener phoneStateListener;
    private static TelephonyManager telephonyManager;
    /**
     * Written only by MyPhoneStateListener. It is true only while the last reported service state
     * is STATE_IN_SERVICE.
     */
    public static boolean GSMServiceAvailable = false;
    /**
     * Nothing in this class assigns it after its declaration, so getResponseTimeoutSec returns 90.
     */
    private static int responseTimeoutSec = 90;
    /**
     * Null until init() or isVibrateForIncomingCallForPush fetches it. The vibrate and ring
     * queries return false while it is null.
     */
    private static AudioManager audioManager;

    public static boolean isIncomingCall = false;
    public static boolean enableDisableSMS = false;
    public static String distServerUserId;

    public static ProgressDialog progressDialog;

    public static boolean addCurrentCallToDB = false;

    public static String natvieCallPhoneNumber = "";
    public static boolean isFromNativeCaller = false;

    public static CustomResource customResource;

    public static boolean show3Gmessage = false;

    public static boolean rejectIncomingCall = false;

    /**
     * Embedded OutCallReceiver initialized flag
     */
    public static boolean isFirstTimeCallInterceptionInit = true;

    /**
     * Last phone service state - to avoid duplication of changing service state
     */
    private static int mLastPhoneServiceState = -1;
    /**
     * Starts as null, so the first broadcast state string never matches it and always gets
     * handled.
     */
    private static String mLastPhoneCallState = null;

    /**
     * Initialize Log level for native code
     */
    public static void initLogLevel() {
        // The pref returns -1 when unset, and the "loglevel" file is consulted only then. If both
        // are -1, setLogLevel(-1) runs the fallback chain and ends at the CMS attribute or the
        // string resource. A file value is mapped and applied but not saved. For example, a file
        // containing 3 becomes 5 through parseLogLevel.
        int logLevel = Prefs2.getInt(Prefs2.PF.LOG_LEVEL);
        Log.i(TAG, "loglevel from prefs " + logLevel);
        if (logLevel == -1) {
            logLevel = getLogLevelFromFile();
            Log.i(TAG, "loglevel from file " + logLevel);
        }

        if (logLevel != -1) {
            logLevel = parseLogLevel(logLevel);
            Log.setLogLevel(logLevel);
            CmmsApi.setLogLevel(logLevel);
            Log.i(TAG, "loglevel " + logLevel);
        } else {
            setLogLevel(-1);
        }
    }

    /**
     * A CMS attribute of 0 or below counts as absent, and the R.string.log_level resource is used
     * instead. That resource must hold an integer, or parseInt throws. The result is always passed
     * through parseLogLevel.
     */
    private static int getLogLevelFromConfiguration() {
        int logLevel = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.LOG_LEVEL);
        if (logLevel <= 0) {
            logLevel = Integer.parseInt(context.getString(R.string.log_level));
        }
        return parseLogLevel(logLevel);
    }

    /**
     * A value of -1 means the level should be resolved, first from prefs and then from
     * configuration, without saving. Any other value is mapped and persisted before it is applied.
     * For example, setLogLevel(4) stores and applies 6.
     */
    public static void setLogLevel(int logLevel) {
        if (logLevel == -1) {
            logLevel = Prefs2.getInt(Prefs2.PF.LOG_LEVEL);
            if (logLevel == -1) {
                logLevel = getLogLevelFromConfiguration();
            }
        } else { // Save the control
            logLevel = parseLogLevel(logLevel);
            Prefs2.setInt(Prefs2.PF.LOG_LEVEL, logLevel);
        }

        Log.i(TAG, "loglevel " + logLevel);
        Log.setLogLevel(logLevel);
        CmmsApi.setLogLevel(logLevel);
    }

    /**
     * Fetch log level from file - for changing log level from device
     */
    private static int getLogLevelFromFile() {
        // Reads the value named "loglevel" through PicoUtils. If it is absent, -1 is returned,
        // which tells initLogLevel to fall back. Content that is not an integer makes parseInt
        // throw.
        String val = PicoUtils.getValueFromFile("loglevel");
        return val != null ? Integer.parseInt(val) : -1;
    }

    /**
     * Maps 0→1, 1→2, 2→4, 3→5, 4→6 and 5→100. Every other value, including -1 and 7, is returned
     * unchanged.
     */
    private static int parseLogLevel(int logLevel) {

        switch (logLevel) {
            case 0:
                logLevel = 1;
                break;
            case 1:
                logLevel = 2;
                break;
            case 2:
                logLevel = 4;
                break;
            case 3:
                logLevel = 5;
                break;
            case 4:
                logLevel = 6;
                break;
            case 5:
                logLevel = 100;
                break;
            default:
                break;
        }

        return logLevel;
    }

    /**
     * The steps run in dependency order: the static context first, then the adapter, then
     * BasePrefs, because Prefs2 reads come after it. The version wipe happens before anything else
     * reads stored state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // The first init with false makes the adapter usable before the use_intent_service flag is
        // read, and the second init applies that flag. originalResources stores the platform
        // resources from super, not the CustomResource that the override below returns.
        AndroidAdapter.init(this, false);
        AndroidAdapter.originalResources = super.getResources();

        boolean useIntentService = PicoUtils.getStringBoolean(R.string.use_intent_service);
        AndroidAdapter.init(this, useIntentService);
        Log.d(TAG, "use_intent_service " + useIntentService);

        BasePrefs.init();

        if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
            if (Prefs2.getInt(Prefs2.PF.INTERNAL_APP_VERSION) < INTERNAL_APP_VERSION) {
                Log.d(TAG, "Clearing data for version: " + Prefs2.getInt(Prefs2.PF.INTERNAL_APP_VERSION));
                clearApplicationData();
            }
        }
        Log.d(TAG, "Internal app version: " + INTERNAL_APP_VERSION);
        // clearApplicationData uses commit(), so the wipe has finished before this write lands in
        // the fresh preferences.
        Prefs2.setInt(Prefs2.PF.INTERNAL_APP_VERSION, INTERNAL_APP_VERSION);

        try {
            // Any failure while checking the preferences is swallowed so that startup continues.
            Prefs.checkForUnencryptedPrefs();
        } catch (Exception ex) {
        }

        initLog();

        // initLog has already configured the custom log. These lines apply the encrypt flag, the
        // build log line, the log file setup and the native-only output a second time.
        Log.setEncrypt(false);
        final String packageName = AndroidAdapter.getContext().getPackageName();
        final String customLogPath = Environment.getExternalStorageDirectory() + "/data/" + packageName;
        Log.e(TAG, "Build Identifier: " + getString(R.string.build_identifier) + " Build Number: "
                + getResources().getString(R.string.BUILD_NUMBER_RES));

        Log.initCustomLog(customLogPath, "log.txt", packageName);

        Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);
        Log.d(TAG, "onCreate pid=" + android.os.Process.myPid());


        DBAdapter.openWritableDB();
        PermissionWrapper.getInstance().setiPermissionManager(PermissionManager.getInstance());

        // Application.onCreate runs in every process of the package. Only the process whose name
        // equals the package name installs call interception. The static flag keeps it to once per
        // process.
        if (isFirstTimeCallInterceptionInit) {
            if (getPackageName().equals(getAppNameByPID())) {
                isFirstTimeCallInterceptionInit = false;
                android.util.Log.d(TAG, "phapp setCallInterceptionIntentFilter: " + getPackageName() + " "
                        + LoginManager.getAppState());
                OutCallReceiver.initCallInterception();
            }
        }

        // NOT_INITIALIZE marks a first run. The choice is made once from the
        // enable_specific_ring_option resource and then saved, so a later user change is never
        // overwritten here.
        if (Prefs2.getEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE) == Enums.BooleanExtended.NOT_INITIALIZE) {
            Enums.BooleanExtended state;
            if (PicoUtils.getStringBoolean(R.string.enable_specific_ring_option)) {
                state = Enums.BooleanExtended.TRUE;
                Prefs2.setString(Prefs2.PF.SIP_CALL_SOUND, "SPECIFIC_RINGTONE");
            } else {
                state = Enums.BooleanExtended.FALSE;
            }
            Prefs2.setEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE, state);
        }

        // Asks an external watchdog to monitor this package. An interval below 1 from the CMS
        // attribute falls back to 30; for example, 0 becomes 30. FLAG_INCLUDE_STOPPED_PACKAGES
        // lets the broadcast reach receivers in packages that are in the stopped state.
        if (PicoUtils.getStringBoolean(R.string.use_watchdog)) {
            Intent newIntent = new Intent();
            int watchdogInterval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WATCHDOG_INTERVAL);
            if (watchdogInterval < 1)
                watchdogInterval = 30;
            newIntent.putExtra("WATCHDOG_INTERVAL", watchdogInterval);
            newIntent.putExtra("WATCHDOG_PACKAGE_NAME", getPackageName());
            newIntent.setAction("com.action.ixlator.watchdog.start");
            newIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(newIntent);
            Log.d(TAG, "Sending intent to com.action.ixlator.watchdog.start");
        }

        // Calling the override here creates and caches the CustomResource before the language and
        // activities use it.
        getResources();

        // This runs before init(), so it sees the build number stored by the previous version.
        // copyAudioFiles later updates that stored number from its background thread.
        fixCMMSCLRW();

        LanguageManager.getInstance().setCurrentLanguage();
        VocanomManager.isManagerInitlalized = false;

        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    /**
     * Clears the old and new preference files and the "CMMSAPI" file, then the database tables.
     * Each commit() writes synchronously, so the preferences are empty when the method returns.
     */
    public void clearApplicationData() {

        SharedPreferences sharedPreferencesOld = AndroidAdapter.getContext().getSharedPreferences(BasePrefs.SPMVPHONE_OLD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorOld = sharedPreferencesOld.edit();
        editorOld.clear();
        editorOld.commit();

        SharedPreferences sharedPreferencesNew = AndroidAdapter.getContext().getSharedPreferences(BasePrefs.SPMVPHONE_NEW, Context.MODE_PRIVATE);
        SharedPreferences.Editor editorNew = sharedPreferencesNew.edit();
        editorNew.clear();
        editorNew.commit();

        SharedPreferences spCmms = context.getSharedPreferences(
                "CMMSAPI", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorCmms = spCmms.edit();
        editorCmms.clear();
        editorCmms.commit();

        DBTables.getInstance().clear();
    }   // end clearApplicationData

    /**
     * Applies the log level, then sets up the custom log file under external storage at
     * /data/<package>/log.txt.
     */
    private void initLog() {
        initLogLevel();
        Log.setEncrypt(false);
        final String packageName = AndroidAdapter.getContext().getPackageName();
        final String customLogPath = Environment.getExternalStorageDirectory() + "/data/" + packageName;
        Log.e(TAG, "Build Identifier: " + getString(R.string.build_identifier) + " Build Number: "
                + getString(R.string.BUILD_NUMBER_RES));

        Log.initCustomLog(customLogPath, "log.txt", packageName);

        SecretKey key = null;
        // An AES key is generated and stored as Base64 only when the stored key is null or empty.
        // Every later start reuses the stored key.
        if (Prefs2.getString(Prefs2.PF.LOG_FILE_KEY) == null || Prefs2.getString(Prefs2.PF.LOG_FILE_KEY).equals("")) {
            try {
                key = AESUtil.generateKey();
            } catch (NoSuchAlgorithmException e) {
            }
            String keyStr = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
            Prefs2.setString(Prefs2.PF.LOG_FILE_KEY, keyStr);
        }

        // The stored Base64 key is decoded and passed to Log together with the encrypt flag false.
        byte[] result = Base64.decode(Prefs2.getString(Prefs2.PF.LOG_FILE_KEY), Base64.DEFAULT);
        Log.setEncrypt(false, result, "AES");

        Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);
    }

    /**
     * Scans the running processes for this process's pid and returns its name. It returns "" when
     * there is no match, which makes the main-process check in onCreate fail.
     */
    public static String getAppNameByPID() {

        ActivityManager am = (ActivityManager) AndroidAdapter.getContext().getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return "";
    }

    /**
     * The language is updated only in the process whose pid equals the main process id stored in
     * Prefs. Other processes just log the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "Configuration changed");
        super.onConfigurationChanged(newConfig);
        int pid = android.os.Process.myPid();
        if (pid == Prefs.getMainProcessId()) {
            LanguageManager.getInstance().updateLanguage();
        }

        Log.d(TAG, getString(R.string.app_name));
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The outgoing activity becomes previous only if it is non-null and differs from both the
     * current previous and the new activity. For example, setting A, then B, then B again leaves
     * previous as A. Setting A after that makes previous B.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        Log.d(TAG, "setCurrentActivity: " + currentActivity);
        if (PhApp.currentActivity != null && PhApp.currentActivity != getPreviousActivity()
                && PhApp.currentActivity != currentActivity) {
            setPriviousActivity(PhApp.currentActivity);
        }
        PhApp.currentActivity = currentActivity;
    }

    public static Activity getPreviousActivity() {
        return previousActivity;
    }

    public static void setPriviousActivity(Activity previousActivity) {
        PhApp.previousActivity = previousActivity;
    }

    public static AudioManager getAudioManager() {
        return audioManager;
    }

    public static Handler getGuiHandler() {
        return guiHandler;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Must run on a thread with a Looper because of the Handler constructor. Like setListeners, it
     * registers a new service-state listener instance on each call.
     */
    public static void setGuiHandler() {
        guiHandler = new Handler();
        phoneStateListener = new MyPhoneStateListener();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public static void setListeners() {
        phoneStateListener = new MyPhoneStateListener();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    /**
     * Synchronized on the class, and the flag is set before any step, so the body runs at most
     * once even if it fails. Every step sits inside a catch of Throwable that only logs. If clrw
     * settings fail, closeApplication is called, and the remaining steps still run after it
     * returns.
     */
    public static synchronized void init() {

        Log.d(TAG, "PhApp init " + initialized);

        if (!initialized) {
            try {
                initialized = true;
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if (PicoUtils.getStringBoolean(R.string.use_power_lock)) {
                    LockManager.acquireProgramRunningLock();
                }

                // The tone generator is set up only if an activity has already been recorded.
                // Otherwise this step is skipped.
                if (getCurrentActivity() != null) {
                    GeneralUtils.setToneGenerator(getCurrentActivity(), 60, 0);
                }
                // init registration state notification
                NotificationUtils.getInstance().setRegisterState(false);

                setListeners();
                MVPhoneDataStateListener.getInstance().startListen();

                if (PicoUtils.getStringBoolean(R.string.enable_contact_observer)) {
                    ContactContentObserver.getInstance().start();
                }

                SyncContactManager.getInstance().start();
                fixNewVersion();

                // An empty or null upc_unknown resource leaves the default
                // AddressBookUtils.UNKNOWN unchanged.
                String unknownNumber = context.getString(R.string.upc_unknown);
                if (unknownNumber != null && !unknownNumber.equals("")) {
                    AddressBookUtils.UNKNOWN = unknownNumber;
                }

                NotificationUtils.getInstance().removeRegisterState();
                NotificationUtils.getInstance().removeNotificationCall();

                if (!LoginManager.initClrwSettings()) {
                    Log.d(TAG, "initClrwSettings failed: restart app");
                    LogoutManager.closeApplication(true);
                } else {
                    Log.d(TAG, "initClrwSettings success");
                }

                // The separate catch keeps an audio engine failure from skipping video setup,
                // phone initialization and the registration-state update.
                try {
                    AudioEngineConnection.startAudioService();
                } catch (Throwable e) {
                    Log.e(TAG, "Can't start the audio engine !!!", e);
                }

                // Do not initialize video if it is not set
                if (Prefs2.getEnum(Prefs2.PEF.VIDEO_SETTING) != Enums.UserControlled.DISABLED) {
                    initVideo(context);
                }
                // Called while init() holds the class monitor. reinitPhoneThread and reinitNetwork
                // synchronize on the same monitor, and Java monitors are re-entrant, so the nested
                // calls proceed.
                reinitPhoneThread(context);

                NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());

            } catch (Throwable e) {
                Log.e(TAG, "error during initialization", e);
            }
        }
    }

    /**
     * The multichat cleanup runs synchronously. The audio file refresh runs on its own thread, so
     * this returns before the copies finish.
     */
    public static void fixNewVersion() {
        fixPeerlessPhoneDesign();
        copyAudioFiles();
    }

    /**
     * Acts only when basic permissions are granted, CMMS is enabled, and a build number was stored
     * that differs from the current one. That is the first start after an update, not after a
     * fresh install, where the stored value is empty.
     */
    public static void fixCMMSCLRW() {
        if (SplashActivity.checkBasicPermissions() && PicoUtils.getStringBoolean(R.string.cmms_enable)) {
            String buildNumber = AndroidAdapter.getContext().getString(R.string.BUILD_NUMBER_RES);
            String oldBuildNumber = Prefs2.getString(Prefs2.PF.BUILD_NUMBER);
            Log.d("aaa", "old buildNumber: " + oldBuildNumber);
            Log.d("aaa", "new buildNumber: " + buildNumber);

            if (!oldBuildNumber.equals("") && !buildNumber.equals(oldBuildNumber)) {
                Log.d("aaa", "fixCMMSCLRW");

                String json = Prefs2.getString(Prefs2.PF.CMMS_LOGIN_JSON);

                if (json != null) {
                    try {
                        // The stored login JSON is parsed again and saved as the current clrw. Any
                        // parse or save failure is ignored, and the branding step below still
                        // runs.
                        CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(CmmsApi.getLoginResponseByJson(json));
                        Log.d("aaa", "fixCMMSCLRW clrw not null");
                        OfflineMode offlineMode = new OfflineMode(null);
                        offlineMode.saveClrw(clrw);
                        LoginManager.setClrw(clrw);
                    } catch (Exception ex) {
                    }
                }

                // PEERLESS builds reinitialize CMMS, log in silently with the device IMEI and
                // repair unread message counts. Other brandings set the login state to CLOSED.
                if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
                    BaseCmmsLoginActivity.initCMMS();
                    PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(context));
                    XMPPAdapter.getInstance().getContactRoster().fixUnreadMessages();
                } else {
                    LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
                }
            }
        }
    }

    /**
     * Runs once per install: when the XMPP phone style is on and the PEERLESS_MULTICHAT flag is
     * still false, MUC contacts and rows are removed and the flag is set, so later calls do
     * nothing.
     */
    public static void fixPeerlessPhoneDesign() {
        if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
            if (!Prefs2.getBoolean(Prefs2.PF.PEERLESS_MULTICHAT)) {
                XMPPContactsTable.getInstance().removeMucs();
                XMPPMucsTable.getInstance().clearAll();
                Prefs2.setBoolean(Prefs2.PF.PEERLESS_MULTICHAT, true);
            }
        }
    }

    /**
     * Without camera permission, the video engine is not initialized and only a log line is
     * written. Engine failures are caught and logged.
     */
    public static void initVideo(Context context) {
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.CAMERA)) {
            Log.d(TAG, "initVideo: no camera permisson!!!");
        } else {
            try {
                VideoEngine.init(context, 1);
            } catch (Throwable e) {
                Log.e(TAG, "Can't start the Video engine !!!", e);
            }
        }
    }

    /**
     * removeFiles runs first on the same thread, so stale copies from an older build are deleted
     * before the raw resources are copied again. The file names match those in removeFiles.
     */
    private static void copyAudioFiles() {
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        removeFiles();
                        GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "ringback.wav", R.raw.ringback);
                        GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "wait_call.wav", R.raw.wait_call);
                        GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "toot_toot.wav", R.raw.toot_toot);
                        GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "busy_tone.wav", R.raw.busy_tone);
                        GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "hangup_tone.wav", R.raw.hangup_tone);
                        GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "poor_call_quality.wav", R.raw.poor_call_quality);
                        GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "standard_call_ringtone.mp3", R.raw.standard_call_ringtone);
                        GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "standard_call_ringtone2.mp3", R.raw.standard_call_ringtone2);
                    }
                }
        );
        thread.start();
    }

    /**
     * Deletes the copied tones only when the current build number differs from the stored one,
     * including when nothing is stored yet. It then stores the current number, so later starts
     * skip the deletion.
     */
    private static void removeFiles() {
        String buildNumber = AndroidAdapter.getContext().getString(R.string.BUILD_NUMBER_RES);
        if (!buildNumber.equals(Prefs2.getString(Prefs2.PF.BUILD_NUMBER))) {
            removeFile("ringback.wav");
            removeFile("wait_call.wav");
            removeFile("toot_toot.wav");
            removeFile("busy_tone.wav");
            removeFile("hangup_tone.wav");
            removeFile("poor_call_quality.wav");
            removeFile("standard_call_ringtone.mp3");
            removeFile("standard_call_ringtone2.mp3");

            Log.d("aaa", "save build number: " + buildNumber);
            Prefs2.setString(Prefs2.PF.BUILD_NUMBER, buildNumber);
        }
    }

    /**
     * getFileStreamPath resolves the name inside the app's private files directory. The result of
     * delete() is not checked.
     */
    private static void removeFile(String name) {
        File f = AndroidAdapter.getContext().getFileStreamPath(name);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * The phone engine is initialized once, with standalone codecs and no predefined route. If no
     * account is set and no token can be obtained, the method returns before touching the network.
     * A login happens only when reinitNetwork reports a change and an account exists. The active
     * call is retained only if handover is enabled and a call is active.
     */
    public static synchronized void reinitPhoneThread(Context context) {
        Log.d(TAG, "======== reinitPhoneThread()");
        try {

            if (!MVPhoneCommands.isPhoneInitialized()) {
                Log.d(TAG, "reinitPhone - init phone");
                MVPhoneCommands.initPhone();
                CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, false);
                MVPhoneCommands.setPredefinedRoute(null);
            }

            if (!MVPhoneCommands.isAccountSet()) {
                Log.d(TAG, "reinitPhone - update account token");
                if (!LoginManager.performGetToken()) {
                    Log.w(TAG, "no token don't connect to the cms");
                    return;
                }
                Log.d(TAG, "reinitPhone - update account cms");
                LoginManager.initClrwSettings();
            }

            boolean netChenged = reinitNetwork(context);
            if (!netChenged) {
                Log.d(TAG, "network did not changed");
            } else {
                if (MVPhoneCommands.isAccountSet()) {
                    Log.d(TAG, "login");
                    boolean retainActiveCall = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED) && MVPhoneCommands.isActiveCall();
                    MVPhoneCommands.login(retainActiveCall);
                } else {
                    Log.d(TAG, "account is not set");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "reinit phone error", e);
        }
    }

    /**
     * Checks whether airplane mode is on
     */
    @SuppressWarnings("deprecation")
    public static boolean isAirplaneModeOn(Context context) {
        // Before API 17 the flag is read from Settings.System, and from API 17 on from
        // Settings.Global. Both reads default to 0, so an absent setting counts as off.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? Settings.System.getInt(
                context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0 : Settings.Global
                .getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Returns false when the phone engine is not initialized, when no network is found, or when an
     * exception is thrown. Otherwise it returns what setNet reports.
     */
    public static synchronized boolean reinitNetwork(Context context) {
        boolean netChenged = false;
        try {
            Log.d(TAG, "reinitNetwork");
            if (!MVPhoneCommands.isPhoneInitialized()) {
                Log.w(TAG, "cannot reinitNetwork when phone is not initialized");
            } else {

                ArrayList<NetConfig> configs = NetConfig.get(PicoUtils.getStringBoolean(R.string.ipv6_preferred));
                if (configs.isEmpty()) {
                    Log.d(TAG, "No network");
                    NetworkUtils.releaseWifiLock();
                } else {
                    // The first configuration decides the Wi-Fi lock: it is held only when that
                    // network is Wi-Fi and use_wifi_lock is set, and released otherwise. Its DNS
                    // servers are used for all configurations.
                    NetConfig config = configs.get(0);
                    if (config.getType() == NetConfig.Type.WIFI
                            && PicoUtils.getStringBoolean(R.string.use_wifi_lock)) {
                        NetworkUtils.acquireWifiLock(AndroidAdapter.getContext());
                    } else {
                        NetworkUtils.releaseWifiLock();
                    }

                    // UDP is the fallback whenever the SIP parameters cannot supply a proxy
                    // transport.
                    Transport proxyTransportObject = Transport.UDP;
                    try {
                        proxyTransportObject = LoginManager.getSipParams().getSipProxyTransportObject();
                    } catch (Exception e) {
                    }

                    Log.d(TAG, "run setNet");
                    for (NetConfig config2 : configs) {
                        Log.d(TAG, "localhost found: " + config2.getLocalIP());
                    }
                    netChenged = MVPhoneCommands.setNet(proxyTransportObject, configs, config.getDNS1(), config.getDNS2());
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "reinit network ", e);
        }
        return netChenged;
    }

    /**
     * The platform calls onTerminate only in emulated process environments, not on production
     * devices. On those it stops the SIP service and the audio engine and releases all locks.
     */
    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        super.onTerminate();
        stopService(new Intent(context, SipPhoneService.class));
        AudioEngineConnection.stopService();
        LockManager.releaseAllLocks();
    }

    public static int getResponseTimeoutSec() {
        return responseTimeoutSec;
    }

    public static boolean isVibrateForIncomingCall() {
        return (audioManager != null) ? audioManager
                .shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER) : false;
    }

    /**
     * Unlike isVibrateForIncomingCall, this fetches the audio manager itself, so it works before
     * init(). The manager it fetches stays cached for the other queries.
     */
    public static boolean isVibrateForIncomingCallForPush() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return (audioManager == null) ? false : audioManager
                .shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
    }

    /**
     * Returns true only in RINGER_MODE_NORMAL. Silent mode, vibrate mode and the period before
     * init() all give false.
     */
    public static boolean isRingForIncomingCall() {
        return (audioManager != null) ? audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                : false;
    }

    public static boolean isGSMServiceAvailable() {
        return GSMServiceAvailable;
    }

    /**
     * Returns the application's custom resources, created on first use
     */
    @Override
    public Resources getResources() {

        // Built once from the base assets, display metrics and configuration, then cached in a
        // static field. Later calls return the same instance, including the call from onCreate.
        if (customResource == null) {
            customResource = new CustomResource(super.getAssets(), super.getResources().getDisplayMetrics(),
                    super.getResources().getConfiguration());
        }
        return customResource;
    }

    /**
     * Ignores repeated reports of the same state. Any state other than STATE_IN_SERVICE, such as
     * out of service or power off, clears GSMServiceAvailable. The initial -1 ensures that the
     * first report is always applied.
     */
    private static class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            Log.d(TAG, "PhoneStateListener serviceState: " + serviceState.getState());

            if (serviceState.getState() == mLastPhoneServiceState) {
                Log.d(TAG, "last service state the same as new state");
                return;
            }

            mLastPhoneServiceState = serviceState.getState();
            if (mLastPhoneServiceState == ServiceState.STATE_IN_SERVICE) {
                GSMServiceAvailable = true;
            } else {
                GSMServiceAvailable = false;
            }
        }
    }

    /**
     * Reacts to native call-state broadcasts through EXTRA_STATE, and skips a state string equal
     * to the last one handled. RINGING and OFFHOOK both mark a GSM call and put the active VoIP
     * session on hold. IDLE clears the mark and resumes one session. Any other string is recorded
     * as the last state but triggers no action.
     */
    public static class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.d(TAG, "PhoneStateListener, bundle = null");
            } else {
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                Log.d(TAG, "PhoneStateListener, state = " + state);

                if (state != null) {
                    if (state.equals(mLastPhoneCallState)) {
                        Log.d(TAG, "PhoneStateListener State is the same as last state");
                    } else {
                        mLastPhoneCallState = state;
                        // When use_secure_poc_client is set, this thread's StrictMode policy is
                        // replaced with permitAll before the phone commands below run.
                        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                        }

                        if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                            Log.i(TAG, "PhoneStateListener CALL_STATE_RINGING");
                            MVPhoneCommands.setInGSMCall(true);
                            MVPhoneCommands.hold(MVPhoneCommands.getActiveSessionID(), true);
                        } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            Log.i(TAG, "PhoneStateListener CALL_STATE_OFFHOOK");
                            //call established
                            MVPhoneCommands.setInGSMCall(true);
                            MVPhoneCommands.hold(MVPhoneCommands.getActiveSessionID(), true);
                        } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                            Log.i(TAG, "PhoneStateListener CALL_STATE_IDLE");
                            //call disconnected
                            MVPhoneCommands.setInGSMCall(false);
                            MVPhoneCommands.setOneSessionUnHold();
                        }
                    }
                }
            }
        }
    }

}
