package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.content.DialogInterface;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Shows the error dialogs of the CMMS logins: the message with an OK button and, unless only OK
 * is asked for, a retry button. The pressed button is reported to the callback, which may be null.
 */
public class PaltelErrorAndMessageHandler {

	public interface ErrorButtonCallBack {
		public void onRetryClick();

		public void onOkClick();
	}

	public static void handleConnectionError(Context context, ErrorButtonCallBack callBack, String message, String title) {
		handleConnectionError(context, callBack, message, title, false);
	}

	public static void handleConnectionError(Context context, final ErrorButtonCallBack callBack, String message, String title,
			boolean okButtonOnly) {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closes the dialog before the callback runs, so the callback may open a new one.
				dialog.cancel();
				if (callBack != null) callBack.onOkClick();
			}
		};
		// Stays null when only OK is wanted, and is passed to the dialog as null.
		DialogInterface.OnClickListener retryButton = null;
		if (!okButtonOnly) {
			retryButton = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (callBack != null) callBack.onRetryClick();
				}
			};
		}
		GUIUtils.createAlertDialog(context, title, message, okButton, context.getString(R.string.ok_button), retryButton,
				context.getString(R.string.upc_retry), android.R.drawable.ic_dialog_alert).setCancelable(false);
	}
}
