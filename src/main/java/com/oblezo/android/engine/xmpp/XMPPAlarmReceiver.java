/*
 * Reacts to alarm broadcasts by their data URI: one value sends a keep-alive and the other reopens
 * the connection.
 */
package com.oblezo.android.engine.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class XMPPAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Exact string match on the data URI. Any other value is ignored.
		if (intent.getData().toString().equals("XMPPAlarmKeepAlive"))
		{
			XMPPAdapter.getInstance().sendKeepAlive();
		}
		else if (intent.getData().toString().equals("XMPPAlarmFailover"))
		{
			XMPPAdapter.getInstance().reopenConnection();
		}

	}
}
