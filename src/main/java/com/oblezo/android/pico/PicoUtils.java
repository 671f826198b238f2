package com.oblezo.android.pico;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.RegCallPolicy;
import com.oblezo.android.pico.policy.WhiteList;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64Utility;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageUpdate;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

/**
 * The Class PicoUtils.
 */
@SuppressLint("NewApi")
public abstract class PicoUtils {
	
	/** The Constant APP_NAME_SIGN. */ 
	public static final String APP_NAME_SIGN = "${APP_NAME}";
	
	/** The Constant CLIENT_URL_SIGN. */ 
	public static final String CLIENT_URL_SIGN = "${CLIENT_URL}";
	
	/** The Constant SIP_NUM_SIGN. */ 
	public static final String SIP_NUM_SIGN = "${SIP_NUM}";
	
	/** The Constant VERSION_SIGN. */ 
	public static final String VERSION_SIGN = "${V}";
	
	/** The Constant VENDOR_SIGN. */ 
	public static final String VENDOR_SIGN = "${VENDOR}";
	
	/** The Constant PROVIDER_SIGN. */ 
	public static final String PROVIDER_SIGN = "${P}";

	/** The Constant TAG. */
	private static final String TAG = "PicoUtils";
	
	/** The Constant CSL_VENDOR_NAME. */
	private static final String CSL_VENDOR_NAME = "CSL";
	
	/** The Constant BEZEQ_VENDOR_NAME. */
	private static final String BEZEQ_VENDOR_NAME = "Bezeq";
	
	/** The Constant BIZPHONE_VENDOR_NAME. */
	private static final String BIZPHONE_VENDOR_NAME = "Bizphone";
	
	/** The Constant IO_BUFFER_SIZE. */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	public static boolean homePressed = true;
	
	/** Indicates this PIco type */
	public static enum PicoType {		
		
		/** The Standard pico type */
		PICO_STANDARD_TYPE,
		/** The CSL pico type */
		PICO_CSL_TYPE, 
		/** The Bezeq pico type */
		PICO_BEZEQ_TYPE
	}
	
	/**
	 * Gets the help about text field. (From the configured html page)
	 *
	 * @param typeToGet the type to get
	 * @return the help about
	 */
	@SuppressWarnings("rawtypes")
	public static Spanned getHelpAbout(String typeToGet) {
		String msg = "";
		Spanned res = null;
		BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
		if (clrw != null) {
			BUiInfoUpdate uiInfoUpdate = clrw.getUiu();
			if (uiInfoUpdate != null) {

				List<ContentPageUpdate> cp = uiInfoUpdate.getCp();

				for (int i = 0; i < cp.size(); i++) {					
					String content;
					String type;
					// Content pages may arrive as raw HashMaps rather than typed objects, so both
					// shapes are read. A map entry must hold a "type" map with a "name", or this
					// throws.
					if (cp.toArray()[i] instanceof HashMap) { // entries may arrive as raw maps
						
						HashMap hm = (HashMap) cp.toArray()[i];
						
						content = (String) hm.get("content");
						
						HashMap hmType = (HashMap) hm.get("type");
						type = (String) hmType.get("name");
					} else {
						ContentPageUpdate cpu = cp.get(i);
						
						content = cpu.getContent();
						DistributionEnums.ContentPageType cpType = cpu.getType();
						type = cpType.name();
					}

					// Content is Base64 of UTF-8 text. If decoding fails, the raw string is kept
					// and still compared.
					try {
						byte[] bytes = Base64Utility.decode(content.getBytes());
						content = new String(bytes, "UTF-8");
					} catch (IOException e) {
						Log.e(TAG, "Oops", e);
					}

					// No break: when several pages share the type, the last one wins.
					if (typeToGet.equals(type)) {
						msg = content;						
					}
				}
				// This skips content equal to the literal text "null". An empty msg, meaning no
				// match, still yields an empty Spanned rather than null.
				if (!msg.equals("null")) {
					AndroidAdapter.getContext();
					res = Html.fromHtml(replaceKeyPhrasesWithAppInfo(msg));
				}
			}
		}
		return res;
	}
	
	
	/**
	 * Sends a new sms
	 * 
	 * @param to - receiving number
	 * @param message - message
	 * @return True if the SMS sent OK otherwise false
	 */
	public static boolean doSendSms(String to, String message) {
		boolean result = false;
		if (to == null || to.equals("")) {
			return result;
		}
		
		try {
			// Standalone builds always send over SIP. Otherwise the login result must have eSMS
			// enabled, and its configured transport chooses between web services and a SIP
			// MESSAGE.
			if (isStandAlone() || 	LoginManager.getClrw() != null && 
									LoginManager.getClrw().getCc() != null && 
									LoginManager.getClrw().getCc().isEsms()) {
				
				DistributionEnums.FeatureTransportTypes sendSmsType;
				
				if (isStandAlone()) {
					sendSmsType = DistributionEnums.FeatureTransportTypes.SIP;
				} else {
					sendSmsType = LoginManager.getClrw().getCc().getSmst();
				}
				if (sendSmsType == DistributionEnums.FeatureTransportTypes.WEBSERVICES) {
					BSmsResultWrapper srw = CmsWrapper.sendSms(message, to);
					if (srw != null) {
						Log.d(TAG,"Sent an SMS OK: with WS API");
						result = true;
					} else {
						Log.e(TAG, "Could not send the SMS!: with WS API");
					} 
					
				} else if (sendSmsType == DistributionEnums.FeatureTransportTypes.SIP) {
					boolean smsState = MVPhoneCommands.sendMessage(to, message.getBytes(), "text/plain");
					if (smsState) {
						Log.d(TAG,"Sent an SMS OK: with SIP Message");
						result = true;
					} else {
						Log.e(TAG, "Could not send the SMS!: with SIP Message");
					}									
				} else {
					Log.e(TAG, "Could not send the SMS!: send sms type is not recognized");
				}
			} else {
				Log.e(TAG, "Could not send the SMS!: send sms type is not recognized");
			}					
		} catch (Exception e) {
			Log.e(TAG, "Error in sendSms API", e);
		}
		return result;
	}
	
