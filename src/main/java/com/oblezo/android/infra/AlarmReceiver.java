/*
 * Arms a one-shot wake-up alarm through AlarmManager and, when it fires, drives the wake-up queue
 * in AlarmScheduledExecutorService, either directly or through AlarmService. setAlarm and cancel
 * build the same broadcast PendingIntent, so one replaces or cancels the other.
 */
package com.oblezo.android.infra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.oblezo.android.infra.intentservice.AlarmService;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.mvutil.Log;

public class  AlarmReceiver extends BroadcastReceiver {
	static final String TAG = "MVAlarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Alarm event received");
		try {
			// With the intent service, a static wake lock is taken before the service is started;
			// otherwise doExecute runs the due tasks synchronously inside onReceive.
			if (AndroidAdapter.useIntentService()) {
				Log.d(TAG, "Using intent service for handling alarm");
				WakefulIntentService.acquireStaticLock(context);
				context.startService(new Intent(context, AlarmService.class));
				
			} else {
				Log.d(TAG, "Using scheduler for handling alarm");
				AlarmScheduledExecutorService.getSelf().doExecute();
			}
		} 
		catch (Exception e) {
			Log.e(TAG, "exception in alarm", e);
		}

	}

	protected static void setAlarm(long period) {
		Log.d(TAG, "Alarm set");
		Context context = AndroidAdapter.getContext();
		Intent intent = new Intent(context, AlarmReceiver.class);
		// FLAG_CANCEL_CURRENT with the fixed request code 0 replaces any earlier pending alarm, so
		// at most one alarm from this receiver is pending.
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// From KITKAT on, set may deliver late, so setExact is used there to keep the wake-up on
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, pintent);		
		}
		else {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, pintent);
		}
	}

	public static void cancel() {
		Log.d(TAG, "Alarm canceled");
		Context context = AndroidAdapter.getContext();
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Same component and request code as in setAlarm, so AlarmManager matches and cancels that
		// alarm.
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pintent);

		// remove all pending
		AlarmScheduledExecutorService.getSelf().clearQueue();
	}
}
