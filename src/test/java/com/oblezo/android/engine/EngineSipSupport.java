package com.oblezo.android.engine;

import static org.junit.Assert.assertTrue;

import com.fenrirel.brilliant.com.bd.DBProvider1;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * What the engine tests of this package share: kamailio (a copy of stubs/kamailio/kamailio.cfg on
 * 127.0.0.1:{@link #PROXY_PORT}), and the engine signed in the way the login leaves it: the
 * combined login result (SIP account at that kamailio, G.711 A-law) is set, the phone started and
 * {@link LoginManager#initClrwSettings()} registers the account. The device's network is
 * 127.0.0.1 (com.fenrirel.brilliant.com.bd.ShadowNetworkUtils in the test's Config).
 */
class EngineSipSupport {

	static final int PROXY_PORT = 5136;
	static final int ENGINE_PORT = 5156;
	private static Process kamailio;

	static void startKamailio() throws Exception {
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

	static void stopKamailio() throws Exception {
		if (kamailio != null) {
			// its worker processes are ended by id too, should they outlast the main one
			List<ProcessHandle> all = new ArrayList<ProcessHandle>();
			kamailio.toHandle().descendants().forEach(all::add);
			kamailio.destroy();
			if (!kamailio.waitFor(10, TimeUnit.SECONDS))
				kamailio.destroyForcibly();
			for (ProcessHandle h : all)
				h.destroyForcibly();
			kamailio = null;
		}
	}

	/** The login result the CMS gives for user at the tests' kamailio. */
	static BCombinedLoginResultWrapper loginResult(String user, String password) {
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		clrw.setCc(new BSimplifiedBasicClientConfiguration());
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.CODECS_ATTRIBUTE.getKey(), "[{\"codecEntry\":{\"codecId\":4,\"profile\":\"AVP\",\"type\":\"AUDIO\",\"codecname\":\"G711 ALAW\",\"network\":\"_WIFI\",\"mime\":\"PCMA\",\"clockrate\":8000,\"payload\":8,\"ptime\":20,\"codecConfiguration\":[],\"srtpCryptoSuiteArray\":[]},\"priority\":1},{\"codecEntry\":{\"codecId\":4,\"profile\":\"AVP\",\"type\":\"AUDIO\",\"codecname\":\"G711 ALAW\",\"network\":\"_3G\",\"mime\":\"PCMA\",\"clockrate\":8000,\"payload\":8,\"ptime\":20,\"codecConfiguration\":[],\"srtpCryptoSuiteArray\":[]},\"priority\":1}]"));
		// the engine's own SIP port
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.SIP_SRC_PORT.getKey(), String.valueOf(ENGINE_PORT)));
		BSipConfiguration sc = new BSipConfiguration();
		sc.setUn(user);
		sc.setAn(user);
		sc.setAp(password);
		sc.setDn("127.0.0.1");
		sc.setSsa("127.0.0.1");
		sc.setSsp(PROXY_PORT);
		sc.setSst(TransportType.UDP);
		sc.setRe(300);
		BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration();
		acc.setSc(sc);
		acc.setFv(new BConfigurationVisibility());
		clrw.setAcc(acc);
		return clrw;
	}

	/** Starts the engine and lets the login result register user; does not wait for the answer. */
	static void signIn(String user, String password) throws Exception {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		BasePrefs.init();
		Robolectric.setupContentProvider(DBProvider1.class, DBProvider1.class.getName());
		Prefs.setEnableApllicationOnModeChange(true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		LoginManager.setClrw(loginResult(user, password));
		MVPhoneCommands.initPhone();
		// the far end of the calls runs on this host as well
		Phone.instance().setSkipCheckCallItself(true);
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		LoginManager.initClrwSettings();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}
}
