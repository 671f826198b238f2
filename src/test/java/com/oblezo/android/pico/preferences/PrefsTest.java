/*
 * Exercises the Prefs facade under Robolectric, with the adapter and the preference store set up
 * again before each test. The tests cover booleans kept per customer string, the push call
 * parameters and the call state that storing them sets, enum-valued preferences with their
 * defaults, and the move of int and long values from the old unencrypted file into BasePrefs.
 */
package com.oblezo.android.pico.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.ConnectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The named preferences the start and login paths read: values kept per customer, the call a push
 * announced, and the stored policies and tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class PrefsTest {

	@Before
	public void setUp() {
		// The adapter is set up against the Robolectric application before BasePrefs.init, in this
		// order, before every test.
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		BasePrefs.init();
	}

	@Test
	public void activationAndTermsAreKeptPerCustomer() {
		// The customer string is part of the key, so setting alice leaves bob's flags at their
		// false default. A later false overwrites the earlier true.
		Prefs.setActivated("alice@x", true);
		Prefs.setTAndCApproved("alice@x", true);
		assertTrue(Prefs.isActivated("alice@x"));
		assertFalse(Prefs.isActivated("bob@x"));
		assertFalse(Prefs.isTAndCApproved("bob@x"));
		Prefs.setActivated("alice@x", false);
		assertFalse(Prefs.isActivated("alice@x"));
	}

	@Test
	public void pushCallParamsComeBackAndMarkThePushCall() {
		// Before any push parameters are stored, the call state reads false. Storing them is what
		// turns it true, which the last assert checks.
		assertFalse(Prefs.getPushModeCallState());
		// Eight values in this order: call id, caller id, from tag, to tag, SIP host, SIP port,
		// transport and timestamp. Each must come back unchanged through the matching getter.
		Prefs.setPushModeCallParams("cid", "5551234", "ft", "tt", "127.0.0.1", "5060", "UDP", 42L);
		C2dmCallParams params = Prefs.getPushModeCallParams();
		assertEquals("cid", params.getCallId());
		assertEquals("5551234", params.getCallerId());
		assertEquals("ft", params.getFromTag());
		assertEquals("tt", params.getToTag());
		assertEquals("127.0.0.1", params.getMvpnsSipHost());
		assertEquals("5060", params.getMvpnsSipPort());
		assertEquals("UDP", params.getSswTransportType());
		assertEquals(42L, params.getTimestamp());
		assertTrue(Prefs.getPushModeCallState());
	}

	@Test
	public void policiesAndFirstTabHaveDefaultsAndRemember() {
		// With nothing stored, the policy reads NONE; the first tab further down reads null.
		assertEquals(ConnectionManager.LocalConnectionPolicy.NONE, Prefs.getLocalConnectionPolicy());
		Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.WIFI_ONLY);
		assertEquals(ConnectionManager.LocalConnectionPolicy.WIFI_ONLY, Prefs.getLocalConnectionPolicy());
		// a choice of the user is not overwritten by the server's default later
		assertTrue(Prefs2.getBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG));

		assertNull(Prefs.getFirstActivityToDisplay());
		Prefs.setFirstActivityToDisplay(PicoStartTabFragment.TabItem.RECENT_CALLS);
		assertEquals(PicoStartTabFragment.TabItem.RECENT_CALLS, Prefs.getFirstActivityToDisplay());
	}

	@Test
	public void numbersInTheOldPrefsMoveToTheEncryptedOnes() {
		Application app = RuntimeEnvironment.getApplication();
		// The file name comes from a string resource. commit writes synchronously, so the values
		// are stored before the migration reads them.
		app.getSharedPreferences(app.getString(com.oblezo.android.pico.R.string.shared_prefs_old), Context.MODE_PRIVATE)
				.edit().putInt("ringCount", 7).putLong("lastSeen", 42L).commit();
		// Both the int and the long must arrive with their types intact, since getInt and getLong
		// read them back from BasePrefs.
		Prefs.checkForUnencryptedPrefs();
		assertEquals(7, BasePrefs.getInt("ringCount"));
		assertEquals(42L, BasePrefs.getLong("lastSeen"));
	}
}
