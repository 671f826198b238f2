package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** A SIP request: "METHOD request-URI SIP/2.0" and the message. */
public class SipRequest extends SipMessage {

	/**
	 * Compared with the CSeq method in messageCheck and written first in the start line.
	 */
	String method;
	SipURL requestURL;

	public SipRequest() {
	}

	@Override
	public boolean isRequest() {
		return true;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) throws SipException {
		// change() runs before the write, so if it throws, the method is left as it was.
		change();
		this.method = method;
	}

	public SipURL getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(SipURL requestURL) throws SipException {
		change();
		this.requestURL = requestURL;
	}

	@Override
	public Object clone() {
		SipRequest request = (SipRequest) super.clone();
		if (requestURL != null) {
			// The URL is copied so that changes to the clone's Request-URI leave this request's
			// URI as it is.
			request.requestURL = (SipURL) requestURL.clone();
		}
		return request;
	}

	/** Also checks that the CSeq method is the request method. */
	@Override
	public void messageCheck() throws SipException {
		super.messageCheck();
		// The comparison is case-sensitive, so a CSeq of "invite" fails against "INVITE".
		if (!getCSeq().getMethod().equals(method)) {
			throw new SipException("CSeq method " + getCSeq().getMethod() + " differs from " + method);
		}
	}

	@Override
	void writeStartLine(StringBuilder sb) {
		sb.append(method).append(' ').append(requestURL).append(" SIP/2.0");
	}
}