	/**
	 * Requests for a call back from the server
	 * 
	 * @param to - number to call
	 * @return True if the callback request succeeded otherwise false
	 */
	public static boolean doCallBackCall(String to) {
		boolean result = false;
		if (to == null || to.equals("")) {
			return result;
		}
		
		try {
			BTriggerCallbackResultWrapper tcrw = CmsWrapper.triggerCallback(to);
			if (tcrw != null) {
				Log.d(TAG,"Sent a callback request OK");
				result = true;							
			} else {
				Log.e(TAG, "Could not send the callback request!");
			}			
		} catch (Exception e) {
			Log.e(TAG, "Error in triggerCallback WS API", e);
		}
		return result;
	}
	
	
	/**
	 * Checks if all account settings visibility flags are one flag specified by its parameter.
	 *
	 * @param visibility the visibility of visibility flag to check
	 * @return true if all account settings visibility are of this type otherwise false
	 */
	public static boolean checkAllSettingsVisibilitiesAre(DistributionUserCOS.FieldVisibilityStatus visibility) {
		// Starts true, so with no SIP params every visibility counts as matching. Only user name,
		// id and password are compared.
		boolean result = true;
		SipParams sipParams = LoginManager.getSipParams();
		if(sipParams != null) {			
			if (sipParams.getSipUserNameVisibility() != visibility) {
				result = false;
			} else if (sipParams.getSipUserIdVisibility() != visibility) {
				result = false;
			} else if (sipParams.getSipUserPasswordVisibility() != visibility) {
				result = false;
			}
		} 	    
		return result;
	}

	/**
	 * Checks visibility settings.
	 *
	 * @param visibility the visibility
	 * @return true, if at least one of the settings is of given type
	 */
	public static boolean checkAtLeastOneVisibilityIs(DistributionUserCOS.FieldVisibilityStatus visibility) {
		// With no SIP params this returns false. The proxy fields are included here, unlike in
		// checkAllSettingsVisibilitiesAre.
		boolean result = false;
		SipParams sipParams = LoginManager.getSipParams();
		if(sipParams != null) {			
			if (sipParams.getSipUserNameVisibility() == visibility) {
				result = true;
			} else if (sipParams.getSipUserIdVisibility() == visibility) {
				result = true;
			} else if (sipParams.getSipUserPasswordVisibility() == visibility) {
				result = true;
			} else if (sipParams.getSipProxyDomainVisibility() == visibility) {
				result = true;
			} else if (sipParams.getSipProxyIpVisibility() == visibility) {				
				result = true;
			} else if (sipParams.getSipProxyTransportVisibility() == visibility) {
				result = true;
			} else if (sipParams.getSipProxyPortVisibility() == visibility) {
				result = true;
			}			
		} 	    
		return result;
	}
	
	/**
	 * Returns the generated Pico type
	 * @return the generated Pico type
	 */
	public static PicoType getPicoTypeByVendorName() {
		String vendor = AndroidAdapter.getContext().getString(R.string.vendor);
		
		if (vendor.equals(CSL_VENDOR_NAME)) {
			return PicoType.PICO_CSL_TYPE;
		} else if (vendor.equals(BEZEQ_VENDOR_NAME) || vendor.equals((BIZPHONE_VENDOR_NAME))) {
			return PicoType.PICO_BEZEQ_TYPE;
		} else {
			return PicoType.PICO_STANDARD_TYPE;
		}
	}
	
	     
    /**
	 * If needed display the text in parameter as a toast, the text will describe sip status error
	 * 
	 * @param sipResponse - The CallEnded message that to display it's status code
	 */
	public static void displayToastWithSipStatusCode(SipResponse sipResponse) {
		// The toast is shown only when the CMS attribute is exactly "true". Unlisted status codes
		// fall back to the generic rejection text.
		boolean showSipToast = "true".equals(CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_ERRORS));
		
