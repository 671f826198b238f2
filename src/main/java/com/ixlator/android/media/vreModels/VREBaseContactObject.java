package com.ixlator.android.media.vreModels;

import com.google.gson.annotations.Expose;

/**
 * A contact as the engine's contact lists hold it: its id and names.
 */
public class VREBaseContactObject implements VREContactObject {
	@Expose
	private String contactId;
	@Expose
	private String firstName;
	@Expose
	private String middleName;
	@Expose
	private String lastName;

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
