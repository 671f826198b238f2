package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** A SIP response: "SIP/2.0 code reason" and the message. */
public class SipResponse extends SipMessage {

	int statusCode;
	/**
	 * Starts as "" rather than null, so an unset phrase writes "SIP/2.0 200 " and not "null".
	 */
	String reasonPhrase = "";

	public SipResponse() {
	}

	@Override
	public boolean isRequest() {
		return false;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) throws SipException {
		// change() runs first, so a rejected change keeps the old code.
		change();
		this.statusCode = statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) throws SipException {
		change();
		this.reasonPhrase = reasonPhrase;
	}

	public boolean isStatusCode1xx() {
		// 1xx covers 100 to 199, e.g. 100 Trying and 183 Session Progress.
		return statusCode >= 100 && statusCode < 200;
	}

	public boolean isStatusCode18x() {
		// Covers 180 to 189 only, so 181, 182 and 183 count but 100 does not.
		return statusCode >= 180 && statusCode < 190;
	}

	public boolean isStatusCode2xx() {
		return statusCode >= 200 && statusCode < 300;
	}

	public boolean isStatusCode3xx() {
		return statusCode >= 300 && statusCode < 400;
	}

	/** @return the RFC 3261 (and extensions) reason phrase of the code, "" if unknown */
	public static String getReasonPhrase(int statusCode) {
		// Codes not listed, e.g. 199 or 299, give "" and never null, so callers can append the
		// result directly.
		switch (statusCode) {
			case 100: return "Trying";
			case 180: return "Ringing";
			case 181: return "Call Is Being Forwarded";
			case 182: return "Queued";
			case 183: return "Session Progress";
			case 200: return "OK";
			case 202: return "Accepted";
			case 300: return "Multiple Choices";
			case 301: return "Moved Permanently";
			case 302: return "Moved Temporarily";
			case 305: return "Use Proxy";
			case 380: return "Alternative Service";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 402: return "Payment Required";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 406: return "Not Acceptable";
			case 407: return "Proxy Authentication Required";
			case 408: return "Request Timeout";
			case 410: return "Gone";
			case 413: return "Request Entity Too Large";
			case 414: return "Request-URI Too Long";
			case 415: return "Unsupported Media Type";
			case 416: return "Unsupported URI Scheme";
			case 420: return "Bad Extension";
			case 421: return "Extension Required";
			case 422: return "Session Interval Too Small";
			case 423: return "Interval Too Brief";
			case 480: return "Temporarily Unavailable";
			case 481: return "Call/Transaction Does Not Exist";
			case 482: return "Loop Detected";
			case 483: return "Too Many Hops";
			case 484: return "Address Incomplete";
			case 485: return "Ambiguous";
			case 486: return "Busy Here";
			case 487: return "Request Terminated";
			case 488: return "Not Acceptable Here";
			case 489: return "Bad Event";
			case 491: return "Request Pending";
			case 493: return "Undecipherable";
			case 500: return "Server Internal Error";
			case 501: return "Not Implemented";
			case 502: return "Bad Gateway";
			case 503: return "Service Unavailable";
			case 504: return "Server Time-out";
			case 505: return "Version Not Supported";
			case 513: return "Message Too Large";
			case 600: return "Busy Everywhere";
			case 603: return "Decline";
			case 604: return "Does Not Exist Anywhere";
			case 606: return "Not Acceptable";
			default: return "";
		}
	}

	@Override
	void writeStartLine(StringBuilder sb) {
		// A code never set is written as 0.
		sb.append("SIP/2.0 ").append(statusCode).append(' ').append(reasonPhrase);
	}
}
