package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Warning header: code, agent and a quoted text. */
public class Warning extends SipHeader {

	int code;
	String agent;
	String text;

	Warning() {
		super("Warning");
	}

	public Warning(int code, String agent, String text) {
		super("Warning");
		this.code = code;
		this.agent = agent;
		this.text = text;
	}

	@Override
	protected String generateBody() {
		// Backslashes are escaped before quotes, otherwise the backslash added for a quote would
		// be doubled. For example, a"b becomes "a\"b".
		return code + " " + agent + " \"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	void parse(ParseState ps) throws SipException {
		// The number is narrowed to int.
		code = (int) readNumber(ps, name);
		ps.skipSpaces();
		agent = ps.readToken();
		ps.skipSpaces();
		text = ps.readString();
	}
}
