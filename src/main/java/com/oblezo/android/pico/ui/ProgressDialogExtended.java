package com.oblezo.android.pico.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog for the login screens.
 */
public class ProgressDialogExtended extends ProgressDialog {

	/**
	 * Behaves exactly as ProgressDialog; only the constructor is defined.
	 */
	public ProgressDialogExtended(Context context) {
		super(context);
	}
}
