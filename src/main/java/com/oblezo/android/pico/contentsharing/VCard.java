/*
 * Converts between a contact and vCard text, either building the text from the contact's names,
 * phones and emails or parsing received text back into those fields. Any exception while parsing
 * is caught and only clears the valid flag, so callers should check isValid before reading the
 * fields. Phone and email types are matched against Android's system phoneTypes and
 * emailAddressTypes arrays and stored as the index plus one, with 0 meaning a custom label kept as
 * text.
 */
package com.oblezo.android.pico.contentsharing;

import android.util.Log;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

public class VCard {

	
	public static final String STARTING_TAG = "BEGIN:VCARD";
	private static final String SEP = "\n";
	private String nameFamily;
	private String nameGiven;
	private String displayName;
	private StringBuilder vcardStr;
	private boolean valid;
	private List<NativePhoneNumber> phones;
	private List<NativeEmail> emails;
	
	public VCard(NativeContactObject contact){
		vcardStr = new StringBuilder();
		vcardStr.append("BEGIN:VCARD").append(SEP);
		vcardStr.append("VERSION:3.0").append(SEP);
		// A null family name is concatenated as the text "null", which getNameFamily maps back to
		// an empty string.
		vcardStr.append("N:" + contact.getNameFamily() + ";" + contact.getNameGiven());
		vcardStr.append(";;;");
		vcardStr.append(SEP);
		vcardStr.append("FN:" + contact.getDisplayName()).append(SEP);
		for (NativePhoneNumber phone : contact.getPhones()) {
			String type = phone.getPhoneTypeStr();
			if (type.equals("MOBILE")) {
				type = "CELL";
			}
			vcardStr.append("TEL;TYPE=" + type + ":"+phone.getNumber()).append(SEP);
		}
		
		for (NativeEmail email : contact.getEmails()) {
			vcardStr.append("EMAIL;TYPE=" + email.getEmailTypeStr() + ":"+email.getEmail()).append(SEP);
		}
		vcardStr.append("END:VCARD");
		displayName = contact.getDisplayName();
		nameGiven = contact.getNameGiven();
		nameFamily = contact.getNameFamily();
		phones = contact.getPhones();
		emails = contact.getEmails();
		valid = true;
	}
	
	public VCard(String vcardStr){
		
		try {
			
			this.vcardStr = new StringBuilder(vcardStr);
			phones = new ArrayList<NativePhoneNumber>();
			emails = new ArrayList<NativeEmail>();
			
			// CRLF input leaves a trailing "\r" on each line, which getValue treats as a
			// delimiter.
			String[] lines = vcardStr.split(SEP);
			// Assumes 3.0 until a VERSION line is seen, so TEL lines before it use the 3.0 layout.
			String version = "3.0";
			
			for (String line : lines) {
				
				int index = line.indexOf("VERSION:");
				if (index > -1) {
					version = getValue(line, index+8);
				}
				
				if (line.startsWith("N:")) {
					// The -1 limit keeps trailing empty fields, so "N:Doe;John;;;" gives family
					// "Doe" and given "John"; a value without ";" throws and marks the card
					// invalid.
					String[] names = line.split(":")[1].split(";", -1);
					nameFamily = names[0];
					nameGiven = names[1];
				} else if (line.startsWith("FN:")) {
					displayName = line.split(":")[1];
				} else if (line.startsWith("TEL")) {
					
					NativePhoneNumber phone = new NativePhoneNumber();
					if (version.equals("2.1")) {
						// Drops "TEL;", so "TEL;CELL:555" becomes "CELL:555", giving type "CELL"
						// and number "555".
						line = line.substring(4);
						String[] vals = line.split(":");
						if (vals.length > 1) {
							getPhoneType(phone, getValue(vals[0], 0));
							phone.setNumber(vals[1]);
						} else {
							phone.setNumber(line);
						}
					} else if (version.equals("3.0")) {
						// Drops "TEL;TYPE=", so "TEL;TYPE=CELL:555" becomes "CELL:555".
						line = line.substring(9);
						String[] vals = line.split(":");
						// split always yields at least one element, so the type and number are
						// read only when the line has a ":" after the type.
						if (vals.length > 1) {
							getPhoneType(phone, getValue(vals[0], 0));
							phone.setNumber(vals[1]);
						} 
					} else if (version.equals("4.0")) {
						
						int pos = line.indexOf("TYPE=");
						if(pos > -1) {
							String type = getValue(line, pos+5);
							getPhoneType(phone, type);
						}
						
						pos = line.indexOf("tel:");
						if(pos > -1) {
							String number = getValue(line, pos+4);
							phone.setNumber(number);
						}
					}
					
					// The phone is added even when no number was found.
					phones.add(phone);
					
				} else if (line.startsWith("EMAIL")) {
					
					int pos = line.indexOf("TYPE=");
					
					NativeEmail email = new NativeEmail();
					if(pos > -1) {
						String type = getValue(line, pos+5);
						getEmailType(email, type);
					} else {
						// Without a TYPE= parameter the email gets type code 1.
						email.setType(1);
					}

					pos = line.indexOf(":");
					if(pos > -1) {
						String e = getValue(line, pos+1);
						email.setEmail(e);
					}
					
					emails.add(email);
				}
			}
			
			valid = true;
		} catch (Throwable e) {
			Log.d("aaa", "Vcard not valid");
			// parsing exception - message invalid
			valid = false;
		}
		
	}
	
	/**
	 * Collects characters from start until a newline, ",", ":" or ";" or the end;
	 * getValue("VERSION:3.0\r", 8) returns "3.0". A start at or past the end throws.
	 */
	private String getValue(String text, int start){
		StringBuilder res = new StringBuilder();
		while (true) {
			String ch = String.valueOf(text.charAt(start));
			if (ch.equals("\n") || ch.equals("\r") || ch.equals(",") || ch.equals(":") || ch.equals(";")) {
				return res.toString();
			} else {
				res.append(ch);
			}
			start++;
			if (text.length() == start) {
				return res.toString();
			}
		}
	}
	
	private void getPhoneType(NativePhoneNumber phone, String typeStr) {
		
		// vCard's CELL is renamed MOBILE before matching the system labels, reversing the mapping
		// used when building.
		if (typeStr.equals("CELL")) {
			typeStr = "MOBILE";
		}
		String[] items = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.phoneTypes);

		int type = 0;
		for (int i = 0; i < items.length; i++) {
			if (typeStr.equals(items[i])) {
				type = i + 1;
				break;
			}
		}

		phone.setPhoneType(type);
		if (type == 0) {
			phone.setTypeStr(typeStr);
		}
		return;
	}
	
	private void getEmailType(NativeEmail email, String typeStr) {
		
		String[] items = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.emailAddressTypes);

		int type = 0;
		for (int i = 0; i < items.length; i++) {
			if (typeStr.equals(items[i])) {
				type = i + 1;
				break;
			}
		}

		email.setType(type);
		if (type == 0) {
			email.setTypeStr(typeStr);
		}
		return;
	}
	
	
	public String getNameGiven() {
		return nameGiven;
	}
	public String getNameFamily() {
		return (nameFamily == null || nameFamily.equals("null")) ? "" : nameFamily;
	}
	public String getDisplayName() {
		if (displayName == null) {
			displayName = "";
		}
		return displayName;
	}
	
	public List<NativePhoneNumber> getPhones() {
		return phones;
	}
	public List<NativeEmail> getEmails() {
		return emails;
	}
	public String getVcardStr() {
		return vcardStr.toString();
	}
	public boolean hasPhoto() {
		return false;
	}
	public boolean isValid() {
		return valid;
	}
	
}
