package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.SipResponse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MESSAGE between accounts through kamailio, presence SUBSCRIBE/NOTIFY between accounts, and an
 * MWI subscription to a small voicemail notifier written here.
 */
public class MessagingTest extends PhoneTestSupport
{
	static Account alice, bob;

	@BeforeClass
	public static void register() throws Exception
	{
		alice = login("alice", "alicepw", 300);
		bob = login("bob", "bobpw", 300);
	}

	@AfterClass
	public static void unregister()
	{
		phone.clearAccounts();
	}

	@Test
	public void sendAndReceiveMessage() throws Exception
	{
		phone.sendMessage(alice, "bob", "hello bob".getBytes(), "text/plain", "id1",
				new MessageClient.MessageClientCallback()
				{
					@Override
					public void messageResponse(int statusCode, Object userData, SipResponse response)
					{
						event("messageResponse " + userData + " " + statusCode);
					}
				});
		await("message bob hello bob");
		await("messageResponse id1 200");
		assertEquals("text/plain", lastMessage.getContentType().getBody());
	}

	@Test
	public void presenceSubscribeNotify() throws Exception
	{
		phone.presenceInit(new PresenceCallbacks()
		{
			@Override
			public boolean serverSubscriptionAdded(Account account, String userId)
			{
				event("watcher " + user(account) + " " + userId);
				// Returning true accepts bob's new watcher.
				return true;
			}

			@Override
			public void serverSubscriptionUpdated(Account account, String userId)
			{
			}

			@Override
			public void serverSubscriptionRemoved(Account account, String userId, SrvSubsRemovedReason reason)
			{
				event("watcherRemoved " + user(account) + " " + reason);
			}

			@Override
			public void presenceStatusChanged(Account account, String userId, PresenceStatus status)
			{
				event("presence " + user(account) + " " + userId + " " + status);
			}
		});
		try
		{
			phone.addPresenceClient(alice, "bob@127.0.0.1");
			await("watcher bob alice@127.0.0.1");
			await("presence alice bob@127.0.0.1 open");
			assertTrue(phone.hasPresenceServers(bob, "alice@127.0.0.1"));

			phone.setPresenceStatus(bob, new PresenceStatus(PresenceStatus.PresenceValue.closed));
			await("presence alice bob@127.0.0.1 closed");

			phone.removePresenceClient(alice, "bob@127.0.0.1");
			// The enum name is used as spelled.
			await("watcherRemoved bob UNSUBSCRIBBE_RECEIVED");
			assertFalse(phone.hasPresenceClient(alice, "bob@127.0.0.1"));
		}
		finally
		{
			// Deinit in finally because the phone and its presence state are shared with later
			// tests.
			phone.presenceDeinit(false);
		}
	}

	@Test
	public void mwiSubscription() throws Exception
	{
		// The 5 s timeout lets the notifier thread end by itself once requests stop.
		final DatagramSocket vm = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		vm.setSoTimeout(5000);
		final List<Long> subscribes = new ArrayList<Long>();
		Thread notifier = new Thread()
		{
			@Override
			public void run()
			{
				voicemail(vm, subscribes);
			}
		};
		notifier.start();
		try
		{
			// Dave's outbound proxy is the notifier's port, so his requests go straight there and
			// not through kamailio.
			Account dave = Phone.createAccount("dave", "dave", "x", "dave", "127.0.0.1", false,
					"sip:127.0.0.1:" + vm.getLocalPort() + ";transport=udp", true);
			// 0 is the success result expected from subscribeMWI.
			assertEquals(0, phone.subscribeMWI(dave, 60));
			// 2 is the new-message count of the NOTIFY body.
			await("mwi dave 2");
			assertTrue(lastMwi.hasMsgWaiting());
			assertEquals(8, lastMwi.getOldVoiceMsgCount());
			assertEquals(1, lastMwi.getNewVoiceUrgentMsgCount());
			assertTrue(dave.hasActiveSubscription("message-summary"));
			phone.unsubscribeMWI(dave);
			// the first SUBSCRIBE was challenged (407); the unsubscribe after the authenticated
			// one takes the next CSeq, as every new request in the dialog does
			for (int i = 0; i < 50 && subscribes.size() < 3; i++)
				Thread.sleep(100);
			// Locked because the notifier thread adds to the list under the same monitor.
			synchronized (subscribes)
			{
				assertEquals(3, subscribes.size());
				assertEquals(subscribes.get(1) + 1, (long) subscribes.get(2));
			}
		}
		finally
		{
			vm.close();
			// Closing the socket ends the blocked receive; the join is bounded a little beyond the
			// 5 s receive timeout.
			notifier.join(6000);
		}
	}

