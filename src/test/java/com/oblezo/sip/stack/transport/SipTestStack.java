package com.oblezo.sip.stack.transport;

import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.TransactionServerInterface;
import com.oblezo.sip.stack.dialog.ClientDialogCallbacks;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogSubstate;
import com.oblezo.sip.stack.dialog.OpenDialogCallbacks;
import com.oblezo.sip.stack.dialog.ReinviteFail;
import com.oblezo.sip.stack.dialog.ServerDialogCallbacks;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.auth.CheckServerAuthCallback;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.message.auth.ServerAuthUtil;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * One SIP stack for all tests of the JVM (the stack is static): UDP and TCP listen points on
 * 127.0.0.1:port, TLS on port + 1 with a self-signed key made by keytool, a WS listen point, and
 * a UAS registered for OPTIONS, MESSAGE and INVITE. Client timers are short (T1 100 ms, T2 400 ms,
 * response timeout 2500 ms).
 */
public class SipTestStack {

	static final String USER = "alice";
	static final String PASSWORD = "secret";
	static final String REALM = "test.invalid";

	static InetAddress localhost;
	static int port;
	static int tlsPort;
	static Uas uas;
	static final AtomicInteger counter = new AtomicInteger();

	/**
	 * Every test class calls this. The uas guard and the lock make only the first call build the
	 * static stack.
	 */
	static synchronized void start() throws Exception {
		if (uas != null)
			return;
		localhost = InetAddress.getByName("127.0.0.1");
		// T1 100 ms, T2 400 ms and a 2500 ms timeout. The retransmission test checks its timings
		// against exactly these values.
		SipConfiguration.setClientFirstRetransmission(100);
		SipConfiguration.setClientMaxRetransmission(400);
		SipConfiguration.setClientResponseTimeout(2500);
		SipConfiguration.setTlsVersion("TLSv1.2");
		// The key and trust managers are set before the listen points are added, and those include
		// TLS.
		makeTlsKeys();
		TransportManager.setResolver(new SipDnsResolver());
		SipUserAgent.initialize();
		// The port is taken from the range 35060 to 35460. TLS listens on port + 1, which tlsPort
		// records.
		port = TransportManager.addListenPointUdpTcpTls(localhost, true, 35060, 35460);
		tlsPort = port + 1;
		// WS shares the port number with UDP and TCP.
		TransportManager.addListenPoint(Transport.WS, localhost, port);
		uas = new Uas();
		// Only these three methods have a server. The refusal test depends on INFO, FOO and BYE
		// having none.
		SipUserAgent.addTransactionServer("OPTIONS", uas);
		SipUserAgent.addTransactionServer("MESSAGE", uas);
		SipUserAgent.addTransactionServer("INVITE", uas);
	}

