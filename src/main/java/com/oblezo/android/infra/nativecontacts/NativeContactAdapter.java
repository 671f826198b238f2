package com.oblezo.android.infra.nativecontacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

import java.util.List;

/**
 * Field values come from abstract setters called during field initialization, which runs inside
 * this constructor before any subclass constructor body or subclass field initializers. An
 * override must return a literal or a static value; anything set on the subclass instance is still
 * null or zero at that point.
 */
abstract public class NativeContactAdapter {
    private static final String TAG = "NativeContactAdapter";


    private static NativeContactAdapter instance;

    /**
     * These fields are initialized in declaration order, so one setter cannot read a field
     * declared below it, which would still be null.
     */
    public final String CONTACT_ID = setContactId();
    protected abstract String setContactId();
    public final String PHOTO_ID = setPhotoId();
    protected abstract String setPhotoId();
    public final String DISPLAY_NAME = setDisplayName();
    protected abstract String setDisplayName();
    public final String CONTACT_CONTENT_TYPE = setContactContentType();
    protected abstract String setContactContentType();
    public final String CONTACT_CONTENT_ITEM_TYPE = setContactContentItemType();
    protected abstract String setContactContentItemType();
    public final String IN_VISIBLE_GROUP = setInVisibleGroup();
    protected abstract String setInVisibleGroup();
    public final String STARRED = setStarred();
    protected abstract String setStarred();
    public final String HAS_PHONE = setHasPhone();
    protected abstract String setHasPhone();
    public final Uri CONTACTS_CONTENT_URI = setContactsContentUri();
    protected abstract Uri setContactsContentUri();

    public final String RAW_CONTACT_ID = setRawContactId();
    protected abstract String setRawContactId();
    public final String CONTACT_ID_RAW = setContactIdRaw();
    protected abstract String setContactIdRaw();
    public final String ACCOUNT_NAME = setAccountName();
    protected abstract String setAccountName();
    public final String ACCOUNT_TYPE = setAccountType();
    protected abstract String setAccountType();
    public final Uri RAW_CONTACTS_CONTENT_URI = setRawContactsContentUri();
    protected abstract Uri setRawContactsContentUri();

    public final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = setStructuredNameContentItemType();
    protected abstract String setStructuredNameContentItemType();
    public final String PHONE_CONTENT_ITEM_TYPE = setPhoneContentItemType();
    protected abstract String setPhoneContentItemType();
    public final String EMAIL_CONTENT_ITEM_TYPE = setEmailContentItemType();
    protected abstract String setEmailContentItemType();
    public final String PHOTO_CONTENT_ITEM_TYPE = setPhotoContentItemType();
    protected abstract String setPhotoContentItemType();

    public final String DATA_PHOTO_ID = setDataPhotoId();
    protected abstract String setDataPhotoId();
    public final String PHOTO = setPhoto();
    protected abstract String setPhoto();
    public final String DATA_MIMETYPE = setDataMimetype();
    protected abstract String setDataMimetype();

    public final String GIVEN_NAME = setGivenName();
    protected abstract String setGivenName();
    public final String MIDDLE_NAME = setMiddleName();
    protected abstract String setMiddleName();
    public final String FAMILY_NAME = setFamilyName();
    protected abstract String setFamilyName();
    public final String DATA_RAW_CONTACT_ID = setDataRawContactId();
    protected abstract String setDataRawContactId();
    public final Uri DATA_CONTENT_URI = setDataContentUri();
    protected abstract Uri setDataContentUri();

    public final String PHONE_CONTACT_ID = setPhoneContactId();
    protected abstract String setPhoneContactId();
    public final String PHONE_RAW_CONTACT_ID = setPhoneRawContactId();
    protected abstract String setPhoneRawContactId();
    public final String PHONE_NUMBER = setPhoneNumber();
    protected abstract String setPhoneNumber();
    public final String PHONE_TYPE = setPhoneType();
    protected abstract String setPhoneType();
    public final String PHONE_DISPLAY_NAME = setPhoneDisplayName();
    protected abstract String setPhoneDisplayName();
    public final String PHONE_IS_PRIMARY = setPhoneIsPrimery();
    protected abstract String setPhoneIsPrimery();
    public final Uri PHONE_CONTENT_URI = setPhoneContentUri();
    protected abstract Uri setPhoneContentUri();

