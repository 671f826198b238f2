package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.location.MapsActivity;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The chat's location attachment: the map screen, started with the intent the conversation's
 * attach menu builds, returns a picture of the device's location with its coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class MiscMapsFeatureTest {

	@Test
	public void mapReturnsThePictureOfTheLocation() throws Exception {
		FeatureStart.startTabs(TabItem.XMPP_RECENTS);
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, MapsActivity.class);
		// The map screen writes its picture to this path. The result's URI must point back to the
		// same file.
		intent.putExtra("path", CSUtils.getPathSent(app, ContentType.IMAGE));
		// no location known yet: nothing to send
		MapsActivity map = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
		// With no fix known, the screen closes at once and returns a cancelled result.
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());

		// A network fix is enough for the map.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(32.5);
		fix.setLongitude(34.75);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// A new screen on the same intent, because the first one has already finished.
		map = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		Intent result = shadowOf(map).getResultIntent();
		assertEquals(32.5, result.getDoubleExtra("lat", 0), 0);
		assertEquals(34.75, result.getDoubleExtra("lon", 0), 0);
		// The result returns a file URI, whose path is compared with the path that was passed in.
		File picture = new File(((Uri) result.getParcelableExtra("bitmapUri")).getPath());
		assertEquals(intent.getStringExtra("path"), picture.getPath());
		// a PNG
		byte[] b = new byte[4];
		// The PNG signature starts with one non-ASCII byte followed by the letters "PNG", so bytes
		// 1 to 3 are compared.
		try (FileInputStream in = new FileInputStream(picture)) {
			assertEquals(4, in.read(b));
		}
		assertEquals("PNG", new String(b, 1, 3, "US-ASCII"));
	}
}
