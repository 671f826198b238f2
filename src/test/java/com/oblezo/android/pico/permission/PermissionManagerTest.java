package com.oblezo.android.pico.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start's permission round: every missing permission is asked for at once, one request entry
 * per permission, and nothing is asked when all are granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PermissionManagerTest {

	private final StringBuilder answers = new StringBuilder();
	private final PermissionRequest request = new PermissionRequest() {
		@Override
		public void granted(boolean isLastPermission) {
			answers.append("granted ").append(isLastPermission).append(';');
		}

		@Override
		public void revoked(boolean isLastPermission) {
			answers.append("revoked ").append(isLastPermission).append(';');
		}
	};

	@Before
	public void setUp() {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
	}

	@Test
	public void missingPermissionsAreRequestedTogether() {
		Application app = RuntimeEnvironment.getApplication();
		// Only PHONE is granted up front. Every other missing permission must go into one request.
		shadowOf(app).grantPermissions(PermissionManagerType.PHONE.getTypeName());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		PermissionManager.getInstance().requestAllPermissions(activity, request);

		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		// One entry per missing permission, all in a single request.
		assertEquals(5, asked.length);
		// STORAGE comes first in the request order.
		assertEquals(PermissionManagerType.STORAGE.getTypeName(), asked[0]);
		assertEquals(5, PermissionManager.getInstance().getPermissionRequestList().size());
		// Nothing is answered until the user responds to the request.
		assertEquals("", answers.toString());
		// code below the app asks through the wrapper once the app has set the manager
		PermissionWrapper.getInstance().setiPermissionManager(PermissionManager.getInstance());
		// PHONE was granted before the request, so the wrapper reports it. CONTACTS was only asked
		// for.
		assertTrue(PermissionWrapper.getInstance().checkPermission(PermissionManagerType.PHONE));
		assertFalse(PermissionWrapper.getInstance().checkPermission(PermissionManagerType.CONTACTS));
	}

	@Test
	public void nothingIsAskedWhenAllAreGranted() {
		Application app = RuntimeEnvironment.getApplication();
		for (PermissionManagerType type : PermissionManagerType.values())
			shadowOf(app).grantPermissions(type.getTypeName());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		PermissionManager.getInstance().requestAllPermissions(activity, request);

		// With nothing to ask, the request is answered at once with a single granted call marked
		// as the last.
		assertEquals("granted true;", answers.toString());
		// No permission request was made at all.
		assertEquals(null, shadowOf(activity).getLastRequestedPermission());
	}
}
