/*
 * Runs a STUN server as a daemon thread on a free loopback port, logs in two accounts and installs
 * a callback on the shared phone, all once for the class. The callback records each STUN result as
 * an event string and returns true only for result 0. The tests await these strings, so their text
 * must match the callback's format exactly. Each test sets a STUN server on alice's account and
 * clears it in finally, so later tests on the shared phone run without STUN.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;
import com.oblezo.stun.agent.STUNServer;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NAT discovery of the RTP port of a call through base's STUN server on 127.0.0.1.
 */
public class StunTest extends PhoneTestSupport
{
	static Account alice, bob;
	static int stunPort;

	@BeforeClass
	public static void setUp() throws Exception
	{
		stunPort = KamailioSupport.freePort();
		STUNServer server = new STUNServer(new InetSocketAddress("127.0.0.1", stunPort));
		// Daemon, so the server thread does not keep the JVM running after the tests end.
		server.setDaemon(true);
		server.start();
		alice = login("alice", "alicepw", 300);
		bob = login("bob", "bobpw", 300);
		phone.setSTUNCallback(new STUNCallback()
		{
			@Override
			public boolean stunResponse(Session session, STUNSessionType type, int result)
			{
				event("stun " + user(session.getAccount()) + " " + type + " " + result);
				// A non-zero result returns false. The two failing tests expect makeCall to throw
				// in that case.
				return result == 0;
			}
		});
	}

	@AfterClass
	public static void tearDown()
	{
		// Removes the callback and the accounts, so other test classes that share the phone start
		// without them.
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
			assertEquals(new InetSocketAddress("127.0.0.1", a.getLocalRtpPort(true)), a.getMappedRtpAddress(true));
			await("incoming bob");
			String sdp = lastSession.get("bob").getInitialRequest().getBodyAsString();
			// The SDP that bob receives must carry the STUN marker line and must offer that same
			// port on its audio media line.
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
			// makeCall is expected to throw SipException once the STUN request goes unanswered.
			// Reaching fail means the call went ahead without a mapping.
			phone.makeCall(alice, "bob", false);
			fail("call made without STUN answer");
		}
		catch (SipException e)
		{
			// -1 is the result the callback gets when no answer comes, and no session may remain
			// afterwards.
			await("stun alice OUTGOING_INVITE -1");
			assertTrue(phone.getSessions().isEmpty());
		}
		finally
		{
			alice.setStunServer(null, 0);
		}
	}

	@Test
	public void stunClientThatCannotStartStopsCall() throws Exception
	{
		// the audio RTP ports of all session slots are taken, so the STUN client cannot bind one
		List<DatagramSocket> taken = new ArrayList<DatagramSocket>();
		// Six slots, each holding the audio port at rtpFirstPort plus i times rtpPortStep. A port
		// that is already bound throws and is skipped, since it is taken either way.
		for (int i = 0; i < 6; i++)
		{
			try
			{
				taken.add(new DatagramSocket(phone.rtpFirstPort + i * phone.rtpPortStep, phone.getLocalRtpHost(false)));
			}
			catch (SocketException alreadyTaken)
			{
			}
		}
		alice.setStunServer(new InetSocketAddress("127.0.0.1", stunPort), 2000);
		// makeCall runs on its own daemon thread, so a hang shows up as a live thread after the
		// ten-second join instead of blocking the runner.
		Thread caller = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					phone.makeCall(alice, "bob", false);
					event("call made");
				}
				catch (SipException e)
				{
					event("call stopped");
				}
			}
		});
		caller.setDaemon(true);
		try
		{
			caller.start();
			caller.join(10000);
			assertFalse("makeCall still waits for the STUN client", caller.isAlive());
			// -3 is the result reported when the STUN client cannot start. The call must then end
			// with SipException and leave no session.
			await("stun alice OUTGOING_INVITE -3");
			await("call stopped");
			assertTrue(phone.getSessions().isEmpty());
		}
		finally
		{
			alice.setStunServer(null, 0);
			// Releases the held ports so later tests can bind RTP again.
			for (DatagramSocket socket : taken)
				socket.close();
		}
	}
}
