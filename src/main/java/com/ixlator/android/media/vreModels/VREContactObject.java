package com.ixlator.android.media.vreModels;

import com.ixlator.android.media.acnlp.data.AcNlpUserOption;

/**
 * A contact matched by a recognition: an enterprise contact built from the engine's option, or a
 * contact of the private address book.
 */
public interface VREContactObject {

	/**
	 * Copies only the id, first name and last name; the middle name of the result stays null.
	 */
	static VREContactObject createEnterpriseContact(AcNlpUserOption acNlpUserOption) {
		VREBaseContactObject contact = new VREBaseContactObject();
		contact.setContactId(acNlpUserOption.contactId);
		contact.setFirstName(acNlpUserOption.firstname);
		contact.setLastName(acNlpUserOption.lastname);
		return contact;
	}
}
