/*
 * Builds SIP messages from text, or requests with method, URI, Call-ID and CSeq set by hand. Each
 * test reads a challenge from a parsed 401 or 407 and answers it with a DigestCredential. Where
 * the server side is checked, the request is printed and parsed again, so the check runs on the
 * wire form rather than on the client's objects. The expected response hashes are those of the RFC
 * 2617 example inputs.
 */
package com.oblezo.sip.stack.message.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.WWWAuthenticate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Digest authentication (RFC 2617, MD5) between the client and the server side of the stack. */
public class DigestTest {

	static SipMessage parse(String text) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		// The same stream goes on to parseBody, which reads whatever parseHeaders left after the
		// headers.
		SipMessage message = SipMessage.parseHeaders(in, false);
		message.parseBody(in);
		return message;
	}

	static SipRequest request(String method, SipURL uri, String callId) throws Exception {
		SipRequest request = new SipRequest();
		request.setMethod(method);
		request.setRequestURL(uri);
		request.setCallId(callId);
		request.setCSeq(new CSeq(1, method));
		return request;
	}

	/** The challenge of a 401 with the given WWW-Authenticate lines. */
	static DigestChallenge challenge(String wwwAuthenticate) throws Exception {
		// The caller's header text ends in CRLF, and one more CRLF is added here to make the blank
		// line that ends the headers.
		SipResponse unauthorized = (SipResponse) parse("SIP/2.0 401 Unauthorized\r\n" + wwwAuthenticate + "\r\n");
		return (DigestChallenge) unauthorized.getWWWAuthenticate(true).getChallenge();
	}

	/** The GET of /dir/index.html that the RFC 2617 example answers. */
	static SipRequest rfcGet() throws Exception {
		SipURL uri = new SipURL("/dir/index.html");
		// removeProtocol leaves the bare path, so the uri field carries /dir/index.html as the RFC
		// example does.
		uri.removeProtocol();
		return request("GET", uri, "1");
	}

	/** The example of RFC 2617 section 3.5, with the challenge read from a 401. */
	@Test
	public void rfc2617Example() throws Exception {
		DigestChallenge challenge = challenge("WWW-Authenticate: Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\",\r\n"
				+ "  nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"\r\n");
		assertEquals("testrealm@host.com", challenge.getRealm());

		SipRequest get = rfcGet();
		// The fixed cnonce and a nonce count of 1 make the response reproducible. The challenge
		// offers auth and auth-int, and the body shows that the credential picks auth.
		DigestCredential credential = new DigestCredential(get, challenge, "Mufasa", "Circle Of Life", "0a4f113b", 1);
		assertEquals("66e7128c4fbc588fcd16d09cde9d8482", credential.getResponse());
		// nc is written unquoted as eight hex digits, while the other values are quoted. The
		// opaque value is echoed back from the challenge.
		assertEquals("Digest username=\"Mufasa\", realm=\"testrealm@host.com\", "
				+ "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", uri=\"/dir/index.html\", "
				+ "response=\"66e7128c4fbc588fcd16d09cde9d8482\", cnonce=\"0a4f113b\", "
				+ "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\", qop=\"auth\", nc=00000001",
				credential.generateBody());

		// the server side checks the credential as printed and parsed again
		get.addHeader(new Authorization(credential), true);
		SipRequest received = (SipRequest) parse(get.toString());
		DigestCredential parsed = (DigestCredential) received.getAuthorizations()[0].getCredential();
		assertEquals("00000001", parsed.getNc());
		// checkCredential recomputes the response from the password, so changing only the case of
		// one letter must fail.
		assertTrue(ServerAuthUtil.checkCredential(received, parsed, "Circle Of Life"));
		assertFalse(ServerAuthUtil.checkCredential(received, parsed, "Circle of Life"));
	}

	/** The same example with the session variant of MD5: the first hash takes in nonce and cnonce. */
	@Test
	public void md5SessChallenge() throws Exception {
		DigestChallenge challenge = challenge("WWW-Authenticate: Digest realm=\"testrealm@host.com\", qop=\"auth\", algorithm=MD5-sess,\r\n"
				+ "  nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"\r\n");
		DigestCredential credential = new DigestCredential(rfcGet(), challenge, "Mufasa", "Circle Of Life", "0a4f113b", 1);
		// With the same user, password, nonce and cnonce as the plain example, the session variant
		// gives a different response. No opaque is offered here.
		assertEquals("8ebe3b1efa9a725afa5dce28631c61e3", credential.getResponse());
	}

	/** A challenge made by ServerAuthUtil, answered by DigestCredential, checked with its nonce. */
	@Test
	public void serverChallengeAnsweredAndChecked() throws Exception {
		// The nonce is made for the Call-ID passed here; the later call-2 request shows that it is
		// refused under any other Call-ID.
		SipHeader header = ServerAuthUtil.createAuthenticateHeader("call-1@127.0.0.1", 401, "127.0.0.1");
		// The header is printed into a 401 and parsed, so the client reads it in the form it would
		// get over the network.
		SipResponse unauthorized = (SipResponse) parse("SIP/2.0 401 Unauthorized\r\n" + header + "\r\n\r\n");
		WWWAuthenticate[] auth = unauthorized.getWWWAuthenticates();
		assertEquals(1, auth.length);
		DigestChallenge challenge = (DigestChallenge) auth[0].getChallenge();

		SipURL uri = new SipURL("sip:127.0.0.1");
		CheckServerAuthCallback callback = new CheckServerAuthCallback() {
			public boolean authenticationPassed(SipRequest request, DigestCredential credential) {
				return ServerAuthUtil.checkCredential(request, credential, "secret");
			}
		};
		SipRequest register = request("REGISTER", uri, "call-1@127.0.0.1");
		register.addHeader(new Authorization(new DigestCredential(register, challenge, "alice", "secret")), true);
		SipRequest received = (SipRequest) parse(register.toString());
		// With a 30000 lifetime the fresh nonce passes. The same request with a negative lifetime
		// counts as expired.
		assertTrue(ServerAuthUtil.checkAuthentication(received, 30000, callback, true));
		// an expired nonce, or one made for another Call-ID, is refused
		assertFalse(ServerAuthUtil.checkAuthentication(received, -1000, callback, true));
		SipRequest other = request("REGISTER", uri, "call-2@127.0.0.1");
		other.addHeader(new Authorization(new DigestCredential(other, challenge, "alice", "secret")), true);
		assertFalse(ServerAuthUtil.checkAuthentication((SipRequest) parse(other.toString()), 30000, callback, true));
		// The detailed check gives the reason: the nonce is still in time but was issued for
		// call-1.
		assertEquals(ServerAuthUtil.AuthenticationResult.INVALID_NONCE,
				ServerAuthUtil.checkDetailedAuthentication((SipRequest) parse(other.toString()), 30000, callback, true));
	}

	/** Two challenges in one header line become two headers. */
	@Test
	public void severalChallengesInOneHeader() throws Exception {
		// Both challenges share one Proxy-Authenticate line. The parser splits it at the second
		// Digest keyword.
		SipResponse response = (SipResponse) parse("SIP/2.0 407 Proxy Authentication Required\r\n"
				+ "Proxy-Authenticate: Digest realm=\"a\", nonce=\"1\", Digest realm=\"b\", nonce=\"2\", stale=TRUE\r\n"
				+ "\r\n");
		assertEquals(2, response.getProxyAuthenticates().length);
		// With false the last of the two headers comes back here, which is the one with realm b
		// and nonce 2.
		DigestChallenge b = (DigestChallenge) response.getProxyAuthenticate(false).getChallenge();
		assertEquals("b", b.getRealm());
		assertEquals("2", b.getNonce());
	}
}
