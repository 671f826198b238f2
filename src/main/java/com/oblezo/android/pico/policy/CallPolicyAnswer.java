package com.oblezo.android.pico.policy;

/**
 * The outcome of CallPolicy.checkCallPolicy: the number to show and call, the number to dial and
 * the call type (0 VoIP, 1 GSM, 2 and 3 ask before GSM, 4 rejected).
 */
public class CallPolicyAnswer {
	public String userNumber;
	public String dialNumber;
	/**
	 * One of the values listed above, 0 to 4.
	 */
	public int type;
	public boolean isNumberChanged;
}
