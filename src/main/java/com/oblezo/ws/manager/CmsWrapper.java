/*
 * Routes every backend call through one static facade that picks a client by a selected protocol
 * version. A caller first sets the version with setCMSVersion, may install a replacement manager
 * with setInstance, then calls init, which records and persists the base URL and initialises the
 * matching singleton. Each later operation switches on the same static version, forwards its
 * arguments to that version's singleton and casts the untyped Object it gets back to the shared
 * base result type. Operations a version does not serve fall through to null, 0 or no action
 * instead of throwing. Most casts are wrapped so that a type mismatch is logged and yields null.
 * All state is static and shared by the whole process.
 */
package com.oblezo.ws.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BLogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BStaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.v4.WsManager;
import com.oblezo.ws.manager.v4.WsManagerInterface;
import com.oblezo.ws.manager.v5.CmsManager;
import com.oblezo.ws.manager.v5.CmsManagerInterface;
import com.oblezo.ws.manager.v5.CmsManagerV5;
import com.oblezo.ws.manager.v6.CmsManagerInterfaceV6;
import com.oblezo.ws.manager.v6.CmsManagerV6;
import com.rest.android.cmsclient.api.V7.CmsManagerV7;
import com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7;
import com.rest.android.cmsclient.api.V8.CmsManagerV8;
import com.rest.android.cmsclient.api.V8.CmsRestIntegrationInterfaceV8;

import java.util.List;

/**
 * Every member is static, so the chosen version and base URL are global to the process, and a
 * later setCMSVersion redirects all calls that follow.
 */
public class CmsWrapper {
	
	//Support multiple versions of the backend
	//Decide which version to use in the init (or later on) and
	//this is "invisible" for all other functions 
	static final String TAG = "CmsWrapper";
	/**
	 * version5JSON is routed to CmsManagerV5 while version5 goes to CmsManager, so the switches
	 * below treat them as distinct backends with their own coverage.
	 */
	public enum CMSVersion {version4, version5, version6, version7, version8, version5JSON}
	/**
	 * Starts as null. Switching on a null enum throws NullPointerException, so setCMSVersion must
	 * run before any method that switches on it. Only isInitialized and the WsManagerInterface
	 * overload of setInstance do not switch on it.
	 */
	private static CMSVersion cmsVersion;
	/**
	 * False until init returns normally, and never cleared in this class.
	 */
	private static boolean initialized;
	/**
	 * URL from the last init call. getClientLanguageResource and getNumberManipulationResource
	 * pass it on to the manager, so they send null if they run before init.
	 */
	private static String baseUrl;
	
	/**
	 * Only stores the choice. It does not call init on the newly selected manager, and it does not
	 * replay earlier setUniqueUserIdentifier or setUseBase64Headers calls.
	 */
	public static void setCMSVersion(CMSVersion version){
		
		cmsVersion=version;
	}
	
	/**
	 * Always installs into WsManager and never reads cmsVersion, so it may be called before
	 * setCMSVersion. The ManagerInterface overload, by contrast, routes by version.
	 */
	public static void setInstance(WsManagerInterface manager){
		
		WsManager.setInstance(manager);
	}
	
	/**
	 * True once init has completed at least once. If the selected manager's init throws, the
	 * assignment after the switch is skipped and this stays false.
	 */
	public static boolean isInitialized(){
		
		return initialized;
	}
	
