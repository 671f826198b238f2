/*
 * Reads configuration attributes from the login result that LoginManager.getClrw returns. It
 * converts them to strings, booleans, ints, int arrays or Gson-parsed objects. Each getter fetches
 * the login result anew on every call and falls back to null, false or -1 when it is absent. The
 * boolean and numeric getters also log and fall back when a value fails to convert.
 * getCallQualitySettings combines several of these reads into one settings object.
 * isVocanomEnabled copies its attribute into Prefs2, so the last value seen still answers when no
 * login result exists.
 */
package com.oblezo.ws.manager;

import android.util.Log;

import com.google.gson.Gson;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;

public class CmsAttributeWrapper {

    private static final String TAG = "CmsAttributeWrapper";

    private static CmsAttributeWrapper instance;

    /**
     * Creates the shared instance on first use. It is synchronized so that two threads calling it
     * first do not each create one.
     */
    public static synchronized CmsAttributeWrapper getInstance()
    {
        if (instance == null)
        {
            instance = new CmsAttributeWrapper();
        }
        return instance;
    }


    public String getString(CmsCmmsAttribute cmsKey)
    {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        // Null when there is no login result; otherwise whatever the login result holds for the
        // key's string.
        return clrw != null ?   clrw.getAttribute(cmsKey.getKey()) : null;
    }

    public String getString(String cmsKey)
    {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        return clrw != null ?   clrw.getAttribute(cmsKey) : null;
    }


    public <T> T getGson(CmsCmmsAttribute cmsKey, Class<T> type){
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        T value = null;
        if (clrw != null){
            Gson gson = new Gson();
            boolean isDemo = false;
            if (isDemo){
                value = gson.fromJson(getJsonString(), type);
            }else {
                // Gson returns null for a null JSON string, so a null attribute value gives null.
                // Malformed JSON throws JsonSyntaxException, which is not caught here.
                value = gson.fromJson(clrw.getAttribute(cmsKey.getKey()), type);
            }
        }
        return value;
    }

    private String getJsonString(){
        return "[\n" +
                "    {\n" +
                "      \"codec\": {\n" +
                "        \"codecId\": 4,\n" +
                "        \"profile\": \"AVP\",\n" +
                "        \"type\": \"AUDIO\",\n" +
                "        \"codecname\": \"G711 ALAW\",\n" +
                "        \"network\": \"_WIFI\",\n" +
                "        \"mime\": \"PCMA\",\n" +
                "        \"clockrate\": 8000,\n" +
                "        \"payload\": 8,\n" +
                "        \"ptime\": 20,\n" +
                "        \"ftmp\": [],\n" +
                "        \"codecConfiguration\": [],\n" +
                "        \"srtpCryptoSuiteArray\": []\n" +
                "      },\n" +
                "      \"priority\": 6\n" +
                "    },\n" +
                "    {\n" +
                "      \"codec\": {\n" +
                "        \"codecId\": 2,\n" +
                "        \"profile\": \"AVP\",\n" +
                "        \"type\": \"AUDIO\",\n" +
                "        \"codecname\": \"SILK NB 3G\",\n" +
                "        \"network\": \"_3G\",\n" +
                "        \"mime\": \"SILK\",\n" +
                "        \"clockrate\": 8000,\n" +
                "        \"payload\": 121,\n" +
                "        \"ptime\": 60,\n" +
                "        \"ftmp\": [\n" +
                "          {\n" +
                "            \"value\": \"1\",\n" +
                "            \"key\": \"usedtx\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"50000\",\n" +
                "            \"key\": \"maxaveragebitrate\"\n" +
                "          }\n" +
                "        ],\n" +
                "        \"codecConfiguration\": [\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"redundancyLevel\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"initialBitRate\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"rtpFeedback\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"maxFEClevel\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"false\",\n" +
                "            \"key\": \"voiceEnhancement\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"false\",\n" +
                "            \"key\": \"fec\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"10000\",\n" +
                "            \"key\": \"maxAverageBitrate\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"minBitRate\"\n" +
                "          }\n" +
                "        ],\n" +
                "        \"srtpCryptoSuiteArray\": []\n" +
                "      },\n" +
                "      \"priority\": 5\n" +
                "    }\n" +
                "  ]";
    }



    public Boolean getBoolean(CmsCmmsAttribute cmsKey)
    {
        // Passes nullSupport false, so the result is never null. No login result, a missing value,
        // or anything but "true" all give false.
        return getBoolean(cmsKey, false);
    }


    /**
     * Passes nullSupport=true so that a missing attribute gives null, which is then turned into
     * true; an existing value other than "true" still gives false.
     */
    public Boolean getBooleanDefaultTrue(CmsCmmsAttribute cmsKey) {


        Boolean value = getBoolean(cmsKey, true);
        // getBoolean returns false, not null, when there is no login result. The default of true
        // therefore only covers a login result that lacks this attribute.
        if (value == null){
            value = true;
        }
        return value;
    }


