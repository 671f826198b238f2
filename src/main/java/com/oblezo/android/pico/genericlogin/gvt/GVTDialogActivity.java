/*
 * Shows one of two web-page dialogs, chosen by the GVTDialogType passed in the GVT_DIALOG_TYPE
 * extra, and reports the user's choice back to the caller. initGUI reads the type, loads the
 * matching page into the WebView and wires the buttons. Every button and the back key end in
 * returnValue, which puts the dialog type and a boolean into the result Intent and finishes. The
 * no-user variant hides the second button and returns true from its single button; the terms
 * variant returns true for accept and false for reject.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;

public class GVTDialogActivity extends BaseToolbarActivity {

	// *************************************************************************************************
	// Consts
	// *************************************************************************************************
	private static final String TAG = "GVTDialogActivity";
	/**
	 * Extra keys shared with GVTCheckUserActivity: the type is read from the launching Intent and
	 * echoed in the reply, and the result key carries the boolean that onActivityResult reads
	 * there.
	 */
	public static final String GVT_DIALOG_TYPE = "gvt_dialog_type";
	public static final String GVT_DIALOG_RESULT = "gvt_dialog_result";

    /**
     * Enums are Serializable, so a constant can travel as an Intent extra and be cast back in
     * initGUI.
     */
    public enum GVTDialogType {
		GVT_NO_USER, GVT_T_AND_C
	};

    // *************************************************************************************************
    // Fields
    // *************************************************************************************************
    private GVTDialogType currentDialogType;

	// *************************************************************************************************
	// Overridden Methods
	// *************************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gvt_dialog);
		initGUI();
	}

	private void initGUI() {
		currentDialogType = (GVTDialogType) getIntent().getSerializableExtra(
				GVT_DIALOG_TYPE);

		Button button1 = (Button) findViewById(R.id.gvt_dialog_button_1);
		Button button2 = (Button) findViewById(R.id.gvt_dialog_button_2);
		WebView webView = (WebView) findViewById(R.id.gvt_dialog_webView);

		// Without a custom client, WebView hands followed links to the system, which could open
		// another app on top of this dialog.
		webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// keep navigation inside this web view
				view.loadUrl(url);
				return true; // then it is not handled by default action
			}
		});

		// Each branch sets button1's listener, label and the page URL from string resources;
		// button2 is only used by the terms variant.
		switch (currentDialogType) {
		case GVT_NO_USER: {
			button1.setOnClickListener(createNewGVTUserListener);
			button1.setText(getString(R.string.gvt_no_user_activate_user_button));
			button2.setVisibility(View.GONE);
			webView.loadUrl(getString(R.string.gvt_no_user_url));
			break;
		}
		case GVT_T_AND_C: {
			button1.setOnClickListener(termsAndConditionsAcceptedListener);
			button1.setText(getString(R.string.gvt_tc_accept_button));
			button2.setOnClickListener(termsAndConditionsRejectedListener);
			button2.setText(getString(R.string.gvt_tc_reject_button));
			webView.loadUrl(getString(R.string.gvt_tc_url));
            break;
		}
		// Any other type logs an error and closes without setting a result.
		default:
            Log.e(TAG, "error incorrect dialog type");
            finish();
		}
	}

	View.OnClickListener createNewGVTUserListener = new View.OnClickListener() {
		public void onClick(View v) {
			returnValue(true);
		}
	};

	View.OnClickListener termsAndConditionsAcceptedListener = new View.OnClickListener() {
		public void onClick(View v) {
			returnValue(true);
		}
	};

	View.OnClickListener termsAndConditionsRejectedListener = new View.OnClickListener() {
		public void onClick(View v) {
			returnValue(false);
		}
	};

	/**
	 * Builds the reply read by GVTCheckUserActivity.onActivityResult. The boolean goes under
	 * GVT_DIALOG_RESULT, and the result code is GVT_T_AND_C for both dialog types, so the caller
	 * must branch on its own request code rather than on this value.
	 */
	private void returnValue(boolean result) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(GVT_DIALOG_TYPE, currentDialogType);
		returnIntent.putExtra(GVT_DIALOG_RESULT, result);
		setResult(GVTCheckUserActivity.GVT_T_AND_C, returnIntent);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back counts as a refusal: returnValue(false) sets the reply and finishes before the key
	 * reaches the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnValue(false);
		}
		return super.onKeyDown(keyCode, event);
	}
}