	/**
	 * A PKCS12 key store with one self-signed EC key, made by the JDK's keytool, serves as key and
	 * trust store.
	 */
	static void makeTlsKeys() throws Exception {
		// The store file is only needed until it is loaded, and both it and its directory are
		// deleted below.
		File dir = Files.createTempDirectory("siptls").toFile();
		File store = new File(dir, "test.p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sip", "-keyalg", "EC", "-groupname",
				"secp256r1", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "testpass", "-keypass", "testpass").redirectErrorStream(true).start();
		// The output is read to the end before waiting, so keytool cannot block on a full pipe.
		p.getInputStream().readAllBytes();
		// waitFor returns false while keytool still runs, and exitValue is only asked once it has
		// finished.
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, "testpass".toCharArray());
		}
		store.delete();
		dir.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "testpass".toCharArray());
		// The stack reads its key store from Android raw resources; here the key managers are
		// given to it directly.
		TlsTransport.keyManagers = kmf.getKeyManagers();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		TlsTransport.setCustomTrustManager(tmf.getTrustManagers()[0]);
	}

	/**
	 * The counter keeps values apart within a run and nanoTime keeps them apart between runs. Tags
	 * and Call-IDs therefore differ for every test sharing the stack.
	 */
	static String unique(String prefix) {
		return prefix + counter.incrementAndGet() + "x" + System.nanoTime();
	}

	static SipMessage parse(String text) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		SipMessage message = SipMessage.parseHeaders(in, false);
		message.parseBody(in);
		return message;
	}

	/**
	 * A request without Via; the client transaction adds it.
	 */
	static SipRequest request(String method, String target, String callId, String body) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ').append(target).append(" SIP/2.0\r\n");
		// The From tag is new for each request. To has no tag, as for a request outside a dialog.
		sb.append("From: <sip:").append(USER).append("@127.0.0.1>;tag=").append(unique("f")).append("\r\n");
		sb.append("To: <").append(target).append(">\r\n");
		sb.append("Call-ID: ").append(callId).append("\r\n");
		sb.append("CSeq: 1 ").append(method).append("\r\n");
		if (body != null)
			sb.append("Content-Type: text/plain\r\n");
		// Content-Length counts characters, so it matches the UTF-8 bytes only for ASCII bodies
		// like those the tests send.
		sb.append("Content-Length: ").append(body == null ? 0 : body.length()).append("\r\n\r\n");
		if (body != null)
			sb.append(body);
		return (SipRequest) parse(sb.toString());
	}

	static String target(String user, String transport) {
		// TLS targets use port + 1, while udp and tcp use port itself.
		int p = transport.equals("tls") ? tlsPort : port;
		return "sip:" + user + "@127.0.0.1:" + p + ";transport=" + transport;
	}

	/**
	 * Client transaction events, queued for the test thread.
	 */
	static class ClientEvents implements ClientTransactionCallbacks {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

		public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti) {
			return true;
		}

		/**
		 * Provisional responses are dropped, so next() gives either the final response or a
		 * failure event.
		 */
		public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti) {
			if (response.getStatusCode() >= 200)
				events.add(response);
		}

		public void responseTimeout(ClientTransaction transaction) {
			events.add("responseTimeout");
		}

		public void proceedingTimeout(ClientTransaction transaction) {
			events.add("proceedingTimeout");
		}

		public void transportError(ClientTransaction transaction, Throwable error) {
			events.add("transportError");
		}

		/**
		 * Returns null after 10 seconds without an event, which fails the caller's check on the
		 * event.
		 */
		Object next() throws InterruptedException {
			return events.poll(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * The re-INVITE and in-dialog events, which the tests do not use.
	 */
	static abstract class OpenEvents implements OpenDialogCallbacks {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		public void reinviteRequest(Dialog dialog, boolean reinvite, SipRequest request, TransportInfo ti) {
		}

		public void reinviteAck(Dialog dialog, SipRequest ack, TransportInfo ti) {
		}

		public void reinviteProvisionalResponse(Dialog dialog, boolean reinvite, SipResponse response,
				TransportInfo ti) {
		}

		public void reinviteOkResponse(Dialog dialog, boolean reinvite, SipResponse response, TransportInfo ti) {
		}

		public void reinviteFail(Dialog dialog, boolean reinvite, ReinviteFail reason, SipMessage message,
				TransportInfo ti) {
		}

		public void incomingMessage(Dialog dialog, SipMessage message, TransportInfo ti) {
		}

		String next() throws InterruptedException {
			return events.poll(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * The called side: answers OPTIONS and MESSAGE with 200 and takes INVITEs with digest
	 * authentication, 180 and 200 in a server dialog.
	 */
	static class Uas extends OpenEvents implements TransactionServerInterface, ServerInviteTransactionCallbacks,
			ServerDialogCallbacks, CheckServerAuthCallback {

		public void incomingTransaction(ServerTransaction st) {
			try {
				SipRequest request = st.getInitialRequest();
				String method = request.getMethod();
				if (method.equals("INVITE")) {
					incomingInvite((ServerInviteTransaction) st);
					return;
				}
				// Callbacks are set before the response is sent, so a transport error on sending
				// is reported.
				st.setCallbacks(this);
				if (method.equals("MESSAGE"))
					events.add("MESSAGE " + request.getBodyAsString());
				st.sendResponse(SipUtil.createResponse(request, 200, "OK", unique("t")));
			} catch (Throwable e) {
				events.add("error " + e);
			}
		}

		void incomingInvite(ServerInviteTransaction sit) throws SipException {
			SipRequest invite = sit.getInitialRequest();
			// An INVITE without credentials fails here and gets a 401. The nonce is made for this
			// Call-ID, so the retry must keep the Call-ID.
			if (!ServerAuthUtil.checkAuthentication(invite, 30000, this, true)) {
				sit.setCallbacks(this);
				SipResponse challenge = SipUtil.createResponse(invite, 401, "Unauthorized", unique("t"));
				challenge.setHeader(ServerAuthUtil.createAuthenticateHeader(invite.getCallId(), 401, REALM));
				sit.sendResponse(challenge);
				events.add("challenged");
				return;
			}
			// 180 and 200 carry the same To tag so that both belong to one dialog.
			Dialog dialog = Dialog.createServerDialog(sit, this, null);
			String tag = unique("t");
			dialog.sendResponse(SipUtil.createResponse(invite, 180, "Ringing", tag));
			dialog.sendResponse(SipUtil.createResponse(invite, 200, "OK", tag));
		}

		public boolean authenticationPassed(SipRequest request, DigestCredential credential) {
			// The user name is checked here, since checkCredential is given only the password.
			return USER.equals(credential.getUserName()) && ServerAuthUtil.checkCredential(request, credential, PASSWORD);
		}

		public void ack(Dialog dialog, SipRequest ack, TransportInfo ti) {
			events.add("ACK");
		}

		public void terminated(Dialog dialog, DialogSubstate reason, SipMessage message, TransportInfo ti) {
			events.add("terminated " + reason);
		}

		public void ackTimeout(ServerInviteTransaction transaction) {
		}

		public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti) {
		}

		public void transportError(ServerTransaction transaction, Throwable error) {
			events.add("transportError");
		}
	}

	/**
	 * The calling side of an INVITE dialog: sends the ACK on 200 and answers the challenge with
	 * the given password.
	 */
	static class Call extends OpenEvents implements ClientDialogCallbacks, ClientAuthenticationCallbacks {
		final String password;

		Call(String password) {
			this.password = password;
		}

		public SecurityTriad getSecurityTriad(String realm) {
			// A realm other than REALM gets no credentials.
			return REALM.equals(realm) ? new SecurityTriad(realm, USER, password) : null;
		}

		public void provisionalResponse(Dialog dialog, SipResponse response, TransportInfo ti) {
			events.add(String.valueOf(response.getStatusCode()));
		}

		public void okResponse(Dialog dialog, SipResponse response, TransportInfo ti) {
			events.add(String.valueOf(response.getStatusCode()));
			try {
				// The ACK for a 2xx is sent here by the dialog's user, and the UAS waits for it.
				dialog.sendACK((byte[]) null, null);
			} catch (SipException e) {
				events.add("error " + e);
			}
		}

		public void terminated(Dialog dialog, DialogSubstate reason, SipMessage message, TransportInfo ti) {
			events.add("terminated " + reason
					+ (message instanceof SipResponse ? " " + ((SipResponse) message).getStatusCode() : ""));
		}

		/**
		 * Received messages are handled on pool threads, so the 180 may come after the 200 and
		 * is then dropped by the transaction.
		 */
		void expectRingingAndOk() throws InterruptedException {
			// Either 180 then 200 arrives, or 200 alone.
			String event = next();
			if ("180".equals(event))
				event = next();
			org.junit.Assert.assertEquals("200", event);
		}
	}
}