    public final String EMAIL_RAW_CONTACT_ID = setEmailRawContactId();
    protected abstract String setEmailRawContactId();
    public final String EMAIL_CONTACT_ID = setEmailContactId();
    protected abstract String setEmailContactId();
    public final String EMAIL_NAME = setEmailName();
    protected abstract String setEmailName();
    public final String EMAIL_TYPE = setEmailType();
    protected abstract String setEmailType();
    public final Uri EMAIL_CONTENT_URI = setEmailContentUri();
    protected abstract Uri setEmailContentUri();

    public final String SIM_NAME = setSimName();
    protected abstract String setSimName();
    public final String SIM_NUMBER = setSimNumber();
    protected abstract String setSimNumber();
    public final String SIM_TAG = setSimTag();
    protected abstract String setSimTag();
    public final String SIM_URI = setSimUri();
    protected abstract String setSimUri();

    // //////////
    // Contact methods
    // //////////

    /**
     * This method will first try to determine the SDK version between 1.5/1.6 and 2.0+.
     * You should call it anywhere you need to get an instance of NativeContacts.
     * Without the contacts permission an empty implementation is returned.
     */

    public static synchronized NativeContactAdapter getInstance() {
        // The permission is checked on every call, before the cached instance is used. Without the
        // permission, a fresh empty implementation is returned without touching the cache, so a later call
        // made after the permission is granted falls through to the version check below.
        boolean isContactsPermissionEnabled = PermissionWrapper.getInstance().checkPermission(PermissionManagerType.CONTACTS);
        Log.d(TAG, "isContactsPermissionEnabled: " + isContactsPermissionEnabled);
        if(!isContactsPermissionEnabled) {
            Log.d(TAG, "app doesn't have contacts permission use empty implementation");
            return new EmptyNativeContactNewVersion();
        }

        // The empty implementation is never stored in this field, so once permission is granted
        // the version branch runs and a real implementation is cached.
        if(instance == null) { /* We only need to verify the sdk once */
            String SDK = Build.VERSION.SDK;
            // Build.VERSION.SDK is a numeric string, so parseInt is expected to succeed; a
            // non-numeric value would throw NumberFormatException out of this method.
            int release = Integer.parseInt(SDK);

            // SDK levels 5 and above select the new implementation; level 4 and below select the
            // old one.
            if(release > 4) { /* Use >= 5 for SDK 2.0 */
                Log.i(TAG, "release > 4 = " + release);
                instance = new NativeContactNewVersion();
            } else {
            	Log.i(TAG, "release <= 4 = " + release);
                instance = new NativeContactOldVersion();
            }
        }

        return instance;
    }

    /**
     * This method will add a contact.
     *
     * @param first_name      - First name associated with contact - optional
     * @param middle_name     - MiddleName associated with contact - optional
     * @param last_name       - LastName associated with contact - optional
     * @param phone_type_hint - The type of number this is (mobile, home, etc)
     * @param phoneNumber     - Contacts phone - optional
     * @param email_type_hint - The type of email this is (home, work, etc)
     * @param jpegImage       - JPEG image for contact - optional
     * @param account_name    - name for the account - optional
     * @param account_type    - type for the account - optional
     *
     * @return true if add complete, false if an error during the complete
     * */
    @SuppressWarnings("deprecation")
    public abstract boolean addContact(String first_name, String middle_name, String last_name, int phone_type_hint,
                                       String phoneNumber, int email_type_hint, byte[] jpegImage, String account_name,
                                       String account_type);


    /** Add new contact
	 *
	 * @param contact		- Contact object which fill by data we want to insert to contact.
	 * @param photo - Contact photo as a byte array
	 * @param accountName - name for the account - optional
	 * @param accountType - type for the account - optional
	 * @return  rawContactId	- the id of the contact inserted
	 *
	 */

	public abstract long addContact(NativeContact contact, byte[] photo, String accountName, String accountType);


    /**
     * This method will edit a contact.
     *
     * @param id            - The id of the contact that needs to be modified
     * @param DisplayName   - New DisplayName for the contact
     * @param phone_type_hint - The type of number this is (home, work, etc)
     * @param phone - Contact number
     * @param email_type_hint - The type of email this is (home, work, etc)
     *
     * @return true if edit complete, false if an error during the complete
     */
    public abstract boolean editContact(long id, String DisplayName, int phone_type_hint,
    									String phone, int email_type_hint);


