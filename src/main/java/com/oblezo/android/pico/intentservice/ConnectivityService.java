/*
 * Reacts to each network connectivity change that reaches this wakeful intent service. It hangs up
 * calls unless call handover is enabled, resets phone-engine state and tells UI callbacks about
 * the change. When disconnected, it clears the engine's network settings. When connected, it
 * checks a local or a global connection policy and logs out if the current network is not allowed;
 * otherwise it refreshes the account or restarts an offline-login app. UI dialogs are reached only
 * through a static list of DialogCallback objects that screens register and unregister.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;

public class ConnectivityService extends WakefulIntentService
{
	static final String TAG = "ConnectivityService";
	/**
	 * Shared by all instances and static methods; registerCallback keeps each callback in it at
	 * most once, and both popup methods walk it in registration order.
	 */
	private static ArrayList<DialogCallback> dialogCallbackList = new ArrayList<ConnectivityService.DialogCallback>();

	public ConnectivityService()
	{
		super(ConnectivityService.class.getSimpleName());
	}

	@Override
	public void doWakefulWork(Intent intent)
	{
		ConnectivityManager cm = (ConnectivityManager)AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = NetworkUtils.isNetworkConnected(cm);

		// Calls survive a network change only when the handover attribute is true.
		if(!CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED))
			MVPhoneCommands.hangupAll();

		MVPhoneCommands.isSipAlgNetwork = false;

		Log.d(TAG, "connection changed state: "+connected);
		MVPhoneCommands.loginStateChanged(0, 0);
		WifiManagmentManager.getInstance().startNetworkChangedTimer();
		WifiManagmentManager.getInstance().onDuringCall();
		CallBackHandler.connectivityChange(connected);
		
		if(!connected)
		{
			// Must run before the connection type is overwritten with -1 below, because the popup
			// check reads the previously stored type to tell whether the lost network was the one
			// recorded as 1.
			showWifiLossPopup(cm);

			// -1 marks a lost network
			Prefs.setConnectionType(-1);
			try
			{
				// Any exception is logged and swallowed, so a failure here still leaves the
				// connection type at -1.
				MVPhoneCommands.setNet(null, null, null, null);
				Log.d(TAG,"setNet null");
			}
			catch (Exception e)
			{
				Log.e(TAG,"setNet error: " + e);
			}
		}
		else
		{
			// Always true, so the connected path always runs its policy and login steps.
			boolean netChanged = true;
			if(netChanged)
			{
				LanguageManager.getInstance().updateLanguage();
				// A local policy, when enabled, takes precedence and the global check is not
				// consulted.
				if (ConnectionManager.isLocalConnectionPolicyEnabled())
				{
					boolean connectionStatus = ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy());
					if(!connectionStatus) //close connection
					{
						// The current type is saved even when closing, so a later disconnect can
						// still compare against it.
						Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
						closeConnection();
						return ;
					}
				}
				else //Global Connection Policy
				{
					boolean connectionStatus = checkConnectionPolicy(cm);
					if(!connectionStatus) //close connection
					{
						Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
						closeConnection();
						// Both policies return early after a close, skipping the login steps below.
						return ;
					}
				}

				// An offline-login session is restarted instead of updated, and the app-open flag
				// is cleared first.
				if(LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN)
				{
					Prefs.setAppOpen(false);
					PicoUtils.restartApplication();
				}
				else
				{
					Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
					Log.d(TAG, "updateAccount");
					LoginManager.updateAccount();
					// Missed calls are pulled here only when push is enabled but full missed-call
					// push is not.
					if(PicoUtils.getStringBoolean(R.string.enable_gcm) && !PicoUtils.getStringBoolean(R.string.missed_call_full_push))
					{
						MissedCalls.startSyncMissedCalls(AndroidAdapter.getContext());
					}
					if(PicoUtils.getStringBoolean(R.string.cmms_enable))
					{
						// Contact sync runs on its own thread so the rest of this method does not
						// wait for it.
						new Thread(new Runnable()
						{
							
							@Override
							public void run()
							{
								CMMSAdderessBookRecords.getInstance().CheckSyncedContacts();
								
							}
						}).start();
					}
					Log.d(TAG, "done");
				}
			}
		}

	}

	/**
	 * Check if app should close existing connection according to connection policy.
	 * Return false if existing connection should be closed.
	 */
	public static boolean checkConnectionPolicy(ConnectivityManager cm)
	{
		// Stays false unless a switch case below or the not-connected/no-policy branch sets it.
		boolean result = false;
		Log.d(TAG, "*** checkConnectionPolicy");

		// showWifiLossPopup always returns false, so this call still may request wifi-loss dialogs
		// and the else branch then runs every time.
		if(showWifiLossPopup(cm))
		{
			Log.d(TAG, "*** showWifiLossPopup(cm) "+showWifiLossPopup(cm));
		}
		else
		{
			Log.d(TAG, "*** closeAllConnectivityPopups");
			closeAllConnectivityPopups();
		}
		
		//There is an opened connection. Now check if new connection is allowed.
		if(NetworkUtils.isNetworkConnected(cm) && CmsParamsManager.getConnectionPolicy() != null)
		{
			// valueOf throws IllegalArgumentException if the stored string matches no
			// ConnectionPolicy constant.
			DistributionEnums.ConnectionPolicy connectionPolicy = DistributionEnums.ConnectionPolicy.valueOf(CmsParamsManager.getConnectionPolicy());
			Log.d(TAG, "*** connectionPolicy "+connectionPolicy);
			Log.d(TAG, "*** NetworkUtils.getNetworkTypeAsInt(cm) "+NetworkUtils.getNetworkTypeAsInt(cm));
			switch (NetworkUtils.getNetworkTypeAsInt(cm))
			{
				case ConnectivityManager.TYPE_MOBILE: //3g
				{
					// Example: policy WIFI_ONLY on TYPE_MOBILE leaves result false, and the caller
					// logs out.
					if (connectionPolicy == DistributionEnums.ConnectionPolicy.WIFI_ONLY)
					{
						Log.d(TAG, "*** 3g f");
						break;
					}
					Log.d(TAG, "*** 3g t");
					result = true;
					break;
				}
				case ConnectivityManager.TYPE_WIFI: //wifi
				{
					// Wi-Fi is allowed only under WIFI_ONLY or USER_CONTROLLED; any other policy
					// leaves result false.
					if (connectionPolicy != DistributionEnums.ConnectionPolicy.WIFI_ONLY
							&& connectionPolicy != DistributionEnums.ConnectionPolicy.USER_CONTROLLED)
					{
						Log.d(TAG, "*** w f");
						break;
					}
					Log.d(TAG, "*** w t");
					result = true;
					break;
				}
				// Network types other than mobile and Wi-Fi are always allowed.
				default:
				{
					Log.d(TAG, "*** default true");
					result = true;
					break;
				}
			}
		}
		else
		{
			Log.d(TAG, "*** isNetworkConnected "+NetworkUtils.isNetworkConnected(cm));
			Log.d(TAG, "*** getConnectionPolicy "+ CmsParamsManager.getConnectionPolicy());
			Log.d(TAG, "*** return true ");

			result = true;
		}
		return result;
	}

	/**
	 * Logs out after marking the engine unregistered; the caller returns right after, skipping the
	 * login steps.
	 */
	private void closeConnection()
	{
		//close connection;
		MVPhoneCommands.loginStateChanged(0, 0);
		MVPhoneCommands.setRegisteredState(false);
		MVPhoneCommands.logout();
	}

	/**
	 * Close dialog if opened
	 */
	private static void closeAllConnectivityPopups()
	{
		Log.d(TAG,"Nr of closeDialog dialogs: "+dialogCallbackList.size() );
		// Each registered callback is asked to close, whether or not it has a dialog open.
		for (DialogCallback dialogCallback : dialogCallbackList)
		{
			Log.d(TAG,"closeDialog" );

			dialogCallback.closeDialog();
		}
	}
	
	/**
	 * Handle WIFI loss popup
	 * 
	 * @return  - always false
	 */
	private  static boolean showWifiLossPopup(ConnectivityManager cm)
	{
		Log.d(TAG, "chack for wifi loss");

		// The resource value "0" turns the popup off; any other value enables the check below.
		String enableWifiLossPopup = AndroidAdapter.getContext().getString(R.string.enable_wifi_loss_popup);
		if("0".equals(enableWifiLossPopup))
		{
			Log.d(TAG, "no need to display wifi loss popup");
		}
		else if(cm == null || cm.getActiveNetworkInfo() == null || !NetworkUtils.isNetworkConnected(cm) || cm.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) // if network disconnected
		{
			// Dialogs are requested only when the active network is missing, disconnected or not
			// Wi-Fi and the stored previous type is 1.
			if(Prefs.getConnectionType() == 1 )//if we had wifi connection before wifi lost
			{
				Log.d(TAG,"Nr of createWifiLossDialog dialogs: "+dialogCallbackList.size() );
				for (DialogCallback dialogCallback : dialogCallbackList)
				{
					dialogCallback.createWifiLossDialog();
				}
			}
		}

		return false;
	}

	/**
	 * Implemented by screens that show connectivity dialogs; this class calls only closeDialog and
	 * createWifiLossDialog.
	 */
	public interface DialogCallback
	{
		public void closeDialog();
		public void createWifiLossDialog();
		public void createCallBackModeDialog();
	}
	
	/**
	 * Register callback
	 */
	public static void registerCallback(DialogCallback callback)
	{
		// Removing first prevents duplicates and moves a re-registered callback to the end of the
		// list.
		dialogCallbackList.remove(callback);
		dialogCallbackList.add(callback);
	}
	
	/**
	 * Unregister callback
	 */
	public static void unregisterCallback(DialogCallback callback)
	{
		dialogCallbackList.remove(callback);
	}
	
	
	
	
	/**
	 * These lifecycle overrides only log and defer to the superclass.
	 */
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		super.onLowMemory();
	}
}
