package com.oblezo.sip.stack.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A UAC and a UAS of the stack, both on 127.0.0.1 in this JVM, over UDP, TCP and TLS.
 */
public class SipTransportTest {

	@BeforeClass
	public static void startStack() throws Exception {
		SipTestStack.start();
	}

	/**
	 * The UAS queue is shared by all tests. An event left from an earlier test would otherwise be
	 * read as this test's.
	 */
	@Before
	public void clearEvents() {
		SipTestStack.uas.events.clear();
	}

	/**
	 * Waits up to 10 seconds for the final response. A timeout or transport error event fails the
	 * assertion.
	 */
	static SipResponse transaction(SipRequest request) throws Exception {
		SipTestStack.ClientEvents events = new SipTestStack.ClientEvents();
		TransportInfo ti = TransportManager.getTI(request.getRequestURL());
		ClientTransaction.create(request, ti, events, true, null);
		Object event = events.next();
		assertTrue("final response expected, got " + event, event instanceof SipResponse);
		return (SipResponse) event;
	}

	void optionsAndMessage(String transport) throws Exception {
		String target = SipTestStack.target("bob", transport);
		SipResponse ok = transaction(SipTestStack.request("OPTIONS", target, SipTestStack.unique("c"), null));
		assertEquals(200, ok.getStatusCode());
		ok = transaction(SipTestStack.request("MESSAGE", target, SipTestStack.unique("c"), "hello " + transport));
		assertEquals(200, ok.getStatusCode());
		assertEquals("MESSAGE hello " + transport, SipTestStack.uas.next());
	}

	@Test
	public void optionsAndMessageOverUdp() throws Exception {
		optionsAndMessage("udp");
	}

	@Test
	public void optionsAndMessageOverTcp() throws Exception {
		optionsAndMessage("tcp");
	}

	/**
	 * INVITE, 401 with a digest challenge, INVITE with credentials, 180, 200, ACK, then BYE and
	 * 200.
	 */
	void inviteDialog(String transport) throws Exception {
		String target = SipTestStack.target("bob", transport);
		SipTestStack.Call call = new SipTestStack.Call(SipTestStack.PASSWORD);
		SipRequest invite = SipTestStack.request("INVITE", target, SipTestStack.unique("c"), null);
		Dialog dialog = Dialog.createClientDialog(invite, TransportManager.getTI(invite.getRequestURL()), call, null,
				true);
		// The first INVITE is challenged. The Call answers with a new INVITE carrying credentials,
		// and that one leads to 180 and 200.
		assertEquals("challenged", SipTestStack.uas.next());
		call.expectRingingAndOk();
		assertEquals("ACK", SipTestStack.uas.next());
		// Sends the BYE from the calling side. The UAS reports it as RECEIVE_BYE, the caller as
		// CALLED_CLOSE.
		dialog.close(true);
		assertEquals("terminated RECEIVE_BYE", SipTestStack.uas.next());
		assertEquals("terminated CALLED_CLOSE", call.next());
	}

	@Test
	public void inviteDialogWithDigestOverUdp() throws Exception {
		inviteDialog("udp");
	}

	@Test
	public void inviteDialogWithDigestOverTcp() throws Exception {
		inviteDialog("tcp");
	}

	@Test
	public void inviteDialogWithDigestOverTls() throws Exception {
		inviteDialog("tls");
	}

	/**
	 * A refused password is not sent twice: the second 401 ends the call.
	 */
	@Test
	public void wrongPasswordEndsCallAfterSecondChallenge() throws Exception {
		SipTestStack.Call call = new SipTestStack.Call("wrong");
		SipRequest invite = SipTestStack.request("INVITE", SipTestStack.target("bob", "udp"),
				SipTestStack.unique("c"), null);
		Dialog.createClientDialog(invite, TransportManager.getTI(invite.getRequestURL()), call, null, true);
		assertEquals("challenged", SipTestStack.uas.next());
		// The second INVITE carries the wrong password and is challenged again. The dialog then
		// ends instead of trying a third time.
		assertEquals("challenged", SipTestStack.uas.next());
		assertEquals("terminated RECEIVE_NON_OK 401", call.next());
	}

