package com.oblezo.android.pico.location;

import android.os.Bundle;

import com.google.android.gms.location.LocationRequest;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

/**
 * Keeps the location the CMS asks the client to send (send-location setting) current: updates
 * start with the main screen, a location-update push asks for an accurate fix, and the end of a
 * call goes back to normal updates.
 */
public class LocationUpdater extends BaseLocationUpdater {
	private static final String TAG = "LocationUpdater";
	/**
	 * 15 * 60 * 1000 = 900,000 ms, an update every 15 minutes.
	 */
	private static final long INTERVAL = 15 * 60 * 1000;

	private static LocationUpdater instance;

	public static synchronized LocationUpdater getInstance() {
		if (instance == null)
			instance = new LocationUpdater();
		return instance;
	}

	@Override
	public boolean isEnabled() {
		return CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.SEND_LOCATION_ENABLED);
	}

	@Override
	public long getInterval() {
		return INTERVAL;
	}

	@Override
	public int getPriority() {
		return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	}

	public void onStart() {
		if (isEnabled())
			createLocationRequest();
	}

	/**
	 * Any push turns on high mode; the message content is not read.
	 */
	public void processPush(Bundle message) {
		Log.d(TAG, "processPush");
		if (isEnabled())
			setHighMode();
	}

	/**
	 * Goes back to the 15-minute network updates.
	 */
	public void onEndCall() {
		if (isEnabled())
			setNormalMode();
	}
}
