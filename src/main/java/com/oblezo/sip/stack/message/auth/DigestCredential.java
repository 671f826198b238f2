/*
 * Builds, parses and prints the Digest credential carried in Authorization and Proxy-Authorization
 * headers. The computing constructor hashes HA1 from the user, realm and password, and rehashes it
 * with the nonce and cnonce for MD5-sess. It hashes HA2 from the method and Request-URI and
 * combines the two into the response. Every parameter goes into one insertion-ordered map, and
 * parse fills the same map from header text. generateBody writes the map back out in its order, so
 * the order of puts in the constructor sets the order on the wire. The qop quoting switch is
 * static and shared by all instances.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Digest credential of RFC 2617 (Authorization / Proxy-Authorization), computed with MD5 for a
 * request and a challenge. Parameter values are kept without quotes.
 */
public class DigestCredential extends Credential {

	/** RFC 2617 writes qop without quotes; by default it is quoted, as many servers expect. */
	private static boolean useQopWithoutQuotes = false;

	/**
	 * generateBody emits entries in insertion order. A parsed credential holds only the names its
	 * header had, so any getter returns null for a parameter that was absent.
	 */
	Map<String, String> parameters = new LinkedHashMap<String, String>();

	/**
	 * Leaves the map empty for parse to fill; no hashing is done.
	 */
	DigestCredential() {
	}

	/** The first answer to the challenge: a new cnonce and nonce count 1. */
	public DigestCredential(SipRequest request, DigestChallenge challenge, String userId, String password)
			throws SipException {
		// nc 1 is written later as "00000001"; the cnonce comes from
		// DigestChallenge.generateRandomString called with the user id.
		this(request, challenge, userId, password, DigestChallenge.generateRandomString(userId), 1);
	}

	/**
	 * Answers the challenge for the request's method and Request-URI. qop "auth" is used when the
	 * challenge offers it, with the given cnonce and nonce count; otherwise the RFC 2069 form.
	 */
	public DigestCredential(SipRequest request, DigestChallenge challenge, String userId, String password,
			String cnonce, long nc) throws SipException {
		String realm = challenge.getRealm();
		String nonce = challenge.getNonce();
		String uri = request.getRequestURL().toString();
		parameters.put("username", userId);
		parameters.put("realm", realm);
		parameters.put("nonce", nonce);
		parameters.put("uri", uri);
		// HA1 = MD5(username:realm:password), kept as a hex string because the later hashes join
		// it as text.
		String ha1 = DigestChallenge.md5Hex(userId + ':' + realm + ':' + password);
		if ("MD5-sess".equalsIgnoreCase(challenge.getAlgorithm())) {
			// The MD5-sess test ignores case; any other algorithm value, null included, keeps the
			// plain HA1.
			ha1 = DigestChallenge.md5Hex(ha1 + ':' + nonce + ':' + cnonce);
		}
		// HA2 is built from the same uri string stored under "uri", so the value the server reads
		// back matches what was hashed.
		String ha2 = DigestChallenge.md5Hex(request.getMethod() + ':' + uri);
		boolean auth = false;
		// "auth" is picked if any offered option equals it ignoring case. A challenge offering
		// only "auth-int" falls to the RFC 2069 branch.
		for (String qop : challenge.getQopOptions()) {
			if (qop.equalsIgnoreCase("auth")) {
				auth = true;
			}
		}
		String response;
		if (auth) {
			// Eight lowercase hex digits, zero padded: nc 1 gives "00000001" and nc 26 gives
			// "0000001a".
			String ncValue = String.format("%08x", nc);
			response = DigestChallenge.md5Hex(ha1 + ':' + nonce + ':' + ncValue + ':' + cnonce + ":auth:" + ha2);
			parameters.put("response", response);
			if (challenge.getAlgorithm() != null) {
				parameters.put("algorithm", challenge.getAlgorithm());
			}
			parameters.put("cnonce", cnonce);
			if (challenge.getOpaque() != null) {
				parameters.put("opaque", challenge.getOpaque());
			}
			// Always written as lowercase "auth", whatever case the challenge used.
			parameters.put("qop", "auth");
			parameters.put("nc", ncValue);
		} else {
			// Without qop, the response is MD5(HA1:nonce:HA2), and cnonce, qop and nc are not
			// added.
			response = DigestChallenge.md5Hex(ha1 + ':' + nonce + ':' + ha2);
			parameters.put("response", response);
			if (challenge.getAlgorithm() != null) {
				parameters.put("algorithm", challenge.getAlgorithm());
			}
			if (challenge.getOpaque() != null) {
				parameters.put("opaque", challenge.getOpaque());
			}
		}
	}

	/**
	 * Static, so the change affects every credential generated afterwards, including ones already
	 * built.
	 */
	public static void setUseQopWithoutQuotes(boolean set) {
		useQopWithoutQuotes = set;
	}

	public static DigestCredential parse(ParseState ps) throws SipException {
		DigestCredential credential = new DigestCredential();
		SipHeaderWithParam.parseAuthenticationParameters(credential.parameters, ps);
		return credential;
	}

	@Override
	public String getScheme() {
		return "Digest";
	}

	public String getUserName() {
		return parameters.get("username");
	}

	public String getRealm() {
		return parameters.get("realm");
	}

	public String getNonce() {
		return parameters.get("nonce");
	}

	public String getUri() {
		return parameters.get("uri");
	}

	public String getResponse() {
		return parameters.get("response");
	}

	public String getQop() {
		return parameters.get("qop");
	}

	public String getNc() {
		return parameters.get("nc");
	}

	public String getCnonce() {
		return parameters.get("cnonce");
	}

	/** @return the algorithm, "MD5" when absent (RFC 2617) */
	public String getAlgorithmWithDefault() {
		String algorithm = parameters.get("algorithm");
		return algorithm != null ? algorithm : "MD5";
	}

	@Override
	public Object clone() {
		DigestCredential credential = (DigestCredential) super.clone();
		// super.clone copies only the map reference; a new map keeps later puts on the clone from
		// changing the original.
		credential.parameters = new LinkedHashMap<String, String>(parameters);
		return credential;
	}

	@Override
	public String generateBody() {
		StringBuilder sb = new StringBuilder("Digest");
		// The first parameter follows "Digest" after a space and each later one after ", ".
		String sep = " ";
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			String name = e.getKey();
			sb.append(sep).append(name).append('=');
			// algorithm and nc are never quoted, qop only when the switch is off, and all others
			// always are. For a qop answer this gives, for example, `..., qop="auth",
			// nc=00000001`.
			if (name.equals("algorithm") || name.equals("nc") || (name.equals("qop") && useQopWithoutQuotes)) {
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
}