    /**
     * Returns false when there is no login result. When nullSupport is true, a missing attribute
     * gives null; otherwise Boolean.valueOf turns a missing or non-"true" value into false.
     */
    public Boolean getBoolean(CmsCmmsAttribute cmsKey, boolean nullSupport)
    {
        // Starts as false, so an exception thrown before either assignment still returns false.
        Boolean value = false;
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            try {
                 if (clrw.getAttribute(cmsKey.getKey()) == null &&  nullSupport){
                     value = null;
                }else {
                     // Boolean.valueOf ignores case: "TRUE" gives true, while "yes", "1" or null
                     // give false.
                     value = Boolean.valueOf(clrw.getAttribute(cmsKey.getKey()));
                 }
            }catch (Exception e){
                Log.e(TAG, "CMS Atribute " + cmsKey.getKey() + " doesn't exist");
            }
        }

        return value;
    }

    /**
     * -1 if not configured
     */
    public int getInt(CmsCmmsAttribute cms){
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        Integer value = null;
        if (clrw != null) {
            try {
                String valueStr = clrw.getAttribute(cms.getKey());
                // Integer.valueOf throws NumberFormatException for null and for text such as " 5"
                // or "5.0". The catch logs it and the method returns -1, so a configured "-1"
                // looks the same as a missing value.
                value = Integer.valueOf(valueStr);
                return value;
            }catch (Exception e){
                Log.e(TAG, "CMS Atribute " + cms.getKey() + " doesn't exist");
            }
        }

        return -1;
    }
    /**
     * null if not configured
     */
    public int[] getIntArray(CmsCmmsAttribute cms){

        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        int[] value = null;
        if (clrw != null) {
            try {

                String valueStr = clrw.getAttribute(cms.getKey());
                // A null value makes split throw, and the catch turns that into null.
                String[] valuesStrings = valueStr.split(",");
                value = new int[valuesStrings.length];

                // The array is returned only after every piece parses, so one bad piece nulls the
                // whole result. For example, "1,2,3" gives {1,2,3}, but "1, 2" fails on " 2", and
                // "" fails on its one empty piece.
                for (int i = 0; i < valuesStrings.length; ++i) {
                    int parsedInt = Integer.parseInt(valuesStrings[i]);
                    value[i] = parsedInt;
                }

                return value;
            } catch (Exception e) {
                Log.e(TAG, "CMS Atribute " + cms.getKey() + " doesn't exist");
            }
        }

        return null;
    }



    public boolean isVocanomEnabled() {

        boolean enabled;
        // Without a login result, the value last stored in Prefs2 is used. With one, the attribute
        // is read (false when missing) and written back to Prefs2 for later calls.
        if (LoginManager.getClrw() == null) {
            enabled = Prefs2.getBoolean(Prefs2.PF.VOCA_ENABLED);
        } else {
            enabled = getBoolean(CmsCmmsAttribute.VOCA_ENABLED);
            Prefs2.setBoolean(Prefs2.PF.VOCA_ENABLED, enabled);
        }
        return enabled;
    }

    public String[] getSMSOverrideList() {
        String value = getString(CmsCmmsAttribute.SMS_MOBOLIE_LIST);
        String[] numbers = new String[]{};
        if (value != null){
            // A missing value gives an empty array. split drops trailing empty pieces, so "a,b,"
            // gives {"a","b"}, while "" gives a single empty string.
            numbers = value.split(",");
        }
        return numbers;
    }

    public CallQualitySettings getCallQualitySettings(){

        // getBoolean, getInt and getIntArray catch their own failures, so unset attributes give
        // false, -1 or null fields rather than a null result. This catch covers anything else
        // thrown while building the settings.
        try {
            CallQualitySettings settings = new CallQualitySettings();
            settings.setEnableCallQualitySettings(getBoolean(CmsCmmsAttribute.CALL_QUALITY_ENABLED));
            settings.setQosIntervalSec(getInt(CmsCmmsAttribute.CALL_QUALITY_INTERVAL));
            settings.setTreshold(getInt(CmsCmmsAttribute.CALL_QUALITY_TRESHOLD));
            settings.setMessageIntervalSec(getInt(CmsCmmsAttribute.CALL_QUALITY_MSG_INTERVAL));
            settings.setPacketLossLevels(getIntArray(CmsCmmsAttribute.CALL_QUALITY_PACKT_LOSS_LEVEL));
            settings.setCallHandoverRetries(getInt(CmsCmmsAttribute.CALL_QUALITY_HANDOVER_RETRIES));
            settings.setCallHandoverThreshold(getInt(CmsCmmsAttribute.CALL_QUALITY_HANDOVER_THRESHOLD));
            settings.setCallHandoverResetNr(getInt(CmsCmmsAttribute.CALL_QUALITY_HANDOVER_RESET_NR));
            return settings;
        }catch (Exception e){
            Log.e(TAG, "CMS Atribute " + "CallQualitySettings" + " doesn't exist");
        }
        return null;
    }

}
