package com.oblezo.android.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrirel.brilliant.com.bd.DBProvider1;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.KamailioSupport;
import com.oblezo.miniphone.Phone;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The engine registers the saved accounts through miniphone at kamailio (the class's own,
 * {@link KamailioSupport}), as SipPhoneService and the login do, and calls: alice calls bob,
 * both accounts of this phone. The call reaches the phone while it is still calling, which the engine answers
 * busy, and both sessions end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class MVPhoneCommandsCallTest {

	/**
	 * This class runs its own kamailio rather than EngineSipSupport's, once for the whole class.
	 */
	private static KamailioSupport kamailio;

	@BeforeClass
	public static void startKamailio() throws Exception {
		kamailio = KamailioSupport.start();
	}

	@AfterClass
	public static void stopKamailio() throws Exception {
		// Null when start threw, and then there is nothing to stop.
		if (kamailio != null) {
			kamailio.stop();
		}
	}

	/**
	 * Sets the engine up by hand instead of through EngineSipSupport.signIn: it uses two accounts
	 * added with addAccount and login(), not the login result's single SIP account.
	 */
	@Test
	public void callWhileCallingIsBusy() throws Exception {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		BasePrefs.init();
		Robolectric.setupContentProvider(DBProvider1.class, DBProvider1.class.getName());
		Prefs.setEnableApllicationOnModeChange(true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);

		// the codecs the CMMS login gives (CmsCmmsAttribute.CODECS_ATTRIBUTE): G.711 A-law
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		clrw.setCc(new BSimplifiedBasicClientConfiguration());
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.CODECS_ATTRIBUTE.getKey(), "[{\"codecEntry\":{\"codecId\":4,\"profile\":\"AVP\",\"type\":\"AUDIO\",\"codecname\":\"G711 ALAW\",\"network\":\"_WIFI\",\"mime\":\"PCMA\",\"clockrate\":8000,\"payload\":8,\"ptime\":20,\"codecConfiguration\":[],\"srtpCryptoSuiteArray\":[]},\"priority\":1},{\"codecEntry\":{\"codecId\":4,\"profile\":\"AVP\",\"type\":\"AUDIO\",\"codecname\":\"G711 ALAW\",\"network\":\"_3G\",\"mime\":\"PCMA\",\"clockrate\":8000,\"payload\":8,\"ptime\":20,\"codecConfiguration\":[],\"srtpCryptoSuiteArray\":[]},\"priority\":1}]"));
		// the engine's own SIP port: a free one, not the first free of 5060-5070 it takes without it
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.SIP_SRC_PORT.getKey(), String.valueOf(KamailioSupport.freePort())));
		LoginManager.setClrw(clrw);

		MVPhoneCommands.initPhone();
		MVPhoneCommands.setCodecsForCms();
		// caller and callee are accounts of the same phone
		Phone.instance().setSkipCheckCallItself(true);
		// This class's Config has no ShadowNetworkUtils, so the network is given here explicitly
		// as 127.0.0.1.
		ArrayList<NetConfig> nets = new ArrayList<NetConfig>();
		nets.add(new NetConfig(null, InetAddress.getByName("127.0.0.1"), null, null));
		MVPhoneCommands.setNet(Transport.UDP, nets, null, null);
		MVPhoneCommands.addAccount("alice", "alice", "alicepw", "alice", "127.0.0.1", Transport.UDP, "127.0.0.1", kamailio.port);
		MVPhoneCommands.addAccount("bob", "bob", "bobpw", "bob", "127.0.0.1", Transport.UDP, "127.0.0.1", kamailio.port);
		MVPhoneCommands.login();
		// Every account must report state 1 and the engine must be registered. With no accounts
		// the loop passes, so isRegistered still has to hold.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Account account : Phone.instance().getAccounts()) {
					if (account.getState() != 1) {
						return false;
					}
				}
				return MVPhoneCommands.isRegistered();
			}
		});

		// alice calls bob; the call comes back to this phone while it is still calling, so the engine
		// turns it away as busy and both sessions end
		assertTrue(MVPhoneCommands.call("bob", "bob"));
		// Checked straight after call() returns. The calling state must already be set before the
		// busy answer can end the session.
		assertTrue(MVPhoneCommands.isCalling());
		// Empty means both the outgoing session and the incoming one that was turned away are
		// gone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MVPhoneCommands.getSessions().isEmpty();
			}
		});
		assertFalse(MVPhoneCommands.isCalling());
		assertFalse(MVPhoneCommands.isIncomingCall());
	}

	/**
	 * Polls every 100 ms and fails after 15 s, like EngineSipSupport.waitFor.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}
}