    /** editContact
	 *
	 * @param info		- the new info fill in  NativeContact object.
	 * @param img - photo to the contact
	 *
	 *
	 */
    public abstract boolean editContact(NativeContact info, byte[] img);

    /**
     * This method will remove a contact from the Phone Contacts based off the id
     * @param id      - The id of the contact to be removed
     */
    public abstract boolean deleteContact(long id);




    /**
     * This method will return a cursor for all the contacts in the phone address book
     * @param showOnlyVisible - return only contacts that are visible (in android native contact screen)
     * @return A cursor for all the contacts in the phone address book
     */
    public abstract Cursor getCursorContacts(boolean showOnlyVisible);


    /**
     * returns a list of all the phone contacts
     * @param showOnlyVisible - return only contacts that are visible (in android native contact screen)
     * @return a list with all the phone contacts
     */
    public abstract List<NativeContact> getContacts(boolean showOnlyVisible);


    /**
     * Returns a string containing the display name associated with the phone number.
     *
     * @param phoneNumber - Contact phone number
     * @return The display name of the phone number
     */
    public abstract String getNameByPhoneNumber(String phoneNumber);


    /**
     * Returns a single NativeContact for the given number, as the counterpart of
     * getNameByPhoneNumber.
     */
    public abstract NativeContact getContactByPhoneNumber(String phoneNumber);
    

    /** add a contact to the sim card
     *
     * @param name		- display name of the contact
     * @param phone		- phone number of the contact
     *
     * @return always true
     *
     */

    public synchronized boolean addContactToSim(String name, String phone){
        // The SIM provider URI and column names come from the subclass setters. The insert result
        // is ignored, so this method returns true whether or not a row was written.
        Uri uri = Uri.parse(SIM_URI);
        ContentValues values = new ContentValues();
        values.put(SIM_TAG, name);
        values.put(SIM_NUMBER, phone);
        AndroidAdapter.getContext().getContentResolver().insert(uri, values);
        return true;
    }


    /** get NativeContact from sim card
     *
     * @param name		- display name of the contact to search
     *
     * @return NativeContact object, empty if no contact with that name was found
     *
     */
    public synchronized NativeContact getContactFromSim(String name){
        Uri uri = Uri.parse(SIM_URI);
        // The query result is never closed here.
        Cursor cursor = AndroidAdapter.getContext().getContentResolver().query(uri, null, null, null, null);
        String tmpName;
        NativeContact ret = new NativeContact();
        if (cursor != null){
            while (cursor.moveToNext()){
                // getColumnIndex returns -1 when SIM_NAME is missing, and getString(-1) then
                // fails. The match is exact and case sensitive, and only the first matching row is
                // used.
                tmpName = cursor.getString(cursor.getColumnIndex(SIM_NAME));
                if (tmpName != null){
                    if (tmpName.equals(name)){
                        ret.displayName = tmpName;
                        ret.firstName = tmpName;
                        // SIM entries carry no phone type, so type 1 is always used, which maps to
                        // the first entry of the phone type array. A null number from the SIM
                        // would make the PhoneNumber constructor throw.
                        PhoneNumber tmpNumber = new PhoneNumber(1, cursor.getString(cursor.getColumnIndex(SIM_NUMBER)));
                        ret.phones.add(tmpNumber);
                        break;
                    }
                }
            }
        }
        // When no row matches, or the query returns null, the result is an empty NativeContact
        // rather than null.
        return ret;
    }

    /**
     * Get a contact based on a linked id
     * @param id - linked contact id
     * @return the contact, based on the linked id
     */
    public abstract NativeContact getContactById(long id);

    public abstract NativeContactSimple getSimpleContact(long id);

    public abstract List<NativeContactSimple> getSimpleContacts(boolean onlyVisible);

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, for example
     * O'Neil becomes O''Neil. A null value throws NullPointerException.
     */
    protected String cleanSQLValue(String value){
        return value.replaceAll("'", "''");
    }

    /**
     * Creates a displayable string from an integer type.
     */
    static private String getTypeAsString(int typeAsInt, int typesId) {
        String type;
        // Type numbers are 1-based against this 0-based array, so type 2 maps to types[1].
        String[] types = AndroidAdapter.getContext().getResources().getStringArray(typesId);
        try {
            type = types[typeAsInt - 1];
        } catch (Exception e) {
            // Any out-of-range number, including 0 or a negative value, falls back to the first
            // entry. An empty array would throw here as well, since this line is outside the try.
            type = types[0];
        }
        return type;
    }

