/*
 * Holds the login result (CLRW) and SIP parameters as static state, and turns them into stored
 * preferences, keep-alive timers and an MVPhone account registration. The usual path is
 * performGetToken, which sets up CmsWrapper and fetches a token, then initClrwSettings, which
 * loads the CLRW if none is held, applies its attributes through saveCLRWSettings and
 * handleUPCAttributes, and ends in updateAccount to register and log in. createPushAccount and
 * reset need sipParams to be set first. The in-memory isAppOpen flag is paired with the stored
 * Prefs app-open flag to record and recover how the app last stopped.
 */
package com.oblezo.android.pico.login;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.cmms.CmmsKeepAlive;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.cms.CmsKeepAlive;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.CallPolicy;
import com.oblezo.android.pico.policy.ConnPolicy;
import com.oblezo.android.pico.policy.RegCallPolicy;
import com.oblezo.android.pico.policy.WhiteList;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.miniphone.Account;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The LoginManager class is responsible for the CMS interface.
 * The class saves the CLRW and later reads the configuration from the CMS obtained during login. 
 *
 */
public class LoginManager {
	/**
	 * Shared log tag used by every log call here except a few that use their own tag.
	 */
	static final String TAG = "LoginActivity";
	/**
	 * Login result shared across the app; null until set by setClrw or reset, or loaded from the
	 * offline copy by the methods that check for null.
	 */
	public static BCombinedLoginResultWrapper clrw = null;
	/**
	 * Rebuilt from the CLRW each time updateAccount reaches the codec step; kept unchanged if
	 * building it throws.
	 */
	public static CallPolicy callPolicy;
	public static WhiteList whiteList;
	/**
	 * Token from the last performGetToken; reset to null in push mode or when the CMS returns
	 * none.
	 */
	private static BTokenResultWrapper trw = null;
	/**
	 * SIP account data built from the CLRW; createPushAccount and reset read it without a null
	 * check.
	 */
	private static SipParams sipParams;
	/**
	 * In-memory half of the app state; combined with Prefs.isAppOpen so getAppState can tell a
	 * normal close from a crash or logout.
	 */
	private static boolean isAppOpen = false;
    
	/**
	 * When set to UPC_LOGIN, performGetToken skips the CMS token step.
	 */
	public static LoginClassification.LoginMethod loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;

    public static void setConnPolicy(ConnPolicy connPolicy){
    }

	/**
	 * get the new CMS token
	 * @return the normal status of the get new CMS token.
	 */
	public static boolean performGetToken ()
	{
		// Stays true when the CMS step is skipped; set to false in push mode or when no token is
		// returned.
		boolean tokenNeeded = true;

		// The CMS path runs only when CMMS is disabled and the login is not a UPC login; otherwise
		// the method returns true without touching trw.
		if( !PicoUtils.getStringBoolean(R.string.cmms_enable) &&  loginMethod != LoginClassification.LoginMethod.UPC_LOGIN )
		{
			// using CMS
			initCmsWrapper();

			Log.d(TAG, "push mode state " + Prefs.getPushMode() );
			if( Prefs.getPushMode() )
			{
				// Push mode clears any earlier token so a stale one is not kept alongside the push
				// flow.
				trw = null;
				Log.d(TAG, "push mode don't need cms token" );
				tokenNeeded = false;
			}
			else
			{
    			trw = CmsWrapper.getToken();
                    	
    			if (null != trw)
    			{
    				Log.d(TAG, "Got the token from the CMS" );
                        	
    			}
    			else{
    				Log.e(TAG, "Couldn't get the CMS token!" );
    				tokenNeeded = false;
    			}
			}
		}
		return	tokenNeeded;
	}
	
