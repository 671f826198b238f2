/*
 * Performs the SIP re-login through MVPhoneCommands when SIPAlarmReceiver starts it, after the
 * receiver has taken the wake lock.
 */
package com.oblezo.android.engine;

import android.content.Intent;

import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.mvutil.Log;

/**
 * Performs the SIP re-login while holding a wake lock.
 */
public class SIPIntentService extends WakefulIntentService {
	static final String TAG = "SIPIntentService";

	public SIPIntentService() {
		super("SIPIntentService");
	}
	
	@Override
	public void doWakefulWork(Intent intent) {
		Log.d(TAG, "doWakefulWork");
		MVPhoneCommands.reLogin();
	}
}
