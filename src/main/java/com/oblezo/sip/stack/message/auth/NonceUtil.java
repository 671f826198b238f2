package com.oblezo.sip.stack.message.auth;

import java.security.SecureRandom;

/**
 * Server nonces that need no table: prefix, creation time in hex and a hash binding both to the
 * Call-ID, the server constant and a secret of this process.
 */
class NonceUtil {

	enum CheckResult {
		OK, WRONG_FORMAT, WRONG_HASH, EXPIRED
	}

	/**
	 * The secret is new at each start, so nonces issued before a restart fail with WRONG_HASH.
	 */
	private static final String secret;

	static {
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		secret = DigestChallenge.hex(b);
	}

	private NonceUtil() {
	}

	private static String hash(String prefix, String timeHex, String callId, String serverConstant) {
		return DigestChallenge.md5Hex(prefix + ':' + timeHex + ':' + callId + ':' + serverConstant + ':' + secret);
	}

	static String createNonce(long timeMs, String callId, String serverPrefix, String serverConstant) {
		String timeHex = Long.toHexString(timeMs);
		// With prefix "X" and time 255 the nonce is "Xff-" followed by 32 hex digits.
		return serverPrefix + timeHex + '-' + hash(serverPrefix, timeHex, callId, serverConstant);
	}

	static CheckResult checkNonce(String nonce, String callId, long minTimeMs, long maxTimeMs, String serverPrefix,
			String serverConstant) {
		int dash = nonce.indexOf('-');
		if (!nonce.startsWith(serverPrefix) || dash == -1) {
			return CheckResult.WRONG_FORMAT;
		}
		String timeHex = nonce.substring(serverPrefix.length(), dash);
		long time;
		try {
			// An empty or non-hex time gives WRONG_FORMAT.
			time = Long.parseLong(timeHex, 16);
		} catch (NumberFormatException e) {
			return CheckResult.WRONG_FORMAT;
		}
		// The hash is checked before the time, so a nonce with an altered time reports WRONG_HASH,
		// not EXPIRED.
		if (!nonce.substring(dash + 1).equals(hash(serverPrefix, timeHex, callId, serverConstant))) {
			return CheckResult.WRONG_HASH;
		}
		// Both bounds are inclusive.
		if (time < minTimeMs || time > maxTimeMs) {
			return CheckResult.EXPIRED;
		}
		return CheckResult.OK;
	}
}