	private static String header(String msg, String name)
	{
		// Case-insensitive and per line; takes the first header of that name, drops a trailing CR,
		// and gives null if there is none.
		Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\r?$").matcher(msg);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Keeps the CSeq of each SUBSCRIBE and asks the first one for credentials (407, as kamailio
	 * does); answers every other request 200; after the first accepted SUBSCRIBE sends a NOTIFY
	 * with a message-summary (2 new, 8 old, 1 new urgent) to where the SUBSCRIBE came from.
	 */
	private static void voicemail(DatagramSocket vm, List<Long> subscribes)
	{
		byte[] buf = new byte[4096];
		boolean notified = false;
		Set<String> requests = new HashSet<String>();
		try
		{
			while (true)
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				vm.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
				// Responses, such as the one to the NOTIFY, get no answer.
				if (msg.startsWith("SIP/2.0"))
					continue;
				String to = header(msg, "To");
				// Without a To tag the reply would set up no dialog; every request gets the same
				// tag "vm1".
				if (!to.contains("tag="))
					to += ";tag=vm1";
				boolean challenge = false;
				// The Via with its branch identifies the transaction, so a retransmitted SUBSCRIBE
				// is answered once and its CSeq recorded once.
				if (!requests.add(header(msg, "Via")))
					continue; // a retransmission, already answered
				if (msg.startsWith("SUBSCRIBE"))
				{
					synchronized (subscribes)
					{
						subscribes.add(Long.parseLong(header(msg, "CSeq").split(" ")[0]));
						// Only the first SUBSCRIBE is challenged; every later one is accepted.
						challenge = subscribes.size() == 1;
					}
				}
				StringBuilder ok = new StringBuilder(challenge ? "SIP/2.0 407 Proxy Authentication Required\r\n" : "SIP/2.0 200 OK\r\n");
				// Every Via line is copied back in order, as a response must carry them.
				for (String via : msg.split("\r\n"))
				{
					if (via.regionMatches(true, 0, "Via:", 0, 4))
						ok.append(via).append("\r\n");
				}
				ok.append("From: ").append(header(msg, "From")).append("\r\nTo: ").append(to);
				ok.append("\r\nCall-ID: ").append(header(msg, "Call-ID")).append("\r\nCSeq: ").append(header(msg, "CSeq"));
				if (challenge)
					ok.append("\r\nProxy-Authenticate: Digest realm=\"127.0.0.1\", nonce=\"vm1\"");
				ok.append("\r\nContact: <sip:vm@127.0.0.1:" + vm.getLocalPort() + ">\r\nExpires: 60\r\nContent-Length: 0\r\n\r\n");
				send(vm, ok.toString(), p);
				// A challenged SUBSCRIBE gets no NOTIFY.
				if (challenge)
					continue;
				if (msg.startsWith("SUBSCRIBE") && !notified)
				{
					notified = true;
					// 2/8 (1/0): 2 new, 8 old, 1 new urgent, 0 old urgent, the counts the test
					// asserts.
					String body = "Messages-Waiting: yes\r\nMessage-Account: sip:dave@127.0.0.1\r\nVoice-Message: 2/8 (1/0)\r\n";
					// Keeps only the URI between the angle brackets of the Contact.
					String contact = header(msg, "Contact").replaceAll(".*<|>.*", "");
					// The notifier is the callee of the dialog, so From is the tagged To of the
					// SUBSCRIBE and To is its From.
					String notify = "NOTIFY " + contact + " SIP/2.0\r\n"
							+ "Via: SIP/2.0/UDP 127.0.0.1:" + vm.getLocalPort() + ";branch=z9hG4bKvm" + System.nanoTime() + "\r\n"
							+ "From: " + to + "\r\nTo: " + header(msg, "From") + "\r\nCall-ID: " + header(msg, "Call-ID")
							+ "\r\nCSeq: 1 NOTIFY\r\nEvent: message-summary\r\nSubscription-State: active;expires=60"
							+ "\r\nContact: <sip:vm@127.0.0.1:" + vm.getLocalPort() + ">\r\nContent-Type: application/simple-message-summary"
							+ "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
					send(vm, notify, p);
				}
			}
		}
		catch (Exception e)
		{
			// socket closed or 5 s without requests: done
		}
	}

	private static void send(DatagramSocket s, String msg, DatagramPacket to) throws Exception
	{
		byte[] b = msg.getBytes("UTF-8");
		// The reply goes to the address the request came from.
		s.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
	}
}
