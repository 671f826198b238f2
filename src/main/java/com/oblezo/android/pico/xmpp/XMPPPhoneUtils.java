/*
 * Builds phone-style group chats from lists of numbers. Numbers are normalised to E.164 and
 * sorted. A group id is derived from the local JID plus the sorted numbers, and a display name is
 * taken from the first known contact. makeGroup registers the room with XMPPAdapter only when no
 * contact with that id exists yet. updateRooms re-runs makeGroup for every stored room that
 * contains a given JID, to refresh the stored names.
 */
package com.oblezo.android.pico.xmpp;

import android.util.Log;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class XMPPPhoneUtils
{

	/**
	 * Wraps one recipient in a list and defers to the list overload, including its two-number
	 * minimum.
	 */
	public static XMPPMucGroup makeGroup(String recipient)
	{
		List<String> phones = new ArrayList<String>();
		phones.add(recipient);
		return makeGroup(phones);
	}
	
	public static XMPPMucGroup makeGroup(List<String> phones)
	{
		XMPPMucGroup ret = null;
		// A null list or fewer than two numbers yields null, and nothing is registered.
		if (phones != null && phones.size() >= 2)
		{
			phones = sortAndFixPhones(phones);
			ret = new XMPPMucGroup();
			ret.groupId = makeGroupId(phones);
			ret.name = makeGroupName(phones);
			if (XMPPContactsTable.getInstance().getContact(ret.groupId) == null)
				XMPPAdapter.getInstance().putRoom(ret.groupId, ret.name, phones);
			
		}
			
		return ret;
	}
	
	/**
	 * Because the numbers are sorted first, the same participants in any order give the same input
	 * to getValue. The local JID is included at the front of that input.
	 */
	private static String makeGroupId(List<String> phones)
	{
		String str = fixPhone(XMPPAdapter.getInstance().getLocalJid());
		for (String phone : phones)
		{
			str += phone;
		}
		long value = BaseSyncContacts.getValue(str);
		Log.d("aaa", "str: " + str + ", value: " + value);
		return String.valueOf(value);
	}
	
	/**
	 * Uses the display name of the first sorted number found in synced contacts, or else the first
	 * number. It then appends the count of the rest: three numbers give the name, the and-string,
	 * 2 and the others-string; two give 1 and the other-string.
	 */
	private static String makeGroupName(List<String> phones)
	{
		String name = null;
		for (String phone : phones)
		{
			SyncContact contact = SyncContactsTable.getInstance().getContactByPhoneNumber(phone);
			if (contact != null)
			{
				name = contact.getDisplayName();
				break;
			}
		}
		
		if (name == null)
			name = phones.get(0);
		
		if (phones.size() != 1)
		{
			String splitor = " " + AndroidAdapter.getContext().getString(R.string.and) + " ";
			
			String numOfOthers;
			if (phones.size() > 2)
				numOfOthers = " " + AndroidAdapter.getContext().getString(R.string.others);
			else
				numOfOthers = " " + AndroidAdapter.getContext().getString(R.string.other);
					
			name = name + splitor + (phones.size() - 1) + numOfOthers;
		}
		return name;
	}
	
	private static List<String> sortAndFixPhones(List<String> phones)
	{
		List<String> ret = new ArrayList<String>();
		for (String phone : phones)
		{
			ret.add(fixPhone(phone));
		}
		
		Collections.sort(ret, new Comparator<String>()
		{
			@Override
			public int compare(String lhs, String rhs)
			{
				return lhs.compareTo(rhs);
			}
		});
		return ret;
	}
	
	private static String fixPhone(String phone)
	{
		// Takes the number part through getNameFromJid before normalising, so JIDs and raw numbers
		// are sorted and matched in one form.
		return AddressBookUtils.ParseNumberToE164(XMPPAdapter.getInstance().getNameFromJid(phone));
	}
	
	public static void updateRooms(String jid)
	{
		// Runs only when the phone-style resource flag is set. Each room's name is recomputed from
		// its current participants and written over the stored contact name.
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
		{
			String fixedJid = XMPPPhoneUtils.fixPhone(jid);
			List<String> mucs = XMPPMucsTable.getInstance().getMucByContact(fixedJid);
			for (String roomId : mucs)
			{
				List<String> participants = XMPPMucsTable.getInstance().getContactsByMuc(roomId);
				XMPPMucGroup group = XMPPPhoneUtils.makeGroup(participants);
				// makeGroup returns null for a room with fewer than two participants, so
				// such a room is skipped.
				if (group == null)
					continue;
				XMPPContactsTable.getInstance().setContactName(group.groupId, group.name);
			}
		}
		
	}
	
}