	/**
	 * Stores the URL under the key "URL" in the private "CMS" preferences file. commit writes
	 * synchronously, and its boolean success result is ignored.
	 */
	private static void saveBaseUrl(Context context, String spBaseUrl){
	
		SharedPreferences settings = context.getSharedPreferences("CMS", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = settings.edit();
		spEditor.putString("URL", spBaseUrl);
		spEditor.commit();  
	
	}
	
	/**
	 * Reads back the value saveBaseUrl stored under "URL" in the "CMS" preferences file, and
	 * returns null when nothing was ever saved.
	 */
	private static String getUrlFromPrefs(Context context){
		
		SharedPreferences settings = context.getSharedPreferences("CMS", Context.MODE_PRIVATE);
		String spBaseUrl = settings.getString("URL", null);
		return spBaseUrl;
		
	}
	
	/**
	 * Delegates to the full overload with a timeout of -1. Only the version6, version7 and
	 * version8 managers receive that value.
	 */
	public static void init(String url, String tokenUrl, Context context, String brandName, List<String> certIssuers, boolean nativeTrustManager){
		
		init( url,  tokenUrl,  context,  brandName,  certIssuers,  nativeTrustManager, -1);	
		 
	}
	
	/**
	 * The URL is stored and persisted before the switch, so it is kept even when the switch fails,
	 * for example with a NullPointerException on an unset cmsVersion. certIssuers,
	 * nativeTrustManager and timeout reach only version6 through version8. Earlier versions take
	 * just url, tokenUrl, context and brandName.
	 */
	public static void init(String url, String tokenUrl, Context context, String brandName, List<String> certIssuers, boolean nativeTrustManager , int timeout){
		
		baseUrl = url;
		saveBaseUrl( context,baseUrl);
		switch (cmsVersion){
		case version4:
			WsManager.getInstance().init(url,tokenUrl,context,brandName);
		break;
		case version5:
			CmsManager.getInstance().init(url,tokenUrl,context,brandName);
		break;
		case version5JSON:
			CmsManagerV5.getInstance().init(url,tokenUrl,context,brandName);
		break;
		case version6:
			CmsManagerV6.getInstance().init(url,tokenUrl,context,brandName, certIssuers, nativeTrustManager,timeout);
		break;
		case version7:
			CmsManagerV7.getInstance().init(url,tokenUrl,context,brandName, certIssuers, nativeTrustManager,timeout);
		break;
		case version8:
			CmsManagerV8.getInstance().init(url,tokenUrl,context,brandName, certIssuers, nativeTrustManager,timeout);
		break;
		default:
			
		break;
		}
		initialized = true;
		
		
	}

		
	/**
	 * Every version has a case here, so the default branch is reached only if new enum values are
	 * added. The caller must still handle null, either from the manager or from a failed cast.
	 */
	public static BTokenResultWrapper getToken(){
		
		Object managerResult = null;
		
		switch (cmsVersion){
		case version4:
			managerResult = WsManager.getInstance().getToken();
		break;
		case version5:
			managerResult = CmsManager.getInstance().getToken();
		break;
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().getToken();
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().getToken();
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().getToken();
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().getToken();
		break;
		default:
			
		break;
		}
		
		BTokenResultWrapper result = null;
		// Casting null is legal and yields null, so only a non-null object of another type reaches
		// the catch. There the ClassCastException is logged and result stays null. The same
		// pattern repeats in the methods below.
		try{
			result= (BTokenResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "getToken error " + ex);
		}
		
		return result;
	}
	
	
	
	/**
	 * SignupResultWrapper here is a method type parameter, not a class, so the cast at the return
	 * is erased and checks nothing. A wrong type only surfaces as a ClassCastException at the
	 * caller's assignment. Only version5 and version6 produce a value; every other version returns
	 * null.
	 */
	public static <SignupResultWrapper> SignupResultWrapper signup(String uniqueUserIdentifier){
		
		Object managerResult = null;
		
		switch (cmsVersion){
		case version4:
			
		break;
		case version5:
			managerResult = CmsManager.getInstance().signup(uniqueUserIdentifier);
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().signup(uniqueUserIdentifier);
		break;
	
		default:
			
		break;
		}
		return (SignupResultWrapper)managerResult; 
	}
	
	
	/**
	 * All six versions are served, but the cast is not inside a try. A result of another type
	 * therefore throws ClassCastException to the caller instead of being logged; null still passes
	 * through.
	 */
	public static BCombinedLoginResultWrapper combinedLogin(){
		
		Object managerResult = null;
		
		switch (cmsVersion){
		case version4:
			managerResult = WsManager.getInstance().combinedLogin();
		break;
		case version5:
			managerResult = CmsManager.getInstance().combinedLogin();
		break;
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().combinedLogin();
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().combinedLogin();
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().combinedLogin();
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().combinedLogin();
		break;
		default:
			
		break;
		}
		
		
		return (BCombinedLoginResultWrapper)managerResult; 
	}
	
	/**
	 * Pushes the identifier into the currently selected manager only. Nothing is kept in this
	 * class, so a manager selected later by setCMSVersion does not receive it from here.
	 */
	public static void setUniqueUserIdentifier(String uniqueUserIdentifier){
		
		
		switch (cmsVersion){
		case version4:
			 WsManager.getInstance().setUniqueUserIdentifier(uniqueUserIdentifier);
		break;
		case version5:
			CmsManager.getInstance().setUniqueUserIdentifier(uniqueUserIdentifier);
		break;
		case version5JSON:
			CmsManagerV5.getInstance().setUniqueUserIdentifier(uniqueUserIdentifier);
		break;
		case version6:
			CmsManagerV6.getInstance().setUniqueUserIdentifier(uniqueUserIdentifier);
		break;
		case version7:
			CmsManagerV7.getInstance().setUniqueUserIdentifier(uniqueUserIdentifier);
		break;
		case version8:
			CmsManagerV8.getInstance().setUniqueUserIdentifier(uniqueUserIdentifier);
		break;
		default:
			
		break;
		}
		
	}
		
	/**
	 * Served by version4, version5, version5JSON, version6 and version7. version8 falls to the
	 * default branch and returns null without contacting any manager.
	 */
	public static BSmsResultWrapper sendSms(String phoneNumber, String message){
		
		Object managerResult = null;
		
		switch (cmsVersion){
		case version4:
			managerResult = WsManager.getInstance().sendSms(phoneNumber, message);
		break;
		case version5:
			managerResult = CmsManager.getInstance().sendSms(phoneNumber, message);
		break;
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().sendSms(phoneNumber, message);
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().sendSms(phoneNumber, message);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().sendSms(phoneNumber, message);
		break;
		
		default:
			
		break;
		}
		
		BSmsResultWrapper result = null;
		try{
			result= (BSmsResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "sendSms error " + ex);
		}
		return result;
		
	}
	
	/**
	 * Only version4, version5 and version6 forward the request. Every other version returns null.
	 */
	public static BTriggerCallbackResultWrapper triggerCallback(String destNum){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
			managerResult = WsManager.getInstance().triggerCallback(destNum);
		break;
		case version5:
			managerResult = CmsManager.getInstance().triggerCallback(destNum);
			
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().triggerCallback(destNum);
		break;
		
		default:
			
		break;
		}
		BTriggerCallbackResultWrapper result = null;
		try{
			result= (BTriggerCallbackResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "triggerCallback error " + ex);
		}
		return result;
		
		
	}
	
	
	/**
	 * Unlike the other methods, the default branch returns null straight away and skips the cast
	 * block. That path is taken for version8, the one version without a case here.
	 */
	public static BApplicationUsersQueryResultWrapper queryApplicationUsers(String locale, List<BNativeAddressBookEntry> entry, boolean queryMSS){
		
		Object managerResult = null;
		
		switch (cmsVersion){
		case version4:
			managerResult = WsManager.getInstance().queryApplicationUsers(locale, entry, queryMSS);
		break;
		case version5:
			managerResult = CmsManager.getInstance().queryApplicationUsers(locale, entry, queryMSS);
			
		break;
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().queryApplicationUsers(locale, entry, queryMSS);
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().queryApplicationUsers(locale, entry, queryMSS);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().queryApplicationUsers(locale, entry, queryMSS);
		break;
		
		default:
			// Early return: the try/catch below is never reached on this path.
			return null;
		}
		
		BApplicationUsersQueryResultWrapper result = null;
		try{
			result= (BApplicationUsersQueryResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "queryApplicationUsers error " + ex);
		}
		
		
		return result;
		
		
	}
	
	
	/**
	 * Creates a new entry whose concrete class matches the backend. version4 gets the v4 class and
	 * version5 the v5 class. version5JSON, version6 and version7 share the v6 class. version8
	 * falls to default and gets null, so callers must check before filling it.
	 */
	public static BNativeAddressBookEntry getNativeAddressBookEntryObject(){
		
		BNativeAddressBookEntry entry = null;
		
		switch (cmsVersion){
		case version4:
			entry = new com.oblezo.ws.hostlynx.services.distribution.client.v4.NativeAddressBookEntry();
		break;
		case version5:
			entry = new com.oblezo.ws.hostlynx.services.distribution.client.v5.NativeAddressBookEntry();
			
		break;
		case version5JSON:
			entry = new com.oblezo.ws.hostlynx.services.distribution.client.v6.NativeAddressBookEntry();
		break;
		case version6:
			entry = new com.oblezo.ws.hostlynx.services.distribution.client.v6.NativeAddressBookEntry();
		break;
		case version7:
			entry = new com.oblezo.ws.hostlynx.services.distribution.client.v6.NativeAddressBookEntry();
		break;
		
		default:
			
		break;
		}
		return entry;
	}
	
