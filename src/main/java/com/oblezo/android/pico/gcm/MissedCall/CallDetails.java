package com.oblezo.android.pico.gcm.MissedCall;

/**
 * A missed call as the server reports it.
 */
public class CallDetails {
	private String caller;
	private String callId;
	/**
	 * The call time in GMT, kept in whatever unit the server sends.
	 */
	private long gmtTime;
	/**
	 * The id of the call this one replaces, if any.
	 */
	private String replaces;

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public long getGmtTime() {
		return gmtTime;
	}

	public void setGmtTime(long gmtTime) {
		this.gmtTime = gmtTime;
	}

	public String getReplaces() {
		return replaces;
	}

	public void setReplaces(String replaces) {
		this.replaces = replaces;
	}
}
