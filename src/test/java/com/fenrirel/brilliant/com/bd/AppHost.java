package com.fenrirel.brilliant.com.bd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowSaxXml;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric as a device would: BrandApp is created from the manifest, the
 * permissions are granted, SplashActivity is launched and the app is followed from screen to
 * screen until it rests; each screen is printed ("screen: <class>"). Run with main(), or as a
 * test. With -Dapphost.user=NAME -Dapphost.phone=NUMBER the start follows a sign-in of that user
 * at the configured CMS (R.string.cms, or -Dapphost.cms=URL), so it reaches the main tabs and prints whether the app
 * registered at the SIP server the CMS names and whether its chat connected to the XMPP server the CMS names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = { ShadowNetworkUtils.class, ShadowSaxXml.class }, instrumentedPackages = "com.oblezo.mvutil.network")
public class AppHost {

	// These are granted before any screen starts, so the app's checks for them succeed under
	// Robolectric.
	private static final String[] PERMISSIONS = { "android.permission.READ_PHONE_STATE",
			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
			"android.permission.RECORD_AUDIO", "android.permission.CAMERA",
			"android.permission.ACCESS_FINE_LOCATION" };
	// Bounds the walk, so an app that keeps starting screens still ends.
	private static final int MAX_SCREENS = 5;

	public static void main(String[] args) {
		// The exit code is 0 only when the test passed.
		Result result = JUnitCore.runClasses(AppHost.class);
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Waits up to 5 s for the app to start an activity; null when it starts none. */
	private static Intent nextScreen(Application app) throws InterruptedException {
		// Polls 50 times at 100 ms each. Idling the main looper runs the posted work that may
		// start the next screen. peek leaves the intent queued, while get takes it.
		for (int i = 0; i < 50 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		// Robolectric binds no real service, so a bind to AudioEngineService is answered with the
		// binder of one built here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEngineService.class),
				Robolectric.buildService(AudioEngineService.class).create().get().onBind(null));

		String user = System.getProperty("apphost.user");
		// The sign-in happens before the splash screen starts, so the walk follows a signed-in
		// user.
		if (user != null)
			EngineServers.signIn(System.getProperty("apphost.cms", app.getString(R.string.cms)), user, System.getProperty("apphost.phone"));

		Intent intent = new Intent(app, SplashActivity.class);
		for (int i = 0; i < MAX_SCREENS && intent != null; i++) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("screen: " + screen.getName());
			// setup creates, starts, resumes and shows the screen.
			Robolectric.buildActivity(screen, intent).setup();
			intent = nextScreen(app);
			// Intents without a component name no screen and are passed over, each waiting up to
			// its own 5 s.
			while (intent != null && intent.getComponent() == null)
				intent = nextScreen(app);
		}
		// Registration and chat are checked only once the walk reaches the main tabs.
		if (PhApp.getCurrentActivity() instanceof PicoStartTab) {
			System.out.println("registered: " + EngineServers.idleUntil(MVPhoneCommands::isRegistered));
			System.out.println("chat connected: " + EngineServers.idleUntil(XMPPAdapter.getInstance()::isConnected));
		}
		System.out.println("rests at: " + (PhApp.getCurrentActivity() != null ? PhApp.getCurrentActivity().getClass().getName() : "?"));
	}
}
