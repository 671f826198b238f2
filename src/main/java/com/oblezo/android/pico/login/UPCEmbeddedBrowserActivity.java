/*
 * Shows a web page inside a WebView, chosen by the EmbeddedType name passed in the Embedded-Type
 * extra. onCreate maps each type to a URL string resource, except PAYMENT_SETTINGS. For that type,
 * createNovocomPayment builds the URL from a key fetched over HTTP and read with readStream. The
 * type is kept in a field so onKeyDown can send the delete-device and deactivate-service pages
 * back to UPCDialogActivity with the matching LoginResult.
 */
package com.oblezo.android.pico.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UPCEmbeddedBrowserActivity extends BaseToolbarActivity {

	public final static String EMBEDDED_TYPE = "Embedded-Type";

	/**
	 * Removes every character other than digits, ASCII letters, dot and underscore from the key
	 * server's reply; for example "ab-c 1" becomes "abc1".
	 */
	private final static String REGEX = "[^0-9a-zA-Z._]";
	private final static String USERID = "?userid=";
	private final static String DEVICE_TYPE = "&devicetype=";
	private final static String TOKEN = "&token=";
	private final static String METHOD = "POST";
	private final static String ENCODING = "UTF-8";
	private static final String TAG = "EmbeddedBrowser";

	/**
	 * Stays null when the extra is missing or names no constant; onKeyDown then handles back as
	 * usual.
	 */
	private EmbeddedType type;

	public enum EmbeddedType {
		HELP_EXCEED_SIP_CLIENTS, HELP_NON_SIP_MIGRATIONS, HELP_SETTINGS, PAYMENT_SETTINGS, HELP_UNSUPPORTED_VERSION, HELP_CONNECTION_ERROR, HELP_RESET_ERROR, HELP_DEACTIVATE_SERVICE_ERROR, HELP_DELETE_DEVICE_ERROR, HELP_SIPALG_ERROR, FULLTC, CONTACT_FORM, DELETE_DEVICE, SERVICE_DEACTIVATE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.upclogin_embedded_browser);
		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Loads each followed link in this same WebView rather than handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				view.loadUrl(url);
				return false;
			}

		});
		String tmp = getIntent().getStringExtra(EMBEDDED_TYPE);
		try {
			// valueOf throws on a null or unknown name; the catch logs the raw extra and finishes
			// the activity.
			type = EmbeddedType.valueOf(tmp);
			switch (type) {
			case CONTACT_FORM:
				webView.loadUrl(getString(R.string.url_contact_form));
				break;
			case FULLTC:
				webView.loadUrl(getString(R.string.url_fulltc));
				break;
			case HELP_EXCEED_SIP_CLIENTS:
				webView.loadUrl(getString(R.string.url_help_exceed_sip_clients));
				break;
			case HELP_NON_SIP_MIGRATIONS:
				webView.loadUrl(getString(R.string.url_help_non_sip_migration));
				break;
			case HELP_SETTINGS:
				webView.loadUrl(getString(R.string.url_help_settings));
				break;
			case PAYMENT_SETTINGS:
				// If building the payment URL fails, createNovocomPayment returns an empty string,
				// and that is what gets loaded.
				webView.loadUrl(createNovocomPayment());
				break;
			case HELP_UNSUPPORTED_VERSION:
				webView.loadUrl(getString(R.string.url_help_unsupported_version));
				break;
			case HELP_CONNECTION_ERROR:
				webView.loadUrl(getString(R.string.url_help_connection_error));
				break;
			case HELP_SIPALG_ERROR:
				webView.loadUrl(getString(R.string.url_sipalg_connection_error));
				break;
			case DELETE_DEVICE:
				webView.loadUrl(getString(R.string.url_help_delete_device));
				break;
			case SERVICE_DEACTIVATE:
				webView.loadUrl(getString(R.string.url_help_deactivate_service));
				break;
			case HELP_RESET_ERROR:
				webView.loadUrl(getString(R.string.url_help_reset));
				break;
			case HELP_DEACTIVATE_SERVICE_ERROR:
				webView.loadUrl(getString(R.string.url_help_deactivate_service));
				break;
			case HELP_DELETE_DEVICE_ERROR:
				webView.loadUrl(getString(R.string.url_help_delete_device));
				break;
			}
		} catch (Exception e) {
			Log.d(TAG, "Could not get type from extra: " + getIntent().getStringExtra(EMBEDDED_TYPE));
			finish();
		}

	}

	/**
	 * POSTs to the key URL with the SIP user id and device type as query parameters, then strips
	 * the reply with REGEX and appends it to the user id and password. The UTF-8 bytes of that
	 * string are Base64-encoded and used as the token in the balance URL. Any IOException returns
	 * an empty string.
	 */
	private String createNovocomPayment() {
		String url;
		String userID = LoginManager.getSipParams().getSipUserId();
		String pass = LoginManager.getSipParams().getSipUserPassword();
		String deviceType = getString(R.string.novocom_device_type);
		try {
			String authKey;
			URL obj = new URL(getString(R.string.novocom_authKey_url) + USERID + userID + DEVICE_TYPE + deviceType);

			HttpURLConnection httpConnection = (HttpURLConnection) obj.openConnection();
			httpConnection.setRequestMethod(METHOD);
			httpConnection.connect();
			String lastResponse = readStream(httpConnection.getInputStream());
			lastResponse = lastResponse.replaceAll(REGEX, "");
			httpConnection.disconnect();
			authKey = userID + pass + lastResponse;
			byte[] authByte = authKey.getBytes(ENCODING);
			String authString = Base64.encodeToString(authByte, Base64.DEFAULT);
			
			url = getString(R.string.novocom_blance_url) + USERID + userID + TOKEN + authString;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return url;
	}

	/**
	 * Joins all lines of the stream with their line breaks dropped. An IOException while reading
	 * ends the loop and returns what was read so far, and the reader is closed in every case.
	 */
	private String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuffer response = new StringBuffer();
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return response.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on these two pages opens a new UPCDialogActivity carrying the enum value itself
			// under LOGIN_RESULT, which that activity reads with getSerializableExtra.
			if (type == EmbeddedType.DELETE_DEVICE) {
				startActivity(new Intent(UPCEmbeddedBrowserActivity.this, UPCDialogActivity.class).putExtra(
						"LOGIN_RESULT", UPCLoginActivity.LoginResult.DEVICE_DELETED));
				finish();
				return true;
			}

			else if (type == EmbeddedType.SERVICE_DEACTIVATE) {
				startActivity(new Intent(UPCEmbeddedBrowserActivity.this, UPCDialogActivity.class).putExtra(
						"LOGIN_RESULT", UPCLoginActivity.LoginResult.SERVICE_DEACTIVATED));
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