	/**
	 * Initialize the CMS Wrapper parameters.
	 */
	public static void initCmsWrapper()
	{
		// logging into the CMS
		String distributionServiceBaseUrl = 
			        AndroidAdapter.getContext().getString(R.string.cms);
			Log.d(TAG, "Distribution Service Base URL:" + distributionServiceBaseUrl );
			
			// check the token service url
			String tokenServiceBaseUrl = 
		        AndroidAdapter.getContext().getString(R.string.token_service);
			// Falls back to the distribution base URL so token requests go to the same server when
			// no separate token service is configured.
			if(null == tokenServiceBaseUrl ){
				tokenServiceBaseUrl = distributionServiceBaseUrl;
			}
			Log.d(TAG, "Token Service Base URL:" + tokenServiceBaseUrl );
			
			Context context = 
				AndroidAdapter.getContext().getApplicationContext();
			
			String branchName =  context.getString(R.string.branch_name);
			
			// Integer.parseInt throws NumberFormatException if the cms_version resource is not a
			// number, which stops initialization before CmsWrapper.init runs.
			int cmsVersionInt = Integer.parseInt(
										context.getString(R.string.cms_version)
									);
			
			CmsWrapper.CMSVersion cmsVersion = CmsWrapper.CMSVersion.version4; // default,
			// Maps the configured number to a protocol version, e.g. 7 selects version7 and 9
			// selects version5JSON; any value outside 4 to 9 keeps the version4 default.
			switch( cmsVersionInt )
			{
				case 4: cmsVersion = CmsWrapper.CMSVersion.version4;
			    		break;
				case 5: cmsVersion = CmsWrapper.CMSVersion.version5;
						break;
				case 6: cmsVersion = CmsWrapper.CMSVersion.version6;
						break;
				case 7: cmsVersion = CmsWrapper.CMSVersion.version7;
						break;
				case 8: cmsVersion = CmsWrapper.CMSVersion.version8;
			    		break;	
				case 9: cmsVersion = CmsWrapper.CMSVersion.version5JSON;
						break;
			    default:
			   		break;
			}
			
			// Issuer filter entries are copied into a List because CmsWrapper.init takes a List
			// rather than the resource array.
			String[] urls =  AndroidAdapter.getContext().getResources().getStringArray(R.array.ssl_certificate_issuer_filter_list);
			
            List<String> filterList = new ArrayList<String>();
            for (String s : urls) {
                filterList.add(s);
            }

			Log.d(TAG, cmsVersion.toString());
			// The version is set before init so the wrapper is set up for the chosen protocol.
			CmsWrapper.setCMSVersion(cmsVersion);
			boolean useNativeTrust = PicoUtils.getStringBoolean(R.string.use_native_trust_manager);
			
			CmsWrapper.init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, 
					branchName, filterList, useNativeTrust );
			boolean trimHeader = PicoUtils.getStringBoolean(R.string.use_base64_headers);
			CmsWrapper.setUseBase64Headers(trimHeader);
	}
	
	/**
	 * Read the CLRW from local file.
	 * @return the normal status of the read CLRW from local file.
	 */
	public static boolean initClrwSettings() {

		// Returns false only when no CLRW is held and none can be read from the offline copy.
		boolean success = false;
		if (clrw == null) {
			// Only reads the offline copy when no CLRW is held, so a CLRW from setClrw or reset
			// takes precedence.
			OfflineMode offline = new OfflineMode(null);
			clrw = offline.readClrw();
		}
		if (clrw != null) 
		{
			// Reuses an existing SipParams object and refreshes it from the current CLRW.
			if( sipParams == null )
				sipParams = new SipParams();
			
			sipParams.setSipConfiguration(clrw);
			// saveCLRWSettings reads clrw directly, so it must run after the null check above.
			saveCLRWSettings();
			handleUPCAttributes();
			
			//handle push mode
			if( Prefs.getPushMode() )
			{
				Log.d(TAG, "push mode read the clrw from the local file " );
				// Push mode is consumed once: after the CLRW is applied, the flag is cleared and
				// the app is marked initialized.
				Prefs.setPushMode(false);
				
				PhApp.appInit = true;
			}
			// The result of updateAccount is not used; success reflects only that a CLRW was
			// available.
			updateAccount();
			success = true;
		}
		return success;
	}
	

	/*
	 * createPushAccount initializes MVPhone parameter data with the information of the SSW which has to be used for PushNotification mode communication.
	 */
	public static void createPushAccount()
	{
		//Step 1. Read defaults from CLRW
        String sipTransport = sipParams.getSipProxyTransport();
        // Server is chosen in order: CMS push domain, then the push message's host, then the login
        // proxy IP if still null or "0".
        String sipServer = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.PUSH_SIP_DOMAIN);
		// -1 is treated as "not configured", in which case the port from the push message is used.
		int sipPort = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.PUSH_SIP_PORT);
		
        // The C2DM parameters saved when push mode began supply fallbacks for anything the CMS
        // attributes leave unset.
        C2dmCallParams c2dmCallParams = Prefs.getPushModeCallParams();

        //Step 2. Use parameters from C2DM which initiated current "Push- mode"
        if(c2dmCallParams.getSswTransportType() != null)
        	sipTransport = c2dmCallParams.getSswTransportType();
        
        if(sipServer == null) 
        	sipServer = c2dmCallParams.getMvpnsSipHost();
        
		Log.d("BBB", "Sip port = " + sipPort );
        // Integer.valueOf throws NumberFormatException if the stored push port is not numeric,
        // which ends this method before setPushAccount.
        if(sipPort == -1 ) 
        	sipPort = Integer.valueOf(c2dmCallParams.getMvpnsSipPort());
        
        if(sipServer == null || sipServer.equals("0"))
        	sipServer = sipParams.getSipProxyIp();
        
        //Step 3. Initialize MVPhone push parameters
        SipParams pushSipParams = new SipParams(sipParams);
        pushSipParams.setSipProxyIp(sipServer);
        pushSipParams.setSipProxyPort(sipPort);
        pushSipParams.setSipProxyTransport(sipTransport);

        try {
			MVPhoneCommands.setPushAccount(pushSipParams.getSipUserName(), pushSipParams.getSipUserId(), pushSipParams.getSipUserPassword(), pushSipParams.getSipDisplayName(), pushSipParams.getSipProxyDomain(), pushSipParams.getSipProxyTransportObject(), pushSipParams.getSipProxyIp(), pushSipParams.getSipProxyPort());
	        Log.d(TAG, "setPushAccount");
		} catch (SipException e) {
			// Only SipException is caught; the push account stays unset and the caller is not
			// told.
			Log.e(TAG, "createPushAccount error",e);
		}       
	}
    
    private static void saveCLRWSettings() {

		Log.d(TAG, "saveCLRWSettings");
		
		// Call policy is reinitialized first on each CLRW application, before the rest of the CMS
		// attributes are applied.
		RegCallPolicy.getInstance().init();
       
        int initialMsgInterval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.APP_RATING_INITIAL_MESSAGE_INTERVAL);
        int secondaryMsgInterval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.APP_RATING_SECONDARY_MESSAGE_INTERVAL);
        
        // Both rating intervals are stored only when both are configured; if either is -1 neither
        // is written, so earlier values stay.
        if(initialMsgInterval != -1 && secondaryMsgInterval != -1){

            Prefs.setAppRatingInitialMessageInterval(Prefs.getCustomerId(), initialMsgInterval);
            Prefs.setAppRatingSecondaryMessageInterval(Prefs.getCustomerId(), secondaryMsgInterval);
	}
		// Auto-start: ENABLED forces it on, any other non-user value forces it off, and
		// USER_CONTROLLED keeps the user's choice and allows them to change it.
		if(clrw.getCc() != null && clrw.getCc().getAsm() != null){
			if(clrw.getCc().getAsm() != DistributionEnums.AutoStartupMode.USER_CONTROLLED){
				Prefs.setAutoStartupMode(clrw.getCc().getAsm() == DistributionEnums.AutoStartupMode.ENABLED);
			}
			Prefs.setEnableAutoStartupModeChange(clrw.getCc().getAsm() == DistributionEnums.AutoStartupMode.USER_CONTROLLED);
		}
        
        Enums.UserControlled stunSetting = Enums.UserControlled.findValue(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.STUN_SETTING));
        // A fixed CMS value overwrites the user's STUN switch; in user-controlled mode the switch
        // is left as the user set it.
        if( stunSetting != Enums.UserControlled.USER_CONTROLLED ) // STUN is hard Key
        	Prefs2.setBoolean(Prefs2.PF.STUN_ENABLED, stunSetting == Enums.UserControlled.ENABLED);
        Prefs2.setEnum(Prefs2.PEF.STUN_SETTING, stunSetting);
        
        Enums.UserControlledWithDefaults videoSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.VIDEO_SETTING));
        // True once the extended video flag holds a value, whether set by the user or seeded here
        // earlier.
        boolean videoSettingSet = Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN)!= Enums.BooleanExtended.NOT_INITIALIZE;
        
        switch (videoSetting) {
	        
	        // User-controlled modes only seed the default the first time, so a later login never
	        // overwrites the user's choice.
	        case USER_CONTROLLED_DEFAULT_DISABLED:
	        	if(!videoSettingSet)  // the VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN flag was not set before, so set it to the default
	        		Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.FALSE);
	        	Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.USER_CONTROLLED);
	        	
	        	break;
	        case USER_CONTROLLED_DEFAULT_ENABLED:
	        	if(!videoSettingSet)  // the VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN flag was not set before, so set it to the default
	        		Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.TRUE);
	        	Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.USER_CONTROLLED);
	        	
	        	break;
	        	
	        // Fixed modes overwrite the video flag every time, regardless of what the user chose.
	        case DISABLED:
	        	Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.FALSE);
	        	Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.DISABLED);
	        	
	            break;
	            
	        case ENABLED:
	        	Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.TRUE);
	        	Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.ENABLED);
	            break;

	    }
               
        
        Log.d(TAG, "initCallInterception");
        //call interception action on dialer screen
        OutCallReceiver.initCallInterception();
       
        // run the cms keep alive
        Log.d(TAG, "check keep alive");
        
        // The CMS keep-alive runs only when the CLRW enables it, using the CLRW's interval as the
        // period.
        if( clrw.isEka() )
        {
        	Log.d(TAG, "cms keep alive enabled");
        	int period = clrw.getKasi();
        	new CmsKeepAlive(period, CmsKeepAliveManager.keepAliveResult);
        	
            // stopTimer precedes startTimer so each login restarts the keep-alive timer with the
            // new period.
            CmsKeepAlive.getInstance().stopTimer();
            CmsKeepAlive.getInstance().startTimer();
        }
        
        Log.d(TAG, "CmsAttributeWrapper.getInstance().isKeepAliveEnabled(): " +
        		CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CLIENT_KEEP_ALIVE_ENABLED));        
        // The CMMS keep-alive is controlled separately, by CMS attributes rather than CLRW fields.
        if( CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CLIENT_KEEP_ALIVE_ENABLED) )
        {
        	Log.d(TAG, "cmms keep alive enabled");
        	int period = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CLIENT_KEEP_ALIVE_TIMEOUT_MIN);
        	new CmmsKeepAlive(period, CmmsKeepAliveManager.keepAliveResult);
        	
            CmmsKeepAlive.getInstance().stopTimer();
            CmmsKeepAlive.getInstance().startTimer();
        }
        
        Enums.UserControlledWithDefaults  numberManipulationSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING));
        
         // The option is shown to the user only in the two user-controlled modes; both fixed modes
         // hide it.
         switch (numberManipulationSetting) {
         
        	case DISABLED:
        	case ENABLED:
        		Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, false);
           	  	break;
           	  	
        	case USER_CONTROLLED_DEFAULT_DISABLED:
        	case USER_CONTROLLED_DEFAULT_ENABLED:
        		Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, true);
                break;
         }
         
         // Every mode except DISABLED initializes number manipulation, including the hidden
         // ENABLED mode.
         if(numberManipulationSetting != Enums.UserControlledWithDefaults.DISABLED ){
        	 NumberManipulationManager.getInstance().init();
        
	        Boolean init = Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_INIT);
	        // Selected by default only in USER_CONTROLLED_DEFAULT_ENABLED; all other modes seed
	        // false.
	        boolean selected = numberManipulationSetting == Enums.UserControlledWithDefaults.USER_CONTROLLED_DEFAULT_ENABLED;
	        // The default selection is written only while NUMBER_MANIPULATION_INIT is false and a
	        // manipulation object was loaded.
	        if(!init && NumberManipulationManager.numberManipulationObject != null)
	        	Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED,selected);
         }
       
        // A connection policy the user has changed is never replaced by the CMS default.
        if( !Prefs2.getBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG) )// localConnPolicy not already modified by user
        {
	        int newLocalConnPolicy = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CONN_POLICY_DEFAULT_SETTNGS);
	        // -1 means no CMS default, so policy 0 is stored instead.
	        if( newLocalConnPolicy == -1 )
	        	newLocalConnPolicy = 0;
	        Log.d("BBB", "new localConnPolicy = " +  newLocalConnPolicy);
	        Prefs2.setInt(Prefs2.PF.LOCAL_CONNECTION_POLICY, newLocalConnPolicy);
        }
        
        // Home-and-go and home MCC are copied every time, so each CLRW replaces their earlier
        // values.
        boolean homeAndGo = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.HOME_AND_GO_ENABLED);
        Log.d("BBB", "homeAndGo = " +  homeAndGo);
        Prefs2.setBoolean(Prefs2.PF.HOME_AND_GO_ENABLED, homeAndGo);
        
        String homeMcc = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.HOME_COUNTRY_MCC);
        Log.d("BBB", "home country mcc = " +  homeMcc);
        Prefs2.setString(Prefs2.PF.HOME_COUNTRY_MCC, homeMcc);
	}

	/**
	 * Handle UPC Attributes.
	 */
	private static void handleUPCAttributes() {
        int offlineModeCounter =  CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_OFFLINE_MODE_COUNTER_LIMIT);
        // A value of 0 is stored; only -1 (or lower) leaves the current limit in place.
        if (offlineModeCounter > -1){
        	Prefs.setOfflineModeMaxCounter(offlineModeCounter);
        }
	}


	/**
	 * Sign off from MVPhone the client. 
	 * @param forceAuth whether "remember me" is cleared so the user must authenticate again
	 */
	public static void signOffClient(boolean forceAuth)
	{
		// Sign-off order: deactivate the customer, stop push, log out of MVPhone, then clear the
		// app-open flag and restart, so the restarted app sees a signed-off state.
		Prefs.setActivated(Prefs.getCustomerId(), false); // sign off from MVPhone
		// stop C2DM push.
		Prefs.setPushServiceEnabled(false);
        MVPhoneCommands.logout();
        // Without forceAuth the remember-me flag is kept, so the restarted app can sign in again
        // without asking for credentials.
        if (forceAuth == true){
        	Prefs.setRememberMe(false);
        }
        Prefs.setAppOpen(false);
        PicoUtils.restartApplication();
	}
	
	/**
	 * Update the MVPhone client account, and login (registration).
	 * @return the normal status of the user account registration.
	 */
	public static boolean updateAccount() {
    	
		// Applied before registration so the account is created with the configured local-contact
		// domain setting.
		Account.setDomainLocalContact(PicoUtils.getStringBoolean(R.string.setDomainLocalContact));
    	
		if (clrw == null)
		{
			// Passing clrw here is always null inside this branch, matching the null argument used
			// elsewhere.
			OfflineMode offline = new OfflineMode(clrw);
			clrw = offline.readClrw();
		}

		// getSipParams only builds SipParams in stand-alone mode; otherwise sipParams can stay
		// null and registration is skipped.
		if( sipParams == null )
			getSipParams();
		
		try
		{
			// Registration runs only with complete, valid SIP parameters; with none the method
			// goes on to login and codecs anyway.
			if(sipParams != null && sipParams.isSipParamsValid())
			{
				Log.d(TAG, "updateAccount: sipParams.getSipUserName(): " + sipParams.getSipUserName() +
					" sipParams.getSipUserId(): " + sipParams.getSipUserId() + 
					" sipParams.getSipDisplayName(): " + sipParams.getSipDisplayName() + 
					" sipParams.getSipProxyIp(): " + sipParams.getSipProxyIp());
				MVPhoneCommands.updateAccount(sipParams.getSipUserName(), sipParams.getSipUserId(), sipParams.getSipUserPassword(), sipParams.getSipDisplayName(), sipParams.getSipProxyDomain(), sipParams.getSipProxyTransportObject(), sipParams.getSipProxyIp(), sipParams.getSipProxyPort());
			}
		}
		catch(SipException e)
		{
			Log.e(TAG, "update account error",e);
        	// Only a SipException from updateAccount gives false; every later failure is logged
        	// and the method still returns true.
        	return false;
		}

		try
		{
			PhApp.reinitNetwork(AndroidAdapter.getContext().getApplicationContext());
			// Skipped while a push-mode call is in progress, so MVPhone login does not run during
			// that call.
			if (!Prefs.getPushModeCallState())
			{
				// goDown is true only when handover is enabled and a call is active, e.g. handover
				// on but no call gives a plain login.
				boolean goDown = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED) && MVPhoneCommands.isActiveCall();
		        MVPhoneCommands.login(goDown);
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "login error", t);
		}
		// Set codecs
		if (MVPhoneCommands.isAccountSet() || PicoUtils.isStandAlone())
		{
			try
			{
				MVPhoneCommands.setCodecsForCms();
				
				try{
					// getClrw may load the offline copy in stand-alone mode; a failure here keeps
					// the previous callPolicy but does not trigger the codec fallback.
					callPolicy = new CallPolicy(getClrw());
				}catch (Throwable e){
		        	Log.e(TAG, "ConnPolicy: callPolicy error", e);
		        }
				
			}
			catch (Throwable t)
			{
				Log.e(TAG, "setCodecsFinal() failed. Running setCodecs().", t);
		        // Fallback: if CMS codec setup throws, the built-in supported codec list is
		        // applied instead.
		        CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, false);
			}
		}

		
		return true;
	}
	
	/**
	 * Searches the SMS inbox for a UUID, using the configured SMS patterns.
	 * @return the UUID found, or an empty string if none was found.
	 */
	public static String parseSMSMessages(){
		// Stays empty when no pattern matches any message, which is how callers can tell nothing
		// was found.
		String uuid = "";
		String WHERE_CONDITION = "body";
		
		Uri SMS_INBOX = Uri.parse("content://sms/inbox");
		
		String[] smsPatterns = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
		int smsPatternsCount = smsPatterns.length;
		
		// The inbox is queried again for each pattern; break leaves only the message loop, so a
		// match for a later pattern replaces an earlier UUID.
		for(int i = 0; i < smsPatternsCount; i++){
		//get all sms from cursor.
		Cursor cursor = AndroidAdapter.getContext().getContentResolver().query(SMS_INBOX, null,null,null,null);
		// Pattern.compile is outside the try, so an invalid pattern throws out of the method and
		// leaves that cursor open.
		Pattern p = Pattern.compile(smsPatterns[i]);
		if (cursor.moveToFirst()) {
			 String message = "";
		     do {
		    	 try {
		    		 
		    		  int nameColumnIndex = cursor.getColumnIndexOrThrow(WHERE_CONDITION);
		    		  message = cursor.getString(nameColumnIndex).toString();
		    		  Matcher m = p.matcher(message);
		    		  
		    		  if(m.find()) {
		    			  // The UUID follows ": " in the text; e.g. pattern prefix "Your code" and
		    			  // message "Your code: abc123. Thanks" give the substring ": abc123.
		    			  // Thanks", which splits on space or dot into ":", "abc123", "",
		    			  // "Thanks", so element 1 is "abc123".
		    			  int index = message.indexOf(smsPatterns[i].substring(0,smsPatterns[i].indexOf(": ")));
		    		      index += (message.substring(index,message.length())).indexOf(": ");
 		    			  uuid = (message.substring(index,message.length())).split("[ \\.]")[1];
		    			  Log.d(TAG,"Found UUID = " +  uuid + " in SMS message = " + message);
		    		      break;
		    		  }
		    	} catch (IllegalArgumentException e) {
		    	} catch (Exception e) {
		    	}
		     } while (cursor.moveToNext());
		}
		cursor.close();
		}
		if(uuid.equals("")){
			Log.d(TAG,"UUID not found in SMS messages");
		}
		return uuid;
	}
	
	
	public static SipParams getSipParams() {
		// Built from the offline CLRW only in stand-alone mode and only once; otherwise the
		// current value, possibly null, is returned.
		if( PicoUtils.getStringBoolean(R.string.stand_alone_enable) && sipParams == null )
		{
			sipParams = new SipParams();

			OfflineMode offline = new OfflineMode(null);		
			sipParams.setSipConfiguration( offline.readClrw() );
		}
		return sipParams;
	}
	public static void setClrw(BCombinedLoginResultWrapper newclrw) {
		clrw = newclrw;
	}
	/**
	 * Unlike getClrw, loads the offline copy whenever none is held, regardless of stand-alone
	 * mode.
	 */
	public static void setCLRW() {
		if (clrw == null)
		{
			OfflineMode offline = new OfflineMode(null);
			clrw = offline.readClrw();
		}
	}
    
	public static BCombinedLoginResultWrapper getClrw() {
		// Lazily loads the offline CLRW only in stand-alone mode; elsewhere callers must handle a
		// null result.
		if( PicoUtils.getStringBoolean(R.string.stand_alone_enable) && clrw == null )
		{
			OfflineMode offline = new OfflineMode(null);
			clrw = offline.readClrw();
		}
		
		return clrw;
	}

	/**
	 * set the application state.
	 * @param state appLoginState of state.
	 */
	public static void setAppState(AppLoginState state){
		// Each state maps to a pair (in-memory flag, stored flag): ACTIVE (true, true), CLOSED
		// (false, false), CRUSHED (false, true), LOGOUT (true, false), which getAppState reads
		// back.
		switch(state){
			case ACTIVE:
				isAppOpen = true;
				Prefs.setAppOpen(true);
				break;
			case CLOSED:
				isAppOpen = false;
				Prefs.setAppOpen(false);
				break;
			case CRUSHED:
				isAppOpen = false;
				Prefs.setAppOpen(true);
				break;
			case LOGOUT:
				isAppOpen = true;
				Prefs.setAppOpen(false);
				break;
		}
	}
	
	/**
	 * get the application state.
	 * @return the current application state.
	 */
	public static AppLoginState getAppState(){
		// ACTIVE is the fallback, returned when both flags are true.
		AppLoginState state =  AppLoginState.ACTIVE;
		// application was closed from user (logout)
		if ((!Prefs.isAppOpen()) && (!isAppOpen)){
			state =  AppLoginState.CLOSED;
		}
		// application was crushed or closed by the androis os.
		if ((Prefs.isAppOpen()) && (!isAppOpen)){
			state =  AppLoginState.CRUSHED;
		}
		// application is loggedout and MV phone need to know it
		if ((!Prefs.isAppOpen()) && (isAppOpen)){
			state =  AppLoginState.LOGOUT;
		}
		Log.d(TAG, "App state: " + state);
		return state;
	}
	
	/**
	 * Possible states of a MVPhone client.
	 *
	 */
	public enum AppLoginState{
		CLOSED,
		CRUSHED,
		LOGOUT,
		ACTIVE;
	}
	/**
	 * Logs out, clears the accounts and updates the account from the given CLRW. 
	 */
	public static void reset(BCombinedLoginResultWrapper newClrw) {
        // Logs out and clears accounts before applying the new CLRW, so updateAccount registers
        // only the new account; sipParams must already be non-null.
        MVPhoneCommands.logout();
        MVPhoneCommands.clearAccounts();
        clrw = newClrw;
        sipParams.setSipConfiguration(clrw);
        updateAccount();
    }
}
