package com.oblezo.android.engine;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrirel.brilliant.com.bd.DBProvider1;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.sip.stack.transport.Transport;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The engine registers the saved SIP account through miniphone at kamailio (stubs/kamailio, a copy
 * on 127.0.0.1:5077), the way SipPhoneService and the login do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class MVPhoneCommandsRegistrationTest {

	private static final int PROXY_PORT = 5077;
	private static Process kamailio;

	@BeforeClass
	public static void startKamailio() throws Exception {
		try {
			new DatagramSocket(new InetSocketAddress("127.0.0.1", PROXY_PORT)).close();
		} catch (java.net.BindException e) {
			return;
		}
		File dir = Files.createTempDirectory("kamailio-engine").toFile();
		String cfg = new String(Files.readAllBytes(Paths.get("stubs/kamailio/kamailio.cfg")), "UTF-8");
		File copy = new File(dir, "kamailio.cfg");
		Files.write(copy.toPath(), cfg.replace("127.0.0.1:5060", "127.0.0.1:" + PROXY_PORT).getBytes("UTF-8"));
		kamailio = new ProcessBuilder("kamailio", "-f", copy.getPath(), "-Y", dir.getPath(), "-DD", "-E")
				.redirectErrorStream(true).redirectOutput(new File(dir, "kamailio.log")).start();
		Thread.sleep(1000);
	}

	@AfterClass
	public static void stopKamailio() throws Exception {
		if (kamailio != null) {
			kamailio.destroy();
			kamailio.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void registersSavedAccount() throws Exception {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		BasePrefs.init();
		Robolectric.setupContentProvider(DBProvider1.class, DBProvider1.class.getName());
		Prefs.setEnableApllicationOnModeChange(true);

		MVPhoneCommands.initPhone();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ArrayList<NetConfig> nets = new ArrayList<NetConfig>();
		nets.add(new NetConfig(null, local, null, null));
		MVPhoneCommands.setNet(Transport.UDP, nets, null, null);
		MVPhoneCommands.addAccount("alice", "alice", "alicepw", "alice", "127.0.0.1", Transport.UDP, "127.0.0.1", PROXY_PORT);
		MVPhoneCommands.login();

		long deadline = System.currentTimeMillis() + 15000;
		while (!MVPhoneCommands.isRegistered() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(MVPhoneCommands.isRegistered());
	}
}
