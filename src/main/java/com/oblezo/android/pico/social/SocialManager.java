/*
 * Links the user's social-network account to the app through the CMMS server and mirrors that
 * network's application users into local tables. Connecting calls the server on a background task.
 * On success it stores the access token in preferences and starts a paged contact fetch; a failed
 * connect or a successful disconnect clears the social table and the token. Each fetched contact
 * is saved with a freshly scaled photo when its image URL changes, and is written as an XMPP
 * contact whose nativeEntryId marks it as social. That contact is linked to a native contact whose
 * phone number equals its SIP username. One shared instance holds the token, the GUI listener and
 * the change listeners that the tasks use.
 */
package com.oblezo.android.pico.social;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.SocialApplicationContact;
import com.ixlator.android.cmmsclient.data.SocialContactsResponse;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Obtained only through getInstance; its inner AsyncTasks read socialType, accessToken and
 * socialGuiListener from this shared instance.
 */
public class SocialManager {

    private static final String TAG = "SocialManager";

    private static SocialManager instance;

    private SocialGuiListener socialGuiListener;
    /**
     * Sent on every server call (connect, disconnect, contact paging); nothing in this class
     * changes it.
     */
    private String socialType = "FACEBOOK";
    /**
     * Set by either runConnectSocialNetwork overload, and written to preferences only after the
     * server accepts it.
     */
    private String accessToken;

    // Marker values stored in nativeEntryId of XMPP contacts that come from the social network
    private static final int SOCIAL_XMPP = -12345;
    /**
     * With SOCIAL_NATIVE, nativePhotoId holds the matched native contact's photo id; with
     * SOCIAL_XMPP it holds the social table record id, which is what getPhotoIdType reports.
     */
    private static final int SOCIAL_NATIVE = -54321;

    private static final int ERROR_RELOGIN = 21; 

    /**
     * Width and height handed to the resize step before the photo is encoded as PNG.
     */
    private static final int PHOTO_SIZE = 50;
    
    /**
     * Plain list with no locking: duplicates are kept, so registering twice gives two
     * notifications, and remove drops one occurrence.
     */
    private final List<SocialChangedListener> socialChangedListeners = new ArrayList<SocialChangedListener>();
    
    public static interface SocialChangedListener {
        public void socialChanged();
    }
    
    public void registerSocialChangedListener(SocialChangedListener l) {
        socialChangedListeners.add(l);
    }
    
    public void unregisterSocialChangedListener(SocialChangedListener l) {
        socialChangedListeners.remove(l);
    }
    
    /**
     * Reached only from GetSocialContactsTask.onPostExecute on the main thread; a listener must
     * not register or unregister inside its callback, since the ArrayList iterator would throw
     * ConcurrentModificationException.
     */
    private void socialChanged() {
        for (SocialChangedListener l : socialChangedListeners) {
            l.socialChanged();
        }
    }
    
    public String getSocialType() {
        return socialType;
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized SocialManager getInstance() {
        if (instance == null) {
            instance = new SocialManager();
        }
        return instance;
    }

    public void setLoginGuiListener(SocialGuiListener socialGuiListener) {
        this.socialGuiListener = socialGuiListener;
    }

    /**
     * Reuses the token saved by an earlier successful connect; with no saved token nothing runs
     * and no listener is called.
     */
    public void runConnectSocialNetwork() {
        Log.d(TAG, "runSonnectSocialNetwork");
        accessToken = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN);
        if (accessToken != null) {
            new ConnectSocialNetworkTask().execute();
        }

    }

    /**
     * Tries a new token; it is persisted only if the server accepts it, otherwise the stored token
     * and social table are wiped.
     */
    public void runConnectSocialNetwork(String accessToken) {
        Log.d(TAG, "runSonnectSocialNetwork");
        this.accessToken = accessToken;
        new ConnectSocialNetworkTask().execute();

    }

