/*
 * Holds the mutable state of one SIP call dialog: its identifier, media and call states, the other
 * party's user id, number and display name, and flags for conference, mute, who placed the call
 * and who placed a manual hold.
 */
package com.oblezo.android.engine;

public class SessionCallInfo {
	public static final String SESSION_KEY = "SESSION_KEY";
	/**
	 * Media stream state; both constructors start it as STOPPED.
	 */
	public enum RTPState {
		STOPPED, STARTED, PAUSED
	}
	public enum CallState {
		OUTGOING_RING, INCOMING_RING, CONNECTED, TRANSFER
	}

	/**
	 * The only field fixed at construction; every other field can change through its setter.
	 */
	private final String dialogId;
	private RTPState rtpState;
	private String userId;
	private String originalPhoneNumber;
	private String displayName;
	private CallState callState;
	private boolean isInConference;
	private boolean mute;
	private boolean iMakeTheCall;
	//using this field when HOLD/RESUME manual
	//the owner of the HOLD/RESUME(me or the other party)
	//relevant for manual hold/resume
	private boolean iMakeTheHold;
	
	/**
	 * Leaves userId, the number, the name and callState null, so their getters return null until
	 * set.
	 */
	public SessionCallInfo(String id) {
		mute = false;
		rtpState = RTPState.STOPPED;
		dialogId = id;
	}

	/**
	 * Sets the party details and the initial call state; mute, iMakeTheCall and iMakeTheHold keep
	 * the default false.
	 */
	public SessionCallInfo(String id, String userId, String number, String originalPhoneNumber, String name, CallState state) {
		rtpState = RTPState.STOPPED;
		dialogId = id;
		this.userId = userId;
		this.originalPhoneNumber = originalPhoneNumber;
		this.displayName = name;
		this.callState = state;
		this.isInConference = false;
	}

	public RTPState getRtpState() {
		return rtpState;
	}
	
	public void setRtpState(RTPState state) {
		rtpState = state;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getOriginalPhoneNumber() {
		return originalPhoneNumber;
	}
	
	public void setOriginalPhoneNumber(String originalPhoneNumber) {
		this.originalPhoneNumber = originalPhoneNumber;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public CallState getCallState() {
		return callState;
	}
	
	public void setCallState(CallState state) {
		callState = state;
	}

	public String getDialogId() {
		return dialogId;
	}

	public void setInConference(boolean isInConference) {
		this.isInConference = isInConference;
	}

	public boolean isInConference() {
		return isInConference;
	}

	public boolean isiMakeTheCall() {
		return iMakeTheCall;
	}

	public void setiMakeTheCall(boolean iMakeTheCall) {
		this.iMakeTheCall = iMakeTheCall;
	}

	public boolean isiMakeTheHold() {
		return iMakeTheHold;
	}

	public void setiMakeTheHold(boolean iMakeTheHold) {
		this.iMakeTheHold = iMakeTheHold;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public boolean getMute() {
		return mute;
	}
}
