/*
 * Abstract base for an authorization credential, with a static parser that picks Digest when the
 * word is present or when prevScheme says the previous value was Digest. Any other scheme fails
 * with SipException.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

public abstract class Credential implements Cloneable {

	public abstract String getScheme();

	public abstract String generateBody();

	public void change() throws SipException {
	}

	public Object clone()  {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/**
	 * Returns null at end of line. The matched scheme word needs a following space before
	 * DigestCredential parses the parameters.
	 */
	public static Credential parse(ParseState ps, String prevScheme) throws SipException {
		Credential credential;
		ps.skipSpaces();
		if (ps.isEOL()) {
			credential = null;
		} else 	if (ps.pos == ps.indexOfIgnoreCase("Digest")) {
			ps.pos += "Digest".length();
			int spaceIndex = ps.pos;
			ps.skipSpaces();
			if (spaceIndex == ps.pos) {
				throw new SipException("Credential: no space after word 'Digest' :" + ps);
			}
			credential = DigestCredential.parse(ps);
		} else if ("Digest".equals(prevScheme)) {
			credential = DigestCredential.parse(ps);
		} else {
			throw new SipException("Credential: wrong scheme :" + ps);
		}
		return credential;
	}
}
