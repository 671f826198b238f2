/*
 * Shows the alert dialogs that the login flow needs when something fails: an optional update
 * offer, a missing-input warning, an unknown-user notice and two kinds of connection error. Each
 * method reads its texts from string resources and passes them, with its button listeners, to
 * GUIUtils.createAlertDialog. The buttons either close the dialog, close the app through
 * LogoutManager, or resume login. To resume login, a listener shows progress when the host is a
 * BezeqLoginActivity and then calls BezeqLoginHandler.runLastLoginPhase.
 * handleFirstTimeConnectionError does not act on its own: it passes retry, close and back to a
 * caller-supplied DialogCallBackHandler. The error dialogs all use the icon from
 * getPopUpErrorIcon.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

public class BezeqErrorHandler {

	/**
	 * The upgrade button opens the update link from UpdateManager in a browser. The "no thanks"
	 * button turns the stored update-message flag off and continues with the last login phase.
	 */
	public static void handleNonCriticalUpdateVersion(final Activity activity) {
		OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = UpdateManager.getInstance().getUpdateVersionLink();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(browserIntent);
				// The app is closed right after the browser intent starts, so login does not
				// continue on the upgrade path.
				LogoutManager.closeApplication(true);
			}
		};
		OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is written before the dialog closes and before login resumes.
				Prefs.setDisplayUpdateVersionMsg(false);
				dialog.cancel();
				// Progress can only be shown on a BezeqLoginActivity. For any other activity, the
				// login phase still reruns, just without a progress dialog.
				if (activity instanceof BezeqLoginActivity)
					((BezeqLoginActivity) activity).showProgressDialog();
				BezeqLoginHandler.getInstance().runLastLoginPhase();
			}
		};
		String title = activity.getString(R.string.unsupported_version_title);
		String text = activity.getString(R.string.unsupported_version_message);
		String cancelBtn = activity.getString(R.string.unsupported_version_no_thanks);
		String okBtn = activity.getString(R.string.unsupported_version_upgrade);
		GUIUtils.createAlertDialog(activity, title, text, okBtnListener, okBtn, cancelBtnListener, cancelBtn, getPopUpErrorIcon());
	}

	public static void handleEmptyParametersError(final Activity activity) {
		OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = activity.getString(R.string.missing_settings_title);
		String text = activity.getString(R.string.missing_settings_message);

		// The dialog has a single OK button and no second button. setCancelable(false) on the
		// returned dialog stops the back key from dismissing it, so OK is the only way out.
		GUIUtils.createAlertDialog(activity, title, text, okButton, activity.getString(R.string.ok_button), null, null, getPopUpErrorIcon()).setCancelable(false);

	}



	public static void handleUserNotFound(final Activity activity) {

		OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Marks the current customer as not activated. As a result, a later startLogin
				// that already has a clrw routes the user to the T&C screen.
				Prefs.setActivated(Prefs.getCustomerId(), false);
			}
		};

		OnClickListener exitButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				LogoutManager.closeApplication(true);
			}
		};

		String title = activity.getString(R.string.gvt_error_user_not_found_title);
		String text = activity.getString(R.string.gvt_error_user_not_found_msg);

		// The dialog is not cancelable, so the user must pick either OK (stay and deactivate) or
		// exit (close the app).
		GUIUtils.createAlertDialog(activity, title, text, okButton, activity.getString(R.string.upc_ok), exitButton, activity.getString(R.string.gvt_error_user_not_found_exit), getPopUpErrorIcon()).setCancelable(false);

	}

	public static void handleConnectionError(final Activity activity) {

		OnClickListener retryButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (activity instanceof BezeqLoginActivity)
					((BezeqLoginActivity) activity).showProgressDialog();
				// The retry button reruns the last login phase. It is the same resume path as "no
				// thanks" in the update dialog.
				BezeqLoginHandler.getInstance().runLastLoginPhase();
			}
		};

		String title = activity.getString(R.string.connection_error_title);
		String text = activity.getString(R.string.connection_error_message);

		GUIUtils.createAlertDialog(activity, title, text, retryButton, activity.getString(R.string.upc_retry), null, null, getPopUpErrorIcon());
	}
	
	/**
	 * The caller decides what each outcome does. BezeqLoginActivity, for example, reruns the last
	 * login phase on retry and closes the app on close or back.
	 */
	public interface DialogCallBackHandler {
		public void retry();
		
		public void close();
		
		public void backPressed();
	}
	
	/**
	 * Picks one of two dialogs. Example: with no network and not at home, the abroad dialog
	 * appears with a close button only. With a network, or at home, the usual connection-error
	 * dialog appears with retry. Both dialogs share the same back-key listener. A null callback is
	 * allowed, and then the buttons only close the dialog.
	 */
	public static void handleFirstTimeConnectionError(final Activity activity, final DialogCallBackHandler callback) {
		// The connectivity service comes from the application context held by AndroidAdapter, not
		// from the passed activity.
		ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Returning true consumes the back key, so the dialog is dismissed here and
					// backPressed runs in place of a plain cancel. Other keys return false and
					// keep their default handling.
					ret = true;
					dialog.dismiss();
					// Like the button listeners, a null callback is tolerated here on back.
					if (callback != null) callback.backPressed();
				}

				return ret;
			}

		};
		
		// no network connection and not at home: show the abroad message
		if (!NetworkUtils.isNetworkConnected(cm) && !ConnectionManager.isInHome()) {
			OnClickListener closeButton = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (callback != null) callback.close();
				}
			};

			String title = activity.getString(R.string.connection_error_abroad_title);
			String text = activity.getString(R.string.connection_error_abroad_message);

			GUIUtils.createAlertDialog(activity, title, text, closeButton, activity.getString(R.string.connection_error_abroad_button), null, null, getPopUpErrorIcon(), keyListener);
		}
		// in that case customer may re-try because he may get a connection
		else {
			OnClickListener retryButton = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (callback != null) callback.retry();
				}
			};

			String title = activity.getString(R.string.connection_error_title);
			String text = activity.getString(R.string.connection_error_message);

			GUIUtils.createAlertDialog(activity, title, text, retryButton, activity.getString(R.string.upc_retry), null, null, getPopUpErrorIcon(), keyListener);
		}

		

	}

	/**
	 * The platform alert drawable, used as the icon of every dialog in this class.
	 */
	public static int getPopUpErrorIcon() {
		return android.R.drawable.ic_dialog_alert;
	}

	public static int getPopUpIcon() {
		return android.R.drawable.ic_media_play;
	}

	

}
