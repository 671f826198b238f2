/*
 * Resolves display names and contacts from phone numbers, normalizes numbers to E.164 and opens
 * the platform's add-contact screen. Name lookup tries the sync contacts table by number first.
 * When XMPP is enabled it then tries JIDs tied to the number, then social contacts, and finally
 * falls back to the number itself. ParseNumberToE164 and isValidateNumber pick a default region
 * the same way: the current STO domain ID, then a string resource, then the SIM country ISO cached
 * in the static SimCountryCode. Both then hand the number and region to libphonenumber.
 */
package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;

public class AddressBookUtils {
	private static final String TAG = "ABU";

	/**
	 * Not final; this is the display name getNameByPhoneNumber returns for any number that
	 * isUnknownNumber accepts.
	 */
	public static String UNKNOWN = "Unknown";

	public static final String UNKNOWN_NUMBER = "-1";
	public static final String PRIVATE_NUMBER = "-2";

	/**
	 * Request code that addContactToContactList passes to startActivityForResult on both API
	 * paths.
	 */
	public static final int ADDRESS_BOOK_GET = 1;
	public static final int ADDRESS_BOOK_DELETE = 2;
	// cached SIM card country ISO
	private static String SimCountryCode;

	/**
	 * Compares the trimmed input case-insensitively against fixed placeholder labels, so "
	 * restricted " matches and "***123" matches by prefix. The argument must be non-null because
	 * trim is called without a check.
	 */
	public static boolean isUnknownNumber(String number) {
		if (number.trim().equalsIgnoreCase("")
				|| number.trim().startsWith("***")
				|| number.trim().equalsIgnoreCase("Secrecy invoke")
				|| number.trim().equalsIgnoreCase("Restricted")
				|| number.trim().equalsIgnoreCase("unavailable")
				|| number.trim().equalsIgnoreCase("Anonymous")) {
			return true;
		}
		return false;
	}

	/**
	 * Never returns null for non-null input; when no table knows the number, e.g. "+15551234", the
	 * result is "+15551234" itself.
	 */
	public static String getNameByPhoneNumber(String phoneNumber) {
		String realName = null;
		if (isUnknownNumber(phoneNumber)) {
			realName = UNKNOWN;
		} else {
			realName = SyncContactsTable.getInstance().getNameByPhoneNumber(phoneNumber);
			if (realName == null && PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
				// Second try maps the number as a SIP user name to a JID and looks up the sync
				// name by that JID. If that fails, a JID derived from the number is used and the
				// XMPP contact's own name is taken.
				String jid = XMPPContactsTable.getInstance().getJidBySipUserName(
						phoneNumber);
				realName = SyncContactsTable.getInstance().getNameByJid(jid);
				if(realName == null) {
					jid = XMPPAdapter.getInstance().getJidFromName(phoneNumber);
					XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
					if(contact != null) {
						realName = contact.getName();
					}
				}
			}
			// fall back to social contacts
			if (realName == null) {
				realName = SocialContactsTable.getInstance().getNameByPhoneNumber(phoneNumber);
			}
			
			if (realName == null) {
				realName = phoneNumber;
			}
		}

		return realName;
	}

	/**
	 * On API level 4 or lower, inserts an empty-named, unstarred person through the legacy
	 * Contacts provider, adds the number as a mobile phone, then opens that row for editing. Newer
	 * versions open the insert-or-edit screen prefilled with the number.
	 */
	public static void addContactToContactList(Activity activity,
			String phoneNum) {
		if (DeviceUtils.isCurrentVersionLowerOrEqualTo(4)) {
			ContentValues values = new ContentValues();

			values.put(Contacts.People.NAME, "");
			values.put(Contacts.People.STARRED, 0);
			if (activity != null) {
				Uri newContactUri =  activity.getContentResolver().insert(
						Contacts.People.CONTENT_URI, values);
	
				// The phone row is inserted under the new person's URI, so the person insert has
				// to come first.
				Uri mUri = Uri.withAppendedPath(newContactUri,
						Contacts.People.Phones.CONTENT_DIRECTORY);
				// Cleared so the person columns are not sent along with the phone insert.
				values.clear();
				values.put(Contacts.People.Phones.TYPE,
						Contacts.People.Phones.TYPE_MOBILE);
				values.put(Contacts.People.Phones.NUMBER, phoneNum);
				activity.getContentResolver().insert(mUri, values);
				Intent mIntent = new Intent(Intent.ACTION_EDIT,Contacts.People.CONTENT_URI);
				mIntent.setData(newContactUri);
				
				activity.startActivityForResult(mIntent, ADDRESS_BOOK_GET);
			} else {
				Log.i(TAG, "no application context, application is probably destroyed");
			}
		} else {
			final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	        intent.setType(NativeContactAdapter.getInstance().CONTACT_CONTENT_ITEM_TYPE);

	        intent.putExtra("name", "");
	        intent.putExtra("phone", phoneNum);
	        activity.startActivityForResult(intent, ADDRESS_BOOK_GET);
		}
	}

