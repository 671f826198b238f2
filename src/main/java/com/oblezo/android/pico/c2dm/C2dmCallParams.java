package com.oblezo.android.pico.c2dm;

/**
 * The call a push message announced, as kept by Prefs.setPushModeCallParams.
 */
public class C2dmCallParams {
	private String callId;
	private String callerId;
	private String fromTag;
	private String toTag;
	private String mvpnsSipHost;
	private String mvpnsSipPort;
	private String sswTransportType;
	private long timestamp;

	/**
	 * Every field is set only by this constructor. The port stays a String and the timestamp is
	 * kept exactly as passed.
	 */
	public C2dmCallParams(String callId, String callerId, String fromTag, String toTag, String mvpnsSipHost,
			String mvpnsSipPort, String sswTransportType, long timestamp) {
		this.callId = callId;
		this.callerId = callerId;
		this.fromTag = fromTag;
		this.toTag = toTag;
		this.mvpnsSipHost = mvpnsSipHost;
		this.mvpnsSipPort = mvpnsSipPort;
		this.sswTransportType = sswTransportType;
		this.timestamp = timestamp;
	}

	public String getCallId() {
		return callId;
	}

	public String getCallerId() {
		return callerId;
	}

	public String getFromTag() {
		return fromTag;
	}

	public String getToTag() {
		return toTag;
	}

	public String getMvpnsSipHost() {
		return mvpnsSipHost;
	}

	public String getMvpnsSipPort() {
		return mvpnsSipPort;
	}

	public String getSswTransportType() {
		return sswTransportType;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
