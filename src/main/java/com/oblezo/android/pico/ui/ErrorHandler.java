/*
 * Builds the app's alert dialogs for connection, no-internet, app-disabled and app-management
 * errors, along with the app-rating prompt, the 3G warnings, the Wi-Fi disclaimer, the Pelephone
 * tutorial launch and the Peerless error screen. Each public method reads strings and preferences,
 * wires anonymous click listeners, and hands them to GUIUtils or PicoUtils to build the dialog.
 * Listeners capture the caller's Activity or Context and an optional ExecuteFunction callback,
 * which runs after the dialog is cancelled. State shared across calls lives in Prefs, Prefs2 and
 * the static PhApp.show3Gmessage flag rather than in this class.
 */
package com.oblezo.android.pico.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.NetworkSettingsActivity;
import com.oblezo.android.pico.PelephonePopupActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginBrandingType;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.genericlogin.LoginHandler;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginHandler;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy;
import com.oblezo.android.pico.login.ConnectionManager.VoipPolicyResult;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity.EmbeddedType;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Date;

public class ErrorHandler {

	/**
	 * Log tag, used by the error log in the enable-3G dialog.
	 */
	protected static final String TAG = "ErrorHandler";

	/**
	 * Shows a first-login connection error with only a retry action. Retry restarts the token
	 * request only while no domain is stored, and picks the handler from the Activity's type. For
	 * any other Activity, or once a domain exists, retry just closes the dialog.
	 */
	public static void handleFirstLoginConnectionError(final Activity a)
	{
		OnClickListener retry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(Prefs.getDomain() == null)
				{
					if(a instanceof GenericLoginActivity)
					{
						// The progress dialog is shown inside a try, so a failure there still lets
						// the token request below run.
						try{
							((GenericLoginActivity)a).showProgressDialog();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						LoginHandler.getInstance().runGetToken();
					}
					else if(a instanceof GVTLoginActivity)
					{
						try{
							((GVTLoginActivity)a).showProgressDialog();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						GVTLoginHandler.getInstance().runGetToken();
					}
					
				}
			}
		};
		String title = a.getString(R.string.first_login_connection_error_title);
		String message = a.getString(R.string.first_login_connection_error_message);
		// The first listener and label pair is null, so retry is the only action wired.
		GUIUtils.createAlertDialog(a, title, message, null, null, retry, a.getString(R.string.upc_retry), android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Shows a generic connection error. Its help action opens the embedded browser on the
	 * connection-error help page, and the action labelled OK only cancels the dialog.
	 */
	public static void handleConnectionError(final Context context) {
		OnClickListener retry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
		OnClickListener help = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The dialog is null-checked before it is cancelled, and the help page opens
				// either way.
				if(dialog != null)
					dialog.cancel();
				Intent myIntent = new Intent(context, UPCEmbeddedBrowserActivity.class);
				// The help page is chosen through the "Embedded-Type" extra, which carries the
				// enum constant's string form.
				myIntent.putExtra("Embedded-Type", EmbeddedType.HELP_CONNECTION_ERROR.toString());
				context.startActivity(myIntent);
			}
		};
		
		String title = context.getString(R.string.connection_error_title);
		String message = context.getString(R.string.connection_error_message);
		GUIUtils.createAlertDialog(context, title, message, help, context.getString(R.string.upc_login_help), retry, context.getString(R.string.upc_ok), android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Shows the SIP-ALG error dialog. Help only opens its help page, while OK cancels and then
	 * runs executeFunction if one is given. The Dialog is returned so the caller can hold or
	 * dismiss it.
	 */
	public static Dialog handleCallConnectionError(final Context context,final ExecuteFunction executeFunction) {
		OnClickListener retry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(executeFunction != null)
				{
					executeFunction.execute();
				}
			}
		};
		OnClickListener help = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(dialog != null)
					dialog.cancel();
				Intent myIntent = new Intent(context, UPCEmbeddedBrowserActivity.class);
				myIntent.putExtra("Embedded-Type", EmbeddedType.HELP_SIPALG_ERROR.toString());
				context.startActivity(myIntent);
			}
		};
		
		String title = context.getString(R.string.sipalg_connection_error_title);
		String message = context.getString(R.string.sipalg_connection_error_message);
		return GUIUtils.createAlertDialog(context, title, message, help, context.getString(R.string.upc_login_help), retry, context.getString(R.string.ok_button), android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Calling-screen variant of the SIP-ALG dialog: after the help page is started,
	 * executeFunctionHelp also runs. Either callback may be null.
	 */
	public static Dialog handleCallConnectionErrorCallingScreen(final Context context, final ExecuteFunction executeFunction,final ExecuteFunction executeFunctionHelp) {
		OnClickListener retry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(executeFunction != null)
				{
					executeFunction.execute();
				}
			}
		};
		OnClickListener help = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(dialog != null)
					dialog.cancel();
				Intent myIntent = new Intent(context, UPCEmbeddedBrowserActivity.class);
				myIntent.putExtra("Embedded-Type", EmbeddedType.HELP_SIPALG_ERROR.toString());
				context.startActivity(myIntent);
				if(executeFunctionHelp != null)
				{
					executeFunctionHelp.execute();
				}
			}
		};
		
		String title = context.getString(R.string.sipalg_connection_error_title);
		String message = context.getString(R.string.sipalg_connection_error_message);
		return GUIUtils.createAlertDialog(context, title, message, help, context.getString(R.string.upc_login_help), retry, context.getString(R.string.ok_button), android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Overload with no retry callback, so OK only closes the dialog.
	 */
	public static boolean handleNoInternetError(final Activity a) {
		return handleNoInternetError(a,null);
	}

	/**
	 * Picks the title, message and whether a settings action exists from ConnectionManager's
	 * policy state, then shows the dialog and returns true. For the three compatible states no
	 * dialog is shown and false is returned. Example: on UPCLoginActivity in
	 * THIRD_GENARATION_CONN_WITH_WIFI_LCP, the settings action is dropped and the login Wi-Fi
	 * texts are used. On other screens the Wi-Fi user-settings texts are shown and the settings
	 * action is kept.
	 */
	public static boolean handleNoInternetError(final Activity a, final ExecuteFunction executeFunction) {
		boolean handled = false;
		OnClickListener retry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if(executeFunction != null)
				{
					executeFunction.execute();
				}
			}
		};
		OnClickListener settings = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Activity currentActivity = a;
				// A string-resource flag picks the target: the network settings screen when it is
				// enabled, otherwise the Settings tab of the start screen.
				if (PicoUtils.getStringBoolean(R.string.enable_settings_option_network_settings)){
					a.startActivity(new Intent(a, NetworkSettingsActivity.class));
				} else {
					PicoStartTab.startTabWithBundle(TabItem.SETTINGS,null);
				}
			}
		};

		boolean isLogineSCreen = a instanceof UPCLoginActivity; //some titles differ if we are on the login screen
		
		String title = null;
		String message = null;
		String settingsTitle = a.getString(R.string.settings_button);
		switch (ConnectionManager.getConnectionPolicyState()) {
			case NO_INTERNET:
				// The settings listener and its label are nulled together, so no settings action
				// is wired.
				settings = null;
				settingsTitle = null;
				title = a.getString(R.string.no_internet_title_general);
				message = a.getString(R.string.no_internet_message_general);
				break;

			case COMPETIBLE_WITH_CMS:
			case COMPETIBLE_WITH_LCP:
			case WIFI_CONN_WITH_THIRD_GENARATION_CMS:
				// handled is still false here, so the caller learns that nothing was shown.
				return handled;
				
			case THIRD_GENARATION_CONN_WITH_WIFI_CMS: 
				if (isLogineSCreen) {
					settings = null;
					settingsTitle = null;
					title = a.getString(R.string.no_wifi_title_login);
					message = a.getString(R.string.no_wifi_title_message);
				} else {
					settings = null;
					settingsTitle = null;
					title = a.getString(R.string.no_internet_title);
					message = a.getString(R.string.no_internet_message);
				}
				break;
				
			case THIRD_GENARATION_CONN_WITH_WIFI_LCP:
				if (isLogineSCreen) {
					settings = null;
					settingsTitle = null;
					title = a.getString(R.string.no_wifi_title_login);
					message = a.getString(R.string.no_wifi_title_message);
				} else {
					title = a.getString(R.string.no_internet_title_WiFi_User_Settings);
					message = a.getString(R.string.no_internet_message_WiFi_User_Settings);
				}
				break;
				
			case WIFI_CONN_WITH_THIRD_GENARATION_LCP: 
				if (isLogineSCreen) {
					settings = null;
					settingsTitle = null;
					title = a.getString(R.string.no_3g_title_login);
					message = a.getString(R.string.no_3g_message_login);
				} else {
					title = a.getString(R.string.no_internet_title_3G);
					message = a.getString(R.string.no_internet_message_3G);
				}

				break;
			default:
				break;
		}
		// Retry is passed with the OK label, so OK cancels and then runs the optional callback.
		GUIUtils.createAlertDialog(a, title, message, retry, a.getString(R.string.ok_button), settings, settingsTitle, android.R.drawable.ic_dialog_alert);
		
		return true;
	}
	
	/**
	 * Shows the app-disabled notice, with key phrases in its strings filled in by
	 * PicoUtils.replaceKeyPhrasesWithAppInfo. Settings cancels and opens the Settings tab, while
	 * OK only cancels.
	 */
	public static void handleAppDisabled(final Activity a) {
		OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		
		OnClickListener settings = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				PicoStartTab.startTabWithBundle(TabItem.SETTINGS,null);
			}
		};
		
		String title = PicoUtils.replaceKeyPhrasesWithAppInfo(a.getString(R.string.app_disabled_title));
		String message = PicoUtils.replaceKeyPhrasesWithAppInfo(a.getString(R.string.app_disabled_message));
		GUIUtils.createAlertDialog(a, title, message, settings, a.getString(R.string.settings_button), ok, a.getString(R.string.ok_button), android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Builds an app-management error entirely from caller-supplied string resources. btn1Res
	 * labels the help action that opens the embedded page for type, and btn2Res labels an action
	 * that only cancels. type must be non-null by the time help is clicked, because its toString
	 * is called there.
	 */
	public static void handleAppManagementError(final Context context, final int titleRes, final int msgRes, final int btn1Res,final int btn2Res, final EmbeddedType type) {
		OnClickListener retry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
		OnClickListener help = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(dialog != null)
					dialog.cancel();
				Intent myIntent = new Intent(context, UPCEmbeddedBrowserActivity.class);
				myIntent.putExtra("Embedded-Type", type.toString());
				context.startActivity(myIntent);
			}
		};
		
		String title = context.getString(titleRes);
		String message = context.getString(msgRes);
		GUIUtils.createAlertDialog(context, title, message, help, context.getString(btn1Res), retry, context.getString(btn2Res), android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Decides whether the rating prompt is due, using one per-customer long preference. A value of
	 * -1 means never show again, and 0 means not yet initialised. A positive value is the
	 * first-seen time in ms, and a negative value is the negated time at which "not now" was
	 * chosen. Intervals are counted in hours, and -1 disables an interval.
	 */
	public static void checkAppRatingMessage(Context context) {
		long time = Prefs.getShowAppRatingMessage(Prefs.getCustomerId());
		if (time != -1) {
			if (time == 0) { //By default set the current time when the show message prefs was not initialized
				// The first call only records the current time, so the prompt can appear on a
				// later call at the earliest.
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), new Date().getTime() );
			} else {
				int initalInterval = Prefs.getAppRatingInitialMessageInterval(Prefs.getCustomerId());
				int interval = Prefs.getAppRatingSecondaryMessageInterval(Prefs.getCustomerId());
				
				// An initial interval of -1 disables the prompt entirely, including the reminder
				// after "not now".
				if (initalInterval != -1) {
					if(time <0) {
						if(interval != -1) { //a negative setting holds the time "not now" was chosen
							time = time * -1; //convert to positive (back to the date)
						}
						else { // no secondary interval configured, don't popup again
							return;
						}
					}
					else {
						// A positive time is the first-seen time, so the initial interval replaces
						// the secondary one.
						interval = initalInterval;
					}
					
					// The 1000L widens the product to long. For example, 720 hours is
					// 2,592,000,000 ms, which is beyond int range. With time 1,000,000,000 and an
					// interval of 24, the prompt shows once the current time exceeds
					// 1,086,400,000.
					if (time + interval * 60 * 60 * 1000L < new Date().getTime()) {
						showAppRatingMessage(context);
					}
				}
			}
		
		}
	}
	
	/**
	 * Shows at most one of two mobile-data dialogs, and only when the warning is enabled by
	 * resource and PhApp.show3Gmessage is still false. On cellular at home, the not-allowed notice
	 * is shown. Away from home, the offer to enable mobile data appears only when the VoIP policy
	 * is ALLOWED and the stored local connection policy fails ConnectionManager's check.
	 */
	public static void check3GWarningMessage(Context context) {
		if (PicoUtils.getStringBoolean(R.string.enable_3g_warning_message) && !PhApp.show3Gmessage) {
			ConnectivityManager connMgr = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without a connectivity service or an active network, no dialog is shown.
			if (connMgr != null && connMgr.getActiveNetworkInfo() != null) {
				int networkType = NetworkUtils.getNetworkTypeAsInt(connMgr);
				if (networkType == 0) { //Network type is cellular
					if (ConnectionManager.isInHome()) {
						show3gNotAllowedMessage(context);
					} else {
						VoipPolicyResult voipPolicyResult = ConnectionManager.checkVoipPolicy();
						if (voipPolicyResult == VoipPolicyResult.ALLOWED && !ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
							showEnable3GMessage(context);
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Shows a single-button notice. Its button sets PhApp.show3Gmessage, so check3GWarningMessage
	 * stops showing 3G dialogs.
	 */
	private static void show3gNotAllowedMessage(Context context){
		OnClickListener yes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PhApp.show3Gmessage = true;
				dialog.cancel();
			}
		};
		String title = context.getString(R.string.mobile_data_not_allowed_title);
		String message = context.getString(R.string.mobile_data_not_allowed_msg);
		PicoUtils.createAlertDialog(context, title, message, yes, context.getString(R.string.mobile_data_not_allowed_ok), null, "", null, "", android.R.drawable.ic_dialog_info);
	}
	
	/**
	 * Offers to widen the local connection policy, and both buttons set PhApp.show3Gmessage.
	 */
	private static void showEnable3GMessage(Context context){
		//ENABLE
		OnClickListener yes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				PhApp.show3Gmessage = true;
				LocalConnectionPolicy localConnPolicy = Prefs.getLocalConnectionPolicy();
				switch (localConnPolicy) {
				case AUTOMATIC:
					Log.e(TAG, "Local conn policy is atuomatic, but show 3G warning message is set, this should not happen, please check configuration!");
					break;

				case WIFI_ONLY:
					// After WIFI_ONLY is switched to BOTH_NETWORKS, an offline login marks the app
					// closed and restarts the whole application. Any other login method logs in
					// again instead.
					Prefs.setLocalConnectionPolicy(LocalConnectionPolicy.BOTH_NETWORKS);
					if (LoginManager.loginMethod == LoginMethod.OFFLINE_LOGIN){
						Prefs.setAppOpen(false);
						PicoUtils.restartApplication();
					} else {
						MVPhoneCommands.login();
					}
					break;

				// Other policies leave the settings unchanged, and the dialog is only dismissed.
				default:
					break;
				}
			}
		};
		OnClickListener no = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				PhApp.show3Gmessage = true;
				dialog.cancel();
			}
		};
		String title = context.getString(R.string.enable_mobile_data_title);
		String message = context.getString(R.string.enable_mobile_data_msg);
		PicoUtils.createAlertDialog(context, title, message, no, context.getString(R.string.enable_mobile_data_cancel), yes, context.getString(R.string.enable_mobile_data_enable), null, "", android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Each choice rewrites the per-customer rating preference that checkAppRatingMessage reads.
	 * Rate and no store -1, so the prompt never returns. Not now stores the negated current time,
	 * so the secondary interval is counted from that moment.
	 */
	private static void showAppRatingMessage(final Context context){
		OnClickListener rateApp = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1 );
				dialog.cancel();
				// Opens the store URL from PicoUtils with a generic ACTION_VIEW intent.
				String url = PicoUtils.getAppMarketURL();
				Intent intent = new Intent(Intent.ACTION_VIEW,	Uri.parse(url));
				context.startActivity(intent);
			}
		};
		OnClickListener notNow = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1 * (new Date().getTime()) );
				dialog.cancel();
			}
		};
		OnClickListener no = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1);
				dialog.cancel();
			}
		};
		String title = context.getString(R.string.app_rating_popup_title);
		String message = context.getString(R.string.app_rating_popup_msg);
		PicoUtils.createAlertDialog(context, title, message, rateApp, context.getString(R.string.app_rating_popup_yes), notNow, context.getString(R.string.app_rating_popup_not_now), no, context.getString(R.string.app_rating_popup_no), android.R.drawable.ic_dialog_info);
	}
	
	/**
	 * Shows the Wi-Fi disclaimer while the resource flag is on and this customer has not approved
	 * it. Approval is stored only when its button is pressed.
	 */
	public static void showWifiDisclaimerMessage(final Context context){
		if (PicoUtils.getStringBoolean(R.string.enable_wifi_disclaimer_message) &&
				 		(!Prefs.isWifiDisclaimerMessageApproved(Prefs.getCustomerId()))) {
			OnClickListener ok = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Prefs.setWifiDisclaimerMessageApproved(Prefs.getCustomerId(), true );
					dialog.cancel();
				}
			};
			
			
			String title = context.getString(R.string.wifi_warning_title);
			String message = context.getString(R.string.wifi_warning_msg);
			GUIUtils.createAlertDialog(context, title, message, ok, context.getString(R.string.wifi_warning_btn), null, null,android.R.drawable.ic_dialog_alert);
		}
	}
	
	/**
	 * Starts the Pelephone tutorial popup once per app versionName, and only when both the static
	 * showInPopup flag and the resource flag are set.
	 */
	public static void showPelephoneInMessage(final Context context){
		if ((PelephoneLoginActivity.showInPopup) &&
			PicoUtils.getStringBoolean(R.string.show_in_tutorial)){
			String prefsVersion = Prefs2.getString(PF.SHOW_IN_TUTORIAL_FOR_VERSION);

			String currVersion = null;
			// If the package info cannot be read, the exception is swallowed and currVersion stays
			// null, which ends the check below.
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				currVersion = pinfo.versionName;
			} catch (NameNotFoundException e) {
			}

			if (null == currVersion) {
				Log.d(TAG, "Could not get version for tutorial check");
				return;
			}

			// A null or older stored value fails the match. The new version is saved before the
			// activity starts, so the popup does not start again for this version.
			if (!currVersion.equals(prefsVersion)) {
				Prefs2.setString(PF.SHOW_IN_TUTORIAL_FOR_VERSION, currVersion);
				Intent intent = new Intent(context, PelephonePopupActivity.class);
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * For Peerless branding only, reopens the Peerless login screen with the last stored error
	 * code, where -1 means no error is stored. The activity is started from AndroidAdapter's
	 * context with FLAG_ACTIVITY_NEW_TASK, which Android requires when that context is not an
	 * Activity.
	 */
	public static void handlePeerlessLoginError(Context context){
		if (LoginClassification.getLoginBrandingType() == LoginBrandingType.PEERLESS){
			int error = Prefs2.getInt(PF.PEERLESS_LAST_ERROR_CODE);
			if(error != -1){
				Intent i = new Intent(AndroidAdapter.getContext(), PeerlessLoginActivity.class);
				i.putExtra("ERROR", error);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AndroidAdapter.getContext().startActivity(i);
			}
		}
	}
	
	
	/**
	 * Callback that the retry or help listeners run after their dialog is cancelled.
	 */
	public interface  ExecuteFunction {
		void execute();
	}
}