	/**
	 * Matches the exact E.164 string first. Only when that fails and cmms_enable is set does it
	 * try the JID mapped from the SIP user name or, if none exists, a JID derived from the number.
	 * Returns null when nothing matches.
	 */
	public static SyncContact getContactsByPhoneNumber(String number) {
		SyncContact contact = getContactByInternationalNumber(number);
		String xmppName = number;
		if (contact == null && PicoUtils.getStringBoolean(R.string.cmms_enable)) {
			// Try to find xmpp name by sip username
			String jid = XMPPContactsTable.getInstance().getJidBySipUserName(
					number);
			if (jid != null) {
				contact = SyncContactsTable.getInstance().getContactByJid(jid);
			} else {
				xmppName = XMPPAdapter.getInstance().getJidFromName(number);
				if (xmppName != null) {
					contact = SyncContactsTable.getInstance().getContactByJid(xmppName);
				}
			}
		}
		return contact;
	}

	private static SyncContact getContactByInternationalNumber(
			String phoneNumber) {
		return SyncContactsTable.getInstance().getContactByE164Number(phoneNumber);
	}
	
	/**
	 * Returns "" for null or empty input. Otherwise it returns the E.164 form when libphonenumber
	 * deems the number possible, and the unchanged input when it is not possible or parsing
	 * throws.
	 */
	public static String ParseNumberToE164(String number) {
		String retStr = "";

		if (number == null || number.equals("")) {
			return retStr;
		}

		String originalNumber = number;
		String cCode = null;

		// "00441234567890" becomes "+441234567890", so only numbers with neither prefix need a
		// default region.
		if (number.startsWith("00")) {
			number = "+" + number.substring(2);
		} else if (!number.startsWith("+")) {
			cCode = ResourceManager.getInstance().getCurrentSto().getDomainID();
			// Each source is accepted only if it yields exactly two characters. The SIM ISO is
			// read from TelephonyManager once and kept in SimCountryCode for later calls.
			if (cCode.length() != 2) {
				cCode = AndroidAdapter.getContext().getString(R.string.default_domain_id);

				if (cCode.length() != 2) {
					if (SimCountryCode == null) {
						TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
						SimCountryCode = tm.getSimCountryIso();
					}
					cCode = SimCountryCode;
				}
			}
			if (cCode == null) {
				cCode = "IL"; // default to Israel
			}
			// libphonenumber expects uppercase region codes, while getSimCountryIso reports
			// lowercase ones.
			cCode = cCode.toUpperCase();
		}

		Phonenumber.PhoneNumber PhNumber = null;
		try {
			PhNumber = PhoneNumberUtil.getInstance().parse(number, cCode);

			if (PhoneNumberUtil.getInstance().isPossibleNumber(PhNumber))
				retStr = PhoneNumberUtil.getInstance().format(PhNumber,
						PhoneNumberUtil.PhoneNumberFormat.E164);
			else
				retStr = originalNumber;

		} catch (NumberParseException e) {
			Log.e("ABU", "Error: " + e);
		}

		// Reached with "" after a NumberParseException, so the caller still gets its input back.
		if (retStr == null || retStr.equals("")) {
			retStr = originalNumber;
		}

		return retStr;
	}

	/**
	 * Uses the same region chain as ParseNumberToE164 but without rewriting "00". It only reports
	 * whether the parsed number is possible, and a parse failure yields false.
	 */
	public static boolean isValidateNumber(String number) {
		String cCode = ResourceManager.getInstance().getCurrentSto().getDomainID();
		if (cCode.length() != 2) {
			cCode = AndroidAdapter.getContext().getString(R.string.default_domain_id);

			if (cCode.length() != 2) {
				if (SimCountryCode == null) {
					TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
					SimCountryCode = tm.getSimCountryIso();
				}
				cCode = SimCountryCode;
			}
		}
		if (cCode == null) {
			cCode = "IL"; // default to Israel
		}
		cCode = cCode.toUpperCase();

		Phonenumber.PhoneNumber PhNumber = null;
		boolean isValid = false;

		try {
			PhNumber = PhoneNumberUtil.getInstance().parse(number, cCode);

			isValid = PhoneNumberUtil.getInstance().isPossibleNumber(PhNumber);

		} catch (NumberParseException e) {

		}

		return isValid;
	}

}
