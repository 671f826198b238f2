package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The signed-in start the feature tests begin from, as StartPathTest takes it: BrandApp, the
 * splash screen, then the main tabs, moved to the tab a feature is reached from. What a sign-in
 * leaves behind includes its saved login result (no CMS stands behind this start, so the result
 * asks for no CMS keep-alive), which the app reads back as it starts.
 */
class FeatureStart {

	/**
	 * Granted to the application before the splash screen is built, so the start does not depend
	 * on any permission being requested at run time.
	 */
	private static final String[] PERMISSIONS = { "android.permission.READ_PHONE_STATE",
			"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
			"android.permission.RECORD_AUDIO", "android.permission.CAMERA",
			"android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS" };

	/**
	 * Starts from a fresh login result with eka set false. This is the result the class comment
	 * describes as asking for no CMS keep-alive.
	 */
	static ActivityController<PicoStartTab> startTabs(PicoStartTabFragment.TabItem tab) throws InterruptedException {
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		clrw.setEka(false);
		return startTabs(tab, clrw);
	}

	/** The same, after a sign-in that left the given login result. */
	static ActivityController<PicoStartTab> startTabs(PicoStartTabFragment.TabItem tab, BCombinedLoginResultWrapper clrw) throws InterruptedException {
		// Everything up to the saved login result is written before the splash screen is built,
		// because the app reads it back as it starts.
		Application app = RuntimeEnvironment.getApplication();
		Prefs.setUserName("alice");
		Prefs.setDomain("example.test");
		Prefs.setCustomerId("alice@example.test");
		// Reads back the customer id set just above, so this line must stay after setCustomerId.
		Prefs.setActivated(Prefs.getCustomerId(), true);
		Prefs.setRememberMe(true);
		ResourceManager.getInstance().setLanguageID(ResourceManager.getLocalLanguage());
		ResourceManager.getInstance().setVersion(1);
		// Saves the language and version (1) set on the two lines above, so it must follow them.
		ResourceManager.getInstance().saveSto();
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		new OfflineMode(null).saveClrw(clrw);

		shadowOf(app).grantPermissions(PERMISSIONS);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Polls at most 50 times with 100 ms sleeps, about five seconds, running the main looper
		// each time. The poll peeks, so the intent is still there for getNextStartedActivity
		// below.
		for (int i = 0; i < 50 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(PicoStartTab.class.getName(), next.getComponent().getClassName());
		// Binding AudioEngineService then returns this service's real binder. The binding must be
		// in place before the tabs activity is set up.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEngineService.class),
				Robolectric.buildService(AudioEngineService.class).create().get().onBind(null));
		ActivityController<PicoStartTab> tabs = Robolectric.buildActivity(PicoStartTab.class, next).setup();
		idle();
		assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
		// The tab is chosen by a new intent to the running tabs, not by starting them anew.
		tabs.newIntent(PicoStartTab.getIntentForTabItem(tab, null));
		idle();
		return tabs;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done says so, at most about ten seconds. */
	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// 100 rounds of 100 ms, about ten seconds. A timeout does not fail here; the caller's next
		// assertions do.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			idle();
		}
	}

	/** Signs user 1002 in at the CMS replacement by the version 7 flow and returns its login result. */
	static BCombinedLoginResultWrapper signInCms7(String url) {
		return signInCms7(url, "1002", "pass1002");
	}

	/**
	 * The order is part of the flow. The version is set before init, the token is fetched before
	 * the first authentication, and the activation's identifier is set before combinedLogin.
	 */
	static BCombinedLoginResultWrapper signInCms7(String url, String user, String password) {
		CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version7);
		CmsWrapper.init(url, url, RuntimeEnvironment.getApplication(), "default", new ArrayList<String>(), false);
		CmsWrapper.getToken();
		CmsWrapper.firstAuthenticate(user, password, "127.0.0.1");
		CmsWrapper.setUniqueUserIdentifier(CmsWrapper.activateV2(user, password, "127.0.0.1", "-1").getUniqueUserIdentifier());
		Prefs.setUserName(user);
		Prefs.setDomain("127.0.0.1");
		Prefs.setCustomerId("cust-" + user);
		return CmsWrapper.combinedLogin();
	}

	/** A replacement server (stubs/NAME/SOURCE.java) run as its own process on a free port. */
	static class Server {
		final Process process;
		final String url;

		/**
		 * Runs SOURCE with the JVM running this test. Port 0 leaves the choice of a free port to
		 * the server.
		 */
		Server(String source, String... args) throws Exception {
			List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
					source, "--port", "0"));
			cmd.addAll(Arrays.asList(args));
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			// Blocks until the server prints its first line. A null means the process ended
			// without output.
			String first = out.readLine();
			if (first == null || !first.contains(" listening on ")) {
				process.destroy();
				throw new IllegalStateException("replacement did not start: " + first);
			}
			// The URL is the last space-separated word of the first line.
			url = first.substring(first.lastIndexOf(' ') + 1);
			// Keeps reading the merged stdout and stderr so the server never stalls on a full
			// pipe. As a daemon thread it does not keep the test JVM alive.
			Thread drain = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (out.readLine() != null) {
						}
					} catch (Exception ignored) {
					}
				}
			});
			drain.setDaemon(true);
			drain.start();
		}

		void stop() throws InterruptedException {
			process.destroy();
			// Waits at most ten seconds and does not throw if the process is still running.
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
