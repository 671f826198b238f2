package com.fenrirel.brilliant.com.bd;

import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.IncomingMessageCallback;
import com.oblezo.miniphone.Phone;
import com.oblezo.miniphone.PhoneListener;
import com.oblezo.miniphone.Session;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

/**
 * The far end of the app's calls: a miniphone Phone in its own process (the Phone is a singleton,
 * the app's engine holds the one of the test), registered at kamailio as one user. It prints what
 * happens ("registered", "incoming", "reinvite", "terminated ...") and takes commands on stdin:
 * "call USER", "answer", "reject", "hangup", "quit". A MESSAGE it receives is printed as "message "
 * and the request's lines joined by " | ".
 *
 *   SecondParty PROXY_PORT LOCAL_PORT USER PASSWORD
 */
public class SecondParty {

	/**
	 * Set from the listener on incoming calls and read by the command loop. volatile makes each
	 * write visible to the other.
	 */
	private static volatile Session session;

	public static void main(String[] args) throws Exception {
		// Every request goes to kamailio over UDP on the port the test gave.
		String proxy = "sip:127.0.0.1:" + args[0] + ";transport=udp";
		Phone phone = Phone.instance();
		Account.setDomainLocalContact(false);
		TransportManager.setResolver(new SipDnsResolver());
		phone.init();
		phone.setNetwork(InetAddress.getByName("127.0.0.1"), null, Integer.parseInt(args[1]), Transport.UDP);
		// Only PCMU and telephone-event at payload 101 are offered, so negotiation has one audio
		// codec and one DTMF codec.
		phone.clearSupportedAudioCodecs();
		phone.addSupportedAudioCodec(new SupportedCodec("PCMU/8000/1", 0));
		phone.addSupportedDtmfCodec(new SupportedCodec("telephone-event/8000/1", 101));
		// the app calls from the same host (127.0.0.1)
		phone.setSkipCheckCallItself(true);
		phone.setPhoneListener(LISTENER);
		phone.setIncomingMessageCallback(new IncomingMessageCallback() {
			public void incomingMessage(Account account, SipMessage message) {
				print("message " + message.toString().trim().replace("\r\n", " | "));
			}
		});
		Account account = Phone.createAccount(args[2], args[2], args[3], args[2], "127.0.0.1", false, proxy, true);
		// Registrations last 300 s.
		account.setRegisterExpires(300);
		Phone.addAccount(account);
		phone.login(account, true);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		// The loop ends on quit or at end of input. Either way bob logs out and exits.
		for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
			try {
				// answer, reject and hangup act on the latest session. Before any call the session
				// is null, and the exception is printed as an error line.
				if (line.startsWith("call "))
					session = phone.makeCall(account, line.substring(5), false);
				else if (line.equals("answer"))
					session.accept(false);
				else if (line.equals("reject"))
					session.reject(486);
				else if (line.equals("hangup"))
					session.hangup(true);
			} catch (Exception e) {
				print("error " + e);
			}
		}
		// Logout gets 2000 ms, and 500 ms more pass before exit. System.exit ends the process even
		// if the phone's threads still run.
		phone.logout(account, 2000, null);
		Thread.sleep(500);
		System.exit(0);
	}

	private static void print(String event) {
		System.out.println(event);
		// Each line is flushed at once, so the test's drain thread sees it without delay.
		System.out.flush();
	}

	private static final PhoneListener LISTENER = new PhoneListener() {
		public void loginInProgress(Account account) {
		}

		public void loginStateChanged(Account account, int newState, int prevState, int sipReason, SipResponse response) {
			// Only state 1 prints registered. Any other state prints with its SIP reason, which
			// awaitBob("registered") won't take.
			print(newState == 1 ? "registered" : "login " + newState + " " + sipReason);
		}

		public void connectionClosed(Account account) {
		}

		public void incomingSession(Session s, Session replacedSession) {
			session = s;
			print("incoming");
			try {
				// Each incoming call gets a ringing response right away. It is accepted only on
				// the answer command.
				s.ringing();
			} catch (Exception e) {
				print("error " + e);
			}
		}

		public void callProgress(Session s, int statusCode, SipResponse response) {
			print("progress " + statusCode);
		}

		public void changedRTP(Session s, int sdpStatusCode, boolean startSession) {
		}

		public void incomingReinvite(Session s, boolean hasSdp) {
			print("reinvite");
		}

		public void reinviteFail(Session s, boolean atServer, int code, SipResponse response) {
		}

		public void incomingPRACK(Session s, SipRequest prack, SipResponse prackOK) {
		}

		public int redirectConfirmation(Session s, String[] redirectUri) {
			return 0;
		}

		public void terminated(Session s, int reasonCode, SipMessage sipMessage) {
			// The reason code is always printed. A call ended by a response also shows that
			// response's status code.
			print("terminated " + reasonCode + (sipMessage instanceof SipResponse ? " " + ((SipResponse) sipMessage).getStatusCode() : ""));
		}

		public void sessionStateChanged(Session s, DialogState prevState, DialogState newState) {
			if (newState == DialogState.OPEN)
				print("open");
		}
	};
}
