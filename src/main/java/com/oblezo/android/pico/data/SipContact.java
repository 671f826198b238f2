package com.oblezo.android.pico.data;

/**
 * A SIP party of a call: the name to show, the number, and the number as the caller sent it.
 */
public class SipContact {
	private String userName;
	private String phoneNumber;
	private String originalPhoneNumber;

	/**
	 * Leaves all three fields null until the setters fill them.
	 */
	public SipContact() {
	}

	public SipContact(String userName, String phoneNumber) {
		this.userName = userName;
		this.phoneNumber = phoneNumber;
		// Both numbers start equal. setPhoneNumber later changes only the shown number and keeps
		// the one the caller sent.
		this.originalPhoneNumber = phoneNumber;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getOriginalPhoneNumber() {
		return originalPhoneNumber;
	}

	public void setOriginalPhoneNumber(String originalPhoneNumber) {
		this.originalPhoneNumber = originalPhoneNumber;
	}
}
