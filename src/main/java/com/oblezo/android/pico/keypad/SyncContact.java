/*
 * Holds one contact row of the keypad sync store and maps it to and from the database through
 * setValues and getValues, the DBObject hooks. Phones, emails and addresses live in their own
 * tables. Each getter fetches its list from the matching table singleton by contact id on first
 * use and keeps it. initPhonesAndEmails instead gives empty lists, so a contact can be built in
 * memory through the add methods. The photo is fetched the same lazy way from the native contacts
 * adapter by photoId, and equality and hashing follow the contact id.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;
import com.oblezo.android.pico.keypad.SyncAddressesTable.SyncAddress;
import com.oblezo.android.pico.keypad.SyncEmailsTable.SyncEmail;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;

import java.util.ArrayList;
import java.util.List;

public class SyncContact extends DBObject
{

    /**
     * Contact id; it keys the phone, email and address lookups and drives equals and hashCode, so
     * set it before calling any lazy getter.
     */
    public long id;
    public String displayName;
    public boolean favorite;
    /**
     * -1 is the no-photo value; getValues also turns 0 into -1 before storing.
     */
    public long photoId = -1;
    /**
     * Written to the HASH column by getValues but not read back by setValues, so a loaded contact
     * keeps -1.
     */
    public long hash = -1;
    private byte[] photo;
    /**
     * Null means not fetched yet; once a list is held, even an empty one, it is never fetched
     * again.
     */
    private List<SyncPhone> phones;
    private List<SyncEmail> emails;
    private List<SyncAddress> addresses;
    private String nameAsNumber;

    public String  accountName;
    public String  accountType;
    public String  job;
    public String  company;
    public String  web;
    public String  xmppJid;

    /**
     * Written to both SYNC_STATUS and SENT_TO_CMMS; setValues does not restore it, so a loaded
     * contact reads none.
     */
    private SyncStatus status = SyncStatus.none;

    public SyncContact()
    {

    }

    /**
     * Loads once, keyed by the current id; if id changes after the first call, the cached list
     * still belongs to the old id.
     */
    public List<SyncPhone> getPhones()
    {
        if (phones == null)
        {
            phones = SyncPhonesTable.getInstance().getPhones(id);
        }
        return phones;
    }

    public List<SyncEmail> getEmails()
    {
        if (emails == null)
        {
            emails = SyncEmailsTable.getInstance().getemails(id);
        }
        return emails;
    }

    public List<SyncAddress> getAddresses()
    {
        if (addresses == null)
        {
            addresses = SyncAddressesTable.getInstance().getAddresses(id);
        }
        return addresses;
    }

    /**
     * Replaces all three lists with empty ones, so the getters stop loading from the tables. When
     * no getter has filled the lists yet, this must run before addPhone, addEmail or addAddress,
     * or those calls hit a null list.
     */
    public void initPhonesAndEmails()
    {
        phones = new ArrayList<SyncPhone>();
        emails = new ArrayList<SyncEmail>();
        addresses = new ArrayList<SyncAddress>();
    }

    public void addPhone(SyncPhone phone)
    {
        phones.add(phone);
    }

    public void addEmail(SyncEmail email)
    {
        emails.add(email);
    }

    public void addAddress(SyncAddress add)
    {
        addresses.add(add);
    }

    /**
     * Returns the first stored number that contains ptone as a substring, else the contact's first
     * number; e.g. numbers 0207555 and 0208999 with ptone 8999 give 0208999, and ptone 111 gives
     * 0207555. With no phones, get(0) throws IndexOutOfBoundsException.
     */
    public String getPhoneLikeNumber(String ptone)
    {
        getPhones();
        for (SyncPhone phone : phones)
        {
            if (phone.getNumber().contains(ptone))
            {
                return phone.getNumber();
            }
        }
        return phones.get(0).getNumber();
    }

    /**
     * Fetched by photoId on first call; a null result is not cached, so the adapter is asked again
     * on the next call.
     */
    public byte[] getPhoto()
    {
        if (photo == null)
        {
            photo = NativeContactAdapter.getInstance().getPhotobyId(photoId);
        }
        return photo;
    }

    public void setPhoto(byte[] byteArray)
    {
        photo = byteArray;
    }

    /**
     * The argument, not the displayName field, is what CharacterConvertor turns into nameAsNumber.
     */
    public void setNameAsNumber(String displayName)
    {
        this.nameAsNumber = CharacterConvertor.getInstance().getNumberFromString(displayName);
    }

    public String getDisplayName()
    {
        return displayName;
    }


    @Override
    public DBObject createNewObject()
    {
        return new SyncContact();
    }

    public void setSyncStatus(SyncStatus status)
    {
        this.status = status;
    }

    /**
     * Copies each known column into its field and skips unknown names. The casts require FAVORITE
     * to arrive as Integer and CONTACT_ID and NATIVE_PHOTO_ID as Long; any other type throws
     * ClassCastException.
     */
    @Override
    public void setValues(List<DBColumn> columnList)
    {
        for (DBColumn column : columnList)
        {
            if (column.columnName.equals("DIAPLAY_NAME"))
            {
                displayName = (String) column.columnValue;

            }
            else
            {
                if (column.columnName.equals("JID"))
                {
                    xmppJid = (String) column.columnValue;
                }
                else
                {
                    if (column.columnName.equals("FAVORITE"))
                    {
                        // The column holds an integer, turned back into a boolean here.
                        favorite = intToBoolean((Integer) column.columnValue);
                    }
                    else
                    {
                        if (column.columnName.equals("CONTACT_ID"))
                        {
                            id = (Long) column.columnValue;
                        }
                        else
                        {
                            if (column.columnName.equals("NATIVE_PHOTO_ID"))
                            {
                                photoId = (Long) column.columnValue;
                            }
                            else
                            {
                                if (column.columnName.equals("ACCOUNT_NAME"))
                                {
                                    accountName = (String) column.columnValue;
                                }
                                else
                                {
                                    if (column.columnName.equals("NAME_AS_NUMBER"))
                                    {
                                        nameAsNumber = (String) column.columnValue;
                                    }
                                    else
                                    {
                                        if (column.columnName.equals("ACCOUNT_TYPE"))
                                        {
                                            accountType = (String) column.columnValue;
                                        }
                                        else
                                        {
                                            if (column.columnName.equals("JOB"))
                                            {
                                                job = (String) column.columnValue;
                                            }
                                            else
                                            {
                                                if (column.columnName.equals("COMPANY"))
                                                {
                                                    company = (String) column.columnValue;
                                                }
                                                else
                                                {
                                                    if (column.columnName.equals("WEB"))
                                                    {
                                                       web = (String) column.columnValue;
                                                    }
                                                }
                                            }

                                        }

                                    }

                                }

                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Builds the row to store; rewriting photoId 0 to -1 changes the object itself, the only side
     * effect.
     */
    @Override
    public ContentValues getValues()
    {
        ContentValues cv = new ContentValues();
        // Display name and name-as-number pass through DBBaseTable.turnStrToEmpty; the other text
        // columns go in as they are, null included.
        cv.put("DIAPLAY_NAME", DBBaseTable.turnStrToEmpty(displayName));
        cv.put("FAVORITE", favorite);
        cv.put("CONTACT_ID", id);
        if (photoId == 0)
        {
            photoId = -1;
        }
        cv.put("NATIVE_PHOTO_ID", photoId);
        cv.put("HASH", hash);
        cv.put("ACCOUNT_NAME", accountName);
        cv.put("ACCOUNT_TYPE", accountType);
        cv.put("JOB", job);
        cv.put("COMPANY", company);
        cv.put("WEB", web);
        cv.put("NAME_AS_NUMBER", DBBaseTable.turnStrToEmpty(nameAsNumber));
        cv.put("SYNC_STATUS", status.toString());
        // SENT_TO_CMMS receives the same status text as SYNC_STATUS.
        cv.put("SENT_TO_CMMS", status.toString());
        // JID is put only when non-null and non-empty; otherwise the values carry no JID key at
        // all.
        if (xmppJid != null && !xmppJid.equals(""))
        {
            cv.put("JID", xmppJid);
        }
        return cv;
    }

    /**
     * Two contacts with the same id are equal; otherwise DBObject equality decides, as it does for
     * any object that is not a SyncContact.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof SyncContact)
        {
            SyncContact sync = (SyncContact) obj;
            if (sync.id == id)
            {
                return true;
            }
            return super.equals(obj);
        }
        return super.equals(obj);
    }

    /**
     * Folds the 64-bit id into 32 bits by XOR-ing its halves, consistent with equals on id; e.g.
     * id 0x100000002 gives 1 ^ 2 = 3.
     */
    @Override
    public int hashCode()
    {
        return (int) (id ^ (id >>> 32));
    }


}