	/**
	 * Covers all six versions. It differs from the other wrappers on a failed cast: it builds a
	 * BCmsError with "?" and null instead of returning null. A null returned by the manager itself
	 * still comes back as null.
	 */
	public static BCmsError getLastErrorFromCMS(){
		
		Object managerResult = null;
		
		switch (cmsVersion){
		case version4:
			managerResult = WsManager.getInstance().getLastErrorFromCMS();
		break;
		case version5:
			managerResult = CmsManager.getInstance().getLastErrorFromCMS();
			
		break;
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().getLastErrorFromCMS();
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().getLastErrorFromCMS();
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().getLastErrorFromCMS();
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().getLastErrorFromCMS();
		break;
		
		default:
			
		break;
		}
		
		BCmsError error =null;
		try{
			error = (BCmsError)managerResult;
		}
		catch(Exception ex){
			Log.e(TAG, "getLastErrorFromCMS error " +ex);
			// Fallback object so that a type mismatch still yields an error value; "?" is the only
			// text it carries.
			error = new BCmsError("?", null);
		}
		return error;
	}
	
	
	/**
	 * Returns the manager's int directly, with no cast. Every version has a case, so the initial 0
	 * would only be returned through the default branch.
	 */
	public static int getLoginMethod(){
		
		int loginMethod = 0;
		
		switch (cmsVersion){
		case version4:
			loginMethod = WsManager.getInstance().getLoginMethod();
		break;
		case version5:
			loginMethod =CmsManager.getInstance().getLoginMethod();
		break;
		case version5JSON:
			loginMethod =CmsManagerV5.getInstance().getLoginMethod();
		break;
		case version6:
			loginMethod =CmsManagerV6.getInstance().getLoginMethod();
		break;
		case version7:
			loginMethod =CmsManagerV7.getInstance().getLoginMethod();
		break;
		case version8:
			loginMethod =CmsManagerV8.getInstance().getLoginMethod();
		break;
		default:
			
		break;
		}
		
		return loginMethod;
	}

	
	/**
	 * Installs a replacement into the singleton the current version uses, so setCMSVersion must
	 * come first. The argument is cast to that version's interface, and a mismatch throws an
	 * uncaught ClassCastException. version5JSON and version7 both expect
	 * CmsRestIntegrationInterfaceV7. For version4 the object goes to WsManager.setInstance without
	 * an explicit cast.
	 */
	public static void setInstance(ManagerInterface cmsInterface){
		
		
		switch (cmsVersion){
		case version4:
			WsManager.setInstance(cmsInterface);
		break;
		case version5:
			CmsManager.setInstance((CmsManagerInterface) cmsInterface);
		break;
		case version5JSON:
			CmsManagerV5.setInstance((CmsRestIntegrationInterfaceV7)cmsInterface);
		break;
		case version6:
			CmsManagerV6.setInstance((CmsManagerInterfaceV6)cmsInterface);
		break;
		case version7:
			CmsManagerV7.setInstance((CmsRestIntegrationInterfaceV7)cmsInterface);
		break;
		case version8:
			CmsManagerV8.setInstance((CmsRestIntegrationInterfaceV8)cmsInterface);
		break;
		default:
			
		break;
		}
		
		
	}
	
