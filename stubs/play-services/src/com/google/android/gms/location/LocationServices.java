/* Stand-in for Google Play services (not available here): answers as a device without Play services. Only the members the app calls. */
package com.google.android.gms.location;


import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

	public static final GoogleApiClient.Api API = new GoogleApiClient.Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	/** No fused location without Play services: no last location, updates never come. */
	public static class FusedLocationProviderApi {
		public Location getLastLocation(GoogleApiClient client) {
			return null;
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		}
	}
}
