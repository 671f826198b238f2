package com.oblezo.miniphone;

import static org.junit.Assert.assertTrue;

import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The phone of the tests: one Phone (it is a singleton) on a free 127.0.0.1 UDP port with several
 * accounts, registered at the test class's own kamailio ({@link KamailioSupport}, stubs/kamailio).
 * Calls between the accounts go through kamailio and back to the same phone. Every listener and
 * callback event is put into {@link #events} as a line such as "incoming bob" or "terminated alice 4".
 */
public abstract class PhoneTestSupport
{
	/** port of the tests' own kamailio, or of a running one given as -Dminiphone.proxyPort */
	static int PROXY_PORT;
	static String PROXY;
	static int PHONE_PORT;

	/**
	 * Locked on itself: SIP threads add events while the test thread waits in await.
	 */
	static final List<String> events = new ArrayList<String>();
	/**
	 * Keyed by account user name, plus "-transfer" for a transfer target; a later incoming session
	 * for the same user replaces the earlier one.
	 */
	static final Map<String, Session> lastSession = new java.util.concurrent.ConcurrentHashMap<String, Session>();
	static volatile SipRequest lastMessage;
	static volatile MWIParser lastMwi;

	private static KamailioSupport kamailio;

	/**
	 * One singleton for every test class in the JVM, so any setting a test changes has to be put
	 * back.
	 */
	static Phone phone = Phone.instance();

	@BeforeClass
	public static void startPhone() throws Exception
	{
		// With -Dminiphone.proxyPort no kamailio is started, and stopKamailio leaves the given one
		// running.
		Integer given = Integer.getInteger("miniphone.proxyPort");
		if (given == null)
		{
			kamailio = KamailioSupport.start();
			given = kamailio.port;
		}
		PROXY_PORT = given;
		PROXY = "sip:127.0.0.1:" + PROXY_PORT + ";transport=udp";
		// A separate free port, so the phone never binds kamailio's.
		PHONE_PORT = KamailioSupport.freePort();
		Account.setDomainLocalContact(false);
		TransportManager.setResolver(new SipDnsResolver());
		phone.init();
		phone.setNetwork(InetAddress.getByName("127.0.0.1"), null, PHONE_PORT, Transport.UDP);
		// Cleared first so the phone offers only PCMU (0), then PCMA (8), and telephone-event
		// (101); CallTest relies on PCMU being first and on the count of 2.
		phone.clearSupportedAudioCodecs();
		phone.clearSupportedDtmfCodecs();
		phone.addSupportedAudioCodec(new SupportedCodec("PCMU/8000/1", 0));
		phone.addSupportedAudioCodec(new SupportedCodec("PCMA/8000/1", 8));
		phone.addSupportedDtmfCodec(new SupportedCodec("telephone-event/8000/1", 101));
		// The caller and the callee are the same phone on the same host.
		phone.setSkipCheckCallItself(true);
		// 6 covers the attended transfer: alice-bob, alice-carol and bob-carol each use two
		// sessions on this one phone.
		phone.setMaxOpenSessions(6);
		phone.setPhoneListener(LISTENER);
		phone.setTransferCallbacks(TRANSFER);
		phone.setIncomingMessageCallback(new IncomingMessageCallback()
		{
			@Override
			public void incomingMessage(Account account, SipMessage message)
			{
				lastMessage = (SipRequest) message;
				event("message " + user(account) + " " + message.getBodyAsString());
			}
		});
		phone.setMWICallback(new MWICallback()
		{
			@Override
			public void mwiNotification(Account account, MWIParser parser)
			{
				lastMwi = parser;
				event("mwi " + user(account) + " " + parser.getNewVoiceMsgCount());
			}
		});
	}

	@AfterClass
	public static void stopKamailio() throws Exception
	{
		if (kamailio != null)
		{
			kamailio.stop();
			kamailio = null;
		}
	}

	@After
	public void cleanUp()
	{
		// a copy: the sessions end on the SIP threads meanwhile
		for (Session s : phone.getSessions().toArray(new Session[0]))
			s.hangup(false);
		// Runs after the hang-ups so sessions still ending are dropped too.
		phone.clearAllSessions();
		phone.clearTransfer();
		synchronized (events)
		{
			// Unconsumed events are dropped so a later test cannot match a stale one.
			events.clear();
		}
	}

	static String user(Account account)
	{
		return account == null ? "null" : account.getUserName();
	}

	static void event(String e)
	{
		synchronized (events)
		{
			events.add(e);
			events.notifyAll();
		}
	}

	/**
	 * Waits up to 8 s for an event starting with prefix and takes it; other events stay.
	 */
	static String await(String prefix) throws InterruptedException
	{
		// The deadline is fixed once; wake-ups for unrelated events only shorten the remaining
		// wait.
		long end = System.currentTimeMillis() + 8000;
		synchronized (events)
		{
			while (true)
			{
				// The first match in arrival order; removing it during the loop is fine because
				// the method returns at once.
				for (String e : events)
				{
					if (e.startsWith(prefix))
					{
						events.remove(e);
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				// Checked before waiting, since wait(0) would wait forever; the failure message
				// lists the events seen.
				assertTrue("no event " + prefix + " in " + events, left > 0);
				events.wait(left);
			}
		}
	}

	/**
	 * A registered account of this phone.
	 */
	static Account login(String user, String password, int expires) throws Exception
	{
		Account account = Phone.createAccount(user, user, password, user, "127.0.0.1", false, PROXY, true);
		account.setRegisterExpires(expires);
		Phone.addAccount(account);
		phone.login(account, true);
		// Waits for newState 1 from loginStateChanged for this user.
		await("login " + user + " 1");
		return account;
	}

	static final PhoneListener LISTENER = new PhoneListener()
	{
		@Override
		public void loginInProgress(Account account)
		{
			event("loginInProgress " + user(account));
		}

		@Override
		public void loginStateChanged(Account account, int newState, int prevState, int sipReason,
				SipResponse response)
		{
			event("login " + user(account) + " " + newState + " " + sipReason);
		}

		@Override
		public void connectionClosed(Account account)
		{
			event("connectionClosed " + user(account));
		}

		@Override
		public void incomingSession(Session session, Session replacedSession)
		{
			lastSession.put(user(session.getAccount()), session);
			// The " replaces" suffix marks an incoming call that replaces another session.
			event("incoming " + user(session.getAccount()) + (replacedSession != null ? " replaces" : ""));
		}

		@Override
		public void callProgress(Session session, int statusCode, SipResponse response)
		{
			event("progress " + user(session.getAccount()) + " " + statusCode);
		}

		@Override
		public void changedRTP(Session session, int sdpStatusCode, boolean startSession)
		{
			event("rtp " + user(session.getAccount()) + " " + session.getUsingAudioCodecs(true).size());
		}

		@Override
		public void incomingReinvite(Session session, boolean reinvite)
		{
			event("reinvite " + user(session.getAccount()));
		}

		@Override
		public void reinviteFail(Session session, boolean atServer, int code, SipResponse response)
		{
			event("reinviteFail " + user(session.getAccount()) + " " + code);
		}

		@Override
		public void incomingPRACK(Session session, SipRequest prack, SipResponse prackOK)
		{
			event("prack " + user(session.getAccount()));
		}

		@Override
		public int redirectConfirmation(Session session, String[] redirectUri)
		{
			event("redirect " + user(session.getAccount()) + " " + redirectUri[0]);
			// Returned as it stands to every redirect.
			return 0;
		}

		@Override
		public void terminated(Session session, int reasonCode, SipMessage sipMessage)
		{
			// The status code is appended only when the ending message is a response, as in
			// "terminated alice 3 486".
			event("terminated " + user(session.getAccount()) + " " + reasonCode
					+ (sipMessage instanceof SipResponse ? " " + ((SipResponse) sipMessage).getStatusCode() : ""));
		}

		@Override
		public void sessionStateChanged(Session session, DialogState prevState, DialogState newState)
		{
			event("state " + user(session.getAccount()) + " " + newState);
		}
	};

	static final TransferCallbacks TRANSFER = new TransferCallbacks()
	{
		@Override
		public void transferSuccessCallback(Session session, SipRequest referNotify)
		{
			event("transferSuccess " + user(session.getAccount()));
		}

		@Override
		public void transferProgressCallback(Session session, int responseCode, boolean isFinal, SipMessage response)
		{
			event("transferProgress " + user(session.getAccount()) + " " + responseCode);
		}

		/** Does what the app does: calls the target and registers the transfer. */
		@Override
		public void transferIncomingREFERCallback(Session session, String referTo, String referToDisplayName,
				Map<String, List<SipHeader>> additionalHeaders, SipRequest refer)
		{
			event("refer " + user(session.getAccount()) + " " + referTo);
			try
			{
				// The call to the transfer target uses the account that got the REFER and passes
				// on its display name and extra headers.
				Session target = phone.makeCall(session.getAccount(), referTo, referToDisplayName, null,
						additionalHeaders, false, false);
				lastSession.put(user(session.getAccount()) + "-transfer", target);
				// Linked before startCalling, so no response to the target call arrives before the
				// phone knows of the transfer.
				phone.setTransfer(session, target);
				target.startCalling();
			}
			catch (Throwable e)
			{
				// Any failure here is reported to the transferor as 480 in the REFER notify.
				session.sendReferNotify(480, null);
			}
		}

		@Override
		public void transferFailedCallback(Session session, int responseCode, boolean isFinal, SipMessage response)
		{
			event("transferFailed " + user(session.getAccount()) + " " + responseCode);
		}
	};
}
