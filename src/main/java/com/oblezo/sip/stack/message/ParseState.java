package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * A string being parsed and the current position in it. Searches start at the current position.
 */
public class ParseState {

	final String s;

	/**
	 * pos may go past the end; isEOL, isChar and toDebugString all allow for that.
	 */
	public int pos = 0;

	public ParseState(String s) {
		this.s = s;
	}

	public int length() {
		return s.length();
	}

	public boolean isEOL() {
		return pos >= s.length();
	}

	public boolean isNotEOL() {
		return pos < s.length();
	}

	public char curChar() {
		// There is no bounds check, so call this only when isNotEOL.
		return s.charAt(pos);
	}

	public boolean isChar(char c) {
		return pos < s.length() && s.charAt(pos) == c;
	}

	/** Steps over c if it is the current character. */
	public boolean skipChar(char c) {
		if (isChar(c)) {
			pos++;
			return true;
		}
		return false;
	}

	public void skipSpaces() {
		while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t')) {
			pos++;
		}
	}

	/**
	 * Searches from pos, not from 0, and returns an index into the whole string.
	 */
	public int indexOf(char c) {
		return s.indexOf(c, pos);
	}

	public int indexOf(char c, int from) {
		return s.indexOf(c, from);
	}

	/** @return index of the first of the chars at or after pos, or -1 */
	public int indexFirstOf(String chars) {
		// For example, with "a;b,c", pos 0 and chars ",;", the result is 1.
		for (int i = pos; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) != -1) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfIgnoreCase(String sub) {
		int n = sub.length();
		// Stops at the last start where sub still fits. An empty sub matches at pos.
		for (int i = pos; i + n <= s.length(); i++) {
			if (s.regionMatches(true, i, sub, 0, n)) {
				return i;
			}
		}
		return -1;
	}

	public String substring(int begin) {
		return s.substring(begin);
	}

	public String substring(int begin, int end) {
		return s.substring(begin, end);
	}

	/** Reads a token up to a blank, ',' , ';' or the end. */
	public String readToken() {
		// Leading blanks are not skipped. At a delimiter it returns "" and pos stays where it is.
		int begin = pos;
		while (pos < s.length()) {
			char c = s.charAt(pos);
			if (c == ' ' || c == '\t' || c == ',' || c == ';') {
				break;
			}
			pos++;
		}
		return s.substring(begin, pos);
	}

	/** Reads a quoted string at pos and returns it without the quotes, with \-escapes resolved. */
	public String readString() throws SipException {
		if (!isChar('"')) {
			throw new SipException("Quoted string expected: " + toDebugString());
		}
		StringBuilder sb = new StringBuilder();
		// Starts after the opening quote. On success, pos ends just past the closing quote.
		int i = pos + 1;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '"') {
				pos = i + 1;
				return sb.toString();
			}
			// A backslash keeps the next character as it is, so \" does not end the string. A
			// trailing backslash is kept, and the missing quote then fails.
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
			}
			sb.append(c);
			i++;
		}
		// On failure, pos stays on the opening quote.
		throw new SipException("Can't find close '\"' :" + toDebugString());
	}

	public String toDebugString() {
		// Marks pos with <*>; for example, "ab" at pos 1 gives a<*>b. Math.min covers a pos past
		// the end.
		return s.substring(0, Math.min(pos, s.length())) + "<*>" + (pos < s.length() ? s.substring(pos) : "");
	}

	@Override
	public String toString() {
		return s;
	}
}
