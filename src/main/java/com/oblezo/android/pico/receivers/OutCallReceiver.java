/*
 * Decides what happens to each outgoing phone call. It lets the call go out natively, cancels it,
 * hands it to a remote client, asks the user to pick VoIP or GSM, or starts DialerService.
 * initCallInterception first works out a settings value from CMS attributes, string resources and
 * stored preferences. Then start or stop enables or disables this receiver and related activities
 * in the package manager and sets the static enabled flag. onReceive reads that flag, the network
 * type and SSID, and the call policy before any call is touched. Below API 26, two broadcasts
 * cooperate, sharing the static fullNumberWithHash and the next-call-to-GSM preference.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.CallInterceptionActivity;
import com.oblezo.android.pico.CallVideoInterceptionActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

/**
 * Intercepts outgoing calls in Android.
 *
 */
public class OutCallReceiver extends BroadcastReceiver 
{	
	/**
	 * Extra key for a boolean that marks a call intent as remote.
	 */
	public static final String REMOTE_CALL = "remote.call";
	
	private static final String TAG = "CatchCall";
	private static final String NATIVE_BROADCAST = "android.intent.action.NEW_OUTGOING_CALL";
	private static final String MV_BROADCAST = "com.android.intent.outgoingcall";
	/**
	 * Set only by start and stop and read by checkIfCallInterceptionIsEnabled; being static, it
	 * starts out false in a new process until initCallInterception runs.
	 */
	private static boolean enabled = false;
	/**
	 * Static because Android creates a new receiver object for each broadcast, so the number saved
	 * on NATIVE_BROADCAST must outlive that object to reach the later MV_BROADCAST handling.
	 */
	private static String fullNumberWithHash;
	
	
	@Override
    public void onReceive(Context context, Intent initialIntent) 
	{
    	String phonenumber = initialIntent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    	Log.d(TAG, "phonenumber = " + phonenumber);
    	// Emergency numbers are skipped only when a call policy exists; returning without touching
    	// the result data lets the native call proceed.
    	if (checkIfCallInterceptionIsEnabled(context) &&
				(LoginManager.callPolicy == null || !LoginManager.callPolicy.isEmergencyNumber(phonenumber))) 
    	{
    		String action = initialIntent.getAction();
    		Log.d (TAG, "---> onReceive action: " + action);
    		boolean ignoreCurrentCall = Prefs.getSPNextCallToGsm();
    		Log.d(TAG, "ignore current call:  " + ignoreCurrentCall);
            // From API 26 the action is not checked and the number comes straight from the intent
            // extra.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)    
            {
                checkCallInterceptionOption(this, context, initialIntent, phonenumber);
            }
            else
            {
                //new outgoing call broadcast intent
                if(action.equals(NATIVE_BROADCAST)) 
                {
                    // Saved before the ignore check so a later MV_BROADCAST sees this number even
                    // when this call is let through.
                    fullNumberWithHash = phonenumber;
                    // The flag is true only for the call re-placed by callGSMBroadcast; clearing
                    // it lets just that one call pass natively, and returning leaves its result
                    // data untouched.
                    if (ignoreCurrentCall)
                    {
                        Prefs.setSPNextCallToGsm(false);
                        return;
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                    {
                        callGSMBroadcast(this, context, initialIntent, phonenumber);
                    }
                }
                if (action.equals(MV_BROADCAST))
                {
                    Log.d(TAG, "fullNumberWithHash:  " + fullNumberWithHash);
                    checkCallInterceptionOption(this, context, initialIntent, fullNumberWithHash);
                }
            }
    	  }
    }
    
    // Cancels the current broadcast and places the call again, marking the next call to go through GSM
    private static void callGSMBroadcast(BroadcastReceiver broacastReceiver
    		, Context context, Intent initialIntent, String phoneNumber)
    {
		Log.d(TAG, "callGSMBroadcast: android.intent.action.CALL");
    	// Uri.encode escapes characters that would break the tel URI, e.g. "*123#" becomes
    	// "tel:*123%23".
    	String url = "tel:" + Uri.encode(phoneNumber);
		// Set before the new call starts so its NEW_OUTGOING_CALL broadcast is recognised in
		// onReceive and passed through.
		Prefs.setSPNextCallToGsm(true);
    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// A null result cancels the call the system was about to place, so only the re-placed call
    	// goes out.
    	broacastReceiver.setResultData(null);
		context.startActivity(intent);
    }

	private static void checkCallInterceptionOption(BroadcastReceiver broadcastReceiver
    		, Context context, Intent initialIntent, String phonenumber)
    {
		Log.d(TAG, "checkCallInterceptionOption");
		// If we are closed by the user we won't allow a outgoing call catch
		if (Prefs.isAppOpen() || LoginManager.getClrw() != null)
		{	
			// Returning here leaves the result data as is, so the call goes out natively while
			// there is no registration.
			if (!MVPhoneCommands.isRegistered())
	   		{
	 			Log.d(TAG, "outgoing call: " + phonenumber + " (NO PROXY REGISTRATION)");
	 			return; // the call is not caught until registration is OK
			}
			
			initialIntent.getBooleanExtra(REMOTE_CALL, false);
			
			// With a remote SIP account server the call is passed to the remote client
			String remoteSipAccountServer = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);
			// A configured remote SIP server takes priority over all other checks; this branch
			// does not clear the result data.
			if (remoteSipAccountServer != null && !remoteSipAccountServer.equals("")) 
			{	
				RemoteClientManager.sendCallingRemoteSipMessageAction(phonenumber);
			}
			else if (MVPhoneCommands.isActiveCall())
			{
				// A second call during an active one is cancelled and nothing else is placed.
				broadcastReceiver.setResultData(null);
				Log.d(TAG, "outgoing call: " + phonenumber + " (DURING A CALL)");
			}
			else if (phonenumber == null || phonenumber.length() < 2)
			{
				broadcastReceiver.setResultData(null); 
				Log.d(TAG, "outgoing call: " + phonenumber + " (NO PHONE NUMBER)");			}
			else 
			{
				Log.d(TAG, "outgoing call: " + phonenumber + " (CATCH!)");
				// A string resource decides whether the user is asked or the call goes straight to
				// the dialer service.
				if (PicoUtils.getStringBoolean(R.string.ask_user_to_choose_voip_or_gsm))
				{
					// We let the user choose between VoIP or GSM 
					
					broadcastReceiver.setResultData(null); 
					
					Intent popupIntent = new Intent(context, PopUpActivity.class);
					popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					popupIntent.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_ASK_GSM_OR_VOIP);
					popupIntent.putExtra("phone_number", phonenumber);
					context.startActivity(popupIntent);
				} 
				else 
				{
					// Stored in a shared static field before the service starts, since the service
					// intent carries no number.
					PhApp.natvieCallPhoneNumber = phonenumber;
					// A failure to set the result is only logged; the dialer service still starts.
					try {
						broadcastReceiver.setResultData(null); // send null if you want to abort the call.
					} catch (Exception e) {
						Log.e(TAG, "error returning value for the bradcast");
					}
					
			    	// The static lock is taken before startService so the device stays awake until
			    	// the service can run.
			    	WakefulIntentService.acquireStaticLock(context);
			    	context.startService(new Intent(context, DialerService.class));
				}
			}
		}
		else
		{
 			Log.d(TAG, "outgoing call: outgoing call is disabled");
	    	// We need to close the outgoing phone call
			broadcastReceiver.setResultData(null);
			// The popup is shown only when AndroidAdapter holds a context; the call is cancelled
			// either way.
			if (AndroidAdapter.getContext() != null)
			{
				Intent popupIntent = new Intent(context, PopUpActivity.class);
				popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				popupIntent.putExtra("popup_option", PopUpActivity.PopupType.DIALOG_APP_CLOSED);
				context.startActivity(popupIntent);
			}
		}
    }
    
    //Check network params for enabling/disabling catching and using of native GSM calls 
	private static boolean checkIfCallInterceptionIsEnabled(Context context)
	{
		// Returns true only when start has set the flag and the network check passes.
		if (!enabled) 
    	{
    	  Log.d(TAG, "call interception is failed on CMS and local flags");
    	}
		else if (!checkNetworkParams(context))
		{
           Log.d(TAG, "call interception is failed on checkNetworkParams");
		}
		else
		{
			return true;
		}
		
		return false;
	}    
    
   private static boolean checkNetworkParams(Context context)
   {
	   
	   String networkTypeStr =  context.getString (R.string.enabled_network_for_catching_native_calls);
	   // The value 2 means any network type; other values must equal
	   // NetworkUtils.getNetworkTypeAsInt.
	   int NETWORK_TYPE_ENABLED = Integer.parseInt(networkTypeStr); // TODO: check in case that there is nothing there (NaN)
	   
	   ConnectivityManager connManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	   // A connection is required even when all types are allowed.
	   if (NetworkUtils.isNetworkConnected(connManager)
			   && (NetworkUtils.getNetworkTypeAsInt(connManager) == NETWORK_TYPE_ENABLED || NETWORK_TYPE_ENABLED==2 /*all types*/))
       {
           // The SSID must also start with the configured prefix, compared case-insensitively,
           // e.g. prefix "Corp" matches "corp-guest".
           String ssid = NetworkUtils.getWifiSsid(context);
           String networkSSIDPrefix = context.getString (R.string.enabled_network_ssid_prefix);
           if (ssid.toLowerCase().startsWith(networkSSIDPrefix.toLowerCase())) 
           {
           	return true;
           }
       }
       return false;
   }
   

   /**
    * Synchronized so concurrent start and stop calls apply their component states one at a time;
    * disabling this receiver stops the system from delivering the broadcasts at all, and
    * DONT_KILL_APP keeps the process alive.
    */
   private static synchronized void setCallInterceptionIntentFilter(boolean enableCallInterception)
   {
	   Log.d(TAG, "setCallInterceptionIntentFilter: " + enableCallInterception);
       PackageManager pm = AndroidAdapter.getContext().getPackageManager();
       int newState = enableCallInterception ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
               PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
       pm.setComponentEnabledSetting(new ComponentName(AndroidAdapter.getContext(), OutCallReceiver.class), newState, PackageManager.DONT_KILL_APP);
       pm.setComponentEnabledSetting(new ComponentName(AndroidAdapter.getContext(), CallInterceptionActivity.class), newState, PackageManager.DONT_KILL_APP);
       
       // Only if we have an Remote SIP Account Server then we set the Receiver for 
       // the incoming video calls
       String remoteSipAccountServer = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);
		// Without a remote SIP server the video activity's component state is left as it was.
		if (remoteSipAccountServer != null && !remoteSipAccountServer.equals("")) 
		{
	       pm.setComponentEnabledSetting(new ComponentName(AndroidAdapter.getContext(), CallVideoInterceptionActivity.class), newState, PackageManager.DONT_KILL_APP);
		}
   }

	
	/**
	 * Reads the call interception settings and starts or stops the call interception accordingly.
	 */
	public static void initCallInterception () 
   	{

		// default is from the CMS if exists
		int callInterceptionSettings = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CALL_INTERCEPTION_SETTINGS);

		// -1 means the CMS gave no value; it is then derived locally, e.g. settings UI resource
		// on, CLRW Eci false, CMS CallInterceptionEnabled true gives 3.
		if (callInterceptionSettings == -1)	
		{
			Log.d(TAG, "not initialized");
			// This resource forces 1 and skips the CLRW and CMS lookups.
			if (PicoUtils.getStringBoolean(R.string.use_out_call_receiver))
			{
				Log.d(TAG, "use_out_call_receiver");
				callInterceptionSettings = 1; // enabled, no UI
			}
			else
			{
				boolean callInterceptionEnabled = false;
				// CLRW can only enable; a false or missing value falls back to the CMS boolean.
				if (LoginManager.getClrw() != null && LoginManager.getClrw().getCc() != null)
					callInterceptionEnabled = LoginManager.getClrw().getCc().isEci();
				if (!callInterceptionEnabled) // if CLRW didn't set it up, then CallInterceptionEnabled attribute from the CMS
					callInterceptionEnabled = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CALL_INTERCEPTION_ENABLED);
					
				if (PicoUtils.getStringBoolean(R.string.enable_settings_option_call_interception))
				{	
					if (callInterceptionEnabled)
						callInterceptionSettings = 3; // enabled by default, with UI
					else
						callInterceptionSettings = 2; // disabled by default, with UI
				}
				else
				{
					if (callInterceptionEnabled)
						callInterceptionSettings = 1; // enabled, no UI
					else 
						callInterceptionSettings = 0; // disabled, no UI
				}
			}
		}

		// The secure client resource overrides every earlier value, including one given by the
		// CMS.
		if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client))
		{
			Log.d(TAG, "use_secure_poc_client");
			callInterceptionSettings = 0;
		}

		Log.d(TAG, "callInterceptionSettings: " + callInterceptionSettings);

		
        // Values 0 and 1 hide the settings option; 2 and 3 show it and let a stored user choice
        // win.
        switch (callInterceptionSettings)
        {
        	case -1:
        	{
    			Log.d(TAG, "not initialized");
        		stop();
        		return;
        	}
        	case 0:
        	{
    			Log.d(TAG, "disable no UI");
    			Prefs.setCallInterceptionEnabledChange(false); // disable UI
        		stop();
        		return;
        	}
        	case 1:
        	{
    			Log.d(TAG, "default enable no UI");
    			Prefs.setCallInterceptionEnabledChange(false); // disable UI
        		start();
        		return;
        	}
        	case 2:
        	{
    			Log.d(TAG, "default disable with UI");
    			Prefs.setCallInterceptionEnabledChange(true); // enable UI

    			// Once the user has touched the setting, only ENABLED_BY_USER starts interception
    			// and any other stored state stops it.
    			if (Prefs2.getBoolean(Prefs2.PF.CALL_INTERCEPTION_USER_DIRTY)) // if the user changed anithing on the UI
    			{
        			if (Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER)
        			{
        	    		Log.d(TAG, "callInterception ENABLED_BY_USER");
        	    		start();
        			}
        			else
        			{
        	    		Log.d(TAG, "callInterception DISABLED_BY_USER");
        	    		stop();
        			}
    			}
    			else
    			{
    				// With no user change, the server default is recorded as DISABLED_BY_SERVER so
    				// the UI shows it.
    				Prefs.setCallInterceptionEnabled(PrefsEnum.CallInterceptionState.DISABLED_BY_SERVER);
    				stop();
    			}
        		return;
        	}
        	case 3:
        	{
    			Log.d(TAG, "default enable with UI");
    			Prefs.setCallInterceptionEnabledChange(true); // enable UI
    			
    			if (Prefs2.getBoolean(Prefs2.PF.CALL_INTERCEPTION_USER_DIRTY)) // if the user changed anithing on the UI
    			{
    				if (Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER)
    				{
    		    		Log.d(TAG, "callInterception ENABLED_BY_USER");
    		    		start();
    				}
    				else
    				{
    		    		Log.d(TAG, "callInterception DISABLED_BY_USER");
    		    		stop();
    				}
    			}
    			else
    			{
    	    		// With no user change, the enabled default is stored as ENABLED_BY_USER, so
    	    		// later runs start interception as if the user chose it.
    	    		Prefs.setCallInterceptionEnabled(PrefsEnum.CallInterceptionState.ENABLED_BY_USER);
    				start();
    			}
    			return;
    		}
               // Any other value leaves the components and the enabled flag unchanged.
               default:
                   return;
        }
	    
    }
   
	/**
	 * Unless forced by the resource, interception turns on only if the phone is registered at this
	 * moment; otherwise start disables the components just as stop does.
	 */
	private static void start()
	{
		if (!PicoUtils.getStringBoolean(R.string.force_out_call_receiver_intent_filter)) {
			enabled = MVPhoneCommands.isRegistered();
			Log.d(TAG, "callInterception enabled: " + enabled);
			setCallInterceptionIntentFilter(enabled);
		} else {
			Log.d(TAG, "callInterception forced enable");
			setCallInterceptionIntentFilter(true);
			enabled = true;
		}
	}

	/**
	 * Disables the components first, then clears the flag that onReceive checks.
	 */
	public static void stop()
	{
		Log.d(TAG, "callInterception disabled");
		setCallInterceptionIntentFilter(false);
		enabled = false;
	}

	/**
	 * Reports the static flag, not the package manager's component state.
	 */
	public static boolean isEnabled()
	{
		return enabled;
	}


}
