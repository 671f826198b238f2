package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Content-Type header: type/subtype and parameters. */
public class ContentType extends SipHeaderWithParam {

	String type;
	String subType;

	ContentType() {
		super("Content-Type");
	}

	public ContentType(String contentType) throws SipException {
		super("Content-Type");
		parse(new ParseState(contentType));
	}

	@Override
	protected String generateBody() {
		StringBuilder sb = new StringBuilder(type).append('/').append(subType);
		writeParameters(sb);
		return sb.toString();
	}

	void parse(ParseState ps) throws SipException {
		ps.skipSpaces();
		int slash = ps.indexOf('/');
		// The subtype ends at ';', ',' or a blank. If none of these follows, the subtype runs to
		// the end of the line.
		int end = ps.indexFirstOf(";, \t");
		if (end == -1) {
			end = ps.length();
		}
		// Rejected cases: no '/', a '/' after the end, an empty type ("/plain") or an empty
		// subtype ("text/"). For example, "text/plain;charset=utf-8" gives text and plain.
		if (slash == -1 || slash >= end || slash == ps.pos || slash + 1 == end) {
			throw new SipException("Bad Content-Type: " + ps.toDebugString());
		}
		type = ps.substring(ps.pos, slash);
		subType = ps.substring(slash + 1, end);
		ps.pos = end;
		parseParameters(ps, false);
	}
}