	/**
	 * Served by every version. A failed cast is logged as a keepAlive error and yields null.
	 */
	public static BKeepAliveResultWrapper keepAlive(){
		
		Object managerResult = null;
		
		switch (cmsVersion){
		case version4:
			managerResult = WsManager.getInstance().keepAlive();
		break;
		case version5:
			managerResult = CmsManager.getInstance().keepAlive();
			
		break;
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().keepAlive();
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().keepAlive();
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().keepAlive();
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().keepAlive();
		break;
		
		default:
			
		break;
		}
		
		BKeepAliveResultWrapper result = null;
		try{
			result= (BKeepAliveResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "keepAlive error " + ex);
		}
		return result;
		
		
	}
	
	/**
	 * Only version5JSON, version7 and version8 make a call; the others return null. A null result
	 * alone therefore does not show whether a server request was made.
	 */
	public static BLogoutResultWrapper logout(){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().logout();
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().logout();
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().logout();
		break;
		default:
			
		break;
		}
		
		BLogoutResultWrapper result = null;
		try{
			result= (BLogoutResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "logout error " + ex);
		}
		
		return result;
		
	}
	
	
	/**
	 * Same three versions as logout. Any other version returns null without forwarding the token.
	 */
	public static BUpdatePushTokenResultWrapper updatePushToken(String pushToken, String applicationName){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().updatePushToken(pushToken,applicationName);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().updatePushToken(pushToken,applicationName);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().updatePushToken(pushToken,applicationName);
		break;
	
		default:
			
		break;
		}
		
		BUpdatePushTokenResultWrapper result = null;
		try{
			result= (BUpdatePushTokenResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "updatePushToken error " + ex);
		}
		return result;
	}
	
	
	/**
	 * Covers the same versions and takes the same arguments as updatePushToken: a push token and
	 * an application name.
	 */
	public static BStaticRegistrarResultWrapper addUserToStaticRegistrar(String pushToken, String applicationName){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().addUserToStaticRegistrar(pushToken,applicationName);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().addUserToStaticRegistrar(pushToken,applicationName);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().addUserToStaticRegistrar(pushToken,applicationName);
		break;
	
		default:
			
		break;
		}
		
		BStaticRegistrarResultWrapper result = null;
		try{
			result= (BStaticRegistrarResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "addUserToStaticRegistrar error " + ex);
		}
		return result;
	}
	
	/**
	 * Mirror of addUserToStaticRegistrar, with the same version coverage and result type.
	 */
	public static BStaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String pushToken, String applicationName){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().deleteUserFromStaticRegistrar(pushToken,applicationName);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().deleteUserFromStaticRegistrar(pushToken,applicationName);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().deleteUserFromStaticRegistrar(pushToken,applicationName);
		break;
		default:
			
		break;
		}
		
		BStaticRegistrarResultWrapper result = null;
		try{
			result= (BStaticRegistrarResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "deleteUserFromStaticRegistrar error " + ex);
		}
		return result;
	}
	
	/**
	 * Only version6 through version8 forward; version4 and version5 break explicitly, and
	 * version5JSON reaches default. A failed cast logs the same "authenticate error" text as
	 * secondAuthenticate, so the log line alone does not tell the two apart.
	 */
	public static BAuthenticateResultWrapper firstAuthenticate (String userName, String verificationCode, String domain){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
		break;
		case version5:
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().firstAuthenticate(userName,verificationCode,domain);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().firstAuthenticate(userName,verificationCode,domain);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().firstAuthenticate(userName,verificationCode,domain);
		break;
		default:
			
		break;
		}
		
		BAuthenticateResultWrapper result = null;
		try{
			result= (BAuthenticateResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "authenticate error " + ex);
		}
		return result;
	}
	
	
	/**
	 * Same version coverage and result type as firstAuthenticate, but without a verification code
	 * argument.
	 */
	public static BAuthenticateResultWrapper secondAuthenticate (String userName, String domain){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
		break;
		case version5:
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().secondAuthenticate(userName,domain);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().secondAuthenticate(userName,domain);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().secondAuthenticate(userName,domain);
		break;
		default:
			
		break;
		}
		
		BAuthenticateResultWrapper result = null;
		try{
			result= (BAuthenticateResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "authenticate error " + ex);
		}
		return result;
	}
	
	/**
	 * Forwards the four strings unchanged, in the same order, to version6, version7 or version8.
	 * Every other version returns null.
	 */
	public static BActivateResultWrapperV2 activateV2 (String realUserNameVSCustId, String password , String localSignature, String localChallenge){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
		break;
		case version5:
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().activateV2(realUserNameVSCustId,password,localSignature,localChallenge);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().activateV2(realUserNameVSCustId,password,localSignature,localChallenge);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().activateV2(realUserNameVSCustId,password,localSignature,localChallenge);
		break;
		default:
			
		break;
		}
		
		BActivateResultWrapperV2 result = null;
		try{
			result= (BActivateResultWrapperV2) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "activateV2 error " + ex);
		}
		return result;
	}
	
	/**
	 * Only version8 has an activate call. All other versions return null, including version6 and
	 * version7, which do support activateV2.
	 */
	public static BActivateResultWrapperV3 activate (String userName){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
		break;
		case version5:
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().activate(userName);
		break;
		default:
			
		break;
		}
		
		BActivateResultWrapperV3 result = null;
		try{
			result= (BActivateResultWrapperV3) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "activate error " + ex);
		}
		return result;
	}
	
	/**
	 * Takes no arguments. Only version6 through version8 query the manager; the rest return null.
	 */
	public static AvailableDomainsResultWrapperV2 getAvailableDomains (){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
		break;
		case version5:
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().getAvailableDomains();
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().getAvailableDomains();
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().getAvailableDomains();
		break;
		default:
			
		break;
		}
		
		AvailableDomainsResultWrapperV2 result = null;
		try{
			result= (AvailableDomainsResultWrapperV2) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "getAvailableDomains error " + ex);
		}
		return result;
	}
	
	/**
	 * Also forwards the static baseUrl as the first argument, taken from the last init. Served by
	 * version5JSON and version6 through version8; version4 and version5 return null.
	 */
	public static ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode, String encoding,	String format, String viewName){
		
		//Fix for java language code
		if (languageCode != null && languageCode.equalsIgnoreCase("iw")){
			// Java's Locale can report Hebrew with the legacy code "iw". The match ignores case,
			// and null or any other code is passed on unchanged.
			languageCode = "he";
		}
		
		Object managerResult = null;
		
		
	
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version5JSON:
			managerResult = CmsManagerV5.getInstance().getClientLanguageResource(baseUrl, domain, languageCode, encoding,format, viewName);
		break;
		case version6:
			managerResult = CmsManagerV6.getInstance().getClientLanguageResource(baseUrl, domain, languageCode, encoding,format, viewName);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().getClientLanguageResource(baseUrl, domain, languageCode, encoding,format, viewName);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().getClientLanguageResource(baseUrl, domain, languageCode, encoding,format, viewName);
		break;
		default:
			
		break;
		}
		
		ClientLanguageResourceResultWrapper result = null;
		try{
			result= (ClientLanguageResourceResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "ClientLanguageResourceResultWrapper error " + ex);
		}
		return result; 
	}
	
	/**
	 * Only version8 is served; every explicit case before it breaks without a call. baseUrl is
	 * passed ahead of the caller's three arguments.
	 */
	public static NumberManipulationResourceResultWrapper getNumberManipulationResource(String domain, String encoding,	String format){
				
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version5JSON:
			break;
		case version6:
			break;
		case version7:
			break;
		case version8:
			managerResult = CmsManagerV8.getInstance().getNumberManipulationResource( baseUrl,domain,  encoding, format);
		break;
		default:
			
		break;
		}
		
		NumberManipulationResourceResultWrapper result = null;
		try{
			result= (NumberManipulationResourceResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "NumberManipulationResourceResultWrapper error " + ex);
		}
		return result; 
	}
	
	
	/**
	 * Returns ReactivateServiceResultWrapper, the same type as reactivateService, and its
	 * cast-failure log names that type too. Served by version6 through version8.
	 */
	public static ReactivateServiceResultWrapper resetService(String customerId){
				
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version6:
			managerResult = CmsManagerV6.getInstance().resetService(customerId);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().resetService(customerId);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().resetService(customerId);
		break;
		default:
			
		break;
		}
		
		ReactivateServiceResultWrapper result = null;
		try{
			result= (ReactivateServiceResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "ReactivateServiceResultWrapper error " + ex);
		}
		return result; 
	}
	
	
	/**
	 * version6 through version8 forward the customer id. version5JSON reaches default and returns
	 * null.
	 */
	public static ReactivateServiceResultWrapper reactivateService(String customerId){
		
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version6:
			managerResult = CmsManagerV6.getInstance().reactivateService(customerId);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().reactivateService(customerId);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().reactivateService(customerId);
		break;
		default:
			
		break;
		}
			
				
		ReactivateServiceResultWrapper result = null;
		try{
			result= (ReactivateServiceResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "ReactivateServiceResultWrapper error " + ex);
		}
		return result; 
	}
	
	
	
	/**
	 * Same coverage as reactivateService. The result is cast to its own
	 * DeactivateServiceResultWrapper type.
	 */
	public static DeactivateServiceResultWrapper deactivateService(String customerId){
				
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version6:
			managerResult = CmsManagerV6.getInstance().deactivateService(customerId);
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().deactivateService(customerId);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().deactivateService(customerId);
		break;
		default:
			
		break;
		}
		
		DeactivateServiceResultWrapper result = null;
		try{
			result= (DeactivateServiceResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "DeactivateServiceResultWrapper error " + ex);
		}
		return result; 
	}
	
	//uninstallServiceForDevice
	
	
	public static UninstallServiceResultWrapper uninstallServiceForDevice(){
		
		
		// No argument is forwarded. Only version6 through version8 make a call; all other versions
		// leave this null.
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version6:
			managerResult = CmsManagerV6.getInstance().uninstallServiceForDevice();
		break;
		case version7:
			managerResult = CmsManagerV7.getInstance().uninstallServiceForDevice();
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().uninstallServiceForDevice();
		break;
		default:
			
		break;
		}
		
		UninstallServiceResultWrapper result = null;
		try{
			result= (UninstallServiceResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "UninstallServiceResultWrapper error " + ex);
		}
		return result; 
	}
	
	/**
	 * Only version7 and version8 forward. Besides init, this is the only operation here that
	 * passes the Android Context on to a manager.
	 */
	public static CallInfoResultWrapper getCallInfo (Context context, String callNumber, String destinationNumber){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version6:
			break;
		case version7:
			managerResult = CmsManagerV7.getInstance().getCallInfo(context, callNumber, destinationNumber);
		break;
		case version8:
			managerResult = CmsManagerV8.getInstance().getCallInfo(context, callNumber, destinationNumber);
		break;
	
		default:
			
		break;
		}
		
		CallInfoResultWrapper result = null;
		try{
			result= (CallInfoResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "CallInfoResultWrapper error " + ex);
		}
		return result; 
		
	}
	
	/**
	 * Only version8 validates the access token. All other versions return null.
	 */
	public static ValidateUserResultWrapper validateUser (String accessToken){
		
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version8:
			managerResult = CmsManagerV8.getInstance().validateUser(accessToken);
		break;
	
		default:
			
		break;
		}
		
		ValidateUserResultWrapper result = null;
		try{
			result= (ValidateUserResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "validateUser error " + ex);
		}
		return result; 
		
	}
	

	/**
	 * Acts only for version7; version8 has an empty case. The flag is dropped for every other
	 * version and is not stored here, so it is not applied after a later version change.
	 */
	public static void setUseBase64Headers(boolean value){
		
	
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version6:
			break;
		case version7:
			CmsManagerV7.getInstance().setUseBase64Headers(value);
		break;
		case version8:
		break;
	
		default:
			
		break;
		}
		
	}
	
	/**
	 * version8 only. The three values are forwarded in the order given, and every other version
	 * returns null.
	 */
	public static UpdateUserResultWrapper updateUserData(String userEmail, String userPhoneNumber, String loginPhoneNumber) {
		Object managerResult = null;
		
		
		switch (cmsVersion){
		case version4:
			break;
		case version5:
			break;
		case version8:
			managerResult = CmsManagerV8.getInstance().updateUserData(userEmail, userPhoneNumber,loginPhoneNumber );
		break;
	
		default:
			
		break;
		}
		
		UpdateUserResultWrapper result = null;
		try{
			result= (UpdateUserResultWrapper) managerResult;		
		}
		catch (Exception ex){
			Log.e(TAG, "UpdateUserResultWrapper error " + ex);
		}
		return result; 
	}
	
	
	
	
	
}
