package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * name-addr of RFC 3261: an optional display name and a SIP URL, printed as
 * "Display Name" &lt;url&gt;.
 */
public class NameAddress implements Cloneable {

	String displayName;
	SipURL address;
	/**
	 * A locked instance refuses changes through change(); clone gives a writable copy.
	 */
	boolean readOnly = false;

	NameAddress() {
	}

	public NameAddress(SipURL address) {
		this.address = address;
	}

	public NameAddress(String displayName, SipURL address) {
		this.displayName = displayName;
		this.address = address;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) throws SipException {
		change();
		this.displayName = displayName;
	}

	public SipURL getAddress() {
		return address;
	}

	/**
	 * Setters call this before they write, so a locked instance is never left half changed.
	 */
	void change() throws SipException {
		if (readOnly) {
			throw new SipException("The NameAddress can't be changed, make clone and change it");
		}
	}

	void lock() {
		readOnly = true;
	}

	public void unlock() {
		readOnly = false;
	}

	@Override
	public Object clone() {
		try {
			NameAddress na = (NameAddress) super.clone();
			// The URL is cloned too, so the copy's URL can change without touching this one. The
			// copy is always writable.
			na.address = address != null ? (SipURL) address.clone() : null;
			na.readOnly = false;
			return na;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new InternalError();
		}
	}

	public String generateBody() {
		StringBuilder sb = new StringBuilder();
		// An empty display name is left out, giving just <url>.
		if (displayName != null && displayName.length() > 0) {
			sb.append('"');
			for (int i = 0; i < displayName.length(); i++) {
				char c = displayName.charAt(i);
				// Escaping '"' and '\' lets readString give back the same name; for example, a"b
				// prints as "a\"b".
				if (c == '"' || c == '\\') {
					sb.append('\\');
				}
				sb.append(c);
			}
			sb.append("\" ");
		}
		// A null address prints as "<>".
		sb.append('<').append(address != null ? address.toString() : "").append('>');
		return sb.toString();
	}

	@Override
	public String toString() {
		return generateBody();
	}

	/**
	 * Parses [display-name] &lt;url&gt;, or a bare url which then ends at the first ';', ',' or
	 * blank (the parameters after it belong to the header).
	 */
	void parse(ParseState ps) throws SipException {
		ps.skipSpaces();
		if (ps.isChar('"')) {
			displayName = ps.readString();
			ps.skipSpaces();
			if (!ps.isChar('<')) {
				throw new SipException("'<' expected after display name: " + ps.toDebugString());
			}
		}
		// A '<' counts only if it comes before any ';' or ','. Otherwise the bare URL form below
		// is used.
		int lt = ps.indexOf('<');
		int delim = ps.indexFirstOf(";,");
		if (lt != -1 && (delim == -1 || lt < delim)) {
			if (displayName == null) {
				// An unquoted display name is the trimmed text before '<'; for example, Bob
				// <sip:b@x> gives Bob. It is empty when '<' comes first.
				displayName = ps.substring(ps.pos, lt).trim();
			}
			// The search starts at '<', so a '>' earlier on the line is not taken.
			int gt = ps.indexOf('>', lt);
			if (gt == -1) {
				throw new SipException("Can't find close '>': " + ps.toDebugString());
			}
			address = new SipURL(ps.substring(lt + 1, gt));
			// pos moves past '>', which leaves the header parameters for the caller.
			ps.pos = gt + 1;
		} else {
			// For example, sip:a@x;tag=1 gives the URL sip:a@x and leaves ";tag=1" at pos.
			int end = ps.indexFirstOf(";, \t");
			if (end == -1) {
				end = ps.length();
			}
			// An empty address, with a delimiter or the end right at pos, is an error.
			if (end == ps.pos) {
				throw new SipException("Address expected: " + ps.toDebugString());
			}
			address = new SipURL(ps.substring(ps.pos, end));
			ps.pos = end;
		}
	}
}
