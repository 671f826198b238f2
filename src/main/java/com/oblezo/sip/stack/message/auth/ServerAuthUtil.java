/*
 * Builds server-side Digest challenges and verifies Digest credentials found in SIP requests.
 * createChallenge makes an MD5, qop "auth" challenge whose nonce NonceUtil derives from the
 * current time, the Call-ID and the prefix "mv". The check methods find the credential whose nonce
 * starts with that same prefix and, if asked, test the nonce's age and Call-ID. They then hand the
 * credential to a CheckServerAuthCallback, which may use checkCredential to recompute the expected
 * response from a password.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.WWWAuthenticate;

import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAuthUtil {

	private static final Logger log  = LoggerFactory.getLogger("ServerAuthUtil");
	
	private ServerAuthUtil() {
	}
	
	/**
	 * Picks WWW-Authenticate for 401 and Proxy-Authenticate for 407, and rejects any other code
	 * before a nonce is made. The prefix "mv" must match the one getCredential and checkNonce use
	 * later, or the client's answer is never found.
	 */
	public static SipHeader createAuthenticateHeader(String callId, int statusCode, String realm) throws SipException {
		if (statusCode != 401 && statusCode != 407) {
			throw new IllegalArgumentException("code must be 401 or 407, not:" + statusCode);
		}
		DigestChallenge challenge = createChallenge(realm, callId, "mv", null);
		return statusCode == 401? new WWWAuthenticate(challenge) : new ProxyAuthenticate(challenge);
	}
	
	/**
	 * @return an MD5 digest challenge with a fresh nonce and qop "auth"
	 */
	public static DigestChallenge createChallenge(String realm, String callId, String serverPrefix, String serverConstant) throws SipException {
		DigestChallenge dc = new DigestChallenge();
		long time = System.currentTimeMillis();
		String nonce = NonceUtil.createNonce(time, callId, serverPrefix, serverConstant);
		dc.setNonce(nonce);
		dc.setRealm(realm);
		dc.setAlgorithm("MD5");
		dc.setQopOptions(new String[] {"auth"});
		return dc;
	}
	
	/**
	 * Like checkAuthentication, but it reports why the check failed. Any exception from lookup,
	 * nonce check or callback becomes GENERAL_ERROR. With doCheckNonce false the nonce is not
	 * examined.
	 */
	public static AuthenticationResult checkDetailedAuthentication(SipRequest request, int expirationIntervalMs, CheckServerAuthCallback checkServerAuthCallback, boolean doCheckNonce) {
		if (checkServerAuthCallback == null) {
			return AuthenticationResult.GENERAL_ERROR;
		}
		//if no header present, reject
		if (!request.hasAuthorization() && !request.hasProxyAuthorization()) {
			return AuthenticationResult.MISSING_HEADERS;
		}
		AuthenticationResult result;
		try {
			DigestCredential credential = getCredential(request, "mv");
			// checkNonce returns false for a null credential, so a request with no nonce starting
			// with "mv" lands here as INVALID_NONCE when nonce checking is on.
			if (doCheckNonce && !checkNonce(request, expirationIntervalMs, credential)) {
				result = AuthenticationResult.INVALID_NONCE;
				// The enum constant is shared, so the credential stored here is kept per thread
				// and read back on the calling thread.
				result.setDigestCredential(credential);
			}
			else if (checkServerAuthCallback.authenticationPassed(request, credential)) {
				result = AuthenticationResult.SUCCESSFUL;
			}
			else {
				log.error("Wrong credential: " + credential);
				result = AuthenticationResult.INVALID_CREDENTIALS;
				// Attaches the rejected credential so the caller can read it on this thread
				// through getDigestCredential.
				result.setDigestCredential(credential);
			}
		} catch (Throwable e) {
			log.error("checkAuthentication error", e);
			result = AuthenticationResult.GENERAL_ERROR;
		}
		return result;
	}
	
	/**
	 * Performs the same lookup, nonce test and callback as checkDetailedAuthentication, reduced to
	 * a boolean. Every failure, including a thrown exception, yields false.
	 */
	public static boolean checkAuthentication(SipRequest request, int expirationIntervalMs, CheckServerAuthCallback checkServerAuthCallback, boolean doCheckNonce) {
		boolean authenticated = false;
		if (checkServerAuthCallback != null && (request.hasAuthorization() || request.hasProxyAuthorization())) {
			try {
				DigestCredential credential = getCredential(request, "mv");
				// When nonce checking is on, a stale or foreign nonce skips the callback entirely.
				if (!doCheckNonce || (doCheckNonce && checkNonce(request, expirationIntervalMs, credential))) { 
					if (checkServerAuthCallback.authenticationPassed(request, credential)) {
						authenticated = true;
					} else {
						log.warn("Wrong credential: " + credential);
					}
				}
			} catch (Throwable e) {
				log.error("checkAuthentication error", e);
			}
		}
		return authenticated;
	}
	
	/**
	 * The nonce passes only if NonceUtil accepts it for this Call-ID between now minus the
	 * expiration and now. For example, at 100000 ms with a 30000 ms window, the bounds are 70000
	 * and 100000.
	 */
	private static boolean checkNonce(SipRequest request, int nonceExpirationTimeMs, DigestCredential credential) throws SipException {
		if (credential == null) {
			return false;
		}
		String nonce = credential.getNonce();
		String callId = request.getCallId();
		long maxTimeMs = System.currentTimeMillis();
		long minTimeMs = maxTimeMs - nonceExpirationTimeMs;
		NonceUtil.CheckResult checkNonceResult = NonceUtil.checkNonce(nonce, callId, minTimeMs, maxTimeMs, "mv", null);
		if (checkNonceResult != NonceUtil.CheckResult.OK) {
			if (log.isDebugEnabled()) {
				log.debug("Wrong nonce: " + checkNonceResult);
			}
			return false;
		}
		return true;
	}

	/**
	 * @param message SipRequest or SipResponse
	 * @param serverPrefix identifier the nonce must start with
	 * @return null if not found
	 * @throws SipException
	 */
	public static DigestCredential getCredential(SipMessage message, String serverPrefix) throws SipException {
		DigestCredential credential;
		Authorization[] auth;
		auth = message.getAuthorizations();
		credential = getCredential(auth, serverPrefix);
		if (credential == null) {
			ProxyAuthorization[] pAuth;
			pAuth = message.getProxyAuthorizations();
			credential = getCredential(pAuth, serverPrefix);
		}
		return credential;
	}
	
	private static DigestCredential getCredential(Authorization[] authorization, String serverPrefix) {
		for (int i = 0; i < authorization.length; ++i) {
			Credential credential = authorization[i].getCredential();
			if (credential instanceof DigestCredential) {
				DigestCredential digestCredential = (DigestCredential) credential;
				String nonce = digestCredential.getNonce();
				if (nonce!= null && nonce.startsWith(serverPrefix)) {
					return digestCredential;
				}
			}
		}
		return null;
	}
	
	private static DigestCredential getCredential(ProxyAuthorization[] authorization, String serverPrefix) {
		for (int i = 0; i < authorization.length; ++i) {
			Credential credential = authorization[i].getCredential();
			if (credential instanceof DigestCredential) {
				DigestCredential digestCredential = (DigestCredential) credential;
				String nonce = digestCredential.getNonce();
				if (nonce != null && nonce.startsWith(serverPrefix)) {
					return digestCredential;
				}
			}
		}
		return null;
	}
	
	/**
	 * Recomputes the response from the credential's own fields and the given password, then
	 * compares it with the client's value exactly, hex case included. The algorithm, after
	 * getAlgorithmWithDefault, must be MD5 ignoring case.
	 */
	public static boolean checkCredential(SipRequest request, DigestCredential credential, String password) {
		boolean matches = false;
		if (password == null) {
			log.debug("Authentication failure - No password");
		} else if (!"MD5".equalsIgnoreCase(credential.getAlgorithmWithDefault())) {
			log.debug("Authentication failure - Wrong Algorithm");
		} else {
			String realm = credential.getRealm();
			String userName = credential.getUserName();
			String nonce = credential.getNonce();
			String uri = credential.getUri();
			String qop = credential.getQop();
			String nc = credential.getNc();
			String cnonce = credential.getCnonce();
			String rightResponse = createResponse(request, realm, userName, password, "MD5", uri, nonce, qop, nc, cnonce);
			String credentialResponse = credential.getResponse();
			matches = credentialResponse.equals(rightResponse);
		}
		return matches;
	}
	
	/**
	 * Hashes "user:realm:password" into H(A1) and "method:uri" into H(A2). It then hashes H(A1),
	 * the nonce and H(A2) joined by colons, with nc, cnonce and qop inserted when qop is auth or
	 * auth-int. Returns null if any step throws. Strings are encoded with the platform default
	 * charset.
	 */
	private static String createResponse(SipRequest req, String realm, String username, String password, String algorithm, String uri, String nonce, String qop, String nc, String cnonce) {
		
		if (algorithm == null) {
			algorithm = "MD5";
		}
		String s = null;
	
		// First algorithm component
		try {
			/*
			 *			   A1       = H( unq(username) ":" unq(realm) ":" passwd )
			 */
			String t = username + ":" + realm + ":" + password;
			MessageDigest d = MessageDigest.getInstance(algorithm);
			String a1 = hexaString(d.digest(t.getBytes()));
	
			// The method is taken from CSeq, not from the request line.
			t = req.getCSeq().getMethod() + ":" + uri;
			d = MessageDigest.getInstance(algorithm);
			d.update(t.getBytes());
			if ("auth-int".equalsIgnoreCase(qop)) {
				if (req.hasBody()) {
					d.update(req.getBodyAsBytes());
					//TODO not SIP based: 
					//If the "qop" directive's value is "auth-int", then A2 is:
                    //A2       = Method ":" digest-uri-value ":" H(entity-body)
				}
			}
			String a2 = hexaString(d.digest());
	
			/*
			 * Response is the final result;
			 * 
			 *           request-digest  =
			 *          <"> < KD ( H(A1),     unq(nonce-value)              ":" nc-value ":" unq(cnonce-value)                        ":" unq(qop-value) ":" H(A2)                        ) <">
			 * 
			 */
			StringBuilder sb = new StringBuilder();
			sb.append(a1);
			sb.append(':');
			sb.append(nonce);
			sb.append(':');
			// Without qop the shorter form H(A1):nonce:H(A2) is hashed.
			if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop)) {
				sb.append(nc).append(':');
				sb.append(cnonce).append(':');
				sb.append(qop).append(':');
			}
			sb.append(a2);
	
			d = MessageDigest.getInstance(algorithm);
			s = hexaString(d.digest(sb.toString().getBytes()));
		} catch (Throwable e) {
			// ignore!!
		}
		return s;
	}
	
	/**
	 * Produces lowercase hex, two characters per byte, high nibble first, so byte 0x3F gives "3f".
	 * A negative byte is sign-extended before >>> 4, which is why the & 0xF is needed: (byte)-1
	 * yields "ff".
	 */
	private static String hexaString(byte[] buffer) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < buffer.length; ++i) {
	    	sb.append(hexaCharacter((buffer[i] >>> 4) & 0xF));
	    	sb.append(hexaCharacter(buffer[i] & 0xF));
	    }
	    return sb.toString();
	}
	
	/**
	 * hexaString masks every input to 0..15, so the '?' branch is not reached from there.
	 */
	private static char hexaCharacter(int i) {
		int c;
		switch (i) {
		case 0:
			c = '0';
			break;
		case 1:
			c = '1';
			break;
		case 2:
			c = '2';
			break;
		case 3:
			c = '3';
			break;
		case 4:
			c = '4';
			break;
		case 5:
			c = '5';
			break;
		case 6:
			c = '6';
			break;
		case 7:
			c = '7';
			break;
		case 8:
			c = '8';
			break;
		case 9:
			c = '9';
			break;
		case 10:
			c = 'a';
			break;
		case 11:
			c = 'b';
			break;
		case 12:
			c = 'c';
			break;
		case 13:
			c = 'd';
			break;
		case 14:
			c = 'e';
			break;
		case 15:
			c = 'f';
			break;
		default:
			c = '?';
			break;
		}
		return (char) c;
	}
	
	/**
	 * Each constant is a single shared instance, so the attached credential is kept per
	 * thread.
	 */
	public static enum AuthenticationResult {
		SUCCESSFUL,
		MISSING_HEADERS,
		INVALID_NONCE,
		INVALID_CREDENTIALS,
		GENERAL_ERROR;
		
		/**
		 * Each thread sees only the value it set itself. Setters run only for INVALID_NONCE and
		 * INVALID_CREDENTIALS, and a value stays until the same thread sets it again.
		 */
		private final ThreadLocal<DigestCredential> digestCredential = new ThreadLocal<DigestCredential>();
	
		public DigestCredential getDigestCredential() {
			return digestCredential.get();
		}

		public void setDigestCredential(DigestCredential digestCredential) {
			this.digestCredential.set(digestCredential);
		}

		
	}

}
