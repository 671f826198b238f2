package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Register an account at kamailio, refresh the binding, unregister.
 */
public class RegistrationTest extends PhoneTestSupport
{
	@Test
	public void registerRefreshUnregister() throws Exception
	{
		Account alice = login("alice", "alicepw", 60);
		assertEquals(1, alice.getState());
		// Override the refresh interval to 2 s: a new REGISTER is answered 200 again.
		RegistrationClient.setOverrideExpires(2);
		try
		{
			// from before the REGISTER: the refresh timer starts before the listener hears of the 200
			long t0 = System.currentTimeMillis();
			// await takes events in the order given; the refresh shows as loginInProgress followed
			// by a second login event.
			alice.getRegistrationClient().login();
			await("login alice 1");
			await("loginInProgress alice");
			await("login alice 1 1");
			long dt = System.currentTimeMillis() - t0;
			// The refresh is due after 2 s; 1.5 to 4 s leaves room for timer and scheduling slack.
			assertTrue("refresh after " + dt + " ms", dt >= 1500 && dt < 4000);
		}
		finally
		{
			// The override is static, so it is reset even when an assertion fails; otherwise later
			// tests would refresh every 2 s.
			RegistrationClient.setOverrideExpires(0);
		}
		phone.login(alice, false);
		await("login alice 0");
		phone.removeAccount(alice);
	}

	@Test
	public void wrongPasswordIsReportedAsAuthFailure() throws Exception
	{
		// Also static; reset in finally so later logins are not affected.
		RegistrationClient.setNoFailoverRelogin(true);
		try
		{
			Account bob = Phone.createAccount("bob", "bob", "wrong", "bob", "127.0.0.1", false, PROXY, true);
			Phone.addAccount(bob);
			phone.login(bob, true);
			// the challenge is answered once; the second 401 ends the login
			await("login bob 0 3");
			assertEquals(0, bob.getState());
			phone.removeAccount(bob);
		}
		finally
		{
			RegistrationClient.setNoFailoverRelogin(false);
		}
	}
}
