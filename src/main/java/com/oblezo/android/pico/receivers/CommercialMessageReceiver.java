/*
 * Runs when the user acts on the commercial message notification. The popup notification is
 * removed, the stored message is read once and cleared, and a Bezeq message is acknowledged by its
 * id. The user is then sent to the message URL or, without one, to the splash screen.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqServerManager;
import com.oblezo.android.pico.preferences.Prefs2;

public class CommercialMessageReceiver extends BroadcastReceiver
{
	private static final String TAG = "CommercialMessageUtils";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "broadcastReceiver ");
		NotificationUtils.getInstance().removeNotificationCommercialPopup();
		
		CommercialMessageObject commercialMessageObject = (CommercialMessageObject) Prefs2.getClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE);
		Log.d(TAG, "broadcastReceiver CommercialMessageObject: " + commercialMessageObject);
		// Clearing before use means a repeated broadcast finds no message, skips the
		// acknowledgement and opens the splash screen.
		Prefs2.setClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE, null);
		
		if (commercialMessageObject != null) {
			switch (commercialMessageObject.getCommercialMessageType()) {
			case BEZEQ:
				BezeqServerManager.getInstance().sendPushMessageAckThread(commercialMessageObject.getId());
				break;

			default:
				break;
			}
		}
		
		// A null or empty URL falls back to the splash screen; both launches need
		// FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an activity.
		if (commercialMessageObject != null && commercialMessageObject.getUrl() != null && !commercialMessageObject.getUrl().equals("")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(commercialMessageObject.getUrl()));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			Intent startupIntent = new Intent(context, SplashActivity.class);
			startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startupIntent);
		}
	}
}