	/**
	 * Over UDP an unanswered request is sent again after T1, 2*T1, ... up to T2 (100 ms and 400
	 * ms here) until the response timeout (2500 ms).
	 */
	@Test
	public void unansweredRequestIsRetransmittedUntilTimeout() throws Exception {
		// This socket reads but never answers, so every retransmission arrives here.
		DatagramSocket silent = new DatagramSocket(0, SipTestStack.localhost);
		try {
			// 4000 ms is well past the fifth send at about 1100 ms, so a missing send fails
			// instead of hanging.
			silent.setSoTimeout(4000);
			String target = "sip:nobody@127.0.0.1:" + silent.getLocalPort() + ";transport=udp";
			SipTestStack.ClientEvents events = new SipTestStack.ClientEvents();
			SipRequest options = SipTestStack.request("OPTIONS", target, SipTestStack.unique("c"), null);
			long start = System.currentTimeMillis();
			ClientTransaction.create(options, TransportManager.getTI(options.getRequestURL()), events, true, null);
			long[] times = new long[5];
			byte[] buf = new byte[4000];
			for (int i = 0; i < times.length; i++) {
				silent.receive(new DatagramPacket(buf, buf.length));
				times[i] = System.currentTimeMillis() - start;
			}
			// 0, 100, 300, 700, 1100: the gaps double from T1 and stop at T2
			assertTrue("second send at " + times[1], times[1] >= 80 && times[1] < 300);
			// from start, not between receives: a send read late shortens the gap to the next one
			assertTrue("third send at " + times[2], times[2] >= 280);
			// 700 + 400 = 1100: once the gap reaches T2 it stays at 400 ms.
			assertTrue("fifth send at " + times[4], times[4] >= 1080 && times[4] < 1500);
			assertEquals("responseTimeout", events.next());
			long end = System.currentTimeMillis() - start;
			// The timeout is 2500 ms, and the upper bound leaves room for scheduling delay.
			assertTrue("timeout at " + end, end >= 2400 && end < 4500);
		} finally {
			silent.close();
		}
	}

	/**
	 * The core answers a request no server takes: 405 for a method it knows, 501 otherwise, and
	 * 481 for a BYE outside a dialog.
	 */
	@Test
	public void requestsWithoutServerOrDialogAreRefused() throws Exception {
		String target = SipTestStack.target("bob", "udp");
		// INFO has no server. The 405 lists the allowed methods, and INVITE is among them.
		SipResponse info = transaction(SipTestStack.request("INFO", target, SipTestStack.unique("c"), null));
		assertEquals(405, info.getStatusCode());
		assertTrue(info.toString(), info.toString().contains("INVITE"));
		assertEquals(501, transaction(SipTestStack.request("FOO", target, SipTestStack.unique("c"), null))
				.getStatusCode());
		assertEquals(481, transaction(SipTestStack.request("BYE", target, SipTestStack.unique("c"), null))
				.getStatusCode());
	}

	/**
	 * With a predefined route every client transaction goes to the route, not to the address it
	 * was given.
	 */
	@Test
	public void predefinedRouteTakesClientTransactions() throws Exception {
		DatagramSocket silent = new DatagramSocket(0, SipTestStack.localhost);
		// The route points to the stack's own UDP listen point, whose UAS answers 200. The silent
		// socket never answers. The route is static, so the finally block removes it.
		SipUserAgent.setPredefinedRoute("sip:127.0.0.1:" + SipTestStack.port + ";transport=udp;lr");
		try {
			String target = "sip:bob@127.0.0.1:" + silent.getLocalPort() + ";transport=udp";
			SipTestStack.ClientEvents events = new SipTestStack.ClientEvents();
			SipRequest options = SipTestStack.request("OPTIONS", target, SipTestStack.unique("c"), null);
			ClientTransaction.create(options, TransportManager.getTI(options.getRequestURL()), events, true, null);
			Object event = events.next();
			assertTrue(String.valueOf(event), event instanceof SipResponse);
			assertEquals(200, ((SipResponse) event).getStatusCode());
		} finally {
			SipUserAgent.setPredefinedRoute(null);
			silent.close();
		}
	}

	@Test
	public void tcpConnectionRefusedIsTransportError() throws Exception {
		int closedPort;
		// The socket is bound and then closed to get a port where nothing listens, so the TCP
		// connect is refused.
		ServerSocket s = new ServerSocket(0, 1, SipTestStack.localhost);
		closedPort = s.getLocalPort();
		s.close();
		SipTestStack.ClientEvents events = new SipTestStack.ClientEvents();
		SipRequest options = SipTestStack.request("OPTIONS", "sip:nobody@127.0.0.1:" + closedPort + ";transport=tcp",
				SipTestStack.unique("c"), null);
		ClientTransaction.create(options, TransportManager.getTI(options.getRequestURL()), events, true, null);
		assertEquals("transportError", events.next());
	}
}
