/* Stand-in for Google Play services (not available here): answers as a device without Play services. Only the members the app calls. */
package com.google.android.gms.common.api;


import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Api {
	}

	private final List<OnConnectionFailedListener> failedListeners;

	private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
		this.failedListeners = failedListeners;
	}

	/** Play services are missing, so connecting always fails. */
	public void connect() {
		// Listeners run synchronously inside connect(), not later as with Play services.
		for (OnConnectionFailedListener listener : failedListeners)
			listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
	}

	public boolean isConnected() {
		return false;
	}

	public static final class Builder {
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		/**
		 * Dropped here: onConnected never runs.
		 */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(failedListeners);
		}
	}
}
