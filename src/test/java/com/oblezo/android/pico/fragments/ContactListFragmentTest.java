package com.oblezo.android.pico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.oblezo.android.pico.keypad.SyncContact;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contacts list gives the adapter a header entry (null) before the first contact of each
 * initial, whatever its case, and leaves out contacts without a name.
 */
public class ContactListFragmentTest {

	/**
	 * Only the display name is set; everything else in the contact keeps its default.
	 */
	private static SyncContact contact(String name) {
		SyncContact contact = new SyncContact();
		contact.displayName = name;
		return contact;
	}

	@Test
	public void headersComeBeforeEachInitial() {
		SyncContact anna = contact("Anna");
		SyncContact adam = contact("adam");
		SyncContact bob = contact("Bob");
		List<SyncContact> list = ContactListFragment.withHeaders(new ArrayList<SyncContact>(
				Arrays.asList(anna, adam, contact(""), bob)));

		// Anna, adam, "" and Bob give header, Anna, adam, header, Bob: five entries. "adam" shares
		// Anna's header because initials match whatever their case, and the nameless contact is
		// dropped.
		assertEquals(5, list.size());
		assertNull(list.get(0));
		assertSame(anna, list.get(1));
		assertSame(adam, list.get(2));
		assertNull(list.get(3));
		assertSame(bob, list.get(4));
	}
}
