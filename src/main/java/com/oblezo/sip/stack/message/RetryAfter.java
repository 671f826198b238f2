package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Retry-After header: seconds, an optional (comment) and parameters. */
public class RetryAfter extends SipHeaderWithParam {

	long retryAfter;
	String comment;

	RetryAfter() {
		super("Retry-After");
	}

	public RetryAfter(long retryAfter) {
		super("Retry-After");
		this.retryAfter = retryAfter;
	}

	@Override
	protected String generateBody() {
		StringBuilder sb = new StringBuilder().append(retryAfter);
		if (comment != null) {
			sb.append(' ').append(comment);
		}
		writeParameters(sb);
		return sb.toString();
	}

	void parse(ParseState ps) throws SipException {
		// readNumber skips leading blanks and takes 1 to 18 digits.
		retryAfter = readNumber(ps, name);
		ps.skipSpaces();
		// The comment is kept with both parentheses and printed back after the number and one
		// space.
		if (ps.isChar('(')) {
			int end = ps.indexOf(')');
			if (end == -1) {
				throw new SipException("Retry-After: no ')' :" + ps.toDebugString());
			}
			comment = ps.substring(ps.pos, end + 1);
			ps.pos = end + 1;
		}
		parseParameters(ps, false);
	}
}
