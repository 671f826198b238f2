package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.ExitActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * From the signed-in start, the exit screen's shut-down unregisters and closes the app; the
 * next start asks for the login again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class ExitTest {

	@BeforeClass
	public static void startServers() throws Exception {
		EngineServers.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		EngineServers.stop();
	}

	@Test
	public void exitUnregistersAndClosesTheApp() throws Exception {
		EngineServers.signIn();
		StartPathTest.startTabs();
		// Registration is seen first, so the later loss of registration can only come from the
		// shut-down.
		assertTrue(EngineServers.idleUntil(MVPhoneCommands::isRegistered));

		// the exit screen of the settings; the choice, then its confirmation (the dialog's second button)
		ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
		// The choice only opens the dialog. The confirmation below does the shut-down.
		exit.findViewById(R.id.shutdown_Button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Unregistering runs in the background, so the test waits for it.
		assertTrue(EngineServers.idleUntil(() -> !MVPhoneCommands.isRegistered()));
		assertEquals(LoginManager.AppLoginState.CLOSED, LoginManager.getAppState());
		// After the close, a fresh start opens the login activity instead of the tabs.
		assertEquals(LoginClassification.getLoginActivity().getName(), StartPathTest.startSplash().getComponent().getClassName());
	}
}
