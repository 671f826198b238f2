package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Event header (RFC 6665): the event package and parameters such as id. */
public class Event extends SipHeaderWithParam {

	String eventType;

	public Event() {
		super("Event");
	}

	public Event(String eventType) {
		super("Event");
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) throws SipException {
		change();
		this.eventType = eventType;
	}

	@Override
	protected String generateBody() {
		// A null type prints as empty, so an Event built without a type still generates, with only
		// its parameters.
		StringBuilder sb = new StringBuilder(eventType != null ? eventType : "");
		writeParameters(sb);
		return sb.toString();
	}

	void parse(ParseState ps) throws SipException {
		ps.skipSpaces();
		eventType = ps.readToken();
		// An empty event package is rejected; for example, ";id=1" on its own fails here.
		if (eventType.length() == 0) {
			throw new SipException("Event without type: " + ps.toDebugString());
		}
		parseParameters(ps, false);
	}
}
