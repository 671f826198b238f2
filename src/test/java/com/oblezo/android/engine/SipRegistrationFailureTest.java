package com.oblezo.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.fenrirel.brilliant.com.bd.ShadowNetworkUtils;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.miniphone.Account;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A registration kamailio refuses (wrong password) is reported to the app's login-state listeners
 * and leaves the engine unregistered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class SipRegistrationFailureTest {

	@BeforeClass
	public static void startKamailio() throws Exception {
		EngineSipSupport.startKamailio();
	}

	@AfterClass
	public static void stopKamailio() throws Exception {
		EngineSipSupport.stopKamailio();
	}

	@Test
	public void refusedRegistrationIsReported() throws Exception {
		// Atomic because the callback may arrive on another thread.
		final AtomicInteger responses = new AtomicInteger();
		CallBackHandler.registerLoginStateChangeResponse(new CallBackHandler.LoginStateChangeResponse() {
			public void LoginStateChangeResponse() {
				responses.incrementAndGet();
			}
		});
		// The wrong password makes kamailio refuse the registration. signIn does not wait for the
		// answer.
		EngineSipSupport.signIn("alice", "wrongpw");
		// Waits for any login-state response, not a particular outcome.
		EngineSipSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return responses.get() > 0;
			}
		});
		Account account = MVPhoneCommands.getAccount();
		// Any state other than 1, and the engine reports itself unregistered.
		assertNotEquals(1, account.getState());
		assertFalse(MVPhoneCommands.isRegistered());
	}
}
