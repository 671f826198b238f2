package com.oblezo.android.pico;

import android.app.Activity;
import android.os.Bundle;

import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.mvutil.Log;

/**
 * Receives a video dial intent while a remote SIP account server is set (OutCallReceiver enables
 * it only then), and asks the remote client to place the video call to the number; then finishes.
 */
public class CallVideoInterceptionActivity extends Activity {
	private static final String TAG = "CallVideoInterceptionActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String phoneNumber;
		try {
			// "tel:123" gives "123", as in CallInterceptionActivity.
			phoneNumber = getIntent().getData().toString().split(":")[1];
		} catch (Exception e) {
			// Missing data throws a NullPointerException and a URI without ":" throws an index
			// error; either way the activity just closes. "tel:12:34" would give "12".
			Log.e(TAG, "oops " + e);
			finish();
			return;
		}
		Log.d(TAG, "phoneNumber " + phoneNumber);
		RemoteClientManager.sendCallingRemoteSipMessageAction(phoneNumber);
		finish();
	}
}
