package com.oblezo.android.pico.preferences;

import android.util.Log;

import com.google.gson.Gson;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.VideoCodecList;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.fragments.StartFragment;
import com.oblezo.android.pico.location.LocationHolder;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.resource.LanguageManager;

import java.lang.reflect.Field;
import java.util.List;

public class Prefs2 extends BasePrefs {

    private static final String TAG = "Prefs";

    /**
     * return the String value in PF.
     *
     * @param prefsFunctions PF object
     * @return String value for desire PF or the PF default if key not find
     */
    public static String getString(PF prefsFunctions) {
        return getString(prefsFunctions, null);
    }

    /**
     * return the String value in PF.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @return String value for desire PF or the PF default if key not find
     */
    public static String getString(PF prefsFunctions, String key) {
        // A mismatched type is only logged. The caller gets null here, so null may mean either a
        // wrong PF or an absent value.
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.STRING) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return null;
        }
        // A null key and an empty key reach the same entry, so both overloads share one stored
        // value.
        if (key == null)
            key = "";
        String defValue = (String) prefsFunctions.getDefaultValue();
        // The stored key is the constant's name followed by the key suffix, so PF.SIM_ID with key
        // "2" reads "SIM_ID2". Renaming a constant leaves its saved value behind under the old
        // name.
        return getString(prefsFunctions.name() + key, defValue);
    }

    /**
     * Set the String value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param value          the desire value to be set
     */
    public static void setString(PF prefsFunctions, String value) {
        setString(prefsFunctions, null, value);
    }


    /**
     * Set the String value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @param value          the desire value to be set
     */
    public static void setString(PF prefsFunctions, String key, String value) {
        // On a type mismatch nothing is written. The call returns silently apart from the log
        // line.
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.STRING) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return;
        }
        if (key == null)
            key = "";
        putString(prefsFunctions.name() + key, value);
    }

    // ////////////////INT//////////////////////////

    /**
     * return the int value in PF.
     *
     * @param prefsFunctions PF object
     * @return int value for desire PF or the PF default if key not find
     */
    public static int getInt(PF prefsFunctions) {
        return getInt(prefsFunctions, null);
    }

    /**
     * return the int value in PF.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @return int value for desire PF or the PF default if key not find
     */
    public static int getInt(PF prefsFunctions, String key) {
        // On a type mismatch this returns -1, which several INT entries also use as their default,
        // so -1 alone does not show which case occurred.
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.INT) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return -1;
        }
        if (key == null)
            key = "";
        // The default is unboxed from Integer, so every INT constant must declare an int literal
        // or this cast fails.
        int defValue = (Integer) prefsFunctions.getDefaultValue();
        return getInt(prefsFunctions.name() + key, defValue);
    }

    /**
     * Set the int value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param value          the desire value to be set
     */
    public static void setInt(PF prefsFunctions, int value) {
        setInt(prefsFunctions, null, value);
    }

    /**
     * Set the int value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @param value          the desire value to be set
     */
    public static void setInt(PF prefsFunctions, String key, int value) {
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.INT) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return;
        }
        if (key == null)
            key = "";
        putInt(prefsFunctions.name() + key, value);
    }

    // ////////////////Long//////////////////////////

    /**
     * return the long value in PF.
     *
     * @param prefsFunctions PF object
     * @return long value for desire PF or the PF default if key not find
     */
    public static long getLong(PF prefsFunctions) {
        return getLong(prefsFunctions, null);
    }

    /**
     * return the long value in PF.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @return long value for desire PF or the PF default if key not find
     */
    public static long getLong(PF prefsFunctions, String key) {
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.LONG) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return -1;
        }
        if (key == null)
            key = "";

        // The default is cast to Integer and widened to long. LONG constants therefore declare int
        // literals such as 0; a long literal like 0L would fail this cast.
        int defValue = (Integer) prefsFunctions.getDefaultValue();
        return getLong(prefsFunctions.name() + key, defValue);
    }

    /**
     * Set the long value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param value          the desire value to be set
     */
    public static void setLong(PF prefsFunctions, long value) {
        setLong(prefsFunctions, null, value);
    }

    /**
     * Set the long value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @param value          the desire value to be set
     */
    public static void setLong(PF prefsFunctions, String key, long value) {
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.LONG) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return;
        }
        if (key == null)
            key = "";
        putLong(prefsFunctions.name() + key, value);
    }

    // ////////////////Boolean//////////////////////////

    /**
     * return the boolean value in PF.
     *
     * @param prefsFunctions PF object
     * @return boolean value for desire PF or the PF default if key not find
     */
    public static boolean getBoolean(PF prefsFunctions) {
        return getBoolean(prefsFunctions, null);
    }


    /**
     * return the boolean value in PF.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @return boolean value for desire PF or the PF default if key not find
     */
    public static boolean getBoolean(PF prefsFunctions, String key) {
        // On a type mismatch this returns false, which is the same value many BOOLEAN entries use
        // as their default.
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.BOOLEAN) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return false;
        }
        if (key == null)
            key = "";
        // The default must be a Boolean. A null default would fail while unboxing.
        boolean defValue = (Boolean) prefsFunctions.getDefaultValue();
        return getBoolean(prefsFunctions.name() + key, defValue);
    }

    /**
     * Set the boolean value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param value          the desire value to be set
     */
    public static void setBoolean(PF prefsFunctions, boolean value) {
        setBoolean(prefsFunctions, null, value);
    }

    /**
     * Set the boolean value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @param value          the desire value to be set
     */
    public static void setBoolean(PF prefsFunctions, String key, boolean value) {
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.BOOLEAN) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return;
        }
        if (key == null)
            key = "";
        putBoolean(prefsFunctions.name() + key, value);
    }


    // ////////////////STRING_ARRAY//////////////////////////

    /**
     * return the String List value in PF.
     *
     * @param prefsFunctions PF object
     * @return String List value for desire PF or the PF default if key not find
     */
    public static List<String> getStringList(PF prefsFunctions) {
        return getStringList(prefsFunctions, null);
    }

    /**
     * return the String List value in PF.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @return String List value for desire PF or the PF default if key not find
     */
    public static List<String> getStringList(PF prefsFunctions, String key) {
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.STRING_ARRAY) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return null;
        }
        if (key == null)
            key = "";
        // No PF default is used here. Both STRING_ARRAY constants declare null, so whatever the
        // base lookup returns for an absent entry is passed through.
        return getStringList(prefsFunctions.name() + key);
    }

    /**
     * Set the String List value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param value          the desire value to be set
     */
    public static void setStringList(PF prefsFunctions, List<String> value) {
        setStringList(prefsFunctions, null, value);
    }

    /**
     * Set the String List value for a desire PF preference member.
     *
     * @param prefsFunctions PF object
     * @param key            - can be used to get different type of that function
     * @param value          the desire value to be set
     */
    public static void setStringList(PF prefsFunctions, String key, List<String> value) {
        if (prefsFunctions.getType() != BasePrefs.PrefsFunctionType.STRING_ARRAY) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getType() + " is wrong");
            return;
        }
        if (key == null)
            key = "";
        putStringList(prefsFunctions.name() + key, value);
    }

    // ////////////////ENUM//////////////////////////

    /**
     * return the Enum value in PEF.
     *
     * @param prefsEnumFunctions PEF object
     * @return Enum value for desire PEF or the PEF default if key not find
     */
    public static Enum<?> getEnum(PEF prefsEnumFunctions) {
        return getEnum(prefsEnumFunctions, null);
    }

    /**
     * return the Enum value in PEF.
     *
     * @param prefsEnumFunctions PEF object
     * @param key                - can be used to get different type of that function
     * @return Enum value for desire PEF or the PEF default if key not find
     */
    public static Enum<?> getEnum(PEF prefsEnumFunctions, String key) {
        // PEF checks getFunctionType, while PF uses getType. The two enums are separate parameter
        // types, so neither can be passed to the other's accessors.
        if (prefsEnumFunctions.getFunctionType() != BasePrefs.PrefsFunctionType.ENUM) {
            Log.e(TAG, "incorrect Prefs function " + prefsEnumFunctions + " the type " + prefsEnumFunctions.getFunctionType() + " is wrong");
            return null;
        }
        if (key == null)
            key = "";
        Enum<?> defValue = (Enum<?>) prefsEnumFunctions.getDefaultValue();
        // The function class is passed so the stored name can be resolved back to a constant of
        // that enum type.
        return getEnum(prefsEnumFunctions.name() + key, prefsEnumFunctions.getFunctionClass(), defValue);
    }

    /**
     * Set the Enum value for a desire PEF preference member.
     *
     * @param prefsEnumFunctions PEF object
     * @param value              the desire value to be set
     */
    public static void setEnum(PEF prefsEnumFunctions, Enum<?> value) {
        setEnum(prefsEnumFunctions, null, value);
    }

    /**
     * Set the Enum value for a desire PEF preference member.
     *
     * @param prefsEnumFunctions PEF object
     * @param key                - can be used to get different type of that function
     * @param value              the desire value to be set
     */
    public static void setEnum(PEF prefsEnumFunctions, String key, Enum<?> value) {
        if (prefsEnumFunctions.getFunctionType() != BasePrefs.PrefsFunctionType.ENUM) {
            Log.e(TAG, "incorrect Prefs function " + prefsEnumFunctions + " the type " + prefsEnumFunctions.getFunctionType() + " is wrong");
            return;
        }
        if (key == null)
            key = "";
        // Only the key is built from the PEF. The value's own enum type is not checked against
        // getFunctionClass here.
        putEnum(prefsEnumFunctions.name() + key, value);
    }
    // ////////////////Class JSONS//////////////////////////

    /**
     * return the Class Json value in PEF.
     *
     * @param prefsFunctions PEF object
     * @return Class Json value for desire PEF or the PEF default if key not find
     */
    public static Object getClassJson(PEF prefsFunctions) {
        return getClassJson(prefsFunctions, null);
    }

    /**
     * return the Class Json value in PEF.
     *
     * @param prefsFunctions PEF object
     * @param key            - can be used to get different type of that function
     * @return Class Json value for desire PEF or the PEF default if key not find
     */
    public static Object getClassJson(PEF prefsFunctions, String key) {
        if (prefsFunctions.getFunctionType() != BasePrefs.PrefsFunctionType.CLASS_JSON) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getFunctionType() + " is wrong");
            return null;
        }
        if (key == null)
            key = "";
        // All CLASS_JSON constants declare a null default, so an absent entry yields null and
        // skips parsing.
        String defValue = (String) prefsFunctions.getDefaultValue();
        String value = getString(prefsFunctions.name() + key, defValue);
        Object resObject = null;
        if (value != null) {
            Gson gson = new Gson();
            // The JSON is parsed into the PEF's declared class, so callers cast the result to that
            // class. Gson raises an exception on malformed stored text.
            resObject = gson.fromJson(value, prefsFunctions.getFunctionClass());
        }
        return resObject;
    }


    /**
     * Set the Class Json value for a desire PEF preference member.
     *
     * @param prefsFunctions PEF object
     * @param value          the desire value to be set
     */
    public static void setClassJson(PEF prefsFunctions, Object value) {
        setClassJson(prefsFunctions, null, value);
    }

    /**
     * Set the Class Json value for a desire PEF preference member.
     *
     * @param prefsFunctions PEF object
     * @param key            - can be used to get different type of that function
     * @param value          the desire value to be set
     */
    public static void setClassJson(PEF prefsFunctions, String key, Object value) {
        if (prefsFunctions.getFunctionType() != BasePrefs.PrefsFunctionType.CLASS_JSON) {
            Log.e(TAG, "incorrect Prefs function " + prefsFunctions + " the type " + prefsFunctions.getFunctionType() + " is wrong");
            return;
        }
        if (key == null)
            key = "";
        String valueString = null;
        // A null value stores a null string, which getClassJson later reads back as null.
        if (value != null) {
            Gson gson = new Gson();
            // The runtime class drives serialization, so fields of a subclass are written as well.
            // On reading, only the declared function class is used.
            valueString = gson.toJson(value, value.getClass());
        }
        putString(prefsFunctions.name() + key, valueString);
    }


    /**
     * prefsFunctions all PEF enums with specific type, class and default value
     */
    public enum PEF {
        AVAILABLE_LANGUAGES_OBJECT(BasePrefs.PrefsFunctionType.CLASS_JSON, LanguageManager.DomainLanguageList.class, null),
        VIDEO_CODEC_LIST(BasePrefs.PrefsFunctionType.CLASS_JSON, VideoCodecList.class, null),
        COMMERCIAL_MESSAGE(BasePrefs.PrefsFunctionType.CLASS_JSON, CommercialMessageObject.class, null),
        CONTACT_LIST_STATE(BasePrefs.PrefsFunctionType.ENUM, ContactListFragment.ContactScreenType.class, ContactListFragment.ContactScreenType.NATIVE),
        STUN_SETTING(BasePrefs.PrefsFunctionType.ENUM, Enums.UserControlled.class, Enums.UserControlled.DISABLED),
        USE_SPECIFIC_RINGTONE(BasePrefs.PrefsFunctionType.ENUM, Enums.BooleanExtended.class, Enums.BooleanExtended.NOT_INITIALIZE),
        VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN(BasePrefs.PrefsFunctionType.ENUM, Enums.BooleanExtended.class, Enums.BooleanExtended.NOT_INITIALIZE),
        VIDEO_SETTING(BasePrefs.PrefsFunctionType.ENUM, Enums.UserControlled.class, Enums.UserControlled.DISABLED),
        SBB_LOGIN_STATE(BasePrefs.PrefsFunctionType.ENUM, SBBLoginActivity.SBBLoginState.class, SBBLoginActivity.SBBLoginState.SPLASH),
        EMERGENCY_CALLS_LAST_LOCATION(BasePrefs.PrefsFunctionType.CLASS_JSON, LocationHolder.class, null),
        START_FRAGMENT_STATE(BasePrefs.PrefsFunctionType.ENUM,StartFragment.StartFragmentState.class, StartFragment.StartFragmentState.DIALPAD),

        ;

        private final PrefsFunctionType prefsFunctionType;
        private final Class<?> prefsFunctionClass;
        private final Object defaultValue;

        PEF(PrefsFunctionType prefsFunctionType, Class<?> prefsFunctionClass, Object defaultValue) {
            this.prefsFunctionType = prefsFunctionType;
            this.prefsFunctionClass = prefsFunctionClass;
            this.defaultValue = defaultValue;
        }

        public PrefsFunctionType getFunctionType() {
            return prefsFunctionType;
        }

        public Class<?> getFunctionClass() {
            return prefsFunctionClass;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * prefsFunctions all PF enums with specific type and default value
     */
    public enum PF {

        BUILD_NUMBER(BasePrefs.PrefsFunctionType.STRING, ""),
        LOG_LEVEL(BasePrefs.PrefsFunctionType.INT, -1),
        SYNC_FLAG(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        FIRST_SYNC_FLAG(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        LAST_DOMAIN_ID(BasePrefs.PrefsFunctionType.STRING, null),
        CODECS(BasePrefs.PrefsFunctionType.STRING, null),
        ADDED_RINGTONES_CALL(BasePrefs.PrefsFunctionType.STRING, ""),
        ADDED_RINGTONES_XMPP(BasePrefs.PrefsFunctionType.STRING, ""),
        SP_APP_VER(BasePrefs.PrefsFunctionType.STRING, ""),
        SP_LAST_UPDATE_MSG(BasePrefs.PrefsFunctionType.STRING, ""),
        CONNPOL(BasePrefs.PrefsFunctionType.STRING, ""),
        SPONAFSP(BasePrefs.PrefsFunctionType.STRING, ""),
        DISPLAY_UPDATE_MSG(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        UPDATE_VERSION_LINK(BasePrefs.PrefsFunctionType.STRING, ""),
        SPUUIDKEY(BasePrefs.PrefsFunctionType.STRING, ""),
        uniqueUserId(BasePrefs.PrefsFunctionType.STRING, ""),
        SP_UUID_KEY(BasePrefs.PrefsFunctionType.STRING, ""),
        DIST_SERVER_USER_ID(BasePrefs.PrefsFunctionType.STRING, ""),
        RTP_COMPRESSION(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        COMPRESSION_SERVER_ROUTE(BasePrefs.PrefsFunctionType.STRING, ""),
        BILLING_LAST_SIP_MESSAGE(BasePrefs.PrefsFunctionType.STRING, ""),
        LAST_SIP_MESSAGE_CALLID(BasePrefs.PrefsFunctionType.STRING, null),
        NUMBER_MANIPULATION_INIT(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        NUMBER_MANIPULATION_VISIBLE(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        NUMBER_MANIPULATION_SELECTED(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        RECENTS_CALLS_STATE(BasePrefs.PrefsFunctionType.INT, 0),
        INIT_FACEBOOK_PUBLISH(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        APPSFLYER_STATE(BasePrefs.PrefsFunctionType.INT, -1),
        SIP_USERNAME(BasePrefs.PrefsFunctionType.STRING, ""),
        SIP_DISPLAYNAME(BasePrefs.PrefsFunctionType.STRING, ""),
        SIP_USER_ID(BasePrefs.PrefsFunctionType.STRING, ""),
        SIP_USER_PASS(BasePrefs.PrefsFunctionType.STRING, ""),
        SIP_PROXY_DOMAIN(BasePrefs.PrefsFunctionType.STRING, ""),
        SIP_PROXY_IP(BasePrefs.PrefsFunctionType.STRING, ""),
        SIP_PROXY_PORT(BasePrefs.PrefsFunctionType.STRING, ""),
        SIP_PROXY_TRANSPORT(BasePrefs.PrefsFunctionType.STRING, ""),
        CLIENT_DISPLAY_NAME(BasePrefs.PrefsFunctionType.STRING, ""),
        MISSED_CALL_USERNAME(BasePrefs.PrefsFunctionType.STRING, ""),
        MISSED_CALL_LAST_TIME_SYNC(BasePrefs.PrefsFunctionType.LONG, 0),
        MISSED_CALL_MIN_DURATION_GAP(BasePrefs.PrefsFunctionType.INT, 0),
        LAST_LANGUAGE_FILE(BasePrefs.PrefsFunctionType.STRING, null),
        LAST_LANGUAGE_LOCAL(BasePrefs.PrefsFunctionType.STRING, null),
        SP_NEXT_CALL_TO_GSM(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        APP_OPEN(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        GVT_ACCESS_TOKEN(BasePrefs.PrefsFunctionType.STRING, null),
        GVT_LOGIN_PHONE_NUMBER(BasePrefs.PrefsFunctionType.STRING, null),
        IN_CALL_AUDIO_ENGINE_VOLUME(BasePrefs.PrefsFunctionType.INT, 70),
        IN_CALL_STREAM_VOLUME(BasePrefs.PrefsFunctionType.INT, 70),
        LAST_CUSTOMER_ID(BasePrefs.PrefsFunctionType.STRING, null),
        LAST_QOS_ERROR_MESSAGE_TIME(BasePrefs.PrefsFunctionType.LONG, 0),
        ENABLE_AUTO_STARTUP_MODE_CHANGE(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        ENABLE_APPLICATION_ON_MODE_CHANGE(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        ENABLE_CALL_INTERECPTION_CHANGE(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        TOS_SCREEN_ACCEPTED(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        RESTART_MODE(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        RESTART_MODE_WITH_SILENT_LOGIN(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        SECOND_RESTART_MODE_WITH_SILENT_LOGIN(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        PUSH_SERVICE_ENABLED(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        AFTER_PUSH_CALL_MODE(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        /**
         * This default is read from a string resource once, when PF is first initialized, and it
         * stays fixed for the life of the process.
         */
        AUTO_STARTUP_MODE(BasePrefs.PrefsFunctionType.BOOLEAN, PicoUtils.getStringBoolean(R.string.auto_startup_mode_checked)),
        HOME_AND_GO_ENABLED(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        STUN_ENABLED(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        /**
         * Like AUTO_STARTUP_MODE, this default is taken from a resource when the enum class loads,
         * not on each read.
         */
        CALL_INTERCEPTION(BasePrefs.PrefsFunctionType.INT, PicoUtils.getStringInteger(R.string.settings_option_call_interception_default_value)),
        CALL_INTERCEPTION_USER_DIRTY(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        APP_PREFS_ENABLE_ENCRYPTION(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        LOCAL_CONNECTION_POLICY(BasePrefs.PrefsFunctionType.INT, -1),
        LOCAL_CONNECTION_POLICY_DIRTY_FLAG(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        FIRST_ACTIVITY_TO_DISPLAY(BasePrefs.PrefsFunctionType.STRING, null),
        FIRST_CSM_CONNECTION(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        CONNECTION_TYPE(BasePrefs.PrefsFunctionType.INT, -1),
        CURRENT_OFFLINE_TIMEOUT_COUNT(BasePrefs.PrefsFunctionType.LONG, 0),
        DEVICE_REGISTRATION_ID(BasePrefs.PrefsFunctionType.STRING, null),
        CALLBACK_QUESTION_STATE(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        CALLBACK_ENABLED(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        FORCE_NEXT_CALL_TO_GSM(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        UPC_OFFLINE_MODE_MAX_COUNTER(BasePrefs.PrefsFunctionType.INT, -1),
        UPC_OFFLINE_MODE_COUNTER(BasePrefs.PrefsFunctionType.INT, -1),
        LAST_VIBRATE_TYPE_RINGER_SETTINGS(BasePrefs.PrefsFunctionType.INT, -1),
        LAST_VIBRATE_TYPE_NOTIFICATION_SETTINGS(BasePrefs.PrefsFunctionType.INT, -1),
        MAIN_PROCESS_ID(BasePrefs.PrefsFunctionType.INT, -1),
        UPC_USERNAME(BasePrefs.PrefsFunctionType.STRING, null),
        UPC_REMEMBER_ME(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        UPC_DOMAIN(BasePrefs.PrefsFunctionType.STRING, null),
        UPC_CUSTOMER_ID(BasePrefs.PrefsFunctionType.STRING, null),
        UPC_ACTIVATE(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        UPC_UUID(BasePrefs.PrefsFunctionType.STRING, null),
        UPC_T_AND_C(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        UPC_WIFI_DISCLAIMER_MESSAGE(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        UPC_APP_RATING_MESSAGE(BasePrefs.PrefsFunctionType.LONG, 0),
        UPC_APP_INITIAL_MESSAGE_INTERVAL(BasePrefs.PrefsFunctionType.INT, -1),
        UPC_APP_SECONDERY_MESSAGE_INTERVAL(BasePrefs.PrefsFunctionType.INT, -1),
        PUSH_MODE_ACTIVE(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        PUSH_MODE_CALL(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        PUSH_MODE_CALL_ID(BasePrefs.PrefsFunctionType.STRING, null),
        PUSH_MODE_CALLER_ID(BasePrefs.PrefsFunctionType.STRING, null),
        PUSH_MODE_FROM(BasePrefs.PrefsFunctionType.STRING, null),
        PUSH_MODE_TO(BasePrefs.PrefsFunctionType.STRING, null),
        PUSH_MODE_SIP_HOST(BasePrefs.PrefsFunctionType.STRING, null),
        PUSH_MODE_SIP_PORT(BasePrefs.PrefsFunctionType.STRING, null),
        PUSH_MODE_TRNASPORT_TYPE(BasePrefs.PrefsFunctionType.STRING, null),
        PUSH_TIMESTAMP(BasePrefs.PrefsFunctionType.LONG, 0),
        CMMS_LOGGED_IN(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        CMMS_DOMAIN_NAME(BasePrefs.PrefsFunctionType.STRING, null),
        PALTEL_VALIDATE_LANDLINE(BasePrefs.PrefsFunctionType.STRING, ""),
        PALTEL_VALIDATE_MOBILE(BasePrefs.PrefsFunctionType.STRING, ""),
        PALTEL_VALIDATE_EMAIL(BasePrefs.PrefsFunctionType.STRING, ""),
        PALTEL_VALIDATE_DOMAIN(BasePrefs.PrefsFunctionType.STRING, ""),
        PALTEL_VALIDATE_PASSKEY(BasePrefs.PrefsFunctionType.STRING, ""),
        PALTEL_SIGNUP_SCREEN(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        PALTEL_ALLOW_ADDRESSBOOK(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        PALTEL_CLEAR_ADDRESSBOOK(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        PALTEL_PUSH_TOKEN(BasePrefs.PrefsFunctionType.STRING, null),
        GCM_UPDATE_TIME(BasePrefs.PrefsFunctionType.LONG, 0),
        XMPP_LOCAL_USERNAME(BasePrefs.PrefsFunctionType.STRING, null),
        XMPP_DOMAIN(BasePrefs.PrefsFunctionType.STRING, null),
        XMPP_INCOMING_MESSAGE_SOUND(BasePrefs.PrefsFunctionType.STRING, null),
        SIP_CALL_SOUND(BasePrefs.PrefsFunctionType.STRING, null),
        /**
         * The default is an enum name stored as a plain string. Readers compare or parse it as
         * text.
         */
        DEVICE_RING_STATE(BasePrefs.PrefsFunctionType.STRING, RingManager.DeviceRingState.RING_ENABLED.name()),
        DEVICE_VIBRATE_STATE(BasePrefs.PrefsFunctionType.STRING, RingManager.DeviceVibrateState.VIBRATE_ENABLED.name()),
        PELEPHONE_IN_ENABLED(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        PELEPHONE_IN_DIALPAD_BUTTON_ENABLED(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        PELEPHONE_USERNAME(BasePrefs.PrefsFunctionType.STRING, null),
        PUSH_CALL_IN_FOREGROUND(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        FACEBOOK_TOKEN(BasePrefs.PrefsFunctionType.STRING, null),
        FACEBOOK_FIST_LOGIN(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        HOME_COUNTRY_MCC(BasePrefs.PrefsFunctionType.STRING, null),
        LAST_MCC_CHECK(BasePrefs.PrefsFunctionType.LONG, 0),
        MCC_CHECK_SAVED_MCC(BasePrefs.PrefsFunctionType.STRING, null),
        LOG_FILE_KEY(BasePrefs.PrefsFunctionType.STRING, null),
        PEERLESS_SIGNED_IN(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        PEERLESS_LAST_TIME_LOGIN(BasePrefs.PrefsFunctionType.LONG, 0),
        PEERLESS_LAST_ERROR_CODE(BasePrefs.PrefsFunctionType.INT, -1),
        INTERNAL_APP_VERSION(BasePrefs.PrefsFunctionType.INT, -1),
        SHOW_IN_TUTORIAL_FOR_VERSION(BasePrefs.PrefsFunctionType.STRING, null),
        AVAILABLE_LANGUAGES(BasePrefs.PrefsFunctionType.STRING_ARRAY, null),
        USER_CHOSEN_LANGUAGE(BasePrefs.PrefsFunctionType.STRING, null),
        BALANCE_AMOUNT(BasePrefs.PrefsFunctionType.STRING, "0.00"),
        BALANCE_SYMBOL(BasePrefs.PrefsFunctionType.STRING, ""),
        CONTENT_SHARING_3G_ENABLE(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        PEERLESS_NLP(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        GVT_USER_DATA_EMAIL(BasePrefs.PrefsFunctionType.STRING, null),
        GVT_USER_DATA_PHONENUMBER(BasePrefs.PrefsFunctionType.STRING, null),
        SBB_PHONE_NUMBER(BasePrefs.PrefsFunctionType.STRING, null),
        SBB_USERNAME(BasePrefs.PrefsFunctionType.STRING, null),
        SBB_COUNTR_CODE_SELECTION(BasePrefs.PrefsFunctionType.STRING, null),
        SBB_PASSWORD(BasePrefs.PrefsFunctionType.STRING, null),
        VOCA_DURATION(BasePrefs.PrefsFunctionType.INT, 5),
        VOCA_AUTODIAL(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        VOCA_ENABLED(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        PEERLESS_MULTICHAT(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        BLOCKED_NETWORKS(BasePrefs.PrefsFunctionType.STRING, ""),
        CMMS_LOGIN_JSON(BasePrefs.PrefsFunctionType.STRING, null),
        C2DM_SENDER_ID(BasePrefs.PrefsFunctionType.STRING, null),
        COUNTRY_CODE_BY_LOGIN(BasePrefs.PrefsFunctionType.STRING, null),
        RING_LEADER_DID(BasePrefs.PrefsFunctionType.STRING, null),
        RING_LEADER_EXTENSION(BasePrefs.PrefsFunctionType.STRING, null),
        ENABLE_CHAT_NOTIFICATIONS(BasePrefs.PrefsFunctionType.BOOLEAN, true),
        PEERLESS_SYNC_NEW_MUC(BasePrefs.PrefsFunctionType.BOOLEAN, false),
        SIM_ID(BasePrefs.PrefsFunctionType.STRING, null),
        PUSH_CALL_LIST(BasePrefs.PrefsFunctionType.STRING_ARRAY, null),

        ;

        private final PrefsFunctionType prefsFunctionType;
        private final Object defaultValue;

        PF(PrefsFunctionType prefsFunctionType, Object defaultValue) {
            this.prefsFunctionType = prefsFunctionType;
            this.defaultValue = defaultValue;
        }

        public PrefsFunctionType getType() {
            return prefsFunctionType;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Switch the preferences storage to encrypted mode.
     */
    public static void setEncrypt() {
        // This delegates entirely to the base class's updateToEncrypt.
        updateToEncrypt();
    }

    /**
     * Always returns false.
     *
     * @param pfString the value to search
     * @return false
     */
    public static boolean contains(String pfString) {
        return false;
    }

    /**
     * Set sim id into preferences
     *
     * @param simID from device simCardID
     */
    public static void setSimID(String simID) {
        setString(PF.SIM_ID, simID);
    }

    public static String getSimID() {
        return getString(PF.SIM_ID);
    }

    /**
     * This logs every PF constant through getString, so only STRING entries print values. Other
     * types log a type error and print null.
     */
    public static void printAllPrefsStrings() {
        Class cls = PF.class;
        // getDeclaredFields also returns the enum's instance fields and synthetic fields. valueOf
        // throws for those names, and the exception is swallowed so that only real constants are
        // logged.
        for (Field currField : cls.getDeclaredFields()) {
            PF pfObject = null;
            try {
                pfObject = PF.valueOf(currField.getName());
            } catch (Exception ignored) {
            }
            if (pfObject != null) {
                try {
                    // A failure on one entry is printed and skipped, so the loop always finishes
                    // over all fields.
                    Log.d(TAG, "pfObject name:" + pfObject.name() + " value: " + getString(pfObject));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
