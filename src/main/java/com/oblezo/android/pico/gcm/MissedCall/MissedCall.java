package com.oblezo.android.pico.gcm.MissedCall;

import java.io.Serializable;

/**
 * A missed call passed to MissedCallsIntentService for the recent calls list.
 */
public class MissedCall implements Serializable {
	/**
	 * A fixed serialVersionUID. Changing the fields breaks reading instances written earlier, for
	 * example in intent extras.
	 */
	private static final long serialVersionUID = 1L;

	private final String callerID;
	private final String callerName;
	private final long callTime;
	private final String callID;
	/**
	 * Lets the recent calls list replace the entry of an earlier call id.
	 */
	private final String replacesID;

	public MissedCall(String callerID, String callerName, long callTime, String callID, String replacesID) {
		this.callerID = callerID;
		this.callerName = callerName;
		this.callTime = callTime;
		this.callID = callID;
		this.replacesID = replacesID;
	}

	public String getCallerID() {
		return callerID;
	}

	public long getCallTime() {
		return callTime;
	}

	public String getCallID() {
		return callID;
	}

	public String getReplacesID() {
		return replacesID;
	}
}
