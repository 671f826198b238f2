package com.oblezo.android.pico.genericlogin.bezeq;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the provider's server that a pushed commercial message was opened.
 */
public class BezeqServerManager {

	private static final String TAG = "BezeqServerManager";

	private static BezeqServerManager instance;

	public static synchronized BezeqServerManager getInstance() {
		if (instance == null) {
			instance = new BezeqServerManager();
		}
		return instance;
	}

	/**
	 * Posts the acknowledgement for the message id to the CMS on its own thread.
	 */
	public void sendPushMessageAckThread(final String messageId) {
		// A new thread per call, because Android does not allow network I/O on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String urlStr = AndroidAdapter.getContext().getString(R.string.cms) + "/push/ack?messageId="
							+ URLEncoder.encode(String.valueOf(messageId), "UTF-8");
					Log.d(TAG, "start pushAck: " + urlStr);
					HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
					con.setRequestMethod("POST");
					con.connect();
					// getResponseCode waits for the server's answer; only the code is logged.
					Log.d(TAG, "pushAck responseCode: " + con.getResponseCode());
				} catch (IOException e) {
					// Failures are only logged, and the acknowledgement is not retried.
					Log.e(TAG, "error push ack", e);
				}
			}
		}).start();
	}
}
