package com.oblezo.android.pico.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm that ends the block of a Wi-Fi network.
 */
public class NetworkBlackListReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// All handling, including reading the intent, is left to the manager.
		WifiManagmentManager.getInstance().handleAlarmIntent(intent);
	}
}
