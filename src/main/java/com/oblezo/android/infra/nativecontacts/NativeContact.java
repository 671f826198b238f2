package com.oblezo.android.infra.nativecontacts;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the phone's address book as read through NativeContactAdapter.
 */
public class NativeContact {
	/**
	 * Stays -1 for a contact built in memory; getContact sets it from the provider row.
	 */
	public long id = -1;
	public String displayName;
	public String firstName;
	public String middleName;
	public String lastName;
	public long photoId;
	public boolean starred;
	public String jid;
	public List<NativeContactAdapter.PhoneNumber> phones = new ArrayList<NativeContactAdapter.PhoneNumber>();
	public List<NativeContactAdapter.Email> emails = new ArrayList<NativeContactAdapter.Email>();
}
