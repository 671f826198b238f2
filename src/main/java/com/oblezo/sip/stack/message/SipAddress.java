package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * A header whose value is a name-addr followed by parameters (From, To, Contact, Route, ...).
 */
public class SipAddress extends SipHeaderWithParam {

	NameAddress nameAddress;

	protected SipAddress(String name) {
		super(name);
	}

	protected SipAddress(String name, NameAddress nameAddress) {
		super(name);
		this.nameAddress = nameAddress;
	}

	public NameAddress getNameAddress() {
		return nameAddress;
	}

	public void setNameAddress(NameAddress nameAddress) throws SipException {
		// change() throws before the assignment, so a locked header keeps its old address.
		change();
		this.nameAddress = nameAddress;
	}

	@Override
	public Object clone() {
		SipAddress header = (SipAddress) super.clone();
		// The clone gets its own name-addr, so changing it leaves this header alone.
		// SipHeader.clone has already reset readOnly and next.
		header.nameAddress = nameAddress != null ? (NameAddress) nameAddress.clone() : null;
		return header;
	}

	@Override
	void lock() {
		// The name-addr is locked too, because getNameAddress hands out the object this header
		// holds.
		super.lock();
		if (nameAddress != null) {
			nameAddress.lock();
		}
	}

	@Override
	protected String generateBody() {
		StringBuilder sb = new StringBuilder();
		if (nameAddress != null) {
			sb.append(nameAddress.generateBody());
		}
		writeParameters(sb);
		return sb.toString();
	}

	void parse(ParseState ps) throws SipException {
		nameAddress = new NameAddress();
		nameAddress.parse(ps);
		parseParameters(ps, false);
	}
}
