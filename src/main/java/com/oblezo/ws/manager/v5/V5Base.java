/*
 * Builds and holds the MobileDeviceRequestParams sent with CMS requests and derives its client
 * token. setContext must come first, then initParams reads device, telephony and version data into
 * a MobileDeviceInfo and a new params object. Later calls such as handleParams set the
 * authorization token, compute the client token from the identifier chosen by af, and pass params
 * to setBody. Subclasses share the protected af, loginMethod and overrideLoginType fields with
 * these methods and get helpers for failure checks, logging, stored preferences and writing a
 * stream to a file.
 */
package com.oblezo.ws.manager.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.manager.DeviceIdGenerator;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.WsException;
import com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7;
import com.rest.android.cmsclient.data.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class V5Base extends HttpManager implements CmsRestIntegrationInterfaceV7 {
	private final static String TAG = "V5Base";

	/**
	 * Set only through setContext; every method that reads telephony, version or preference data
	 * dereferences it, so it must be set before any of them is called.
	 */
	private Context context;
	private static final String PREF_CMSCLIENT = "CmsClient";
	private static final String PREF_UUID = "CmsClientUuid";
	private static final String PREF_FA = "CmsClientFa";

	/**
	 * Values for af, loginMethod and overrideLoginType; the switch in calculateClientToken maps
	 * each one to the identifier it uses.
	 */
	public static final int UUID = 0;
	public static final int IMSI = 1;
	public static final int IMEI = 2;
	public static final int OS_IDENTIFIER = 3;
	/**
	 * Selects the identifier in calculateClientToken; it starts as UUID, and any value outside 0
	 * to 3 falls to the default branch, which uses the unique identifier.
	 */
	protected int af = UUID;
	/**
	 * Passed to the MobileDeviceRequestParams constructor in initParams, so "unknown" is what
	 * params gets unless setUniqueUserIdentifier ran before initParams.
	 */
	protected String uniqueUserIdentifier = "unknown";


	/**
	 * indicates which login method was actually used
	 */
	protected int loginMethod = UUID;
	
	/**
	 * -1 means not set; initParams sets it to UUID when no IMEI is read or a telephony call
	 * throws, but this class never reads it.
	 */
	protected int overrideLoginType = -1;

	public V5Base() {
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	/** member for holding all necessary parameters for GETs or POSTs */
	private MobileDeviceRequestParams params;

	
	/**
	 * Replaces params with a new object on each call, so At and Ct values set on the old one are
	 * not carried over.
	 */
	public void initParams(String branchName) {

		MobileDeviceInfo mdi = new MobileDeviceInfo();
		mdi.setVmj(getVersionMajor());
		mdi.setVmn(getVersionMinor());
		mdi.setVpt(getVersionPatch());
		mdi.setVbr(branchName);
		mdi.setPi("Android");

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	   try {
			String imsi = telephonyManager.getSubscriberId();
			// A null IMSI or MSISDN is stored as an empty string rather than null.
			if (imsi == null) {
				mdi.setImsi("");
			}
			else {
				mdi.setImsi(imsi);
			}
			Log.d(TAG, "Current IMSI " + imsi);

			String imei = telephonyManager.getDeviceId();
			if (imei == null) {
				Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
				overrideLoginType = UUID;
				// The generated id, or an empty string when that is null too, fills both the IMEI
				// and the UUID field.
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
			}
			else {
				mdi.setMsisdn(msisdn);
			}
			Log.d(TAG, "Current MSISDN " + msisdn);
	    }
	    catch(Exception e) {
				Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
				overrideLoginType = UUID;
	    		mdi.setImsi("");
	    		mdi.setImei("");
	    }
		
		mdi.setDi(Build.BRAND + " " + Build.MODEL);
		mdi.setOi(Build.VERSION.SDK);
		
		params = new MobileDeviceRequestParams(uniqueUserIdentifier);
		
	    // The operator code splits after its third character into MCC and MNC, e.g. "310260" gives
	    // MCC "310" and MNC "260"; a code shorter than three characters makes substring throw and,
	    // like a null code, yields "0" for both.
	    String networkOperator = telephonyManager.getNetworkOperator();
	    if (networkOperator != null) {
	    	try {
	    		String mcc = networkOperator.substring(0, 3);
	    		params.setMcc(mcc);
	    		String mnc = networkOperator.substring(3);
	    		params.setMnc(mnc);
	    	}
	    	catch (Exception e) {
	    		Log.e(TAG, "Error getting network operator: " + networkOperator);
	    		params.setMcc("0");
	    		params.setMnc("0");
	    	}
	    }
	    else {
    		params.setMcc("0");
    		params.setMnc("0");
	    }
		
		params.setGpsn(0f);
		params.setGpst(0f);
		params.setMdi(mdi);
		
		Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
	}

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
	 * Strings longer than 4000 characters are logged in two calls; the second part holds
	 * everything after character 4000 and is not split further.
	 */
	protected void printObject(Object object) {
		if (object != null) {
			String tmp = object.toString();
			if (tmp != null && tmp.length() > 4000) {
				Log.d(TAG, "Object part 1: " + tmp.substring(0, 4000));
				Log.d(TAG, "Object part 2: " + tmp.substring(4000));
			}
			else {
				Log.d(TAG, tmp);
			}
		}
	}

	/**
	 * Returns quietly for null, NONE and PASSWORD_CHANGED_NEED_ACTIVATE; any other reason becomes
	 * a WsException carrying that reason's message.
	 */
	protected void checkFailureReason(com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons failureReason) throws WsException {
		if (failureReason != null) {
			if (failureReason == OperationFailureReasons.NONE) {
			} else if (failureReason == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
			} else {
				String msg = failureReason.getMessage();
				throw new WsException(msg);
			}
		}
	}

	/**
	 * UUID and FA share the "CmsClient" preferences file under separate keys; the getters return
	 * null when nothing was stored, and the setters use commit, which writes before returning.
	 */
	protected String getUUIDFromPreferences() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_CMSCLIENT, android.content.Context.MODE_PRIVATE);
		String uuid = sharedPreferences.getString(PREF_UUID, null);
		return uuid;
	}

	protected void setUUIDToPreferences(String uuid) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_CMSCLIENT, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_UUID, uuid);
		editor.commit();
	}

	protected String getFaFromPreferences() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_CMSCLIENT, android.content.Context.MODE_PRIVATE);
		String fa = sharedPreferences.getString(PREF_FA, null);
		return fa;
	}

	protected void setFaToPreferences(String fa) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_CMSCLIENT, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_FA, fa);
		editor.commit();
	}

	/**
	 * Recomputes the client token from the At value already in params; initParams must have run
	 * first or params is null.
	 */
	protected void calculateClientToken() throws WsException{
		calculateClientToken(params.getAt());
	}
	
	protected void calculateClientToken(String authorizationToken) throws WsException {
		Log.d(TAG, "calculateClientToken CmsManagerBase");
		params.setAt(authorizationToken);

		String v;
		// Each branch picks the identifier and records it in loginMethod; the IMSI branch falls
		// back to the unique identifier when the IMSI is null but still records IMSI.
		switch (af) {
		case OS_IDENTIFIER:
			v = params.getMdi().getOi();
			Log.d(TAG, "Client token calculated using OS Identifier \"" + v + "\"");
			loginMethod = OS_IDENTIFIER;
			break;
		case IMEI:
			v = params.getMdi().getImei();
			Log.d(TAG, "Client token calculated using IMEI \"" + v + "\"");
			loginMethod = IMEI;
			break;
		case IMSI:
			v = params.getMdi().getImsi();
			if (v != null) {
				Log.d(TAG, "Client token calculated using IMSI \"" + v + "\"");
			}
			else {
				v = params.getUid();
				Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + v + "\"");
			}
			loginMethod = IMSI;
			break;
		case UUID:
			v = params.getUid();
			loginMethod = UUID;
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
			break;
		default:
			Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
			v = params.getUid();
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
			loginMethod = UUID;
		}

		// A null identifier is an error for every af other than UUID, including the default
		// branch; e.g. af 7 with a null uid throws here.
		if (v == null && af != UUID) {
			throw new WsException( "The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
		}

		// With a null token or identifier no token is computed, and the Ct already in params stays
		// as it was.
		if (authorizationToken != null && v != null) {
			String clientToken = DistributionServerUtils.getAuthValue(authorizationToken, v);
			params.setCt(clientToken);
		}
	}
	
	@Override
	public void setUniqueUserIdentifier(String uuid) {
		uniqueUserIdentifier = uuid;
		// Keeps params in step when the identifier is set after initParams; before that, the value
		// reaches params only through the constructor in initParams.
		if (params != null) {
			params.setUid(uniqueUserIdentifier);
		}
	}
	
	@Override
	public String getUniqueUserIdentifier() {
		return uniqueUserIdentifier;
	}
	
	
	@Override
	public int getKeepAliveSecondsInterval() {
		return -1;
	}
	

	protected void printMobileDeviceRequestParams() {
		if (params != null) {
			Log.d(TAG, params.toString());
		}
	}
	
	protected void saveInputStream(InputStream is, String filePath){
		OutputStream outputStream;
		try {
			// For a missing path, mkdirs creates the whole path as directories and delete removes
			// only the last one, leaving the parent directories in place so the file can be
			// created.
			File dbFile=new File(filePath);
			if (!dbFile.exists()){
				dbFile.mkdirs();
				dbFile.delete();
			}
			outputStream = new FileOutputStream(new File(filePath));
			int read = 0;
			byte[] bytes = new byte[1024];
			// Copies in 1 KB chunks until end of stream. On an IOException the error is
			// rethrown unchecked and the streams are left open.
			while ((read = is.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			// The caller's stream is closed here after a full copy, so it must not be reused.
			is.close();
			outputStream.flush();
			outputStream.close();
			Log.d(TAG, "file saved successfully");
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Could not save file " + filePath, e);
		}

	}

	/**
	 * Same selection, null check and token computation as calculateClientToken(String), without
	 * the opening log line.
	 */
	protected void calculateClientTokenOld(String authorizationToken) throws WsException {
		params.setAt(authorizationToken);

		String v;
		switch (af) {
		case OS_IDENTIFIER:
			v = params.getMdi().getOi();
			Log.d(TAG, "Client token calculated using OS Identifier \"" + v + "\"");
			loginMethod = OS_IDENTIFIER;
			break;
		case IMEI:
			v = params.getMdi().getImei();
			Log.d(TAG, "Client token calculated using IMEI \"" + v + "\"");
			loginMethod = IMEI;
			break;
		case IMSI:
			v = params.getMdi().getImsi();
			if (v != null) {
				Log.d(TAG, "Client token calculated using IMSI \"" + v + "\"");
			}
			else {
				v = params.getUid();
				Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + v + "\"");
			}
			loginMethod = IMSI;
			break;
		case UUID:
			v = params.getUid();
			loginMethod = UUID;
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
			break;
		default:
			Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
			v = params.getUid();
			Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
			loginMethod = UUID;
		}

		if (v == null && af != UUID) {
			throw new WsException( "The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
		}

		if (authorizationToken != null && v != null) {
			String clientToken = DistributionServerUtils.getAuthValue(authorizationToken, v);
			params.setCt(clientToken);
		}
	}

	public void setAuthorizationToken(String authorizationToken) {
		params.setAt(authorizationToken);
	}

	/**
	 * Order matters: the token must be in params before calculateClientToken reads it, and
	 * setParamsBody runs last so setBody gets params with the new Ct.
	 */
	public void handleParams(String authorizationToken) throws WsException {
		setAuthorizationToken(authorizationToken);
		calculateClientToken();
		setParamsBody();
	}

	public MobileDeviceRequestParams getParams() {
		return params;
	}

	public void setParamsBody() {
		setBody(params);
	}



}
