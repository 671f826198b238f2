package com.oblezo.android.infra.intentservice;

import android.content.Intent;

import com.oblezo.android.infra.AlarmScheduledExecutorService;
import com.oblezo.mvutil.Log;

/**
 * Runs the due wake-up jobs of the scheduler when AlarmReceiver hands the alarm to a service.
 */
public class AlarmService extends WakefulIntentService {
	static final String TAG = "AlarmService";

	public AlarmService() {
		super("AlarmService");
	}

	@Override
	public void doWakefulWork(Intent intent) {
		Log.d(TAG, "doWakefulWork");
		// Runs on the service's worker thread while the wake lock taken for this intent is still
		// held.
		AlarmScheduledExecutorService.getSelf().doExecute();
	}
}
