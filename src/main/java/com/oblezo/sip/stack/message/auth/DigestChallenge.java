package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Digest challenge of RFC 2617 (WWW-Authenticate / Proxy-Authenticate). Parameter values are
 * kept without quotes.
 */
public class DigestChallenge extends Challenge {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Keeps insertion order, so generateBody writes the parameters in the order they were parsed
	 * or set.
	 */
	Map<String, String> parameters = new LinkedHashMap<String, String>();

	public DigestChallenge() {
	}

	public static DigestChallenge parse(ParseState ps) throws SipException {
		DigestChallenge challenge = new DigestChallenge();
		SipHeaderWithParam.parseAuthenticationParameters(challenge.parameters, ps);
		return challenge;
	}

	@Override
	public String getScheme() {
		return "Digest";
	}

	@Override
	public String getRealm() {
		return parameters.get("realm");
	}

	public void setRealm(String realm) throws SipException {
		change();
		parameters.put("realm", realm);
	}

	public String getNonce() {
		return parameters.get("nonce");
	}

	public void setNonce(String nonce) throws SipException {
		change();
		parameters.put("nonce", nonce);
	}

	public String getOpaque() {
		return parameters.get("opaque");
	}

	public String getAlgorithm() {
		return parameters.get("algorithm");
	}

	public void setAlgorithm(String algorithm) throws SipException {
		change();
		parameters.put("algorithm", algorithm);
	}

	/** @return the qop options offered, an empty array if none */
	public String[] getQopOptions() {
		String qop = parameters.get("qop");
		// "auth, auth-int" gives ["auth", "auth-int"], with spaces around the commas dropped.
		return qop == null ? new String[0] : qop.trim().split("\\s*,\\s*");
	}

	public void setQopOptions(String[] qopOptions) throws SipException {
		change();
		// The options are joined with no spaces, e.g. "auth,auth-int".
		parameters.put("qop", String.join(",", qopOptions));
	}

	@Override
	public Object clone() {
		DigestChallenge challenge = (DigestChallenge) super.clone();
		// The map is copied so that the clone and this challenge do not share parameters.
		challenge.parameters = new LinkedHashMap<String, String>(parameters);
		return challenge;
	}

	@Override
	public String generateBody() {
		StringBuilder sb = new StringBuilder("Digest");
		String sep = " ";
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			sb.append(sep).append(e.getKey()).append('=');
			// algorithm and stale are tokens and are written bare; every other value is quoted.
			if (e.getKey().equals("algorithm") || e.getKey().equals("stale")) {
				sb.append(e.getValue());
			} else {
				sb.append('"').append(e.getValue()).append('"');
			}
			sep = ", ";
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return generateBody();
	}

	/** @return 32 hex digits of MD5 over the seed, the time and random bytes */
	public static String generateRandomString(String seed) {
		// The nanoTime and 16 random bytes make repeated calls with the same seed differ.
		byte[] r = new byte[16];
		random.nextBytes(r);
		return md5Hex(seed + ':' + System.nanoTime() + ':' + hex(r));
	}

	static String md5Hex(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this exception cannot occur in practice.
			throw new InternalError(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// Two lower-case hex digits per byte, e.g. 0x0A gives "0a".
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return sb.toString();
	}
}
