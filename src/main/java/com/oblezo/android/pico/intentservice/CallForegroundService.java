package com.oblezo.android.pico.intentservice;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

/**
 * Keeps the application in the foreground while a call is connected: START_FOREGROUND shows the
 * ongoing call notification, STOP_FOREGROUND removes it and stops the service.
 */
public class CallForegroundService extends Service {
	private static final String TAG = "CallForegroundService";
	/**
	 * One fixed id, so a second START_FOREGROUND replaces the same notification, and
	 * stopForeground removes it.
	 */
	private static final int NOTIFICATION_ID = 173;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts a service, so the action is read only
		// from a present intent.
		String action = intent != null ? intent.getAction() : null;
		Log.d(TAG, "onStartCommand " + action);
		// Any other action, or none, changes nothing.
		if ("START_FOREGROUND".equals(action)) {
			Notification notification = new NotificationCompat.Builder(this)
					.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(R.drawable.icon_connected_phone)
					.setOngoing(true)
					.build();
			startForeground(NOTIFICATION_ID, notification);
		} else if ("STOP_FOREGROUND".equals(action)) {
			stopForeground(true);
			stopSelf();
		}
		// Not sticky: after the process is killed the service is not recreated with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
