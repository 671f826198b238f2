/*
 * Drives the device address book path against a provider registered under the system contacts
 * authority. Contacts are inserted through NativeContactInsertEdit, read back through
 * NativeContactUtils, edited by setting values together with their change flags, and listed
 * through NativeContactAdapter. A new provider is set up before each test and shut down after it,
 * so counts start from an empty book. dana builds the same contact, with two names and one mobile
 * number, for every test, and listed looks a contact up by id in the adapter's list.
 */
package com.oblezo.android.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.ContactsContract;

import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.infra.nativecontacts.NativeContact;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A contact written to the device's address book (ContactsProviderStandIn) through
 * dbcontacttest is read back with its name, number and e-mail, edited (new number, name changed)
 * and read again; only contacts with a number are listed for calling, and infra's
 * NativeContactAdapter reads the edited contact as the address book shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class NativeContactsTest {

	/**
	 * Registered per test under ContactsContract.AUTHORITY, so every contact read and write in the
	 * code under test reaches it.
	 */
	private ContactsProviderStandIn contacts;

	@Before
	public void setUp() {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		contacts.shutdown();
	}

	@Test
	public void contactIsWrittenReadAndEdited() {
		NativeContactObject dana = dana();
		dana.getEmails().add(new NativeEmail(ContactsContract.CommonDataKinds.Email.TYPE_WORK, "dana@example.com"));
		// The last two arguments are the account name and type; the read-back checks the name.
		long id = NativeContactInsertEdit.addContact(dana, null, "local", "local.type");
		assertTrue(id > 0);

		// A second contact without a number, there to show that the calling list leaves it out
		// while the full list keeps it.
		NativeContactObject noPhone = new NativeContactObject();
		noPhone.setNameGiven("Eli");
		noPhone.setCompany("");
		noPhone.setCompanytitle("");
		noPhone.setWeb("");
		assertTrue(NativeContactInsertEdit.addContact(noPhone, null, "local", "local.type") > 0);

		NativeContactObject read = NativeContactUtils.getContactById(id);
		assertNotNull(read);
		// The display name joins the given and family names with a space.
		assertEquals("Dana Lee", read.getDisplayName());
		assertEquals("local", read.getAccountName());
		assertEquals(1, read.getPhones().size());
		assertEquals("5550101", read.getPhones().get(0).getNumber());
		assertEquals(NativePhoneNumber.PHONE_TYPE_MOBILE, read.getPhones().get(0).getPhoneType());
		assertEquals("dana@example.com", read.getEmails().get(0).getEmail());

		// the number is changed, a home number added and the family name edited
		read.getPhones().get(0).setNumber("5550102");
		// Each change carries its flag: edited on the changed number and nameEdited on the
		// contact, while the new home number carries none.
		read.getPhones().get(0).edited = true;
		read.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_HOME, "5550103"));
		read.setNameFamily("Levi");
		read.nameEdited = true;
		read.setCompany("");
		read.setCompanytitle("");
		read.setWeb("");
		assertTrue(NativeContactInsertEdit.editContact(read, null));

		NativeContactObject edited = NativeContactUtils.getContactById(id);
		assertEquals("Levi", edited.getNameFamily());
		assertEquals(2, edited.getPhones().size());
		List<NativePhoneNumber> phones = edited.getPhones();
		// The two numbers may come back in either order, so they are joined and searched; the old
		// number must be gone, showing it was updated rather than kept beside the new one.
		String numbers = phones.get(0).getNumber() + "," + phones.get(1).getNumber();
		assertTrue(numbers, numbers.contains("5550102") && numbers.contains("5550103") && !numbers.contains("5550101"));

		// the list for calling holds only contacts with a number
		List<NativeContactObject> withPhone = NativeContactUtils.getContactList(true);
		// true asks only for contacts with a number, which is one of the two written, while false
		// lists both.
		assertEquals(1, withPhone.size());
		assertEquals(id, withPhone.get(0).getContactId());
		assertEquals(2, NativeContactUtils.getContactList(false).size());

		// the app's address book reads it through infra's adapter, with both numbers
		NativeContact listed = listed(id);
		assertNotNull(listed);
		// The adapter shows the new family name, so it reads the row as edited.
		assertEquals("Dana Levi", listed.displayName);
		assertEquals(2, listed.phones.size());
	}

	@Test
	public void newNumberRemovedBeforeSavingIsNotStored() {
		long id = NativeContactInsertEdit.addContact(dana(), null, "local", "local.type");

		// a home number is added in the editor, then removed again before the edit is saved
		NativeContactObject read = NativeContactUtils.getContactById(id);
		NativePhoneNumber added = new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_HOME, "5550103");
		// Added and marked deleted before saving, so it has no row yet and editContact must not
		// insert it.
		added.deleted = true;
		read.getPhones().add(added);
		read.setCompany("");
		read.setCompanytitle("");
		read.setWeb("");
		assertTrue(NativeContactInsertEdit.editContact(read, null));

		NativeContactObject edited = NativeContactUtils.getContactById(id);
		assertEquals(1, edited.getPhones().size());
		assertEquals("5550101", edited.getPhones().get(0).getNumber());
	}

	@Test
	public void addressBookIsReadOnceContactsPermissionIsGranted() {
		long id = NativeContactInsertEdit.addContact(dana(), null, "local", "local.type");

		// without the contacts permission the adapter reads nothing
		PermissionWrapper.getInstance().setiPermissionManager(new PermissionWrapper.IPermissionManager() {
			public boolean checkPermission(PermissionManagerType type) {
				return type != PermissionManagerType.CONTACTS;
			}
		});
		try {
			List<NativeContact> none = NativeContactAdapter.getInstance().getContacts(true);
			// No list and an empty list both count as reading nothing.
			assertTrue(none == null || none.isEmpty());
		} finally {
			// Set back to null in finally, whatever the assertion's result, before the adapter is
			// read again.
			PermissionWrapper.getInstance().setiPermissionManager(null);
		}

		// once the user grants it, the address book is read
		NativeContact listed = listed(id);
		assertNotNull(listed);
		assertEquals("Dana Lee", listed.displayName);
	}

	/** The contact as the app's address book lists it through infra's adapter, or null. */
	private static NativeContact listed(long id) {
		// Reads the list of contacts with a number, so a contact without one gives null here.
		for (NativeContact c : NativeContactAdapter.getInstance().getContacts(true))
			if (c.id == id)
				return c;
		return null;
	}

	/** Dana Lee with her mobile number, not yet written. */
	private static NativeContactObject dana() {
		NativeContactObject dana = new NativeContactObject();
		dana.setNameGiven("Dana");
		dana.setNameFamily("Lee");
		dana.setCompany("");
		dana.setCompanytitle("");
		dana.setWeb("");
		dana.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, "5550101"));
		return dana;
	}
}
