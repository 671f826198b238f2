/*
 * Forwards each missed call broadcast to MissedCallsIntentService, copying its action and its
 * "data" extra, after taking the static wake lock.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.c2dm.MissedCallsIntentService;

import java.util.ArrayList;

public class MissedCallReceiver extends BroadcastReceiver
{
	private static final String TAG = "MissedCallReciver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "---> onReceive action: " + action);
		
		// Keep the device awake until the service handles the intent
		WakefulIntentService.acquireStaticLock(context);
		
		Intent i = new Intent(context, MissedCallsIntentService.class);
		i.setAction(intent.getAction());
		// The "data" extra must be an ArrayList or absent for the cast; a missing extra is passed
		// on as null.
		i.putExtra("data", (ArrayList) intent.getSerializableExtra("data"));
		
		context.startService(i);
	}
}
