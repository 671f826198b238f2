package com.oblezo.android.pico.logout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.android.pico.preferences.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Exit and logout: the application is left closed (a later start is a cold start), a sign-out
 * stops the push service, and the screens are closed, the current one only when asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LogoutManagerTest {

	private Activity previous;
	private Activity current;

	@Before
	public void setUp() {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		BasePrefs.init();
		previous = Robolectric.buildActivity(Activity.class).setup().get();
		current = Robolectric.buildActivity(Activity.class).setup().get();
		// Both screens are registered so the manager has two to finish. current is set last, so it
		// is the current one.
		PhApp.setCurrentActivity(previous);
		PhApp.setCurrentActivity(current);
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		// Enabled beforehand so the sign-out's effect on the push service can be seen.
		Prefs.setPushServiceEnabled(true);
	}

	@Test
	public void signOutLeavesTheAppClosedAndSignedOut() {
		// This call must finish the current screen as well and stop the push service, as the
		// asserts below require.
		LogoutManager.closeApplication(true, true, false, true, false);

		assertEquals(LoginManager.AppLoginState.CLOSED, LoginManager.getAppState());
		assertFalse(Prefs.isAppOpen());
		assertFalse(Prefs.isPushServiceEnabled());
		assertTrue(previous.isFinishing());
		assertTrue(current.isFinishing());
	}

	@Test
	public void closingWithoutTheCurrentScreenKeepsItOpen() {
		LogoutManager.closeApplicationWithoutCloseCurrentActivity(true, true);

		assertEquals(LoginManager.AppLoginState.CLOSED, LoginManager.getAppState());
		// Without the sign-out, the push service stays enabled.
		assertTrue(Prefs.isPushServiceEnabled());
		assertTrue(previous.isFinishing());
		assertFalse(current.isFinishing());
	}
}
