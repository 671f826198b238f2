package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Min-SE header (RFC 4028): the smallest session interval in seconds. */
public class MinSE extends SipHeaderWithParam {

	long minSE;

	MinSE() {
		super("Min-SE");
	}

	public MinSE(long minSE) {
		super("Min-SE");
		this.minSE = minSE;
	}

	public long getMinSE() {
		return minSE;
	}

	@Override
	protected String generateBody() {
		// For example, 90 with no parameters prints as "90"; any parameters follow the number.
		StringBuilder sb = new StringBuilder().append(minSE);
		writeParameters(sb);
		return sb.toString();
	}

	void parse(ParseState ps) throws SipException {
		minSE = readNumber(ps, name);
		parseParameters(ps, false);
	}
}
