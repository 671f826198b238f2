/*
 * Opens the dial pad tab with the number stored in PhApp and a StartCall flag, marking the call as
 * coming from the native caller.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;

public class DialerService extends WakefulIntentService
{
	static final String TAG = "DialerService";

	public DialerService()
	{
		super(DialerService.class.getSimpleName());
	}

	@Override
	public void doWakefulWork(Intent intent)
	{
		try
		{
			// Set before the tab opens so the dial pad can tell this start came from the native
			// dialer.
			PhApp.isFromNativeCaller = true;
			
			Log.d(TAG, "DialerService "+PhApp.natvieCallPhoneNumber);

			Bundle extras = new Bundle();
			extras.putString("RemoteUID", PhApp.natvieCallPhoneNumber);
			extras.putBoolean("StartCall", true);
			PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD,extras);
		}
		catch (Throwable e)
		{
			// Throwable is caught, so any failure opening the tab is only logged.
			Log.e(TAG, "start activity error", e);
		}
	}
}
