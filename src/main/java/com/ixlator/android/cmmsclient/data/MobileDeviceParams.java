/*
 * Gathers identifying details of the running device and the client app, and carries them to and
 * from JSON. One constructor reads the telephony service and the hardware build name, and takes
 * the language, version numbers, app provider, app vendor and OS identifier from the caller. The
 * other constructor rebuilds the same fields from a received JSON object. On the device side the
 * home network codes stay null until setHomeMCC and setHomeMNC are called. toJsonObject and
 * toJsonString write the fields under the same key names, and toString renders them all for
 * logging.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.ixlator.android.cmmsclient.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about a mobile device, exchanged with the Proxy as JSON.
 */
public class MobileDeviceParams extends BaseJsonObject implements Jsonable {

    /**
     * Log tag used for the IMSI debug line in the device constructor.
     */
    private static final String TAG = "MDP";

    /**
     * Language given by the caller or read from JSON, stored as is.
     */
    private final String language;

    /**
     * the subscriber IMSI (empty if not available or not to be reported)
     */
    private final String imsi;

    /**
     * the device id reported by the telephony manager
     */
    private final String identifier;

    /**
     * the device name of the hardware
     */
    private final String hardwareIdentifier;

    /**
     * OS identifier passed in by the caller; the telephony service is not consulted for it.
     */
    private final String osIdentifier;

    /**
     * mobile country and network code of the network the device is currently on
     */
    private String currentMCC;
    private String currentMNC;

    /**
     * mobile country and network code of the home carrier
     */
    private String homeMCC;
    /**
     * Unlike the current codes, neither home code is set by the device constructor; both stay null
     * until the setters below or the JSON constructor assign them.
     */
    private String homeMNC;

    /**
     * the platform type, e.g. com.ixlator.platform.android
     */
    private final String platform;

    /**
     * the MSISDN (mobile number) of the user, empty if not available
     */
    private final String msisdn;

    /**
     * major version, minor version (release), patch
     * e.g. 5.1.2 => major 5, minor 1, patch 2
     */
    private final int majorVersion;
    private final int minorVersion;
    private final int patchVersion;

    /**
     * Optional: null when the JSON had no such key, and then left out of both JSON outputs.
     */
    private final String applicationProvider;
    private final String applicationVendor;

    /**
     * Requires a Context whose TELEPHONY_SERVICE lookup yields a TelephonyManager, from which the
     * device id, network operator, subscriber id and line number are read; Android guards these
     * reads with phone-state permissions. localIO set to true keeps the IMSI out of this object.
     */
    MobileDeviceParams ( Context context, String language, int major, int minor, int patch,
                         String applicationProvider, String applicationVendor,
                         String osIdentifier, boolean localIO ) {
        this.language = language;
        this.majorVersion = major;
        this.minorVersion = minor;
        this.patchVersion = patch;
        this.applicationProvider = applicationProvider;
        this.applicationVendor = applicationVendor;

		this.osIdentifier = osIdentifier;

        // The cast assumes a TelephonyManager comes back; a null service would throw
        // NullPointerException on the next line.
        TelephonyManager phoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        this.identifier = phoneManager.getDeviceId();

        // The operator string is split into its first three characters as country code and the
        // rest as network code: "310260" gives MCC "310" and MNC "260", while "31" makes
        // substring(0, 3) throw, which is caught below.
        final String networkOperator = phoneManager.getNetworkOperator();
        if(networkOperator != null) {
            try {
                this.currentMCC = networkOperator.substring(0, 3);
                this.currentMNC = networkOperator.substring(3);
            } catch (Exception e) {
                // Reached for strings shorter than three characters, including the empty one; a
                // string of exactly three characters gives MNC "" without coming here.
                this.currentMCC = "0";
                this.currentMNC = "0";
            }
        } else {
            // With no operator reported, the same "0" placeholders are used as for a malformed
            // string, so neither current code is null after this constructor.
            this.currentMCC = "0";
            this.currentMNC = "0";
        }

        // Build.DEVICE is the industrial device name from the system build.
        this.hardwareIdentifier = Build.DEVICE;

        // The IMSI is left empty when it is not to be reported or not available
        String imsi = phoneManager.getSubscriberId();
        // The local imsi shadows the field; the field gets "" both when localIO is true and when
        // the service returns null.
        if (localIO || (imsi == null))
            this.imsi = "";
        else
            this.imsi = imsi;
        // Logs the value read from the service, which can differ from the stored field when
        // localIO blanked it.
        Log.d(TAG, "Current IMSI " + imsi );

        // Fixed platform key for every instance built on the device.
        this.platform = "com.ixlator.platform.android";
        // A null line number is turned into "", so msisdn never holds null after this constructor.
        String telMsisdn = phoneManager.getLine1Number();
        if (telMsisdn == null)
            telMsisdn = "";

        this.msisdn = telMsisdn;
    }


