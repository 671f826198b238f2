/*
 * Tests of location tracking and emergency calls. The first test builds a combined login result by
 * hand, with location and emergency attributes, and stores it in LoginManager before the tabs
 * open. It then counts the requests registered with Robolectric's LocationManager shadow, feeds
 * GPS fixes, and reads them back through EmergencyVoipManager and LocationUpdater. A push
 * delivered through GCMWrapper then moves the requests over to GPS. The second test drives
 * ACLocationManagerWrapper directly: it starts updates once, turns location off in the secure
 * settings, registers a policy callback, and starts again.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.location.LocationUpdater;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Location and emergency: with the CMS asking for them, the main screen starts location updates
 * (network for the sent location, GPS for emergency calls); a GPS fix becomes the PIDF-LO an
 * emergency call carries, an emergency call is allowed over VoIP once a fix is known, and a
 * location-update push moves the sent location to GPS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class MiscLocationFeatureTest {

	/**
	 * Builds a fix for the given provider and coordinates, stamped with the current wall-clock
	 * time so it carries a present time rather than zero.
	 */
	private static Location fix(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void locationIsKeptForEmergencyCallsAndPushes() throws Exception {
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		// An empty client configuration is attached before the attributes are set. All of this
		// goes into LoginManager before startTabs, so the screen sees these values when it starts.
		clrw.setCc(new BSimplifiedBasicClientConfiguration());
		clrw.setAttribute("com.ixlator.send.location.enabled", "true");
		clrw.setAttribute("com.ixlator.voip.emergency.call.enabled", "true");
		// The interval is given in seconds; the GPS request checked below carries 30 × 1000 =
		// 30000 milliseconds.
		clrw.setAttribute("com.ixlator.voip.emergency.call.interval", "30");
		clrw.setAttribute("com.ixlator.voip.emergency.call.priority", "1");
		LoginManager.setClrw(clrw);
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD);
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The start registers one GPS request for emergency calls and one network request for the
		// sent location.
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		assertEquals(30000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

		// simulateLocation hands the fix to the registered listeners, and the idle that follows
		// lets the posted handling finish.
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 32.5, 34.75));
		FeatureStart.idle();
		String pidf = EmergencyVoipManager.getInstance().getPIDFLO();
		// The position is written latitude first, then longitude, separated by one space: 32.5 and
		// 34.75 give "32.5 34.75".
		assertTrue(pidf, pidf.contains("<gml:pos>32.5 34.75</gml:pos>"));
		assertTrue(pidf, pidf.contains("<gp:method>gps</gp:method>"));
		// The call over VoIP is allowed only because a GPS fix is now known.
		assertTrue(EmergencyVoipManager.getInstance().makeEmergencySipCall("112"));
		assertTrue(EmergencyVoipManager.getInstance().isEmergencyCall());
		// the call failed (cause 1): the number is handed on for the GSM retry
		assertTrue(EmergencyVoipManager.getInstance().onEndCall(1));

		// The push carries only a messageType extra. After it, the GPS requests rise to two and
		// the network requests drop to none.
		GCMWrapper.getInstance().onMessage(app, new Intent().putExtra("messageType", "c.a.n.r.l.u"));
		FeatureStart.idle();
		assertEquals(2, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.25, 35.5));
		FeatureStart.idle();
		// A delta of 0 demands an exact match; 31.25 is exactly representable as a double, so no
		// rounding is involved.
		assertEquals(31.25, LocationUpdater.getInstance().getLocation().getLatitude(), 0);
	}

	@Test
	public void locationUpdatesStartAgainAfterAFailedStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// High-accuracy mode lets the first start get past the location-mode check.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		// without Play services the client never connects, so the start fails
		ACLocationManagerWrapper.getInstance();
		// getInstance is called first, so the wrapper exists before its client is built with a
		// handler on the main looper.
		ACLocationManagerWrapper.buildGoogleApiClient(app, new Handler(Looper.getMainLooper()), 60000, 10, 1);
		ACLocationManagerWrapper.getInstance().startLocationUpdates();

		// location turned off: the next start rechecks the policy at once
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		final boolean[] told = { false };
		// The callback only records that it ran.
		ACLocationManagerWrapper.registerVoipPolicyChangedCallback(result -> told[0] = true);
		ACLocationManagerWrapper.getInstance().startLocationUpdates();
		// No idle happens between the start and this check, so the callback must have run within
		// startLocationUpdates itself.
		assertTrue(told[0]);
	}
}
