/*
 * Decides how an outgoing call is placed, using rules taken from the server's combined login
 * result. The constructor copies the client configuration into list helpers and flags once.
 * checkCallPolicy then rewrites the number in stages: the CMMS rule, then short numbers, then
 * prefix manipulators. It then tests the number against the override lists and the call-completion
 * list, and finally against roaming state and connection type. The rewritten number, whether it
 * changed and a numeric call type are written into the caller's CallPolicyAnswer.
 */
package com.oblezo.android.pico.policy;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Contacts;
import android.telephony.TelephonyManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileOperator;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class CallPolicy {
	final String TAG = "CallPolicy" ;
	

	CMMSCallPolicy cmmsCallPolicy;
	WhiteList mobileWhiteList;
	WhiteList voipWhiteList;
	ShortNumberMainpulation shortNumber;
	PrefixManipulation prefixManipulator;
	CCallCompletion callCompletion;
	/**
	 * Decides how the call-completion list is read in checkCallPolicy: when true it is an allow
	 * list, when false a deny list.
	 */
	boolean isCallCcompletionIsWhite;
	boolean allowImpliedGsmCalls;
	boolean allowMobileOperatorCallPermissions;
	boolean isHomeNetworkCallsEnabled;
	boolean isVistorNetworkCallsEnabled;
	/**
	 * Transport codes read by checkGsmNetworkTransport; the home list applies when the phone is
	 * not roaming, the visitor list when it is.
	 */
	TransportList homeNetworkTransportPreferences;
	TransportList vistorNetworkTransportPreferences;	
	boolean isMobileVistingEnabled ;
	/**
	 * Built by splitting the operator's comma-separated value, so "12,34" gives {"12","34"};
	 * passed to isLocalNumber.
	 */
	String[] visitingLocalNumber;


	
	/**
	 * When the configuration cannot be read, every field keeps its default of null or false.
	 */
	public CallPolicy(BCombinedLoginResultWrapper combineLoginResult){
		BSimplifiedBasicClientConfiguration configurationSet = null;
		try {
			configurationSet = combineLoginResult.getCc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(configurationSet != null){
			cmmsCallPolicy = new CMMSCallPolicy(configurationSet.getNmr());
			Set<String> mobileList = configurationSet.getOml();
			mobileWhiteList = new WhiteList(mobileList);
			Set<String> voipList = (configurationSet.getOvl());
			voipWhiteList = new WhiteList(voipList);
			Set<BShortNumber> numbers = configurationSet.getSn();
			shortNumber = new ShortNumberMainpulation(numbers);
			Set<BPrefixManipulator> prefix = configurationSet.getPm();
			prefixManipulator = new PrefixManipulation(prefix);
			Set<String> callCompletionVec = configurationSet.getCcp();
			callCompletion = new CCallCompletion(callCompletionVec);
			isCallCcompletionIsWhite = configurationSet.isCcpwl();
			allowImpliedGsmCalls = configurationSet.isAigc();
			allowMobileOperatorCallPermissions = configurationSet.isAmocp();
			isHomeNetworkCallsEnabled = configurationSet.isEhncc();
			isVistorNetworkCallsEnabled = configurationSet.isEvncc();
			List<String> homeNetworkPrefernces = configurationSet.getHnp();
			// Sets a static flag on PhApp, so building a policy also changes the app-wide SMS
			// setting.
			PhApp.enableDisableSMS = configurationSet.isEsms();
			Log.d(TAG,"SMS from server is: "+PhApp.enableDisableSMS);
			homeNetworkTransportPreferences = new TransportList(homeNetworkPrefernces);
			List<String> vistorNetworkPrefernces = configurationSet.getVnp();
			vistorNetworkTransportPreferences = new TransportList(vistorNetworkPrefernces);
			BAdditionalClientConfiguration additionalSet = combineLoginResult.getAcc();
			BMobileOperator mobileOperatr = additionalSet.getCnmo();
			if(mobileOperatr!=null){
				isMobileVistingEnabled = mobileOperatr.isAlvc();
				String localNumber = mobileOperatr.getIp();
				visitingLocalNumber = localNumber.split(",");
				// A failure reading the APN list is only logged, and the rest of the constructor's
				// work stays in place.
				try{
					List<String> apnList = mobileOperatr.getKa();
					castFromListToVector(apnList);
				}catch(Exception e){
					Log.w(TAG, "Could not Retrieve the APN List From The CMS Correctly ");
					e.printStackTrace();
				}
			}
		}  
	}
	
	/**
	 * The answer is just membership in the mobile override list, the same list checkCallPolicy
	 * uses to send calls to the mobile network.
	 */
	public boolean isEmergencyNumber(String str){
		return mobileWhiteList.isNumberInList(str);
	}
	

	private Vector castFromListToVector(List<String> paths){
		Vector vec = new Vector();
		for(int i =0; i < paths.size();i++){
			vec.addElement(paths.get(i));
		}
		return vec; 		
	}
	

	
	/**
	 * Swaps each '$' back to '*' one for one, so the length never changes and the index stays
	 * aligned; "$21$" becomes "*21*".
	 */
	private String replaceDollar(String number){
		StringBuffer buffer = new StringBuffer(number);
		for(int i =0;i < buffer.length();i++){
			if(buffer.charAt(i) == '$'){
				buffer.delete(i, i + 1);
				buffer.insert(i, "*");
			}
		}
		return buffer.toString();	
	}

	/**
	 * Each stage may overwrite userNumber, and the first list or network rule that matches sets
	 * type and returns.
	 */
	public void checkCallPolicy(String originalNumber, CallPolicyAnswer finalAnswer){
		// In standalone mode the number passes through untouched with type 0, and isNumberChanged
		// and dialNumber are not set.
		if(PicoUtils.isStandAlone()){
			finalAnswer.userNumber = originalNumber;
			finalAnswer.type = 0;
			return;
		}
		String OriginalNumber;

		Log.d(TAG, "checkCallPolicy entered...");

		OriginalNumber = originalNumber;
		finalAnswer.isNumberChanged = false;

		// A null result means the rule did not apply; a non-null result replaces the working
		// number for all later stages.
		String str = cmmsCallPolicy.ManipulateNumber(OriginalNumber);
		if(str != null)
		{
			finalAnswer.isNumberChanged = true;
			OriginalNumber = str;
			finalAnswer.userNumber = OriginalNumber;
		}

		Log.d(TAG, "check short number...");
		str = shortNumber.ManipulateNumber(OriginalNumber);
		if(str != null)
		{
			finalAnswer.isNumberChanged = true;
			OriginalNumber = str;
			finalAnswer.userNumber = OriginalNumber;
		}
		else {
			finalAnswer.userNumber = OriginalNumber;
		}


		Log.d(TAG, "check for *");
		// Every '*' becomes '$' before prefix manipulation. Before any return, replaceDollar
		// restores them in dialNumber, so "*5$" style numbers come back as "*5*".
		StringBuffer buffer = new StringBuffer(OriginalNumber);
		boolean dollerfound = false;
		for(int i =0;i < buffer.length();i++){
			if(buffer.charAt(i) == '*'){
				Log.d(TAG, "* found in index " + i + 
						                    " of number " + buffer + ".");
				buffer.delete(i, i + 1);//delete *
				buffer.insert(i, "$");
				dollerfound = true;
			}
		}


		Log.d(TAG, "check call prefix manipulators...");
		// The manipulator sees the '$' form. If it returns null, the working number keeps its
		// original '*' characters for the list checks that follow.
		str = prefixManipulator.ManipulateNumber(buffer.toString());
		if(str != null)
		{
			finalAnswer.isNumberChanged = true;
			OriginalNumber = str;
			finalAnswer.userNumber = OriginalNumber;
		}

		Log.d(TAG, "check override mobile list...");
		// A match sends the call to the mobile network with a toast, unless EmergencyVoipManager
		// reports an emergency call in progress.
		if(mobileWhiteList.isNumberInList(OriginalNumber) && !EmergencyVoipManager.getInstance().isEmergencyCall()){
			String msg = AndroidAdapter.getContext().getResources().getString(R.string.switch_to_gsm);
			GUIUtils.createToast(AndroidAdapter.getContext(), msg);

			finalAnswer.type = 1;

			if (dollerfound){
				finalAnswer.dialNumber = replaceDollar(OriginalNumber);
			}

			return;
		}

		Log.d(TAG, "check override voip list...");
		// A match gives type 0 without looking at network state.
		if(voipWhiteList.isNumberInList(OriginalNumber)){
			finalAnswer.type = 0;
			if (dollerfound)
				finalAnswer.dialNumber = replaceDollar(OriginalNumber);
			return;
		}

		Log.d(TAG, "check call completion manipulators...");
		boolean res = callCompletion.isNumberInList(OriginalNumber);

		// True when the number is missing from an allow list or present on a deny list. For
		// example, with a white list and an unlisted number, the call gets type 1 if implied
		// mobile calls are allowed, else type 4.
		if((isCallCcompletionIsWhite == true && res == false) ||
				(isCallCcompletionIsWhite == false && res == true)){
			Log.d(TAG, "number on list=" +
					res + " and list is white = " +
					isCallCcompletionIsWhite + ".");
			Log.d(TAG, "check prefix manipulators...");
			if(allowImpliedGsmCalls){
				finalAnswer.type = 1; 
			}
			else{
				finalAnswer.type = 4;

			}
			
			if (dollerfound)
				finalAnswer.dialNumber = replaceDollar(OriginalNumber);
			return;
		}

		// Set before the network checks because checkGsmNetworkTransport tests dialNumber with
		// isLocalNumber.
		finalAnswer.dialNumber = OriginalNumber;
		Context appContext = AndroidAdapter.getContext();
		TelephonyManager tm = (TelephonyManager ) appContext.getSystemService(
				Context.TELEPHONY_SERVICE);
		WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		wm.getConnectionInfo();
		
		ConnectivityManager cm = (ConnectivityManager)
		AndroidAdapter.getContext().getSystemService(
		                Context.CONNECTIVITY_SERVICE);
		
		// True only when the active network type is Wi-Fi; it selects the Wi-Fi branch of
		// checkGsmNetworkTransport.
		boolean vpn = false;
		if (cm != null){
			int type = NetworkUtils.getNetworkTypeAsInt(cm);
			if (type == ConnectivityManager.TYPE_WIFI)
				vpn = true;
		}
		
		TransportList transportPrefernces = null;
		
		boolean chekHomeNetworkCallPolicy = false;
		// Roaming state picks both the enable flag and the transport list, so home and visitor
		// rules never mix.
		if(!tm.isNetworkRoaming()){
			Log.d(TAG, "We are at home network");
			chekHomeNetworkCallPolicy = isHomeNetworkCallsEnabled;
			transportPrefernces = homeNetworkTransportPreferences;
			if(!chekHomeNetworkCallPolicy)
				Log.d(TAG, "Home calls are disabled");
		} else {
			Log.d(TAG, "We are at vistor network");
			chekHomeNetworkCallPolicy = isVistorNetworkCallsEnabled;
			transportPrefernces = vistorNetworkTransportPreferences;
			if(!chekHomeNetworkCallPolicy)
				Log.d(TAG, "Visitor calls are disabled");
		}

		// True if calls are enabled in the current network
		if(chekHomeNetworkCallPolicy){
			checkGsmNetworkTransport(transportPrefernces, vpn, finalAnswer);
		}
		else {
			if(allowImpliedGsmCalls) {
				finalAnswer.type = 1;
			}
			else{
				finalAnswer.type = 4;
			}
		}
		// Only here are the '$' marks in dialNumber turned back into '*', after every network
		// branch has run.
		if (dollerfound)
			finalAnswer.dialNumber = replaceDollar(finalAnswer.dialNumber);
		return;
	}
	
	
	
	/**
	 * Sets finalAnswer.type from the transport list. On Wi-Fi it looks for code 0. Otherwise it
	 * looks for code 1 or 2. Code 3, which the logs call "ask user", is the fallback in both
	 * cases.
	 */
	private void checkGsmNetworkTransport(TransportList transportPrefernces, boolean vpn, CallPolicyAnswer finalAnswer){
		if(vpn){
			// On Wi-Fi a listed code 0 gives type 0. An unlisted one falls back to type 2 if code
			// 3 is listed. Otherwise it falls back to the implied-mobile-call setting.
			boolean res = transportPrefernces.isTransportInList(0);
			if(!res){
				Log.d(TAG, "phone connected to wifi which is not on list");
				if (transportPrefernces.isTransportInList(3)){
					Log.d(TAG, "Ask user is on....");
					finalAnswer.type = 2;
				}
				else{
					Log.d(TAG, "Ask user is off...");
					if(allowImpliedGsmCalls) {
						finalAnswer.type = 1;
					}
					else{
						finalAnswer.type = 4;
					}
				}
			}
			else{
				Log.d(TAG, "Wireless is on list make voip call");
				finalAnswer.type = 0;
			}
		}
		else{
			// Either code 1 or code 2 counts as the current connection being on the list.
			boolean res = transportPrefernces.isTransportInList(1);
			if(!res) {
				res = transportPrefernces.isTransportInList(2);
			}
			if(!res) {
				Log.d(TAG, "current connection is not on list.");
				res = transportPrefernces.isTransportInList(3);
				if(!res) {
					Log.d(TAG, "Ask user is off....");
					if(allowImpliedGsmCalls) {
						finalAnswer.type = 1;
					}
					else {
						finalAnswer.type = 4;
					}
				}
				else{
					Log.d(TAG, "Ask user is on....");
					// Without operator call permissions the "ask user" answer, type 2, is final;
					// otherwise the local-number test refines it.
					if(!allowMobileOperatorCallPermissions) {
						Log.d(TAG, "ask is final....");
						finalAnswer.type = 2;
					}
					else{
						Log.d(TAG, "Check Mobile settings");

						// A local number gives type 2 when mobile visiting is enabled and type 3
						// when it is not; a non-local number gives type 2.
						if(callCompletion.isLocalNumber(finalAnswer.dialNumber, visitingLocalNumber)) {
							Log.d(TAG, "number is local");
							if(isMobileVistingEnabled){
								Log.d(TAG, "ask user...");
								finalAnswer.type = 2;
							}
							else{
								finalAnswer.type = 3;
							}
						}
						else{
							Log.d(TAG, "not local, ask is final....");
							finalAnswer.type = 2;
						}
					}
				}
			}
			else{
				Log.d(TAG, "client connected via celluar data and its on list");
				// On a listed cellular connection the result is type 0, except for a local number
				// while mobile visiting is disabled, which gives type 3.
				if(!allowMobileOperatorCallPermissions){
					Log.d(TAG, "VoIP on celluar was chosen");
					finalAnswer.type = 0;
				}
				else {
					Log.d(TAG, "Check Mobile settings");

					if(callCompletion.isLocalNumber(finalAnswer.dialNumber, visitingLocalNumber)){
						Log.d(TAG, "number is local");
						if(!isMobileVistingEnabled){
							Log.d(TAG, "ask gsm user...");
							finalAnswer.type = 3;
						}
						else{
							finalAnswer.type = 0;
						}
					}
					else{
						Log.d(TAG, "not local, ask is final....");
						finalAnswer.type = 0;
					}
				}
			}
		}
	}

	public WhiteList getMobileWhiteList() {
		return mobileWhiteList;
	}

	public WhiteList getVoipWhiteList() {
		return voipWhiteList;
	}

	public ShortNumberMainpulation getShortNumber() {
		return shortNumber;
	}

	/**
	 * Queries the contacts provider's phone filter for the number and returns the display name of
	 * the first row. With no match it returns the number itself.
	 */
	public String getContactNameFromNumber(String phoneNumber){
		String[] projection = new String[]{
		    Contacts.Phones.DISPLAY_NAME,
		    Contacts.Phones.NUMBER
		};
		Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, 
	               Uri.encode(phoneNumber));
		Cursor c = AndroidAdapter.getContext().getContentResolver().query(contactUri, projection, null, null, null);
		if(c.moveToFirst()){
		    String name = c.getString(c.getColumnIndex(projection[0]));
		    return name;
		}
		else{
			return phoneNumber;
		}
	}



	public String[] getVisitingLocalNumber() {
		return visitingLocalNumber;
	}


}