    /**
     * Creates a type int from a string type; 0 if not found.
     */
    static private int getTypeAsInt(String typeAsString, int typesId) {
        String[] types = AndroidAdapter.getContext().getResources().getStringArray(typesId);
        try {
            // Returns the 1-based position of the match, matching the numbers getTypeAsString
            // expects, so the second entry gives 2.
            int index = 0;
            for (String type : types) {
                if (type.equals(typeAsString))
                    return index + 1;
                index++;
            }
            // An unknown or null type string gives 0, which getTypeAsString maps to the first
            // entry.
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static class Email {
        public final long _id;
        public String type;
        public int typeAsNumber;
        public String email;
        public boolean deleted = false;

        public Email(int typeAsNumber, String email) {
            // An id of -1 marks an email that has not been stored yet.
            _id = -1;
            type = getTypeAsString(typeAsNumber, android.R.array.emailAddressTypes);
            this.typeAsNumber = typeAsNumber;
            this.email = email;
        }

        public Email(long id, int typeAsNumber, String email) {
            _id = id;
            type = getTypeAsString(typeAsNumber, android.R.array.emailAddressTypes);
            this.typeAsNumber = typeAsNumber;
            this.email = email;
        }

        /**
         * The type string is converted to a number and then converted back, so the stored type is
         * always an entry of the resource array and never the raw input.
         */
        public Email(String type, String email) {
            _id = -1;
            typeAsNumber = getTypeAsInt(type, android.R.array.emailAddressTypes);
            this.type = getTypeAsString(typeAsNumber, android.R.array.emailAddressTypes);

            this.email = email;
        }
    }

    public static class PhoneNumber {
        public long _id;
        public int typeAsNumber;
        public String type;
        public String number;
        public boolean deleted = false;

        public PhoneNumber(int typeAsNumber, String number) {
            _id = -1;
            this.typeAsNumber = typeAsNumber;
            this.type = getTypeAsString(typeAsNumber, android.R.array.phoneTypes);
            // Only hyphens are stripped here, while cleanPhoneNumber also removes spaces and
            // brackets. A null number throws NullPointerException.
            this.number = number.replace("-", "");
        }

        public PhoneNumber(long id, int typeAsNumber, String number) {
            _id = id;
            this.typeAsNumber = typeAsNumber;
            this.type = getTypeAsString(typeAsNumber, android.R.array.phoneTypes);
            this.number = number.replace("-", "");
        }

        /**
         * The same string-to-number-to-string round trip as in Email, using the phone type array.
         */
        public PhoneNumber(String type, String number) {
            _id = -1;
            typeAsNumber = getTypeAsInt(type, android.R.array.phoneTypes);
            this.type = getTypeAsString(typeAsNumber, android.R.array.phoneTypes);
            this.number = number.replace("-", "");
        }
    }

    public String cleanPhoneNumber(String phoneNumber) {

        final String hypen = "-";
        final String right_bracket = ")";
        final String left_bracket = "(";
        final String space = " ";

        final String filter[] = {hypen, right_bracket, left_bracket, space};

        for (String f : filter) {
            // Removes hyphens, brackets and spaces but keeps a leading plus sign, so "+1 (555)
            // 123-4567" becomes "+15551234567". A null input throws NullPointerException.
            phoneNumber = phoneNumber.replace(f, "");
        }

        return phoneNumber;
    }

    public boolean intToBoolean(int n) {
        // Follows the C convention that any non-zero value is true, including negative values.
        return n != 0;
    }

    public abstract boolean setContactAsXMPP(NativeContact contact);

    /**
     * This method will return the contact associated to this jid
     * @param jid - The jid of the contact to search
     * @return the desired contact
     */
    public abstract NativeContact getContactByJid(String jid);
    
    public abstract List<String> getEmailsById(long id);

    public abstract NativeContact getContactByDisplayName(String dn);

    /** get photo by contact id
     *
     * @param contactId				- the contact id to search the photo
     *
     *
     * @return byte array of the photo
     *
     */

    public abstract byte[] getPhotobyId(long contactId);

    public abstract NativeContact getContact(Cursor c);

    public abstract void setFavoriteEnabled(long id, boolean isEnabled);
}
