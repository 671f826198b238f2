package com.oblezo.android.pico;

import android.app.IntentService;
import android.content.Intent;

import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.mvutil.Log;

/**
 * Receives the GCM intents (registration answers and messages) and hands them to GCMWrapper.
 */
public class GCMIntentService extends IntentService {
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can hand this method a null intent, and it is then ignored.
		if (intent == null)
			return;
		String action = intent.getAction();
		Log.d(TAG, "onHandleIntent " + action);
		GCMWrapper listener = GCMWrapper.getInstance();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			// A registration id takes precedence over unregistered, which takes precedence over
			// error. A registration intent with none of the three does nothing.
			if (registrationId != null) {
				listener.onRegistered(this, registrationId);
			} else if (unregistered != null) {
				listener.onUnregistered(this, unregistered);
			} else if (error != null) {
				listener.onError(this, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				// A missing total_deleted is reported as 0.
				listener.onDeletedMessages(this, total != null ? Integer.parseInt(total) : 0);
			} else {
				listener.onMessage(this, intent);
			}
		}
	}
}