    /**
     * Runs only while a token is stored, i.e. after a successful connect.
     */
    public void runGetSocialContactsTask() {
        Log.d(TAG, "runGetSocialContactsTask");
        if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null) {
            new GetSocialContactsTask().execute();
        }
    }

    /**
     * With no stored token it reports success with code 0 straight away, without contacting the
     * server.
     */
    public void runDisconnectSocialNetwork() {
        Log.d(TAG, "runDisconnectSocialNetwork");
        if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null) {
            new DisconnectSocialNetwork().execute();
        } else {
            if (socialGuiListener != null) {
                socialGuiListener.onDisconnectToSocial(true, 0);
            }
        }
    }

    /**
     * Flattens the server's nested contact into one row; the argument order must match the
     * SocialContactDB constructor.
     */
    private SocialContactDB getContactDB(SocialApplicationContact socialContact) {
        return new SocialContactDB(socialContact.getSocialContact().getSocialId(), 
                socialContact.getSocialContact().getSocialType(),
                socialContact.getSocialContact().getFirstName(),
                socialContact.getSocialContact().getLastName(),
                socialContact.getSocialContact().getMiddleName(),
                socialContact.getSocialContact().getEmailAddress(),
                socialContact.getSocialContact().getImageUrl(),
                socialContact.getUserId(),
                socialContact.getPrimaryPhoneNumber(),
                socialContact.isBlockCall(), 
                socialContact.isBlockChat(),
                socialContact.getVisibilityStatus(),
                socialContact.getUsername(),
                socialContact.getUserGraphNodeId(),
                socialContact.getSipUsername(),
                socialContact.getXmppUsername());
    }

    /**
     * Does network I/O, so it runs inside doInBackground; it returns null for a null URL or a
     * failed download, and otherwise returns the scaled image re-encoded as PNG (the quality value
     * is ignored for this lossless format).
     */
    private byte[] getPhoto(String url) {
        if (url == null) {
            return null;
        }
        byte[] internetImage = PicoUtils.byteArrayFromURL(url);
        if (internetImage == null) {
            return null;
        }
        BitmapDrawable icon = GUIUtils.resizeBitmapFromByte(internetImage, PHOTO_SIZE, PHOTO_SIZE);
        Bitmap bitmap = icon.getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public boolean isSocialXmppContact(XMPPContact contact) {
        return contact.cmmsData.nativeEntryId == SOCIAL_XMPP || contact.cmmsData.nativeEntryId == SOCIAL_NATIVE;
    }

    /**
     * Any contact without SOCIAL_XMPP yields "NATIVE", including non-social ones, so callers
     * should test isSocialXmppContact first.
     */
    public String getPhotoIdType(XMPPContact contact) {  
        return (contact.cmmsData.nativeEntryId == SOCIAL_XMPP) ? "SOCIAL" : "NATIVE";
    }

    /**
     * A jid with no stored social contact gives null, so nothing is written; the boolean result is
     * discarded here.
     */
    public void setContactInXMPP(String id) {
        SocialContactDB socialContactDb = SocialContactsTable.getInstance().getContactByJid(id);
        setContactInXMPP(socialContactDb);
    }

    /**
     * The SIP username is matched as a native phone number. On a match the entry takes the native
     * display name and photo id, and the native contact gets the jid. Returns false for null
     * input, otherwise setContact's result.
     */
    public boolean setContactInXMPP(SocialContactDB socialContactDb) {

        boolean result = false;
        if (socialContactDb != null) {
            SyncContact syncContact = SyncContactsTable.getInstance().getContactByPhoneNumber(socialContactDb.sipUsername);            
            XMPPContact contact;
            if (syncContact != null) {

                contact = new XMPPContact(socialContactDb.xmppUsername, syncContact.getDisplayName());
                contact.cmmsData.nativeEntryId = SOCIAL_NATIVE;
                contact.cmmsData.nativePhotoId = syncContact.photoId;

                SyncContactsTable.getInstance().setJid(syncContact.id, socialContactDb.xmppUsername);

            } else {
                contact = new XMPPContact(socialContactDb.xmppUsername, socialContactDb.getName());
                contact.cmmsData.nativeEntryId = SOCIAL_XMPP;
                contact.cmmsData.nativePhotoId = socialContactDb.recordId;
                
            }
            contact.unknownContact = true;
            result = XMPPContactsTable.getInstance().setContact(contact);
        }
        return result;
    }

    /**
     * Relinks each social contact sharing a phone number with this native contact; numbers with no
     * social match give null, which setContactInXMPP ignores.
     */
    public void updateAddNativeContact(SyncContact contact) {
        List<SyncPhonesTable.SyncPhone> phones = contact.getPhones();
        SocialContactDB sc;
        for (SyncPhonesTable.SyncPhone phone : phones) {
            sc = SocialContactsTable.getInstance().getContactByPhoneNumber(phone.getNumber());
            setContactInXMPP(sc);
        }
    }

    /**
     * Phones are read from SyncPhonesTable by contact id, so this must run before that contact's
     * phones are deleted there, or the list is empty and nothing changes.
     */
    public void updateRemoveNativeContact(long contactId) {
        List<NativePhoneNumber> phones = SyncPhonesTable.getInstance().getPhonesList(contactId);
        SocialContactDB sc;
        for (NativePhoneNumber phone : phones) {
            sc = SocialContactsTable.getInstance().getContactByPhoneNumber(phone.getNumber());
            // The call-log name is rewritten only when the XMPP write succeeded. A phone number
            // with no social match gives a null sc and is skipped, so getName is never called on
            // null. The entry is written as a social one, since the native contact is going away.
            if (sc != null) {
                XMPPContact contact = new XMPPContact(sc.xmppUsername, sc.getName());
                contact.cmmsData.nativeEntryId = SOCIAL_XMPP;
                contact.cmmsData.nativePhotoId = sc.recordId;
                contact.unknownContact = true;
                if (XMPPContactsTable.getInstance().setContact(contact)) {
                    CallsTable.getInstance().editContactName(sc.getName(), sc.sipUsername);
                }
            }
        }


    }

    /**
     * Rewrites the XMPP entry of every stored social contact, re-checking each against the current
     * native contacts.
     */
    public void refreshNativeContacts() {
        List<SocialContactDB> contacts = SocialContactsTable.getInstance().getContacts();
        for (SocialContactDB contact : contacts) {
            setContactInXMPP(contact);
        }
    }

    /**
     * The native contact's jid is cleared to an empty string only when the XMPP removal reports
     * success.
     */
    private void removeContact(SocialContactDB socialContactDb) {
        if (XMPPContactsTable.getInstance().removeSocialContact(socialContactDb.xmppUsername)) {
            SyncContact syncContact = SyncContactsTable.getInstance().getContactByPhoneNumber(socialContactDb.sipUsername);
            if (syncContact != null) {
                SyncContactsTable.getInstance().setJid(syncContact.id, "");
                
            }
        }
    }

    /**
     * Re-saves each stored sipUsername through setPhoneNumberE164, keyed by socialId.
     */
    public void fixNumbersE164() {

        List<SocialContactDB> contacts = SocialContactsTable.getInstance().getContacts();
        for (SocialContactDB contact : contacts) {
            SocialContactsTable.getInstance().setPhoneNumberE164(contact.socialId, contact.sipUsername);
        }
    }

    /**
     * res and errorCode are written in doInBackground and read in onPostExecute, which AsyncTask
     * runs afterwards on the main thread; errorCode stays -1 on success.
     */
    private class ConnectSocialNetworkTask extends AsyncTask<Void, Void, Void> {
        private boolean res = false;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (errorCode == ERROR_RELOGIN) {
            }
            Log.d(TAG, "ConnectSocialNetworkTask: " + res);
            if (res) {
                // Must come before runGetSocialContactsTask, which only starts when a token is
                // found in preferences.
                Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, accessToken);
                runGetSocialContactsTask();

            } else {
                // A rejected token also wipes a previously connected account's local social
                // contacts and stored token.
                SocialContactsTable.getInstance().clear();
                Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, null);
            }
            if (socialGuiListener != null) {
                socialGuiListener.onConnectToSocial(res, errorCode);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // Only JsonManagerException is caught; res stays false then and its code is passed
                // on.
                CmmsApi.connectSocialNetwork(socialType, accessToken);
                res = true;
            } catch (JsonManagerException e) {
                errorCode = e.getErrorCode();
                Log.e(TAG, "ConnectSocialNetworkTask error code: " + errorCode, e);
            }
            return null;
        }
    }

    private class DisconnectSocialNetwork extends AsyncTask<Void, Void, Void> {
        private boolean res = false;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Log.d(TAG, "DisconnectSocialNetwork: " + res);
            // On failure the token and social table are kept, so the account still counts as
            // connected locally.
            if (res) {
                SocialContactsTable.getInstance().clear();
                Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, null);
            }
            if (socialGuiListener != null) {
                socialGuiListener.onDisconnectToSocial(res, errorCode);
            }

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                CmmsApi.disconnectSocialNetwork(socialType);
                res = true;
            } catch (JsonManagerException e) {
                errorCode = e.getErrorCode();
                Log.e(TAG, "DisconnectSocialNetwork errorCode: " + errorCode, e);
            }
            return null;
        }
    }

    /**
     * Fetches all application users page by page, upserts each one, and afterwards removes rows
     * left marked old.
     */
    private class GetSocialContactsTask extends AsyncTask<Void, Void, Void> {
        private SocialContactsResponse res;
        private int errorCode = -1;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Log.d(TAG, "getSocialContactsTask: " + res);
            
            // Called whether the fetch succeeded or not.
            socialChanged();
            
            if (socialGuiListener != null) {
            }

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                String queryType = "APPLICATION";
                // Paging stops at the first page shorter than this; for 230 users pages 0, 1 and 2
                // return 100, 100 and 30, and for exactly 200, page 2 returns 0 and ends the loop.
                int contactsPerPage = 100;
                int pageNumber = 0;
                boolean stop = false;
                // Every stored row is marked old first; rows still reported by getOldContacts
                // after the loop are swept out below.
                SocialContactsTable.getInstance().markAllAsOld();
                while (!stop) {

                    res = CmmsApi.getSocialContactsPaging(socialType, queryType, pageNumber, contactsPerPage);

                    if (res != null) {
                        List<SocialApplicationContact> contacts = res.getApplicationUsers();

                        String id, newUrl, oldUrl;
                        SocialContactDB socialContactDb;
                        SyncContact syncContact;
                        for (SocialApplicationContact socialContact : contacts) {

                            id = socialContact.getSocialContact().getSocialId();
                            newUrl = socialContact.getSocialContact().getImageUrl();
                            // Read before setContact saves the row carrying the new URL, so the
                            // comparison sees the previous value.
                            oldUrl = SocialContactsTable.getInstance().getPhotoUrl(id);
                            socialContactDb = getContactDB(socialContact);
                            long photoId = SocialContactsTable.getInstance().setContact(socialContactDb);
                            // A new contact (no stored URL) or a changed URL triggers a download;
                            // a null new URL stores a null photo.
                            if (oldUrl == null || !oldUrl.equals(newUrl)) { // update is needed
                                SocialContactsTable.getInstance().setPhoto(id, getPhoto(newUrl));
                            }

                            // Same matching as setContactInXMPP, repeated inline so the photo id
                            // returned by setContact can be used.
                            syncContact = SyncContactsTable.getInstance().getContactByPhoneNumber(socialContactDb.sipUsername);
                            XMPPContact xmppContact;
                            if (syncContact != null) {

                                xmppContact = new XMPPContact(socialContactDb.xmppUsername, syncContact.getDisplayName());
                                xmppContact.cmmsData.nativeEntryId = SOCIAL_NATIVE;
                                xmppContact.cmmsData.nativePhotoId = syncContact.photoId;

                                SyncContactsTable.getInstance().setJid(syncContact.id, socialContactDb.xmppUsername);

                            } else {
                                xmppContact = new XMPPContact(socialContactDb.xmppUsername, socialContactDb.getName());
                                xmppContact.cmmsData.nativeEntryId = SOCIAL_XMPP;
                                // When setContact returns -1, the record id is read back from the
                                // stored row by socialId.
                                if (photoId == -1) {
                                    socialContactDb = SocialContactsTable.getInstance().getContactBysocialId(id);
                                    photoId = socialContactDb.recordId;
                                }                                    
                                xmppContact.cmmsData.nativePhotoId = photoId;                                    
                            }
                            
                            xmppContact.unknownContact = true;
                            XMPPContactsTable.getInstance().setContact(xmppContact);

                        }

                        pageNumber++;
                        if (contacts.size() < contactsPerPage) {
                            stop = true;
                        }
                    }
                }

            } catch (JsonManagerException e) {
                // Returning here skips the sweep, so no stale rows are removed; pages already
                // processed stay saved.
                errorCode = e.getErrorCode();
                Log.e(TAG, "GetSocialContactsTask", e);
                return null;
            }
            // Each stale row loses its XMPP entry and any native jid link before the rows
            // themselves are deleted.
            List<SocialContactDB> oldContacts = SocialContactsTable.getInstance().getOldContacts();
            for (SocialContactDB oldContact : oldContacts) {
                removeContact(oldContact);
            }
            SocialContactsTable.getInstance().removeAllOld();
            return null;

        }
    }

}
