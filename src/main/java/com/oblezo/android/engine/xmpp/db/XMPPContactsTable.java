package com.oblezo.android.engine.xmpp.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XMPPContactsTable extends XMPPBaseOldTable {

    private static XMPPContactsTable instance;
    public static final String JID = "contactJid";
    public static final String JID_E164 = "JID_E164";
    public static final String NAME = "contactName";
    public static final String AVATAR = "avatar";
    public static final String TYPE = "type";
    public final static String IS_TYPING = "isTyping";
    public final static String GOT_VCARD = "GOT_VCARD";
    public final static String SHOW_TYPE = "showType";
    public final static String UNREAD_MESSAGES = "UNREAD_MESSAGES";
    public final static String LAST_MESSAGE_TIME = "LAST_MESSAGE_TIME";
    public final static String LAST_MESSAGE_TEXT = "LAST_MESSAGE_TEXT";
    public final static String FAVORITE = "FAVORITE";
    public final static String MUTE = "MUTE";
    public final static String UNKNOWN_CONTACT = "UNKNOWN_CONTACT";
    public final static String NATIVE_ID = "NATIVE_ID";
    public final static String NATIVE_PHOTO_ID = "NATIVE_PHOTO_ID";
    public final static String SIP_USER_NAME = "SIP_USER_NAME";
    public final static String IS_GROUP = "IS_GROUP";
    public final static String LAST_MESSAGE_STATUS = "LAST_MESSAGE_STATUS";
    public final static String LAST_SEEN = "LAST_SEEN";

    private XMPPContactsTable() {
    }

    public static XMPPContactsTable getInstance() {
        if (instance == null) {
            instance = new XMPPContactsTable();
            instance.tableName = "XMPPContactsTable";
        }
        return instance;
    }

    @Override
    public List<DBColumn> setColumnList() {
        List<DBColumn> columns = super.setColumnList();
        columns.add(new DBColumn(JID, null, String.class));
        columns.add(new DBColumn(JID_E164, null, String.class));
        columns.add(new DBColumn(NAME, null, String.class));
        columns.add(new DBColumn(AVATAR, null, byte[].class));
        columns.add(new DBColumn(TYPE, null, String.class));
        columns.add(new DBColumn(IS_TYPING, null, int.class));
        columns.add(new DBColumn(GOT_VCARD, null, int.class));
        columns.add(new DBColumn(SHOW_TYPE, null, String.class));
        columns.add(new DBColumn(UNREAD_MESSAGES, null, int.class));
        columns.add(new DBColumn(LAST_MESSAGE_TIME, null, long.class));
        columns.add(new DBColumn(LAST_MESSAGE_TEXT, null, String.class));
        columns.add(new DBColumn(FAVORITE, null, int.class));
        columns.add(new DBColumn(MUTE, null, long.class));
        columns.add(new DBColumn(UNKNOWN_CONTACT, null, int.class));
        columns.add(new DBColumn(NATIVE_ID, null, long.class));
        columns.add(new DBColumn(NATIVE_PHOTO_ID, null, long.class));
        columns.add(new DBColumn(SIP_USER_NAME, null, String.class));
        columns.add(new DBColumn(IS_GROUP, null, int.class));
        columns.add(new DBColumn(LAST_MESSAGE_STATUS, null, int.class));
        columns.add(new DBColumn(LAST_SEEN, null, long.class));

        return columns;
    }

    // Matches the given value against either the E164 form or the full jid
    private StringBuilder getJidString(String jid) {
        StringBuilder where = getLocalJidString();
        String escapedJid = jid == null ? null : jid.replace("'", "''");
        where.append(" AND ('" + escapedJid + "' = JID_E164 OR '" + escapedJid + "' = " + JID + ")");

        return where;
    }

    public XMPPContact getContact(String jid) {
        final XMPPContact contact = new XMPPContact(XMPPAdapter.getInstance());
        query(contact, getJidString(jid));
        if (contact.getJID() == null)
            return null;
        else
            return contact;
    }

    public XMPPContact getContactByNativeId(long nativeId) {
        final XMPPContact contact = new XMPPContact(XMPPAdapter.getInstance());
        StringBuilder where = getLocalJidString();
        getWhereString(where, true, NATIVE_ID, true, String.valueOf(nativeId));
        query(contact, where);
        if (contact.getJID() == null)
            return null;
        else
            return contact;
    }

    public List<XMPPContact> getContacts(String filter, boolean isOnlineOnly, boolean isSortByOnline, String group,
                                         boolean sortByLastMsg, boolean favorite, boolean withoutGroups, boolean dontShowUnknownContacts) {
        StringBuilder where = getLocalJidString();
        String filterWithoutQuotes = filter.replace("'", "");
        where.append(" AND (" + NAME + " LIKE '%" + filterWithoutQuotes + "%' OR " + NAME
                + " LIKE '% " + filterWithoutQuotes + "%')");
        if (isOnlineOnly) {
            getWhereString(where, true, SHOW_TYPE, false, XMPPUtils.XMPPShowType.OFFLINE.toString());
            getWhereString(where, true, SHOW_TYPE, false, XMPPUtils.XMPPShowType.ERROR.toString());
        }
        if (group != null) {
            getWhereString(where, true, XMPPGroupsTable.getInstance().setTableName() + ".contactJID",
                    true, setTableName() + "." +JID);
            getWhereString(where, true, XMPPGroupsTable.getInstance().setTableName() + ".groupe", true, group);
        }
        getWhereString(where, true, JID, false, localJid);
        StringBuilder order = new StringBuilder();
        if (isSortByOnline) {
            order.append(SHOW_TYPE + ",");
        }
        if (sortByLastMsg) {
            where.append(" AND ( "+LAST_MESSAGE_TIME + " <> 0 OR "+IS_GROUP + " =  1 )");
            order.append(LAST_MESSAGE_TIME + " DESC ,");
        }
        if(dontShowUnknownContacts){
            getWhereString(where, true, UNKNOWN_CONTACT, false, "1");
        }
        if(withoutGroups){
            getWhereString(where, true, IS_GROUP, false, "1");
        }
        if(favorite){
            getWhereString(where, true, FAVORITE, true, "1");
        }
        order.append("LOWER(" + NAME + ") ");
        List<XMPPContact> contacts = new ArrayList<XMPPContact>();
        query(new XMPPContact(XMPPAdapter.getInstance()), contacts, where, order.toString());
        return contacts;
    }

    public List<XMPPContact> getAllContacts() {
        StringBuilder where = getLocalJidString();
        List<XMPPContact> contacts = new ArrayList<XMPPContact>();
        query(new XMPPContact(XMPPAdapter.getInstance()), contacts, where);
        return contacts;
    }

    public List<XMPPContact> getContactsXXX(String filter, boolean isOnlineOnly, boolean isSortByOnline, String group,
                                            boolean sortByLastMsg, boolean favorite, boolean withoutGroups, boolean dontShowUnknownContacts) {
        StringBuilder where = getLocalJidString();
        String escapedFilter = filter == null ? null : filter.replace("'", "''");
        where.append(" AND (" + NAME + " LIKE '%" + escapedFilter + "%' OR " + NAME
                + " LIKE '% " + escapedFilter + "%')");
        if (isOnlineOnly) {
            getWhereString(where, true, SHOW_TYPE, false, XMPPUtils.XMPPShowType.OFFLINE.toString());
            getWhereString(where, true, SHOW_TYPE, false, XMPPUtils.XMPPShowType.ERROR.toString());
        }
        if (group != null) {
            getWhereString(where, true, XMPPGroupsTable.getInstance().setTableName() + ".contactJID",
                    true, setTableName() + "." +JID);
            getWhereString(where, true, XMPPGroupsTable.getInstance().setTableName() + ".groupe", true, group);
        }
        getWhereString(where, true, JID, false, localJid);
        StringBuilder order = new StringBuilder();
        if (isSortByOnline) {
            order.append(SHOW_TYPE + ",");
        }
        if (sortByLastMsg) {
            where.append(" AND " + LAST_MESSAGE_TIME + " <> 0 ");
            order.append(LAST_MESSAGE_TIME + " DESC ,");
        }
        if(dontShowUnknownContacts){
            getWhereString(where, true, UNKNOWN_CONTACT, false, "1");
        }
        if(withoutGroups){
            getWhereString(where, true, IS_GROUP, false, "1");
        }
        if(favorite){
            getWhereString(where, true, FAVORITE, true, "1");
        }
        order.append("LOWER(" + NAME + ") ");
        List<XMPPContact> contacts = new ArrayList<XMPPContact>();
        Cursor cursor = queryCursor(where, order.toString(),
                new String[]{JID, NAME, NATIVE_ID, NATIVE_PHOTO_ID, IS_GROUP});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    String jid = cursor.getString(cursor.getColumnIndex(XMPPContactsTable.JID));
                    String nickName = cursor.getString(cursor.getColumnIndex(XMPPContactsTable.NAME));
                    long photoId = cursor.getLong(cursor.getColumnIndex(XMPPContactsTable.NATIVE_PHOTO_ID));
                    long nativeId = cursor.getLong(cursor.getColumnIndex(XMPPContactsTable.NATIVE_ID));
                    int isgroup = cursor.getInt(cursor.getColumnIndex(XMPPContactsTable.IS_GROUP));
                    XMPPContact contact = new XMPPContact(jid, nickName);
                    contact.cmmsData.nativePhotoId = photoId;
                    contact.cmmsData.nativeEntryId = nativeId;
                    contact.isGroup = isgroup == 1;
                    contacts.add(contact);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return contacts;
    }

    public boolean setContact(XMPPContact contact) {

        contact.jidE164 = BaseSyncContacts.jidToE164(contact.getJID());
        if(!contact.isGroup)
        {
            contact.jid = BaseSyncContacts.getFixedJid(contact.getJID());
            contact.name = BaseSyncContacts.getFixedXmppName(contact);
        }else if(contact.jidE164.contains("@"))
            contact.jidE164 = contact.jidE164.split("@")[0];

        if(SocialManager.getInstance().isSocialXmppContact(contact)){
            XMPPContact originalContact = getContact(contact.jid);
            if(originalContact != null && !originalContact.unknownContact){
                return false;
            }
        }

        insert(contact, getJidString(contact.getJID()));
        final XMPPMessage lastMessage = XMPPMessagesTable.getInstance().getLastMessage(contact.jid);
        if(lastMessage.body != null){
            int status;
            if(lastMessage.isOutgoing) {
                status = lastMessage.isRecived;
            }else{
                status = 3;
            }
            addMesssage(contact.jid, false, lastMessage.body, status, contact.isGroup,lastMessage.createTime);
        }
        return true;
    }

    public void setContacts(List<XMPPContact> contacts) {

        insert(contacts);
    }

    public void removeContact(String jid) {
        deleteDBObject(getJidString(jid));
            if(!TextUtils.equals(jid, XMPPAdapter.getInstance().getLocalJid()))
                SocialManager.getInstance().setContactInXMPP(jid);
    }

    public String getJidByE164(String jidE164) {
        StringBuilder where = getLocalJidString();
        getWhereString(where, true, JID_E164, true, jidE164);
        String jid = null;
        Cursor cursor = queryCursor(where, null, new String[]{JID});
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                jid = cursor.getString(cursor.getColumnIndex(JID));
            }
            cursor.close();
        }
        return jid;
    }

    public String getNameByE164(String jidE164) {
        StringBuilder where = getLocalJidString();
        getWhereString(where, true, JID_E164, true, jidE164);
        String name = null;
        Cursor cursor = queryCursor(where, null, new String[]{NAME});
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(NAME));
            }
            cursor.close();
        }
        return name;
    }

    public void setContactName(String jid, String name) {
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(NAME, name);
        insert(cv, where);
    }

    public void setContactTyping(XMPPContact contact) {
        StringBuilder where = getJidString(contact.getJID());
        ContentValues cv = new ContentValues();
        cv.put(IS_TYPING, contact.isTyping);
        insert(cv, where);
    }

    public boolean isContactTyping(String jid) {
        StringBuilder where = getJidString(jid);
        getWhereString(where, true, IS_TYPING, true, "1");
        return ifExistQuery(where);
    }

    public void setAvatar(String jid, byte[] blob) {
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(AVATAR, blob);
        insert(cv, where);
    }

    public void setVcardTrue(String jid) {
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(GOT_VCARD, true);
        insert(cv, where);
    }

    public void setShowType(String jid, XMPPUtils.XMPPShowType showType) {
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(SHOW_TYPE, showType.toString());
        insert(cv, where);
    }

    public boolean isGotVcard(String jid) {
        StringBuilder where = getJidString(jid);
        getWhereString(where, true, GOT_VCARD, true, "1");
        return ifExistQuery(where);
    }

    public void removeAvatar(String jid) {
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        byte[] blob = null;
        cv.put(AVATAR, blob);
        insert(cv, where);
    }

    public Bitmap getAvatarBitmap(String jid){
        byte[] blob = getAvatar(jid);
        if(blob == null || blob.length == 0){
            return null;
        }
        return blobToBitmap(blob);
    }

    public byte[] getAvatar(String jid) {
        StringBuilder where = getJidString(jid);
        byte[] blob = null;
        Cursor cursor = queryCursor(where, null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                blob = cursor.getBlob(cursor.getColumnIndex(AVATAR));
            }
            cursor.close();
        }
        return blob;
    }

    public Cursor getPictures(ArrayList<String> ids, String localJid){
        if(ids.isEmpty()){
            return null;
        }
        final StringBuilder where = getLocalJidString();
        return queryPictures(AVATAR, ids, where);
    }

    public void addMesssage(String jid, boolean unread, String msg,int status, boolean isGroup) {
        addMesssage(jid, unread, msg, status, isGroup, System.currentTimeMillis());
    }

    public void addMesssage(String jid, boolean unread, String msg,int status, boolean isGroup, long time) {
        if(getContact(jid) == null) {
            if (isGroup) {
                return;
            }
            XMPPContact contact = new XMPPContact(jid, jid);
            contact.unknownContact = true;
            setContact(contact);
        }
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        int messages = 0;
        if(unread){
            messages = getUnreadMessages(jid) + 1;
        }
        cv.put(UNREAD_MESSAGES, messages);
        cv.put(LAST_MESSAGE_TIME, time);
        cv.put(LAST_MESSAGE_TEXT, msg);
        cv.put(LAST_MESSAGE_STATUS, status);
        cv.put(IS_TYPING, false);
        insert(cv, where);
    }

    public void setLastMesssageText(String jid, String msg, int status){
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        if(msg == null) {
            cv.put(LAST_MESSAGE_TIME, 0);
        }else{
            cv.put(LAST_MESSAGE_TEXT, msg);
            cv.put(LAST_MESSAGE_STATUS, status);
        }
        insert(cv, where);
    }

    public void setLastMesssageStatus(String jid, int status){
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(LAST_MESSAGE_STATUS, status);
        insert(cv, where);
    }

    public int getUnreadMessages(String jid){
        StringBuilder where = getJidString(jid);
        Cursor cursor = queryCursor(where, null);
        int unreadMessages = 0;
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                unreadMessages = cursor.getInt(cursor.getColumnIndex(UNREAD_MESSAGES));
            }
            cursor.close();
        }
        return unreadMessages;
    }

    public void resetUnreadMessages(String jid){
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(UNREAD_MESSAGES, 0);
        insert(cv, where);
    }

    public void setFavorite(String jid, boolean favorite) {
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(FAVORITE, favorite);
        insert(cv, where);
    }

    public void setMute(String jid, long muteUntil) {
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(MUTE, muteUntil);
        insert(cv, where);
    }

    public int getUnreadMessagesCount(){
        StringBuilder where = getLocalJidString();
        String[] selections = new String[]{"sum(" + UNREAD_MESSAGES + ")"};
        Cursor cursor = queryCursor(where, null, selections);
        int unreadMessagesCount = 0;
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                unreadMessagesCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return unreadMessagesCount;
    }

    public int getGroupCount(){
        StringBuilder where = getLocalJidString();
        String[] selections = new String[]{"sum(" + IS_GROUP + ")"};
        Cursor cursor = queryCursor(where, null, selections);
        int groupCount = 0;
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                groupCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return groupCount;
    }

    public void removeAllOld(){
        List<XMPPContact> oldContacts = getOldContacts();
        StringBuilder where = getLocalJidString();
        getWhereString(where, true, "old", true, "1");
        getWhereString(where, true, IS_GROUP, false, "1");
        getWhereString(where, true, JID, false, localJid);
        getWhereString(where, true, UNKNOWN_CONTACT, false, "1");
        deleteDBObject(where);
        for(XMPPContact contact: oldContacts){
            SocialManager.getInstance().setContactInXMPP(contact.jid);
        }
    }

    public List<XMPPContact> getOldContacts(){
        StringBuilder where = getLocalJidString();
        getWhereString(where, true, "old", true, "1");
        getWhereString(where, true, IS_GROUP, false, "1");
        getWhereString(where, true, JID, false, localJid);
        getWhereString(where, true, UNKNOWN_CONTACT, false, "1");
        List<XMPPContact> contacts = new ArrayList<XMPPContact>();
        query(new XMPPContact(XMPPAdapter.getInstance()), contacts, where);
        return contacts;
    }

    public void resetOld(String jid){
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put("old", false);
        insert(cv, where);
    }

    public void setContactASUnknown(String jid, boolean unknown){
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(UNKNOWN_CONTACT, unknown);
        cv.put(NAME, jid);
        insert(cv, where);
    }

    public String getJidByNativeId(long id) {
        StringBuilder where = getLocalJidString();
        getWhereString(where, true, NATIVE_ID, true, String.valueOf(id));
        String jid = null;
        Cursor cursor = queryCursor(where, null, new String[]{JID});
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                jid = cursor.getString(cursor.getColumnIndex(JID));
            }
            cursor.close();
        }
        return jid;
    }

    public long getPhotoId(String jid){
        StringBuilder where = getJidString(jid);
        Cursor cursor = queryCursor(where, null, new String[]{"_id"});
        long photoId = -1;
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                photoId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return photoId;
    }

    public String getJidBySipUserName(String sipUserName){
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, SIP_USER_NAME, true, sipUserName);
        String jid = null;
        Cursor cursor = queryCursor(where, null, new String[]{JID});
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                jid = cursor.getString(cursor.getColumnIndex(JID));
            }
            cursor.close();

        }
        return jid;
    }

    public String getName(String jid) {
        StringBuilder where = getJidString(jid);
        String name = null;
        Cursor cursor = queryCursor(where, null, new String[]{NAME});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(NAME));
            }
            cursor.close();

        }
        return name;
    }

    public long getNativePhotoId(String jid) {
        StringBuilder where = getJidString(jid);
        long nativePhotoId = -1;
        Cursor cursor = queryCursor(where, null, new String[]{NATIVE_PHOTO_ID});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                nativePhotoId = cursor.getLong(cursor.getColumnIndex(NATIVE_PHOTO_ID));
            }
            cursor.close();

        }
        return nativePhotoId;
    }

    public void setName(String jid, String nickName) {
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(NAME, nickName);
        insert(cv, where);
    }

    public ArrayList<String> getPhotoIdsByPhoneNumbers(List<String> phoneNumbers, HashMap<String, List<String>> ids) {
        ArrayList<String> idsArray = new ArrayList<String>();
        if (!phoneNumbers.isEmpty()) {
            StringBuilder where = new StringBuilder();
            where.append(" ( ");

            final ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
            for (int i = 0; i < phoneNumbers.size(); i++) {
                String currectPhoneNumber = BaseSyncContacts.getJidForPhoneNumber(phoneNumbers.get(i));
                where.append(JID).append(" = '").append(currectPhoneNumber).append("'");

                if (i < phoneNumbers.size() - 1) {
                    where.append(" OR ");
                } else {
                    where.append(" ) ");
                }
            }
            Cursor cursor = cr.query(contentUri,
                    new String[]{NATIVE_PHOTO_ID, JID}, where.toString(), null, "_id");
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex(NATIVE_PHOTO_ID));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(JID));

                        List<String> list = ids.get(id);
                        if (list == null) {
                            list = new ArrayList<String>();
                            ids.put(id, list);
                        }
                        list.add(phoneNumber.split("@")[0]);
                        idsArray.add(id);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return idsArray;
    }

    public long getLastSeen(String jid){
        StringBuilder where = getJidString(jid);
        long lastSeen = 0;
        Cursor cursor = queryCursor(where, null, new String[]{LAST_SEEN});
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                lastSeen = cursor.getLong(cursor.getColumnIndex(LAST_SEEN));
            }
            cursor.close();

        }
        return lastSeen;
    }

    public void setLastSeen(String jid, long lastSeen){
        StringBuilder where = getJidString(jid);
        ContentValues cv = new ContentValues();
        cv.put(LAST_SEEN, lastSeen);
        insert(cv, where);
    }
    public boolean removeSocialContact(String jid){
        StringBuilder where = getJidString(jid);
        where.append(" AND " + NATIVE_ID + " < -100 ");
        return deleteDBObject(where);
    }

    public void clearAllInit() {
        StringBuilder where = getLocalJidString();
        getWhereString(where, true, IS_GROUP, false, "1");
        getWhereString(where, true, JID, false, localJid);
        getWhereString(where, true, UNKNOWN_CONTACT, false, "1");
        deleteDBObject(where);
    }

    public boolean removeMucs(){
        final StringBuilder where = new StringBuilder();
        getWhereString(where, false, IS_GROUP, true, "1");
        return deleteDBObject(where);
    }

    public void removeMessages(){
        final ContentValues cv = new ContentValues();
        cv.put(UNREAD_MESSAGES, 0);
        cv.put(LAST_MESSAGE_TIME, 0);
        cv.put(LAST_MESSAGE_TEXT, "");
        cv.put(LAST_MESSAGE_STATUS, 0);
        insert(cv,  new StringBuilder());
    }

    public void updateNewMuc(String oldMuc, String newMuc){
        StringBuilder where = getLocalJidString();
        getWhereString(where, true, JID, true, oldMuc);
        ContentValues cv = new ContentValues();
        cv.put(JID, newMuc);
        insert(cv, where);
    }

    @Override
    public String setTableName() {
        return "XMPPContactsTable";
    }

    @Override
    public String setContentType() {
        return "XMPPContactsTable";
    }

    @Override
    public Uri setContentUri() {
        return getUri("XMPPContactsTable");
    }

    @Override
    public String setTag() {
        return "XMPPContactsTable";
    }
}
