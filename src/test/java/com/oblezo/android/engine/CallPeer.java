package com.oblezo.android.engine;

import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.Phone;
import com.oblezo.miniphone.PhoneListener;
import com.oblezo.miniphone.Session;
import com.oblezo.miniphone.TransferCallbacks;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

/**
 * The far end of the engine's calls, in its own process (the Phone is a singleton): a miniphone
 * Phone on 127.0.0.1 with the accounts bob and carol at kamailio. Calls to carol are answered at
 * once; a call to bob waits for "answer" on stdin. A REFER to bob is followed as a phone does:
 * bob calls the target and reports the outcome to the referrer. It prints what happens
 * ("registered bob", "incoming bob", "reinvite bob", "refer bob TARGET", "open carol",
 * "terminated bob ...") and ends on "quit".
 *
 *   CallPeer PROXY_PORT LOCAL_PORT
 */
public class CallPeer {

	/**
	 * Set by the phone's listener thread and read by the stdin loop in main. Only the latest
	 * incoming bob call is kept.
	 */
	private static volatile Session incoming;
	private static final Phone phone = Phone.instance();

	public static void main(String[] args) throws Exception {
		// args[0] is the proxy's UDP port and args[1] this phone's local port.
		String proxy = "sip:127.0.0.1:" + args[0] + ";transport=udp";
		Account.setDomainLocalContact(false);
		TransportManager.setResolver(new SipDnsResolver());
		phone.init();
		phone.setNetwork(InetAddress.getByName("127.0.0.1"), null, Integer.parseInt(args[1]), Transport.UDP);
		phone.clearSupportedAudioCodecs();
		// PCMA (payload 8) is the only audio codec offered, plus telephone-event on 101 for DTMF.
		phone.addSupportedAudioCodec(new SupportedCodec("PCMA/8000/1", 8));
		phone.addSupportedDtmfCodec(new SupportedCodec("telephone-event/8000/1", 101));
		// the engine and the transfer target are on this host as well
		phone.setSkipCheckCallItself(true);
		// bob's call, bob's call to the transfer target and carol's
		phone.setMaxOpenSessions(4);
		phone.setPhoneListener(LISTENER);
		phone.setTransferCallbacks(TRANSFER);
		for (String user : new String[] { "bob", "carol" }) {
			// Both accounts register through the same proxy, each with its user name followed by
			// "pw" as the password.
			Account account = Phone.createAccount(user, user, user + "pw", user, "127.0.0.1", false, proxy, true);
			account.setRegisterExpires(300);
			Phone.addAccount(account);
			phone.login(account, true);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		// Reads commands until "quit" or end of input. "answer" before any bob call arrives hits a
		// null session, which is caught and printed as an error.
		for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
			try {
				if (line.equals("answer"))
					incoming.accept(false);
			} catch (Exception e) {
				print("error " + e);
			}
		}
		System.exit(0);
	}

	private static String user(Session s) {
		return s.getAccount().getUserName();
	}

	private static void print(String event) {
		// Flushed on every line so a parent reading the pipe sees each event as it happens.
		System.out.println(event);
		System.out.flush();
	}

	private static final PhoneListener LISTENER = new PhoneListener() {
		public void loginInProgress(Account account) {
		}

		public void loginStateChanged(Account account, int newState, int prevState, int sipReason, SipResponse response) {
			if (newState == 1)
				print("registered " + account.getUserName());
		}

		public void connectionClosed(Account account) {
		}

		public void incomingSession(Session s, Session replacedSession) {
			print("incoming " + user(s));
			try {
				// carol answers at once. bob only rings until "answer" arrives.
				if (user(s).equals("carol")) {
					s.accept(false);
				} else {
					incoming = s;
					s.ringing();
				}
			} catch (Exception e) {
				print("error " + e);
			}
		}

		public void callProgress(Session s, int statusCode, SipResponse response) {
		}

		public void changedRTP(Session s, int sdpStatusCode, boolean startSession) {
		}

		public void incomingReinvite(Session s, boolean hasSdp) {
			print("reinvite " + user(s));
		}

		public void reinviteFail(Session s, boolean atServer, int code, SipResponse response) {
		}

		public void incomingPRACK(Session s, SipRequest prack, SipResponse prackOK) {
		}

		public int redirectConfirmation(Session s, String[] redirectUri) {
			return 0;
		}

		public void terminated(Session s, int reasonCode, SipMessage sipMessage) {
			// The status code is added only when a response ended the session.
			print("terminated " + user(s) + " " + reasonCode
					+ (sipMessage instanceof SipResponse ? " " + ((SipResponse) sipMessage).getStatusCode() : ""));
		}

		public void sessionStateChanged(Session s, DialogState prevState, DialogState newState) {
			// A dialog returning to OPEN after MODIFYING is a re-INVITE, already printed as
			// "reinvite", so "open" is not printed again.
			if (newState == DialogState.OPEN && prevState != DialogState.MODIFYING)
				print("open " + user(s));
		}
	};

	private static final TransferCallbacks TRANSFER = new TransferCallbacks() {
		public void transferSuccessCallback(Session session, SipRequest referNotify) {
		}

		public void transferProgressCallback(Session session, int responseCode, boolean isFinal, SipMessage response) {
		}

		public void transferIncomingREFERCallback(Session session, String referTo, String referToDisplayName,
				Map<String, List<SipHeader>> additionalHeaders, SipRequest refer) {
			print("refer " + user(session) + " " + referTo);
			try {
				// Calls the Refer-To target from the referred account with the REFER's extra
				// headers. setTransfer links the two sessions so the outcome is reported to the
				// referrer.
				Session target = phone.makeCall(session.getAccount(), referTo, referToDisplayName, null, additionalHeaders, false, false);
				phone.setTransfer(session, target);
				target.startCalling();
			} catch (Throwable e) {
				// If the call cannot even be placed, the referrer gets a NOTIFY with 480.
				session.sendReferNotify(480, null);
			}
		}

		public void transferFailedCallback(Session session, int responseCode, boolean isFinal, SipMessage response) {
		}
	};
}
