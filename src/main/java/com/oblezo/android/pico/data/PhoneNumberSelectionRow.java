package com.oblezo.android.pico.data;

/**
 * A phone number offered for selection at login.
 */
public class PhoneNumberSelectionRow {
	/**
	 * The number is stored as given; the row neither formats nor validates it.
	 */
	private String phoneNumber;

	public PhoneNumberSelectionRow(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
