/*
 * Abstract base for an authentication challenge, with a static parser that chooses the concrete
 * subtype from the scheme word. Only Digest is handled. The scheme is either written at the
 * current ParseState position or carried over from the previous challenge through prevScheme.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

public abstract class Challenge implements Cloneable {

	/** @return Realm parameter */
	public abstract String getRealm();

	public abstract String getScheme();

	public abstract String generateBody();

	public void change() throws SipException {
	}

	/**
	 * This is a shallow copy through Object.clone. The InternalError cannot happen because the
	 * class implements Cloneable.
	 */
	public Object clone()  {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/**
	 * Returns null when only spaces remain. An explicit "Digest" must start exactly at the current
	 * position and be followed by at least one space.
	 */
	public static Challenge parse(ParseState ps, String prevScheme) throws SipException {
		Challenge challenge;
		ps.skipSpaces();
		if (ps.isEOL()){
			challenge = null;
		} else if (ps.pos == ps.indexOfIgnoreCase("Digest")) {
			ps.pos += "Digest".length();
			int spaceIndex = ps.pos;
			ps.skipSpaces();
			if (spaceIndex == ps.pos) {
				throw new SipException("Challenge: no space after word 'Digest' :" + ps);
			}
			challenge = DigestChallenge.parse(ps);
		} else if ("Digest".equals(prevScheme)) {
			challenge = DigestChallenge.parse(ps);
		} else {
			throw new SipException("Challenge: wrong challenge scheme :" + ps);
		}
		return challenge;
	}
}
