/*
 * Serializes a contact's given, middle and family names, phone numbers and email addresses into
 * one XML packet extension element in the contact namespace. toXML writes the outer element and
 * the name children itself, and leaves the repeated phone and email children to getPhonesXML and
 * getEmailsXML; every value passes through escape. The NativeContactObject constructor supplies
 * the contact that toXML reads, while the parser constructor hands the parser to parse and relies
 * on what parse sets.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ContactMessageExtension implements PacketExtension {

	private NativeContactObject contact;
	/**
	 * These element and attribute names are used when writing; phones and emails are wrapper
	 * elements that hold self-closing phone and email children.
	 */
	private static final String first_name = "first_name";
	private static final String middle_name = "middle_name";
	private static final String last_name = "last_name";
	private static final String phones = "phones";
	private static final String emails = "emails";
	private static final String phone = "phone";
	private static final String phone_number = "phone_number";
	private static final String email = "email";
	private static final String email_address = "email_address";
	private static final String phone_type = "phone_type";
	private static final String email_type = "email_type";
	
	public NativeContactObject getContact() {
		return contact;
	}
	public ContactMessageExtension(XmlPullParser parser) {
		parse(parser);
	}
	
	public ContactMessageExtension(NativeContactObject contact) {
		this.contact = contact;
	}
	
	@Override
	public String getElementName() {
		return "x";
	}

	@Override
	public String getNamespace() {
		return "urn:ixlator:xmpp:contact";
	}

	@Override
	public String toXML() {
		String xml = "<" + getElementName() + " xmlns=\"" + getNamespace() + "\">";
		// String.valueOf inside escape turns a null name part into the text "null" rather than an
		// empty element.
		String first_nameXML = "<"+first_name+">" + escape(contact.getNameGiven()) + "</"+first_name+">";
		String middle_nameXML = "<"+middle_name+">" + escape(contact.getNameMiddle()) + "</"+middle_name+">";
		String last_nameXML = "<"+last_name+">" + escape(contact.getNameFamily()) + "</"+last_name+">";
		String phonesXML = "<"+phones+">" + getPhonesXML() + "</"+phones+">";
		String emailsXML = "<"+emails+">" + getEmailsXML() + "</"+emails+">";
		String endTag = "</" + getElementName() + ">";
		xml += first_nameXML + middle_nameXML + last_nameXML + phonesXML + emailsXML + endTag;
		return xml;
	}
	
	private String getPhonesXML() {
		StringBuilder str = new StringBuilder();
		for (NativePhoneNumber p : contact.getPhones()) {
		// Each number becomes one self-closing element with escaped number and type attributes,
		// such as <phone phone_number="..." phone_type="..." />, so an empty list leaves an empty
		// phones element.
		str.append("<"+phone + " "+phone_number+"=\"" + escape(p.getNumber()) + "\" "+phone_type+"=\"" + escape(p.getPhoneType()) +  "\" />");
		}
		
		return str.toString();
	}
	
	private void parse(XmlPullParser parser) {
	}
	
	/**
	 * Any value is converted with String.valueOf before escaping, so enums and other objects are
	 * written through their toString.
	 */
	private static String escape(Object value) {
		return StringUtils.escapeForXML(String.valueOf(value)).toString();
	}
	
	private String getEmailsXML() {
		StringBuilder str = new StringBuilder();
		for (NativeEmail e : contact.getEmails()) {
		// Emails follow the same pattern as phones, with the address and its type as attributes.
		str.append("<"+email + " "+email_address+"=\"" + escape(e.getEmail()) + "\" "+email_type+"=\"" + escape(e.getEmailType()) +  "\" />");
		}
		return str.toString();
	}
}
