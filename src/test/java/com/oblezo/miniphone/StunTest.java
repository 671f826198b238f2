package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;
import com.oblezo.stun.agent.STUNServer;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NAT discovery of the RTP port of a call through base's STUN server on 127.0.0.1.
 */
public class StunTest extends PhoneTestSupport
{
	/**
	 * Shared by both tests and set up once; each test sets alice's STUN server and clears it in
	 * finally.
	 */
	static Account alice, bob;
	static int stunPort;

	@BeforeClass
	public static void setUp() throws Exception
	{
		stunPort = KamailioSupport.freePort();
		STUNServer server = new STUNServer(new InetSocketAddress("127.0.0.1", stunPort));
		// Daemon, so the server thread does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		alice = login("alice", "alicepw", 300);
		bob = login("bob", "bobpw", 300);
		phone.setSTUNCallback(new STUNCallback()
		{
			@Override
			public boolean stunResponse(Session session, STUNSessionType type, int result)
			{
				// Events read "stun <user> <type> <result>", which the tests await.
				event("stun " + user(session.getAccount()) + " " + type + " " + result);
				// True only for result 0; a lookup that gets no answer reports -1, as
				// noStunAnswerStopsCall awaits.
				return result == 0;
			}
		});
	}

	@AfterClass
	public static void tearDown()
	{
		phone.setSTUNCallback(null);
		phone.clearAccounts();
	}

	@Test
	public void callOffersMappedRtpAddress() throws Exception
	{
		alice.setStunServer(new InetSocketAddress("127.0.0.1", stunPort), 2000);
		try
		{
			Session a = phone.makeCall(alice, "bob", false);
			await("stun alice OUTGOING_INVITE 0");
			// On loopback there is no NAT, so the mapped address equals the local RTP address.
			assertEquals(new InetSocketAddress("127.0.0.1", a.getLocalRtpPort(true)), a.getMappedRtpAddress(true));
			await("incoming bob");
			String sdp = lastSession.get("bob").getInitialRequest().getBodyAsString();
			assertTrue(sdp, sdp.contains("i=STUN mapped address"));
			assertTrue(sdp, sdp.contains("m=audio " + a.getLocalRtpPort(true) + " "));
		}
		finally
		{
			alice.setStunServer(null, 0);
		}
	}

	@Test
	public void noStunAnswerStopsCall() throws Exception
	{
		// nothing answers on this port
		alice.setStunServer(new InetSocketAddress("127.0.0.1", KamailioSupport.freePort()), 300);
		try
		{
			phone.makeCall(alice, "bob", false);
			fail("call made without STUN answer");
		}
		catch (SipException e)
		{
			await("stun alice OUTGOING_INVITE -1");
			// The failed call leaves no session behind.
			assertTrue(phone.getSessions().isEmpty());
		}
		finally
		{
			alice.setStunServer(null, 0);
		}
	}
}
