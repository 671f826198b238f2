/*
 * Shows one popup chosen by the PopupType in the POPUP_OPTION extra, then closes itself. onCreate
 * stores that type, and for most types the phone number, then calls showDialog(0). That call makes
 * the framework call onCreateDialog, which switches on the stored type to build the dialog, so the
 * field must be set first. The two MAC types skip dialogs and only show a toast and a
 * notification. Most button and cancel handlers end with finish(), so the activity lives only as
 * long as its popup.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.remote.RemoteSipMessageObject;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class PopUpActivity extends Activity
{
	/**
	 * Intent extra keys: POPUP_OPTION holds a PopupType read with getSerializableExtra, and
	 * PHONE_NUMBER holds the number the GSM dialogs show and dial.
	 */
	public static final String POPUP_OPTION = "popup_option";
	public static final String PHONE_NUMBER = "phone_number";

	public enum PopupType
	{
		DIALOG_APP_CLOSED,
		DIALOG_ASK_GSM_OR_VOIP,
		DIALOG_ASK_CALL_WITH_GSM,
		DIALOG_LANGUAGE_CHANGE,
		REMOTE_SIP_MESSAGE_INCOMING_CALL,
		REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO,
		MAC_ADDRESS_OK,
		MAC_ADDRESS_FAILED,
		NONE
	}

	/**
	 * Set in onCreate and read later by the dialog click handlers, which run after onCreate has
	 * returned.
	 */
	private String phoneNumber;
	private PopupType currentPopupType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try
		{
			// If the extra is missing this is null, and the switch below throws
			// NullPointerException. The catch only prints it, so no popup appears and the activity
			// is not finished.
			currentPopupType = (PopupType)getIntent().getSerializableExtra(POPUP_OPTION);

			switch (currentPopupType)
			{
			// The MAC types never reach onCreateDialog. createMacAddressMessage calls finish(),
			// but finish only schedules the close, so the notification call after it still runs.
			case MAC_ADDRESS_FAILED:
				createMacAddressMessage(false);
				NotificationUtils.getInstance().showMacNotification(false);
				break;
			case MAC_ADDRESS_OK:
				createMacAddressMessage(true);
				NotificationUtils.getInstance().showMacNotification(true);
				break;
			case DIALOG_ASK_GSM_OR_VOIP:
				phoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
				// The id is ignored; onCreateDialog picks the dialog from currentPopupType. The
				// framework keeps the created dialog under this id for this activity instance.
				showDialog(0);
				break;
			default:
			{
				// DIALOG_ASK_CALL_WITH_GSM also dials phoneNumber, so it is read from the intent
				// here as well.
				phoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
				showDialog(0);
				break;
			}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// NONE, and any type without a case below, leaves this null, and null is returned.
		Dialog dlg = null;

		switch (currentPopupType)
		{
		case REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO:
			dlg = createRemoteSipMessageIncomingCallDialog(true);
			break;
		case REMOTE_SIP_MESSAGE_INCOMING_CALL:
			dlg = createRemoteSipMessageIncomingCallDialog(false);
			break;
		case DIALOG_APP_CLOSED:
			dlg = new AlertDialog.Builder(PopUpActivity.this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.app_closed_popup_msg)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The app is closed first; finish() then removes this popup activity as well.
					LogoutManager.closeApplication();
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.create();
			break;

		case DIALOG_ASK_CALL_WITH_GSM:
			dlg = new AlertDialog.Builder(PopUpActivity.this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.call_interception_with_no_register)
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Uri.encode escapes characters that would otherwise break the tel: URI. For
					// example, "*123#" becomes "tel:*123%23", so the '#' is not read as a
					// fragment. The GSM flag is stored before the call is started.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(phoneNumber)));
					Prefs.setSPNextCallToGsm(true);
					startActivity(intent);
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.create();
			break;

		case DIALOG_ASK_GSM_OR_VOIP:
			dlg = new AlertDialog.Builder(PopUpActivity.this)
			.setTitle(phoneNumber)
			.setItems(R.array.gsm_or_voip, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// The toast text comes from the same array that filled the list, so which
					// indexes both. Index 0 is GSM and any other index goes to VoIP.
					String[] items = getResources().getStringArray(R.array.gsm_or_voip);
					GUIUtils.createToast(PopUpActivity.this, items[which]);
					if (which==0) //gsm
					{
						Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+Uri.encode(phoneNumber)));
						Prefs.setSPNextCallToGsm(true);
						startActivity(intent);
					} //if
					else
					{
						// The VoIP path passes the number through a static field rather than the
						// service intent. The static wake lock is taken before startService so the
						// device can stay awake until the service runs.
						PhApp.natvieCallPhoneNumber=phoneNumber;
						WakefulIntentService.acquireStaticLock(PopUpActivity.this);
						startService(new Intent(PopUpActivity.this, DialerService.class));
					} //else

					// Runs for both choices, so the popup closes whichever path was taken.
					finish();
				} //on click
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.create();
			break;

			case DIALOG_LANGUAGE_CHANGE:
				// This dialog has no cancel listener. Pressing back dismisses the dialog but
				// leaves the activity open.
				dlg=new AlertDialog.Builder(this)
				.setTitle(R.string.change_language_error_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.change_language_error_message)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						PopUpActivity.this.finish();					
					}
				})
				.create();
				break;
		}

		return(dlg);
	} //onCreateDialog

	/**************************************************************************************************/
	private void createMacAddressMessage(boolean success)
	{
		// The toast is shown and then finish() is called at once. The toast stays on screen after
		// the activity has gone.
		Log.d("BBB", "Showing createMacAddressMessage");
		String msg = null;

		if(success)
			msg = getString(R.string.mac_address_msg_success);
		else
			msg = getString(R.string.mac_address_msg_fail);

		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		finish();
	}

	/**************************************************************************************************/
	private Dialog createRemoteSipMessageIncomingCallDialog(boolean withVideo){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.remote_incoming_call_layout, null);
		builder.setView(layout);
		// The dialog is created before the button listeners are attached, so each handler can
		// capture this final reference and dismiss it.
		final AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// Cancelling, for example with back, is answered as REJECT, the same as the
				// decline button.
				RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipMessageObject.RemoteSipResponseType.REJECT);
				PopUpActivity.this.finish();
			}
		});

		Button acceptBtn = (Button) layout.findViewById(R.id.remote_call_buttons_accept);
		acceptBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipMessageObject.RemoteSipResponseType.ACCEPT);
				dialog.dismiss();
				PopUpActivity.this.finish();
			}
		});

		Button rejectBtn = (Button) layout.findViewById(R.id.remote_call_buttons_decline);
		rejectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipMessageObject.RemoteSipResponseType.REJECT);
				dialog.dismiss();
				PopUpActivity.this.finish();
			}
		});

		Button acceptWithVideoBtn = (Button) layout.findViewById(R.id.remote_call_buttons_accept_with_video);

		if(!withVideo){
			// INVISIBLE keeps the button's space in the layout. A hidden view receives no clicks,
			// so the listener below fires only when video was offered.
			acceptWithVideoBtn.setVisibility(View.INVISIBLE);
		}

		acceptWithVideoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipMessageObject.RemoteSipResponseType.ACCEPT_WITH_VIDEO);
				dialog.dismiss();
				PopUpActivity.this.finish();
			}
		});

		return dialog;
	} //createRemoteSipMessageIncomingCallDialog
	/**************************************************************************************************/
} //class PopUpActivity