    /**
     * Create MobileDeviceParams object from JSON data
     */
    MobileDeviceParams( JSONObject attributes ) throws JSONException {

		// Every field is read through the inherited getJson*Value helpers; only the two app fields
		// below are checked with has() first, so their absence leaves null regardless of how the
		// helpers treat a missing key.
		this.language           = getJsonStringValue(attributes,"language");
		this.identifier         = getJsonStringValue(attributes,"identifier");
		this.imsi               = getJsonStringValue(attributes,"imsi");
		this.hardwareIdentifier = getJsonStringValue(attributes,"hardwareIdentifier");
		this.osIdentifier       = getJsonStringValue(attributes,"osIdentifier");

		this.currentMCC   = getJsonStringValue(attributes,"currentMCC");
		this.currentMNC   = getJsonStringValue(attributes,"currentMNC");

		this.homeMCC   = getJsonStringValue(attributes,"homeMCC");
		this.homeMNC   = getJsonStringValue(attributes,"homeMNC");

		this.platform = getJsonStringValue(attributes,"platform");

		this.majorVersion = getJsonIntValue(attributes,"majorVersion");
		this.minorVersion = getJsonIntValue(attributes,"minorVersion");
		this.patchVersion = getJsonIntValue(attributes,"patchVersion");

        this.msisdn = getJsonStringValue(attributes,"msisdn");

        final String keyApplicationProvider = "applicationProvider";
        if ( attributes.has(keyApplicationProvider) ) {
            this.applicationProvider = getJsonStringValue(attributes,keyApplicationProvider);
        }
        else {
            this.applicationProvider = null;
        }

        final String keyApplicationVendor = "applicationVendor";
        if ( attributes.has(keyApplicationVendor) ) {
            this.applicationVendor = getJsonStringValue(attributes,keyApplicationVendor);
        }
        else {
            this.applicationVendor = null;
        }
    }

	String getLanguage() {
		return this.language;
	}

	String getIdentifier() {
		return this.identifier;
	}

	String getImsi() {
		return this.imsi;
	}

	String getHardwareIdentifier() {
		return this.hardwareIdentifier;
	}

	String getOsIdentifier() {
		return this.osIdentifier;
	}

	String getCurrentMCC() {
		return this.currentMCC;
	}

	String getCurrentMNC() {
		return this.currentMNC;
	}

    String getHomeMCC() {
        return homeMCC;
    }

    /**
     * Setters exist only for the home codes, which the device constructor never fills.
     */
    void setHomeMCC(String homeMCC) {
        this.homeMCC = homeMCC;
    }

    String getHomeMNC() {
        return homeMNC;
    }

    void setHomeMNC(String homeMNC) {
        this.homeMNC = homeMNC;
    }

	String getPlatform() {
		return this.platform;
	}

    String getMsisdn() {
        return msisdn;
    }

    int getMajorVersion() { return majorVersion; }

    int getMinorVersion() { return minorVersion; }

    int getPatchVersion() { return patchVersion; }

    public String getApplicationProvider() { return this.applicationProvider; }

