/* Stand-in for Google Play services (not available here): answers as a device without Play services. Only the members the app calls. */
package com.google.android.gms.gcm;


import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** Without Play services registration fails as on such a device. */
	public String register(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
