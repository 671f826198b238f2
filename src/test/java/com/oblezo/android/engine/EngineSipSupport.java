package com.oblezo.android.engine;

import static org.junit.Assert.assertTrue;

import com.fenrirel.brilliant.com.bd.DBProvider1;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.miniphone.KamailioSupport;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * What the engine tests of this package share: the test class's own kamailio
 * ({@link KamailioSupport}, on 127.0.0.1:{@link #PROXY_PORT}), and the engine signed in the way
 * the login leaves it: the combined login result (SIP account at that kamailio, G.711 A-law) is
 * set, the phone started and {@link LoginManager#initClrwSettings()} registers the account. The
 * device's network is 127.0.0.1 (com.fenrirel.brilliant.com.bd.ShadowNetworkUtils in the test's Config).
 */
class EngineSipSupport {

	/**
	 * Set only by startKamailio and zero until then, so loginResult and signIn must run after it.
	 * Each test class starts its own kamailio and overwrites these shared fields.
	 */
	static int PROXY_PORT;
	/** the engine's own SIP port, a free one */
	static int ENGINE_PORT;
	private static KamailioSupport kamailio;

	/**
	 * Call once per test class, before signIn. It takes a free port for the engine's SIP source
	 * port as well as the proxy's.
	 */
	static void startKamailio() throws Exception {
		kamailio = KamailioSupport.start();
		PROXY_PORT = kamailio.port;
		ENGINE_PORT = KamailioSupport.freePort();
	}

	/**
	 * Does nothing when startKamailio never ran or threw. Clearing the reference lets the next
	 * class start a new kamailio.
	 */
	static void stopKamailio() throws Exception {
		if (kamailio != null) {
			kamailio.stop();
			kamailio = null;
		}
	}

	/** The login result the CMS gives for user at the tests' kamailio. */
	static BCombinedLoginResultWrapper loginResult(String user, String password) {
		// Reads PROXY_PORT and ENGINE_PORT as they are at the time of the call, so startKamailio
		// must come first.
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
		// The login result is set before the phone starts and before initClrwSettings, which
		// registers the account from it.
		LoginManager.setClrw(loginResult(user, password));
		MVPhoneCommands.initPhone();
		// the far end of the calls runs on this host as well
		Phone.instance().setSkipCheckCallItself(true);
		// The app state is made ACTIVE before initClrwSettings registers the account.
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		LoginManager.initClrwSettings();
	}

	/**
	 * Polls every 100 ms on the calling thread and never idles the main looper, so only work done
	 * by other threads can satisfy the condition. A condition that is already true returns at
	 * once. One still false after 15 s fails the test, and an exception thrown by the condition
	 * propagates.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}
}