    public String getApplicationVendor() {
        return applicationVendor;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Builds an org.json object with the same keys as toJsonString; provider and vendor are
        // added only when non-null.
        JSONObject json = new JSONObject();

        json.put("language",      language);
		json.put("identifier",    identifier);
		json.put("imsi",          imsi);
		json.put("hardwareIdentifier", hardwareIdentifier);
		json.put("osIdentifier",  osIdentifier);
		json.put("currentMCC",    currentMCC);
		json.put("currentMNC",    currentMNC);

		json.put("homeMCC",  homeMCC);
		json.put("homeMNC",  homeMNC);
		json.put("platform", platform);
        json.put("msisdn",       msisdn);
		json.put("majorVersion", majorVersion);
		json.put("minorVersion", minorVersion);
		json.put("patchVersion", patchVersion);

        if ( this.applicationProvider != null ) {
            json.put("applicationProvider", applicationProvider);
        }

        if ( this.applicationVendor != null ) {
            json.put("applicationVendor", applicationVendor);
        }

        return json;
    }

    @Override
    public String toJsonString() {

        // Assembles the JSON text by hand rather than through toJsonObject; every value is
        // appended inside quotes as is, except the three version numbers, which are written bare.
        StringBuilder buf = new StringBuilder();
        buf.append("{");
        buf.append("\"language\": \"").append(language).append("\",");
        buf.append("\"identifier\": \"").append(identifier).append("\",");
        buf.append("\"imsi\": \"").append(imsi).append("\",");
        buf.append("\"hardwareIdentifier\": \"").append(hardwareIdentifier).append("\",");
        buf.append("\"osIdentifier\": \"").append(osIdentifier).append("\",");

        // Each optional field ends with its own comma. That works only because platform, msisdn
        // and the versions always follow, and patchVersion, being last, has none. Moving an
        // optional field to the end would leave a trailing comma before the closing brace.
        if ( this.currentMCC != null ) {
		    buf.append("\"currentMCC\": \"").append(currentMCC).append("\",");
        }

        if ( this.currentMNC != null ) {
		    buf.append("\"currentMNC\": \"").append(currentMNC).append("\",");
        }

        if ( this.homeMCC != null ) {
		    buf.append("\"homeMCC\": \"").append(homeMCC).append("\",");
        }

        if ( this.homeMNC != null ) {
		    buf.append("\"homeMNC\": \"").append(homeMNC).append("\",");
        }

        if ( this.applicationProvider != null ) {
            buf.append("\"applicationProvider\": \"").append(applicationProvider).append("\",");
        }

        if ( this.applicationVendor != null ) {
            buf.append("\"applicationVendor\": \"").append(applicationVendor).append("\",");
        }

        buf.append("\"platform\": \"").append(platform).append("\",");
        buf.append("\"msisdn\": \"").append(msisdn).append("\",");
        buf.append("\"majorVersion\":").append(majorVersion).append(",");
        buf.append("\"minorVersion\":").append(minorVersion).append(",");
        buf.append("\"patchVersion\":").append(patchVersion);
        buf.append("}");

        // Every "/" in the finished text becomes "\/", a legal JSON escape that parsers read back
        // as "/"; for example "com/x" is emitted as "com\/x".
        return(buf.toString().replace("/","\\/"));
    }

    @Override
    public String toString() {
        // Human-readable dump in which null fields print as null; identifier, IMSI and MSISDN
        // appear as stored.
        StringBuilder sb = new StringBuilder();
        sb.append("MobileDeviceParams");
        sb.append("{language='").append(language).append('\'');
        sb.append(", identifier='").append(identifier).append('\'');
        sb.append(", imsi='").append(imsi).append('\'');
        sb.append(", hardwareIdentifier='").append(hardwareIdentifier).append('\'');
        sb.append(", osIdentifier='").append(osIdentifier).append('\'');
        sb.append(", currentMCC='").append(currentMCC).append('\'');
        sb.append(", currentMNC='").append(currentMNC).append('\'');
        sb.append(", homeMCC='").append(homeMCC).append('\'');
        sb.append(", homeMNC='").append(homeMNC).append('\'');
        sb.append(", platform='").append(platform).append('\'');
        sb.append(", msisdn='").append(msisdn).append('\'');
        sb.append(", majorVersion=").append(majorVersion);
        sb.append(", minorVersion=").append(minorVersion);
        sb.append(", patchVersion=").append(patchVersion);
        sb.append(", applicationProvider='").append(applicationProvider).append('\'');
        sb.append(", applicationVendor='").append(applicationVendor).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
