package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * A SIP header: a name and a body. This class holds headers the stack does not model; the
 * subclasses parse their body into fields and print it back from them.
 */
public class SipHeader implements Cloneable {

	/** Characters that end a parameter name. */
	protected static final String PARAMETER_DELIMITERS = "=;, \t";

	/** Characters that end an unquoted parameter value. */
	protected static final String DELIMITERS = ";, \t";

	protected final String name;

	/** The body text of a plain header; the subclasses print theirs from their fields. */
	protected String body;

	/**
	 * Set by lock(). clone() always returns an unlocked copy.
	 */
	boolean readOnly = false;

	/** The next value when a header line holds a comma separated list. */
	SipHeader next;

	public SipHeader(String name, String body) {
		this.name = name;
		this.body = body;
	}

	protected SipHeader(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Always goes through generateBody, so modelled headers print from their fields and not from
	 * body.
	 */
	public String getBody() {
		return generateBody();
	}

	protected String generateBody() {
		return body;
	}

	/** Called by every setter: a locked header can't be changed, clone it instead. */
	protected void change() throws SipException {
		if (readOnly) {
			throw new SipException("The " + name + " header can't be changed, make clone and change it");
		}
	}

	void lock() {
		readOnly = true;
	}

	@Override
	public Object clone() {
		try {
			SipHeader header = (SipHeader) super.clone();
			header.readOnly = false;
			// The copy is cut out of any list chain and stands alone.
			header.next = null;
			return header;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/** Parses the body of a header the stack models; plain headers keep their text. */
	void parse(ParseState ps) throws SipException {
	}

	/** Reads a decimal number at pos, after blanks. */
	static long readNumber(ParseState ps, String what) throws SipException {
		ps.skipSpaces();
		int begin = ps.pos;
		while (ps.isNotEOL() && ps.curChar() >= '0' && ps.curChar() <= '9') {
			ps.pos++;
		}
		// Accepts 1 to 18 digits and no sign. Any 18-digit number is below Long.MAX_VALUE
		// (9223372036854775807, 19 digits), so parseLong can't overflow.
		if (begin == ps.pos || ps.pos - begin > 18) {
			throw new SipException("Bad number in " + what + ": " + ps.toDebugString());
		}
		return Long.parseLong(ps.substring(begin, ps.pos));
	}

	@Override
	public String toString() {
		return name + ": " + getBody();
	}
}
