package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.miniphone.KamailioSupport;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The servers around the app in the engine tests, each its own process on 127.0.0.1: kamailio
 * ({@link KamailioSupport}, on a free port), the CMS replacement
 * (stubs/cms-server, on a free port, its SIP account alice at that kamailio) and the far end bob
 * ({@link SecondParty}, on a free port). {@link #stop()} ends all three.
 */
class EngineServers {

	/**
	 * Kamailio's port and bob's own port. They must differ, since all three processes share
	 * 127.0.0.1.
	 */
	private static int sipPort, bobPort;
	private static final String READY = "CMS server replacement listening on ";

	private static KamailioSupport kamailio;
	private static Process cms, bob;
	private static PrintStream bobIn;
	private static final List<String> bobEvents = new ArrayList<String>();
	static String cmsUrl;

	static void start() throws Exception {
		kamailio = KamailioSupport.start();
		sipPort = kamailio.port;
		// The loop repeats until a free port other than kamailio's comes up.
		do
			bobPort = KamailioSupport.freePort();
		while (bobPort == sipPort);

		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The CMS replacement runs as a single-file Java source program. Port 0 lets it pick a
		// free port, which it announces on the READY line.
		cms = new ProcessBuilder(java, "stubs/cms-server/CmsServer.java", "--port", "0", "--user", "alice:alicepw:+15550002001",
				"--sip-host", "127.0.0.1", "--sip-port", String.valueOf(sipPort)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(cms.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		// At most 21 lines are read looking for the READY line. If it never comes, the start fails
		// and the message shows the last line read.
		for (int i = 0; line != null && !line.startsWith(READY) && i < 20; i++)
			line = out.readLine();
		assertTrue("CMS replacement did not start: " + line, line != null && line.startsWith(READY));
		// The rest of the READY line is the CMS URL that sign-in uses.
		cmsUrl = line.substring(READY.length());
		// Later CMS output is read and dropped, so the process never blocks on a full pipe.
		drain(out, null);
		Thread.sleep(500);

		// bob runs in his own JVM on the test's classpath, because the Phone is a singleton held
		// by the app's engine. His arguments follow SecondParty's usage line.
		bob = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SecondParty.class.getName(),
				String.valueOf(sipPort), String.valueOf(bobPort), "bob", "bobpw").redirectErrorStream(true).start();
		// With autoflush on, each command reaches bob as soon as it is printed.
		bobIn = new PrintStream(bob.getOutputStream(), true, "UTF-8");
		drain(new BufferedReader(new InputStreamReader(bob.getInputStream(), StandardCharsets.UTF_8)), bobEvents);
		// start returns only once bob has registered at kamailio.
		awaitBob("registered");
	}

	/** Keeps reading a process's output, so it never blocks; lines go to events when given. */
	private static void drain(final BufferedReader out, final List<String> events) {
		// A read error ends the thread silently. Waiting threads are woken after each line.
		Thread t = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						if (events != null)
							synchronized (events) {
								events.add(line);
								events.notifyAll();
							}
					}
				} catch (Exception ignored) {
				}
			}
		};
		// As a daemon thread, it never keeps the test JVM alive.
		t.setDaemon(true);
		t.start();
	}

	static void stop() throws Exception {
		if (bob != null) {
			// quit lets bob log out. If he hasn't exited within 5 s, he is killed.
			bobIn.println("quit");
			if (!bob.waitFor(5, TimeUnit.SECONDS))
				bob.destroyForcibly();
			bob.waitFor(5, TimeUnit.SECONDS);
		}
		if (cms != null) {
			// A polite stop is tried first. After 5 s the process is killed forcibly.
			cms.destroy();
			if (!cms.waitFor(5, TimeUnit.SECONDS))
				cms.destroyForcibly();
			cms.waitFor(5, TimeUnit.SECONDS);
		}
		if (kamailio != null)
			kamailio.stop();
	}

	/** Gives bob a command (see {@link SecondParty}). */
	static void bob(String command) {
		bobIn.println(command);
	}

	/** Waits up to 10 s for bob to print a line starting with prefix and takes it. */
	static String awaitBob(String prefix) throws InterruptedException {
		// The earliest line with the prefix is removed and returned, so a later wait for the same
		// prefix needs a new line. Lines that don't match stay for later waits.
		long end = System.currentTimeMillis() + 10000;
		synchronized (bobEvents) {
			while (true) {
				for (String e : bobEvents)
					if (e.startsWith(prefix)) {
						bobEvents.remove(e);
						return e;
					}
				long left = end - System.currentTimeMillis();
				// Once 10 s have passed, the wait fails and lists every line not yet taken.
				assertTrue("bob printed no " + prefix + " in " + bobEvents, left > 0);
				// wait releases the lock, so the drain thread can add lines and wake this loop.
				bobEvents.wait(left);
			}
		}
	}

	/** Runs the app's main looper for up to 10 s until the condition holds. */
	static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of idling plus 100 ms sleep, about 10 s. The final check is returned
		// for the caller to assert.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	/** Runs the app until it starts an activity of the given class (others are passed over); its intent. */
	static Intent nextScreen(Class<? extends Activity> screen) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// Intents for other activities are taken off the queue and dropped. After about 10 s
		// without a match, the test fails.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
				if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
					return next;
			Thread.sleep(100);
		}
		throw new AssertionError("the app did not open " + screen.getName());
	}

	/**
	 * What the login flow's sign-in leaves behind for alice: the CMS provisions the device, its
	 * combined login (the SIP account) is saved for the next start, and the account is kept.
	 */
	static void signIn() {
		signIn(cmsUrl, "alice", "+15550002001");
	}

	/** The same for a user of the CMS at url, with the mobile number the CMS knows for it. */
	static void signIn(String url, String user, String phone) {
		// The calls run in the login flow's order: token, user, activation, then combined login
		// with the activation's unique user identifier.
		CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version8);
		CmsWrapper.init(url, url, RuntimeEnvironment.getApplication(), "default", new ArrayList<String>(), false);
		CmsWrapper.getToken();
		CmsWrapper.validateUser("access-" + user);
		String uuid = CmsWrapper.activate(phone).getUniqueUserIdentifier();
		CmsWrapper.setUniqueUserIdentifier(uuid);
		BCombinedLoginResultWrapper clrw = CmsWrapper.combinedLogin();
		new OfflineMode(null).saveClrw(clrw);
		Prefs.setSPUuid(uuid);
		StartPathTest.signIn(user);
	}
}
