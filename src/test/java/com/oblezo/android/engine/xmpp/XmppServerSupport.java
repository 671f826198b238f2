/*
 * Runs the chat server the engine tests use and gives them accounts and sessions on it. start
 * takes a file lock shared across JVMs, then either reuses a server already on port 5222 or
 * launches the server and the group component from the stubs folder, waiting for each to be ready.
 * stop ends the processes it started and frees the lock, so each start needs its stop. newUser,
 * register, peer and login prepare the two sides of a test, connect bundles them for the app's
 * adapter, and waitFor is the polling loop behind every wait here.
 */
package com.oblezo.android.engine.xmpp;

import com.fenrirel.brilliant.com.bd.DBProvider1;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.DBProvider;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat server of the tests: Debian's prosody from stubs/prosody (127.0.0.1:5222, domain
 * cmms.test) with the group host stubs/mcast, both started here unless prosody already listens,
 * and stopped after the test class. Accounts are registered in-band with new names each run.
 */
public final class XmppServerSupport {

	static final String DOMAIN = "cmms.test";
	static final String MUC_HOST = "mcast." + DOMAIN;

	/**
	 * Both stay null when a running server was reused, so stop then leaves that server alone and
	 * only frees the lock.
	 */
	private static Process prosody;
	private static Process mcast;
	/**
	 * Held from start to stop; the lock is what makes test classes in other JVMs wait their turn.
	 */
	private static FileChannel lockFile;
	private static FileLock lock;

	private XmppServerSupport() {
	}

	/**
	 * Test classes that run at the same time in other JVMs wait here for the server in turn.
	 */
	public static void start() throws Exception {
		// The lock file sits in the temp directory, so every JVM on the machine opens the same
		// one; CREATE makes it on first use.
		lockFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "engine-xmpp-tests.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		lock = lockFile.lock();
		if (isListening(5222)) {
			return;
		}
		File dir = Files.createTempDirectory("prosody-engine").toFile();
		String cfg = new String(Files.readAllBytes(Paths.get("stubs/prosody/prosody.cfg.lua")), "UTF-8");
		File copy = new File(dir, "prosody.cfg.lua");
		// The copy replaces the fixed data path with a fresh temp directory wherever that path
		// appears in the file.
		Files.write(copy.toPath(), cfg.replace("/tmp/prosody-test", dir.getPath()).getBytes("UTF-8"));
		prosody = new ProcessBuilder("prosody", "--config", copy.getPath(), "-F").redirectErrorStream(true)
				.redirectOutput(new File(dir, "console.log")).start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both ports must accept connections, up to 10 s, before the group component is
				// launched.
				return isListening(5222) && isListening(5347);
			}
		}, 10000);
		// Run as a single source file with the same JDK as the tests; its log is its only
		// readiness signal, polled for up to 20 s.
		mcast = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/mcast/McastComponent.java")
				.redirectErrorStream(true).redirectOutput(new File(dir, "mcast.log")).start();
		final File mcastLog = new File(dir, "mcast.log");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new String(Files.readAllBytes(mcastLog.toPath()), "UTF-8").contains("connected as");
			}
		}, 20000);
	}

	public static void stop() throws Exception {
		// The component goes down before the server; each process gets up to 10 s to exit, and the
		// outcome of that wait is not checked.
		for (Process process : new Process[] { mcast, prosody }) {
			if (process != null) {
				process.destroy();
				process.waitFor(10, TimeUnit.SECONDS);
			}
		}
		mcast = null;
		prosody = null;
		if (lock != null) {
			lock.release();
			lockFile.close();
			lock = null;
		}
	}

	/**
	 * Any failure within the 500 ms connect, refused or timed out, reads as not listening.
	 */
	private static boolean isListening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String newUser(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * A plain Smack client as the other party, registered, logged in and available; it accepts
	 * every subscription.
	 */
	public static XMPPTCPConnection peer(String user, String password) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setServiceName(DOMAIN).setHost("127.0.0.1").setPort(5222)
				.setUsernameAndPassword(user, password).setResource("peer")
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		connection.connect();
		// Registration runs on the connected, not yet logged-in session, which then logs in as the
		// new account.
		register(connection, user, password);
		connection.login();
		connection.sendStanza(new Presence(Presence.Type.available));
		return connection;
	}

	/**
	 * A throwaway connection, closed right after registering; the app's adapter signs in with this
	 * account later.
	 */
	public static void register(String user, String password) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setServiceName(DOMAIN).setHost("127.0.0.1").setPort(5222)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		connection.connect();
		register(connection, user, password);
		connection.disconnect();
	}

	private static void register(XMPPTCPConnection connection, String user, String password) throws Exception {
		AccountManager accountManager = AccountManager.getInstance(connection);
		// Needed because the connection runs without TLS; otherwise AccountManager refuses to send
		// the password.
		accountManager.sensitiveOperationOverInsecureConnection(true);
		accountManager.createAccount(user, password);
	}

	/**
	 * The chat settings the app gets at login (the CMMS chat service and resource), for this user,
	 * and the app's content provider for the tables.
	 */
	static void login(String user, String password) {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		BasePrefs.init();
		// Skipped once DBProvider.AUTHORITY is set, so a repeated login keeps the provider already
		// in place.
		if (DBProvider.AUTHORITY == null) {
			Robolectric.setupContentProvider(DBProvider1.class, DBProvider1.class.getName());
		}
		// The login result the app would receive, each chat setting an attribute keyed by
		// CmsCmmsAttribute, pointing here at the local server without TLS.
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_JID.getKey(), user));
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_DOMAIN.getKey(), DOMAIN));
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_PASSWORD.getKey(), password));
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_HOST.getKey(), "127.0.0.1"));
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_PORT.getKey(), "5222"));
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_TLS_ENALBE.getKey(), "false"));
		LoginManager.setClrw(clrw);
	}

	/** A new account for the user, signed in by the app's adapter, which is connected on return. */
	static XMPPAdapter connect(String user, String password) throws Exception {
		register(user, password);
		login(user, password);
		final XMPPAdapter adapter = XMPPAdapter.getInstance();
		adapter.setLocalJid();
		XMPPAdapter.startXMPP();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.isConnected();
			}
		}, 15000);
		return adapter;
	}

	/**
	 * Checks at once, then every 100 ms; an exception from the condition ends the wait
	 * immediately, and a false check after the deadline fails with AssertionError.
	 */
	static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met within " + timeoutMillis + " ms");
			}
			Thread.sleep(100);
		}
	}
}
