/*
 * Turns a contact into one CSV row whose columns line up with headerCSV: twelve scalar fields,
 * then five phone columns filled by phone type. Scalar fields pass through csvField quoting, and
 * each phone cell holds the number in angle brackets or stays blank.
 */
package com.oblezo.android.dbcontacttest;

import java.util.Iterator;

public class NativeContactObjectForAnalysis extends NativeContactObject {

	/**
	 * Values come through the getters, so displayName may already hold a fallback with '@'
	 * removed, and the same phone and email list objects are shared with the source contact.
	 */
	public NativeContactObjectForAnalysis(NativeContactObject contact) {
		super(contact.getContactId(), contact.getDisplayName(), contact.getNamePrefix(), contact.getNameGiven(),
				contact.getNameMiddle(), contact.getNameFamily(), contact.getNameSuffix(), contact.getNickName(),
				contact.getCompany(), contact.getCompanytitle(), contact.getGroupName(), contact.getPhoneticName(),
				contact.getPhones(), contact.getEmails());
	}
	
	public String toCSV() {
		StringBuilder str = new StringBuilder();
		str.append(csvField(contactId) + ",");
		str.append(csvField(displayName) + ",");
		str.append(csvField(namePrefix) + ",");
		str.append(csvField(nameGiven) + ",");
		str.append(csvField(nameMiddle) + ",");
		str.append(csvField(nameFamily) + ",");
		str.append(csvField(nameSuffix) + ",");
		str.append(csvField(nickName) + ",");
		str.append(csvField(company) + ",");
		str.append(csvField(companytitle) + ",");
		str.append(csvField(groupName) + ",");
		str.append(csvField(phoneticName) + ",");

		Iterator <NativePhoneNumber> it = phones.iterator();	
		// One slot per column: 0 Mobile, 1 Work, 2 Home, 3 Other, 4 every other type such as
		// custom or main, matching the header order.
		NativePhoneNumber[] phonesArray = new NativePhoneNumber[5];
		while (it.hasNext()) {
			NativePhoneNumber phone = it.next();
			int phType = phone.getPhoneType();
			phone.getPhoneTypeStr();
			Integer nIndex = Integer.valueOf(-1);
			switch (phType) {
			case NativePhoneNumber.PHONE_TYPE_HOME:
				nIndex = 2;
				break;
			case NativePhoneNumber.PHONE_TYPE_MOBILE:
				nIndex = 0;
				break;
			case NativePhoneNumber.PHONE_TYPE_WORK:
				nIndex = 1;
				break;
			case NativePhoneNumber.PHONE_TYPE_OTHER:
				nIndex = 3;
				break;
			default:
				nIndex = 4;
				break;
			}
			
			// When two phones map to the same slot, the later one in list order overwrites the
			// earlier, so each column holds at most one number.
			phonesArray[nIndex] = phone;
		}

		// All five slots are always written, so empty slots still produce a cell and every row
		// keeps the same column count, ending in a comma like the header.
		for (Integer i=0; i<phonesArray.length; i++) {
			str.append(PhonetoCSV(phonesArray[i]) + ",");
		}

		return str.toString();
		
	}
	
	/**
	 * The column order must match toCSV exactly, including the five phone columns.
	 */
	public String headerCSV() {
		StringBuilder str = new StringBuilder();
		str.append("contactId,");
		str.append("displayName,");
		str.append("namePrefix,");
		str.append("nameGiven,");		
		str.append("nameMiddle,");
		str.append("nameFamily,");
		str.append("nameSuffix,");
		str.append("nickName,");
		str.append("company,");		
		str.append("companytitle,");
		str.append("groupName,");
		str.append("phoneticName,");
		str.append("Mobile,");
		str.append("Work,");
		str.append("Home,");
		str.append("Other,");
		str.append("UnKown,");
		return str.toString();
	}
	

	/**
	 * String.valueOf turns null into "null". Values with a comma, quote, CR or LF are wrapped in
	 * quotes with inner quotes doubled: Smith, "Jo" becomes "Smith, ""Jo""".
	 */
	private static String csvField(Object value) {
		String s = String.valueOf(value);
		if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s;
	}

	public String PhonetoCSV(NativePhoneNumber phoneObj) {
		String str = "";
		if (phoneObj != null) {
			String number = phoneObj.getNumber();
			// A null slot or an empty number yields an empty cell; 555 becomes <555>.
			if (number.length() > 0) {
				str = "<" + number + ">";
			}
		}
		return str;
	}
	
}