		if (showSipToast) {
			if (sipResponse != null) {
				Context context = AndroidAdapter.getContext();
				int reasonId;
				// set reason to text as defined in res/values/strings.xml
				switch (sipResponse.getStatusCode()) {
					case 401:
						reasonId = R.string.call_error_401;
						Log.d(TAG, "UNAUTHORIZED");
						break;
					case 402:
						reasonId = R.string.call_error_402;
						Log.d(TAG, "PAYMENT REQUIRED");
						break;
					case 403:
						reasonId = R.string.call_error_403;
						Log.d(TAG, "FORBIDDEN");
						break;
					case 404:
						reasonId = R.string.call_error_404;
						Log.d(TAG, "Not found");
						break;
					case 407:
						reasonId = R.string.call_error_407;
						Log.d(TAG, "PROXY AUTHENTICATION REQUIRED");
						break;
					case 400:
						reasonId = R.string.call_error_400;
						Log.d(TAG, "BAD REQUEST");
						break;
					case 408:
						reasonId = R.string.call_error_408;
						Log.d(TAG, "REQUEST TIMEOUT");
						break;
					case 480:
						reasonId = R.string.call_error_480;
						Log.d(TAG, "TEMP NOT AVAILABLE");
						break;
					case 486:
						reasonId = R.string.call_error_486;
						Log.d(TAG, "remote side is busy");
	
						break;
					default:
						reasonId = R.string.call_rejected;
						Log.d(TAG,"sip terminate reason :"+ sipResponse.getReasonPhrase());
						break;
				}
				GUIUtils.createToast(context,context.getResources().getString(reasonId));
			}
		}
	}

	/**
	 * Checks if this distribution is a stand alone distribution
	 * @return True if it is a stand alone distribution otherwise false
	 */
	public static boolean isStandAlone() {
		return getStringBoolean(R.string.stand_alone_enable);
	}
	
	/**
	 * Gets sip transport related to a paltel transport type 
	 * @param transportType - a paltel transport type
	 * @return transport - a sip transport
	 */
	public static Transport getTransportType(TransportType transportType) {
		Transport transport;
		switch (transportType) {
		case TCP:
			transport = Transport.TCP;
			break;
		case UDP:
			transport = Transport.UDP;
			break;
		case TLS:
			transport = Transport.TLS;
			break;
		// Any other transport type maps to UDP.
		default:
			transport = Transport.UDP;
			break;
		}
		
		return transport;
	}
	
	/**
	 * Clean phone number while removing unwanted characters
	 * @param phoneNumber - phone number to be cleaned
	 * @return phoneNumber - cleaned phone number
	 */
	public static String cleanPhoneNumber(String phoneNumber) {
		// Only dashes, parentheses and spaces are removed. A null number throws.
		String oldPhrases[] = {"-", ")", "(", " "};
    	for (String oldPhrase:  oldPhrases)  {
    		phoneNumber = phoneNumber.replace(oldPhrase, "");
    	}
    	return phoneNumber;
	}

	/**
	 * Replace key phrases with application data
	 * @param msg - message to modify
	 * @return the modified message
	 */
	public static String replaceKeyPhrasesWithAppInfo(String msg) {
		String newPhrases[] = {  AndroidAdapter.getContext().getString(R.string.vendor),
				 AndroidAdapter.getContext().getString(R.string.app_name),
				 AndroidAdapter.getContext().getString(R.string.client_official_site),	
				 DeviceUtils.getVersionName(AndroidAdapter.getContext()),			 
		};
		
		
		// Static placeholders are replaced first. The provider name comes from the login result
		// and becomes empty when there is no login data.
		String s = msg.replace(VENDOR_SIGN, newPhrases[0]).
		replace(APP_NAME_SIGN, newPhrases[1]).		
		replace(CLIENT_URL_SIGN, newPhrases[2]).		
		replace(VERSION_SIGN, newPhrases[3]);
		
		// Replace ${P} after we see there is logined data
		String serviceProvider;
		try {
			serviceProvider = LoginManager.getClrw().getAcc().getSpn();
		} catch (Exception e) {
			serviceProvider = "";
		}
		if (serviceProvider == null) {
			serviceProvider = "";
		}
		s = s.replace(PROVIDER_SIGN, serviceProvider);				 
		return s;
	}
	
	/**
	 * Creates an alert dialog
	 * @param context - Activity context
	 * @param title - dialog title
	 * @param msg - dialog message
	 * @param okButton - OK button listener
	 * @param cancelButton - Cancel button listener
	 * @return The created dialog
	 */
	public static Dialog createAlertDialog(Context context, String title, String msg, Dialog.OnClickListener okButton, Dialog.OnClickListener cancelButton) {
		String okButtonLabel = context.getString(R.string.ok_button);
		String cancelButtonLabel = context.getString(R.string.cancel_button);
	    return createAlertDialog(context, title, msg, okButton, okButtonLabel, cancelButton, cancelButtonLabel);
	}
	
	/**
	 * Creates an alert dialog
	 * @param context - Activity context
	 * @param title - dialog title
	 * @param msg - dialog message
	 * @param okButton - OK button listener
	 * @param okButtonLabel - OK button label
	 * @param cancelButton - Cancel button listener
	 * @param cancelButtonLabel - Cancel button label
	 * @return The created dialog
	 */
	public static Dialog createAlertDialog(Context context, String title, String msg, Dialog.OnClickListener okButton, String okButtonLabel, Dialog.OnClickListener cancelButton, String cancelButtonLabel) {
		return createAlertDialog(context, title, msg, okButton, okButtonLabel, null, null, cancelButton, cancelButtonLabel, -1);
	}

	/**
	 * Creates an alert dialog
	 * @param context - Activity context
	 * @param title - dialog title
	 * @param msg - dialog message
	 * @param okButton - OK button listener
	 * @param okButtonLabel - OK button label
	 * @param midButton - Mid button listener
	 * @param midButtonLabel - Mid button label
	 * @param cancelButton - Cancel button listener
	 * @param cancelButtonLabel - Cancel button label
	 * @return The created dialog
	 */
	public static Dialog createAlertDialog(Context context, String title, String msg, Dialog.OnClickListener okButton, String okButtonLabel, Dialog.OnClickListener midButton, String midButtonLabel, Dialog.OnClickListener cancelButton, String cancelButtonLabel, int icon) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		if (title != null) {
			alertDialog.setTitle(PicoUtils.replaceKeyPhrasesWithAppInfo(title));
		}
		alertDialog.setMessage(PicoUtils.replaceKeyPhrasesWithAppInfo(msg));
		
		// -1 means no icon. A button appears only when its listener is non-null, and a null label
		// falls back to the default text; a null middle label gets the cancel text.
		if (icon != -1) {
			alertDialog.setIcon(icon);
		}
		if (okButton != null) {
			alertDialog.setPositiveButton(okButtonLabel == null ? AndroidAdapter.getContext().getString(R.string.ok_button) : okButtonLabel, okButton);			
		}
		if (midButton != null) {
			alertDialog.setNeutralButton(midButtonLabel == null ? AndroidAdapter.getContext().getString(R.string.cancel_button) : midButtonLabel, midButton);
		}
		if (cancelButton != null) {
			alertDialog.setNegativeButton(cancelButtonLabel == null ? AndroidAdapter.getContext().getString(R.string.cancel_button) : cancelButtonLabel, cancelButton);
		}			
		Dialog dialog = alertDialog.create();
        dialog.show();
		
        return dialog;
	}

	/**
	 * Strip leading and trailing quotes.
	 *
	 * @param str the str to strip from
	 * @return the stripped string
	 */
	public static String stripLeadingAndTrailingQuotes(String str) {
		// Each quote is removed independently, so a lone "\"" becomes an empty string.
		if (str.startsWith("\"")) {
			str = str.substring(1, str.length());
		}
		if (str.endsWith("\"")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * Gets the app market url for package name.
	 *
	 * @return the market url for package name
	 */
	public static String getAppMarketURL() {
		String packageName = AndroidAdapter.getContext()
				.getPackageName();
		return "https://market.android.com/details?id=" + packageName;
	}
	
	/**
	 * Checks if a phone number is well formatted. Currently accepts every number.
	 *
	 * @param phoneNumber the phone number
	 * @return always true
	 */
	public static boolean isPhoneNumberValid(String phoneNumber) {
		return true;
	}
	
	/**
	 * Restart application.
	 */
	public static void restartApplication() {
		restartApplication(false);
	}
	
	/**
	 * restart app after push call
	 * @param afterPushCall Whether call is to be made when app opens
	 */
	public static void restartApplication(boolean afterPushCall) {
		restartApplication(afterPushCall, false);
	}
	
	/**
	 * restart app after push call
	 * @param afterPushCall Whether call is to be made when app opens
	 * @param silentLogin Determines whether silent login mode will be activated.
	 */
	public static void restartApplication(boolean afterPushCall, boolean silentLogin){
		Log.d(TAG, "Restarting the Application");

		// The restart flags are saved before the process is killed, since nothing after
		// killProcess runs. The relaunch reads them to continue the push call or log in silently.
		Prefs.setAfterPushCall(afterPushCall);
		Prefs.setRestartMode(true);
		
		Prefs2.setBoolean(Prefs2.PF.RESTART_MODE_WITH_SILENT_LOGIN, silentLogin);
		Prefs2.setBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN, silentLogin);
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Gets the string integer.
	 *
	 * @param stringId the string id
	 * @return the string integer
	 */
	public static int getStringInteger(int stringId) {
		// A missing or non-numeric resource yields 0.
		int ret = 0;
		try {
			String value = AndroidAdapter.getContext().getString(stringId);
			ret = Integer.parseInt(value);
		} catch (Exception e) {
			Log.w(TAG, "oops " + e);
		}
		return ret;
	}
	
	/**
	 * Gets the value of the specified string id.
	 *
	 * @param stringId the string id
	 * @return the value associated with it
	 */
	public static boolean getStringBoolean(int stringId) {		
		try {
			String value = AndroidAdapter.getContext().getString(stringId);
			
			// Only the exact string "1" means true. Any other value or a lookup error means false.
			if (value.equals("1")) {
				return true;
			}
		} catch (Exception e) {
			Log.w(TAG, "oops " + e);
		}
		
		return false;
	}
	
	/**
	 * Gets the contact image from SipAddress
	 * @return the bitmap image
	 */
	public static Bitmap getContactImageBitmapFromJID(String jid, int defaultImage) { 
		SyncContact contact = SyncContactsTable.getInstance().getContactByJid(jid);
		
		byte[] photo = null;
		
		if (contact != null) {
			photo = contact.getPhoto();
		}
		
		Bitmap picBitmap;
		
		if( photo != null )
        {
            picBitmap = PicoUtils.getResizeableBitmapFromBlob( photo );                
        }
        else {
            // If none, use the drawable specified as parameter for the circular shaped list view
        	Bitmap initialPicBitmap = BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), defaultImage);
        	picBitmap = GUIUtils.getCroppedBitmap(initialPicBitmap);        	
        }
		
		return picBitmap;
	}
	
	/**
	 * Gets the contact image from phone number
	 * @return the bitmap image
	 */
	public static Bitmap getContactImageBitmapFromPhoneNumber(String phoneNumber, int defaultImage) { 
		String formatedPhoneNumber = AddressBookUtils.ParseNumberToE164(phoneNumber);
		SyncContact syncContact = AddressBookUtils.getContactsByPhoneNumber(formatedPhoneNumber);
		
		Bitmap picBitmap;
		
		if (syncContact != null) {
			byte[] photo = syncContact.getPhoto();
			
			if( photo != null )	        
	        {
	            picBitmap = getResizeableBitmapFromBlob(photo);                
	        }
	        else 
	        {
	            picBitmap = getDefaultImage(defaultImage);        	
	        }
		} else {
			picBitmap = getDefaultImage(defaultImage);
		}
		
		return picBitmap;
	}
	
	/**
	 * @return default image as a bitmap
	 */
	private static Bitmap getDefaultImage(int defaultImage) {
		Bitmap picBitmap;
		// If none, use the drawable specified as parameter for the circular shaped list view
    	Bitmap initialPicBitmap = BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), defaultImage);
    	picBitmap = GUIUtils.getCroppedBitmap(initialPicBitmap);
    	return picBitmap;
	}
	
	 /**
    * Resize bitmap
    */
	public static Bitmap getResizedBitmap(Bitmap image, int maxWidth) {
		int width = image.getWidth();
	    int height = image.getHeight();

	    float bitmapRatio = (float) width / (float) height;
	    
	    // The ratio is positive for any non-empty image, so the else branch never runs. The width
	    // is always maxWidth, for example 400x200 at maxWidth 100 gives 100x50. A zero height
	    // divides by zero.
	    if (bitmapRatio > 0) {
	    	width = maxWidth;
	    	height = (int) (width / bitmapRatio);
	    } else {
	    	height = maxWidth;
	    	width = (int) (height * bitmapRatio);
	    }

	    return Bitmap.createScaledBitmap(image, width, height, true);
	}
	
	/**
	 * Returns a Bitmap from drawable
	 * @param Drawable
	 * @return Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    Bitmap bitmap = null;

	    // Drawables without an intrinsic size, such as plain colors, report -1, so a 1x1 bitmap is
	    // used instead.
	    if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    } else {
	        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
	    }
	    
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}
	
	/**
	 * Gets the resizeable bitmap from Blob.
	 * @param blob
	 * @return the bitmap image
	 */
	public static Bitmap getResizeableBitmapFromBlob(byte[] blob ) {
		return getResizeableBitmapFromBlob(blob, 200);
	}
	
	
	/**
	 * Gets the resizeable bitmap from Blob.
	 * @param blob
	 * @param size
	 * @return the bitmap image
	 */
	public static Bitmap getResizeableBitmapFromBlob(byte[] blob, int size ) {
		// The image is cropped and then scaled to a square of size by size, 200 by default.
		Drawable resDrawable = new BitmapDrawable(BitmapFactory.decodeByteArray(blob, 0, blob.length)); 
        return Bitmap.createScaledBitmap(GUIUtils.getCroppedDrawable(resDrawable), size, size, true);
	}

	/**
	 * Gets a dummy contact based on the parameters passed in
	 * @param name - name to use
	 * @param phoneNumber - phone number to use
	 * @return SyncContact with the parameters passed in
	 */
	public static SyncContact getDummyNativeContact(String name, String phoneNumber) {
		SyncContact contact = new SyncContact();
		contact.displayName = name;
		
		SyncPhonesTable.SyncPhone phone = new SyncPhonesTable.SyncPhone();
		phone.setNumber(phoneNumber);
		contact.getPhones().add(phone);
		
		return contact;
	}
	
	/**
	 * Gets the maximum number of sip sessions allowed
	 * @return the maximum number of sip sessions allowed
	 */
	public static int getMaxNrOfSipSessions() {
		// Throws NumberFormatException if the resource is not a number.
		return Integer.parseInt(AndroidAdapter.getContext().getString(R.string.nr_of_sip_sessions));
	}
	
	private static long lastNotificationTime = 0;
	
	/**
	 * Play the phone default notification tone 
	 */
	public static void playNitificationSound() {	
		long currentTime = System.currentTimeMillis();
		// At most one sound per 5 seconds, and calls inside that window are dropped. The stored
		// sound URI overrides the system default.
		if (currentTime - lastNotificationTime > 5000L) {
			lastNotificationTime = currentTime;
			Uri notification;
			
			String uriSound = Prefs2.getString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND);
			
			if (uriSound == null) {
				notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				notification = Uri.parse(uriSound);
			}
			
			Ringtone ringtone = RingtoneManager.getRingtone(AndroidAdapter.getContext(), notification);
			ringtone.play();		
		}
	}

	/**
	 * Copy to clip board.
	 *
	 * @param text the text
	 */
	@SuppressLint("NewApi")
	public static void copyToClipBoard(String text) {
		// Before API 11 only the text-package clipboard manager exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {			
			ClipboardManager clipboard = (ClipboardManager)AndroidAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
		else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)AndroidAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text label",text);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Fix list view rtl: moves the scrollbar to the left in RTL views.
	 *
	 * @param listView the list view
	 */
	public static void fixListViewRtl(ListView listView) {
		if (BaseToolbarActivity.checkIfRTLView()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
			}
		}
	}
	
	/**
	 * Retrieves byte array from a url. Returns null on failure.
	 *
	 * @param url 
	 * @return the byte array
	 */
	public static byte[] byteArrayFromURL(String url) {
		URLConnection con = null;
		// connect once to resolve the final url (e.g. after redirects)
	    try {
	        URL u = new URL(url);
	        con = u.openConnection();
	        con.connect();
	        InputStream in = con.getInputStream();
	        in.close();
	    }
	    catch(IOException e)    {
	    }
	    // con is non-null once openConnection succeeded, even if connect or the read then failed,
	    // so getURL can still be the requested URL.
	    if (con != null)
	    	url = con.getURL().toExternalForm();
	    
	    InputStream in = null;
        BufferedOutputStream out = null;
        byte[] data = null;
    	try {
            in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);

            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            copy(in, out);
            out.flush();
            
            data = dataStream.toByteArray();
    	}
    	catch (final IOException e) {
    		Log.e(TAG, "Could not load Bitmap from: " + url);
    	} finally {
            closeStream(in);
            closeStream(out);
        }
        // Stays null when the download failed.
        return data;
	}
	
	/**
	 * tries to close input/output stream
	 *
	 * @param stream the stream to close
	 */
	private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                android.util.Log.e(TAG, "Could not close stream", e);
            }
        }
    }
	
	/**
	 * Copies one stream to another
	 *
	 * @param in - inputstream of data to be copied
	 * @param out - outputstream to be filled with the copied data
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        // Copies in 4 KB chunks until end of stream, and only the bytes actually read are written.
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Fit a text view, ending the text with "..." when it does not fit.
     *
     * @param textView the text view to fit
     * @param text the text to fit inside the text view
     * @param limit the limit
     */
	public static void fitTextView(TextView textView, String text, int limit) {
		PicoUtils.fitTextView(textView, text, limit, null, null, false, 0 ,0 ,false);
	}
	
	/**
	 * limit view to N chars.
	 *
	 * @param textView the text view to limit
	 * @param text the text to limit inside the text view
	 * @param limit the limit
	 */
	public static void limitTextView(TextView textView, String text, int limit) {
		PicoUtils.fitTextView(textView, text, limit, null, null, false, 0 ,0, true);
	}
	
	/**
	 * limit view to N chars in case of less API version from 11 to all text
	 *
	 * @param textView the text view to fit
	 * @param text the text to limit inside the text view
	 * @param limit the limit
	 */
	public static void fitTextView(final TextView textView, final String text, int limit, final Context context, final String filter, final boolean highlightTextEnable, final int colorForgroung, final int colorBackgroung, boolean limitVersion) {
		if (text != null && textView != null) {
			try {
				textView.setMaxLines(1);
				textView.setSingleLine();
				textView.setHorizontallyScrolling(true);
				
				// Pre-API-11 devices have no layout-change listeners, and limitVersion forces the
				// plain character-count cut.
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || limitVersion) {
					String res = GUIUtils.fixStringFormat(text, limit);
					highLlightText(context, res, text, textView, filter, highlightTextEnable, colorForgroung, colorBackgroung);
				} else {
					// in case we use tag, remove last listener
					if (textView.getTag() != null) {
						View.OnLayoutChangeListener oldListener = (View.OnLayoutChangeListener)textView.getTag();
						if (oldListener != null) {
							textView.removeOnLayoutChangeListener(oldListener);
							textView.setTag(null);
						}
					}
					
					// listener implementation
					View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange (View v, int 
								left, int top, 
								int right, int bottom, 
								int oldLeft, int oldTop, 
								int oldRight, int oldBottom) {
							
							int textViewWidth = right-left;
							
							try {
								int numberOfCharactersFitting = 0;
								
								Paint paint = textView.getPaint();
								int length = text.length();
								int middle = length / 2;
						
								// Find the number of characters that fits length by using simple Bisection Method
								while (numberOfCharactersFitting != middle) {
									numberOfCharactersFitting = middle;
									float textSize = paint.measureText(text, 0, middle);
									if (textSize > textViewWidth) {
										length = middle;
										middle = length / 2;
									} else {
										int lastMiddle = middle;
										middle = middle + (length - lastMiddle) / 2;
									}
								}
						
								String res;
						
								// numberOfCharactersFitting + 1 - 2 keeps one character fewer than
								// the fitting count, so the ellipsis replaces the last fitting
								// character. The text is cut only when at least two characters
								// would be dropped.
								if (numberOfCharactersFitting + 1 < text.length()) {
									res = text.substring(0, numberOfCharactersFitting + 1 -2) + "...";
								} else {
									res = text;
								}
								highLlightText(context, res, text, textView, filter, highlightTextEnable, colorForgroung, colorBackgroung);
							} catch (Throwable t) {
								Log.d(TAG, "fitTextView error: " + text);
								
								textView.setText(text);
							}
							// The listener removes itself after the first layout so that later
							// relayouts do not truncate the text again.
							textView.removeOnLayoutChangeListener(this);
						}
					};
					
					// add the listener to textview
					textView.addOnLayoutChangeListener(listener);
					// The listener is stored in the tag so the next call on the same view can find
					// and remove it.
					textView.setTag(listener);
				}
			} catch (Throwable t) {
				Log.d(TAG, "fitTextView error: " + text);
				
				textView.setText(text);
			}
		}
	}
	
	/**
	 * high light text.
	 *
	 * @param context the main context
	 * @param res the result from the previous operation
	 * @param compateStr the compate string to highlight
	 * @param textView the text view
	 * @param filter the filter to highlight
	 * @param highlightTextEnable the highlight text enable
	 * @param colorForgroung the color forgroung
	 * @param colorBackgroung the color backgroung
	 */
	public static void highLlightText(Context context, String res, String compateStr, 
			TextView textView, final String filter, 
			final boolean highlightTextEnable, final int colorForgroung, 
			final int colorBackgroung) {
		// Highlighting needs a non-empty filter, and the context and colors are used only in that
		// case. Matching is case-insensitive through lowercasing.
		if (highlightTextEnable && (filter != null) && (!filter.equals(""))) {
			
			TextWithHighlighting highlightPoneNumber = new TextWithHighlighting(res, compateStr.toLowerCase());
			highlightPoneNumber.setForeColor(context.getResources().getColor(colorForgroung));
			highlightPoneNumber.setBackColor(context.getResources().getColor(colorBackgroung));
			highlightPoneNumber.setSearchText(filter.toLowerCase());
			
			highlightPoneNumber.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
			highlightPoneNumber.highlightText();
			
			textView.setText(highlightPoneNumber.getSpanned());		
		} else {
			textView.setText(res);
		}
	}
	
	/**
	 * Starts a new call to the numbers lister in query
	 * 
	 * @param context Activity context
	 * @param number The number to call to
	 * @return true in case of success
	 */
	public static boolean startCalling(Activity context, String number) {		
		return PicoUtils.startCalling(context, number, null);
	}
	
	/**
	 * Starts a new call to the numbers lister in query
	 * @param context Activity context
	 * @param number - The number to call to
	 * @param isParentTab - Whether this class functionality is needed to run in ActivityGroup
	 * @return true in case of success
	 */
	public static boolean startCalling(Activity context, String number, boolean isParentTab) {		
		return PicoUtils.startCalling(context, number, null, true, isParentTab);
	}
	
	/**
	 * Starts a new call to the number in query
	 * 
	 * @param context Activity context
	 * @param number The number to call to
	 * @param prefix prefix of external call
	 * @return true in case of success 
	 */
	public static boolean startCalling(Activity context, String number, String prefix) {		
		return PicoUtils.startCalling(context, number, prefix, true, false);
	}
	
	/**
	 * Starts a new call to the numbers lister in query
	 * @param context Activity context
	 * @param number - The number to call to
	 * @param prefix - The dial prefix
	 * @param showGUIError - whether to show call error as a GUI
	 * @param isParentTab - Whether this class functionality is needed to run in ActivityGroup
	 * @return true in case of success 
	 */
	public static boolean startCalling(Activity context, String number, String prefix, boolean showGUIError, boolean isParentTab) {
		return startCalling(context, number, prefix, showGUIError, isParentTab, false);
	}
	
	/**
	 * Starts a new call to the numbers lister in query
	 * @param context Activity context
	 * @param number - The number to call to
	 * @param prefix - The dial prefix
	 * @param showGUIError - whether to show call error as a GUI
	 * @param isParentTab - Whether this class functionality is needed to run in ActivityGroup
	 * @param videoEnabled true if start call with video
	 * @return true in case of success 
	 */
	public static boolean startCalling(Activity context, String number, String prefix, boolean showGUIError, boolean isParentTab, boolean videoEnabled) {
		boolean result = false;
		String phoneNumber = cleanPhoneNumber(number.trim());
		
		if (phoneNumber.equals("")) {
			return result;
		}
        
		// numbers in the white list are dialed over GSM
		WhiteList whiteList = new WhiteList(LoginManager.getClrw().getCc().getOml());		
		// The steps below run in a fixed order: GSM white list, call policy, remote SIP account,
		// incoming call, transfer, session limit, GSM call. The first match wins, so moving a
		// check changes which rule applies.
		if (whiteList.isNumberInList(number)) {		    
			if (PicoUtils.dialGsmNumber(context, phoneNumber)) {
				return true;
			}				
		}
		
		// check in black white list
		if (!RegCallPolicy.getInstance().isBlackWhiteValid(phoneNumber)) {
			GUIUtils.createToast(context, context.getString(R.string.call_policy_error));
			return result;
		}	
		
		String remoteSipAccountServer = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);
		// if using remote sip account (another sip device uses its sip account on this device) the call will be done to the remote account
		if(remoteSipAccountServer != null && !"".equals(remoteSipAccountServer)) {
			RemoteClientManager.sendCallingRemoteSipMessageAction(number);
			return true;
		}
		else if (MVPhoneCommands.isIncomingCall()) {
			return result;
		} else if (MVPhoneCommands.transferModeNumber != null) {			
			Log.d(TAG, "bilnd transfer to: " + phoneNumber);
			
			if (PicoUtils.getStringBoolean(R.string.enable_transfer_popup)) {
				GUIUtils.createToast(context, context.getString(R.string.transfer_popup_message));
			}
			MVPhoneCommands.blindTransfer(MVPhoneCommands.transferModeNumber, phoneNumber);
			MVPhoneCommands.transferModeNumber = null;
			Intent intent = new Intent(context, ConnectedActivity.class);
			context.startActivity(intent);			
			return true;
		} else if (MVPhoneCommands.isReachedMaxSessions()) {
			return result;
		} else if (MVPhoneCommands.isInGSMCall()) {
			return result;
		}
		boolean isDialerCall = false;
		//check if the call is from dialer tab
		if(context != null && context instanceof PicoStartTab && ((PicoStartTab)context).isCurrentTab(PicoStartTabFragment.TabItem.DIALPAD)) {
			isDialerCall = true;
			Log.d(TAG, "isDialerCall is true");
		}
		// number manipulation
		Enums.UserControlledWithDefaults numberManipulationSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.NUMBER_MANIPULATION_SETTING));		
		boolean numberManipulationEnabled = Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED);
		// Manipulation runs when the CMS forces it ENABLED, or when the setting is not DISABLED
		// and the user turned it on. An empty or null result keeps the original number.
		if (numberManipulationSetting  == Enums.UserControlledWithDefaults.ENABLED ||  (numberManipulationSetting != Enums.UserControlledWithDefaults.DISABLED && numberManipulationEnabled)) {
			Log.d(TAG, "phone number before number manipulation: " + phoneNumber);
			NumberManipulationManager.OutgoingCallType type = isDialerCall ? NumberManipulationManager.OutgoingCallType.DIALER : NumberManipulationManager.OutgoingCallType.ADDRESS_BOOK;
			String phoneNumberManipulated = NumberManipulationManager.getInstance().claculateOutgoingCallNumber(phoneNumber, type);
			Log.d(TAG, "phone number after number manipulation: " + phoneNumberManipulated);
			if (phoneNumberManipulated != null && !phoneNumberManipulated.equals("")) {
				phoneNumber = phoneNumberManipulated;
			}					
		}	
		
		// The location-based VoIP policy is checked after manipulation, so a policy failure stops
		// the call even when registered.
		if (getStringBoolean(R.string.use_location_service) 
				&& ConnectionManager.checkVoipPolicy(false) != ConnectionManager.VoipPolicyResult.ALLOWED) {
			ACLocationManagerWrapper.getInstance().voipPolicyChangedCallback(false);
			return result;		
		}
		
		if(MVPhoneCommands.isRegistered()) {							
			Intent intent = new Intent(context, CallingActivity.class);
			intent.putExtra("phone_number", phoneNumber);
			if (prefix != null) {
				intent.putExtra("call_prefix", prefix);
			}
			intent.putExtra("video_enabled", videoEnabled);					
			context.startActivity(intent);
			// The calling activity is finished only when it is neither hosted in a tab group nor
			// the start tab.
			if (!isParentTab && !(context instanceof PicoStartTab)) {
				context.finish();	
			}
			return true;
		}
		
		else {
			// When not registered, the call is never placed here. At most a relogin is triggered,
			// otherwise the error explaining why is shown, and the method returns false in every
			// case.
			boolean reloginConfig = PicoUtils.getStringBoolean(R.string.relogin_before_calling);
			boolean relogin = reloginConfig && NetworkUtils.isConnectedToNetwork(AndroidAdapter.getContext());
						
			Log.d(TAG, "reloginConfig: " + reloginConfig);
			Log.d(TAG, "relogin before calling: " + relogin);
			
			if (relogin) {
				MVPhoneCommands.reLogin();
			} else if (ConnectionManager.checkVoipPolicy() != ConnectionManager.VoipPolicyResult.ALLOWED) {
				PicoUtils.handleCountryCallError(context);		
			} else if (!ErrorHandler.handleNoInternetError(context)) {
				if (ConnectionManager.getClientActivateState() == ConnectionManager.ClientActivateState.DISABLED) {
					ErrorHandler.handleAppDisabled(context);
				} else {
					ErrorHandler.handleCallConnectionError(context, null);
				}				
			}
			return false;
		}
	}	
	
	
	/**
	 * Create alert dialog to notify the user that he can't call this phone number.
	 *
	 * @param context - Activity context
	 */
	private static void handleCountryCallError(Activity context) {		
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {    					
				dialog.cancel();
			}
		};
   		
		GUIUtils.createAlertDialog(context, context.getString(R.string.call_country_error_title),
				context.getString(R.string.call_country_error_message), okButton,
				context.getString(R.string.ok_button), null, null, android.R.drawable.ic_dialog_alert);
	}
    

	/**
	 * Dial a gsm number
	 * @param context - Activity context
	 * @param phoneNumber - number to call to
	 * @return True if call was successfull otherwise return false
	 */
	public static boolean dialGsmNumber(final Context context, String phoneNumber) {
		
		// The result stays true unless starting the dial throws, in which case false is returned
		// and no call entry is written.
		boolean result = true;
        
		try {
			LockManager.releaseProximitySensorScreenLock();
			
			Intent intent;
			// In the cmms phone design, an emergency number handled over SIP ends the GSM path
			// here with false. In that case the caller's VoIP path still runs and no call entry is
			// added.
			if (getStringBoolean(R.string.cmms_phone_design)) {
				if (EmergencyVoipManager.getInstance().makeEmergencySipCall(phoneNumber)) {
					return false;
				}
				WhiteList whiteList = new WhiteList(LoginManager.getClrw().getCc().getOml());
				if (whiteList.isNumberInList(phoneNumber) && whiteList.isisNumberInEmergency(phoneNumber)) {		    
					intent = new Intent("android.intent.action.CALL_EMERGENCY", Uri.parse("tel:"+ Uri.encode(phoneNumber)));
					Log.d("aaa", "android.intent.action.CALL_EMERGENCY");
				} else {
					intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ Uri.encode(phoneNumber)));
					Log.d("aaa", "ACTION_CALL");
				}
			} else {
				intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ Uri.encode(phoneNumber)));
			}
			
			// By setting NextCall to GSM, the next outgoing call will be handled by the OutgoingCallReceiver as a GSM call 
			Prefs.setSPNextCallToGsm(true);
			Log.d(TAG, "dialGsmNumber setCallInterceptionIntentFilter disable");
			OutCallReceiver.stop();

			// re-enable call interception after a short delay
			Thread t =  new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d(TAG, "dialGsmNumber setCallInterceptionIntentFilter enable");
					Prefs.setSPNextCallToGsm(false);
					OutCallReceiver.initCallInterception();
				}});
			t.start();
			
			
			// as we call Gsm activity not from activity, we must add the flag.
			if (!(context instanceof Activity)) {
				Log.d("aaa", "add FLAG_ACTIVITY_NEW_TASK");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			Log.d("aaa", "START GSM " + phoneNumber);
			context.startActivity(intent);
			
		} catch (Throwable t) {
			Log.e(TAG, "call gsm error", t);
			return false;
		}
		// The flag is set just before addOutgoingCallToDB, so exactly one call entry is written
		// per GSM dial.
		PhApp.addCurrentCallToDB = true;
		addOutgoingCallToDB(phoneNumber);

		return result;
	}

	public static void addOutgoingCallToDB(String phoneNumber) {
		// add the call only once per flagged call
		if (PhApp.addCurrentCallToDB) {
			PhApp.addCurrentCallToDB = false;
			SipContact sc = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(MVPhoneCommands.getOutgoingSessionId()));
			String sipNumber;
			if (sc == null) {
				sipNumber = phoneNumber;
			} else {
				sipNumber = sc.getPhoneNumber();
			}
			AddressBookUtils.getNameByPhoneNumber(sipNumber);
			long startTime = System.currentTimeMillis();
			long endTime = startTime;				
		
			// Start and end time are equal because the GSM call's length is not known here.
			CallsTable.getInstance().addCall(new CallEntry(sipNumber, startTime, endTime, PhApp.CALLTYPEOUTGOING, null, null));			
		}
	}	
    
	/**
	 * get Imei number
	 * @param context
	 * @return the device id
	 */
	public static String getIMEI(Context context)  {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return   telephonyManager.getDeviceId();  
	}
	
	/**
	 * Checks if android version is or above Jelly Bean.
	 *
	 * @return true, if it is above Jelly Bean
	 */
	public static boolean isGreaterThanJellyBean() {

		// True also for Jelly Bean itself, API 16.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // jelly bean
			return true;
		}
		return false;
	}
	

	public static String getLuncherType(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);		 
		intent.addCategory(Intent.CATEGORY_HOME);
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
			if (resolveInfo != null && resolveInfo.activityInfo != null) {
				return resolveInfo.activityInfo.packageName;
			}
		}
		// Returns an empty string when no home activity resolves, which matches no launcher in
		// hasCropBug.
		return "";
	}


	/**
	 * return true in case of a launcher known to crop the widget on this viewpager
	 * (Google, Samsung, stock Android, HTC and LG launchers).
	 *
	 * @param context the context
	 * @return true, if successful
	 */
	public static boolean hasCropBug(Context context) {
		String luncher = getLuncherType(context);
		Log.d("aaa", "luncher " + luncher);
		// Any launcher under com.google matches, and the others need an exact package match.
		if (luncher.startsWith("com.google") || luncher.equals("com.sec.android.app.launcher") || luncher.equals("com.android.launcher") ||
				luncher.equals("com.htc.launcher") || luncher.equals("com.lge.launcher2")) {
			return true;
		}
		return false;
	}
    
	/**
	 * Gets the application package name.
	 * @return the package name
	 */
	public static String getMenifestPackageName() {
		return AndroidAdapter.getContext().getPackageName();
	}

	/**
	 * Get string property from debug.ini in the client folder on external storage
	 *
	 * @param key the key
	 * @return the value from file
	 */
	public static String getValueFromFile(String key) {
		String value = null;
		try {
			String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			String clientFolder = AndroidAdapter.getContext().getString(R.string.desktop_name);
			File file = new File(baseDir + "/" + clientFolder + "/debug.ini");
			Log.d(TAG, baseDir + "/" + clientFolder + "/debug.ini");
			if (file.exists()) {
				Log.d(TAG, "file.exists() " + file.exists());
				try {
					FileReader fileReader = new FileReader(file);
					BufferedReader br = new BufferedReader(fileReader);
					String line = "";

					while ((line = br.readLine()) != null) {
						// Lines are matched by prefix, so key "a" also matches "ab=...". Only the
						// text between the first and second "=" is returned, and the first
						// matching line ends the search.
						if (line.startsWith(key)) {
							String[] temp = line.split("=");

							if (temp.length >= 2) {
							  Log.d(TAG, "value: " + temp[1]);
							  value = temp[1]; 
							}
							else {
								Log.d(TAG, "wrong value");
							}
							break;
						}
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "error" , t);
		}		
		return value;
	}	
}
