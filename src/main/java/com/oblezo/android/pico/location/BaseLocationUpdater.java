package com.oblezo.android.pico.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

/**
 * Keeps the device location up to date through the platform location service. The subclass says
 * whether it is on, how often to update (ms) and with which priority (a LocationRequest
 * priority: high accuracy uses GPS, the others the network provider). High mode asks for the
 * most accurate fixes as often as possible, normal mode goes back to the subclass's settings.
 */
public abstract class BaseLocationUpdater implements LocationListener {
	private static final String TAG = "BaseLocationUpdater";

	private Location location;
	private boolean highMode;

	public abstract boolean isEnabled();

	public abstract long getInterval();

	public abstract int getPriority();

	private LocationManager getLocationManager() {
		return (LocationManager) AndroidAdapter.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The provider updates come from.
	 */
	public String getProvider() {
		// High mode forces GPS whatever the subclass priority is.
		return highMode || getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
	}

	/**
	 * Synchronized so that mode switches from different threads do not interleave removal and
	 * registration.
	 */
	public synchronized void createLocationRequest() {
		LocationManager locationManager = getLocationManager();
		if (locationManager == null)
			return;
		try {
			// Drops the earlier registration first so that this listener holds only one request.
			locationManager.removeUpdates(this);
			String provider = getProvider();
			// Interval 0 in high mode asks for updates as often as the provider gives them.
			// Minimum distance 0 reports every fix. Callbacks arrive on the main thread.
			locationManager.requestLocationUpdates(provider, highMode ? 0 : getInterval(), 0, this, Looper.getMainLooper());
			Log.d(TAG, "location updates from " + provider);
		} catch (Exception e) {
			Log.e(TAG, "createLocationRequest: " + e);
		}
	}

	public void setHighMode() {
		highMode = true;
		createLocationRequest();
	}

	public void setNormalMode() {
		highMode = false;
		createLocationRequest();
	}

	public boolean isLocationEnabled() {
		LocationManager locationManager = getLocationManager();
		return locationManager != null && locationManager.isProviderEnabled(getProvider());
	}

	/**
	 * The last location received, or the provider's last known one.
	 */
	public Location getLocation() {
		// The cached location is only replaced by later updates, so the last known fix is read
		// once.
		if (location == null) {
			try {
				LocationManager locationManager = getLocationManager();
				if (locationManager != null)
					location = locationManager.getLastKnownLocation(getProvider());
			} catch (Exception e) {
				Log.e(TAG, "getLocation: " + e);
			}
		}
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
