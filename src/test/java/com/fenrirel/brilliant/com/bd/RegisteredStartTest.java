package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertTrue;

import com.oblezo.android.engine.MVPhoneCommands;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A signed-in start reaches the main tabs registered at kamailio with the account the CMS gave. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class RegisteredStartTest {

	@BeforeClass
	public static void startServers() throws Exception {
		EngineServers.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		EngineServers.stop();
	}

	@Test
	public void signedInStartRegisters() throws Exception {
		EngineServers.signIn();
		StartPathTest.startTabs();
		assertTrue(EngineServers.idleUntil(MVPhoneCommands::isRegistered));
	}
}
