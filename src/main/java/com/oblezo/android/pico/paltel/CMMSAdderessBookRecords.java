package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that reports local contact changes (added, modified, deleted) to the CMMS address
 * book. Uploads happen only when PALTEL_ALLOW_ADDRESSBOOK is set and not in phone style.
 */
public class CMMSAdderessBookRecords extends BaseSyncContacts {
    private final static String TAG = "CMMSAdderessBookRecords";
    private static CMMSAdderessBookRecords instance = null;
    public static boolean firstTime;
    private static final int DEF = 200;

    /**
     * Lazy creation with no synchronization. In phone style the clear-address-book preference is
     * forced to false before the instance is made.
     */
    public static CMMSAdderessBookRecords getInstance() {
        if (instance == null) {
            if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
                firstTime = false;
            }
            else
                firstTime = Prefs2.getBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK);
            instance = new CMMSAdderessBookRecords();
        }
        return instance;
    }

    private CMMSAdderessBookRecords() {
    }

    /**
     * Does nothing beyond logging when contacts permission is missing, or when address-book upload
     * is not allowed.
     */
    public void syncAddressBookRecords() throws JsonManagerException {
        Log.d(TAG, "syncAddressBookRecords");
        boolean isPermissionOk = PermissionManager.getInstance().checkPermission(PermissionManagerType.CONTACTS);
        if (!isPermissionOk) {
            Log.e(TAG, "contacts permission is revoked client cannot read contacts");
        } else if (Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {

            final List<CmmsApiRawAddressBookEntry> addedEntries = new ArrayList<>();
            final List<CmmsApiRawAddressBookEntry> modifiedEntries = new ArrayList<>();
            final List<CmmsApiRawAddressBookEntry> deletedEntries = new ArrayList<>();

            // In phone style mode the sync callback does nothing
            SyncCallBack callback;
            if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                callback = new SyncCallBack() {
                    @Override
                    public void onAdded(SyncContact contact) {
                    }

                    @Override
                    public void onModified(SyncContact contact) {
                    }

                    @Override
                    public void onDeleted(SyncContact contact) {
                    }

                    @Override
                    public void onSyncDone() {
                    }

                    @Override
                    public void onSyncStart() {
                    }

                    @Override
                    public void onFirstAdded(SyncContact contact) {
                    }

                    @Override
                    public void onFirstModified(SyncContact newContact) {
                    }

                    @Override
                    public void onFirstDeleted(SyncContact delContact) {
                    }
                };
            } else {
                callback = new SyncCallBack() {
                    @Override
                    public void onSyncStart() {
                        // Pending changes left in the sync table from earlier runs are resent
                        // before the new diff is collected.
                        CheckSyncedContacts();
                    }

                    @Override
                    public void onAdded(SyncContact contact) {
                        addContactToList(addedEntries, contact);
                    }

                    @Override
                    public void onModified(SyncContact contact) {
                        addContactToList(modifiedEntries, contact);
                    }

                    @Override
                    public void onDeleted(SyncContact contact) {
                        addContactToList(deletedEntries, contact);
                    }

                    @Override
                    public void onSyncDone() {
                        // With no changes in this run, it falls back to resending pending changes
                        // from the table instead.
                        if (isValid(addedEntries, modifiedEntries, deletedEntries)) {
                            sendToServer(addedEntries, modifiedEntries, deletedEntries);
                        } else { // resend synced contacts
                            CheckSyncedContacts();
                        }
                    }

                    // The onFirst callbacks send each contact to the server at once, one request
                    // per contact.
                    @Override
                    public void onFirstAdded(SyncContact newContact) {
                        addContact(newContact);
                    }

                    @Override
                    public void onFirstModified(SyncContact newContact) {
                        editContact(newContact);
                    }

                    @Override
                    public void onFirstDeleted(SyncContact delContact) {
                        deleteContact(delContact);
                    }
                };
            }
            syncContacts(callback);
         }
    }

    public void addContact(SyncContact newContact) {
        if (Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {
            final List<CmmsApiRawAddressBookEntry> addedEntries = new ArrayList<>();
            addContactToList(addedEntries, newContact);
            sendToServer(addedEntries,new ArrayList<CmmsApiRawAddressBookEntry>(), new ArrayList<CmmsApiRawAddressBookEntry>());
        }
    }

    public void editContact(SyncContact newContact) {
        if (Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {
            final List<CmmsApiRawAddressBookEntry> modifiedEntries = new ArrayList<>();

            addContactToList(modifiedEntries, newContact);

            sendToServer(new ArrayList<CmmsApiRawAddressBookEntry>(), modifiedEntries, new ArrayList<CmmsApiRawAddressBookEntry>());
        }
    }


    public void deleteContact(SyncContact delContact) {
        if (Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {
            final List<CmmsApiRawAddressBookEntry> deletedEntries = new ArrayList<>();

            addContactToList(deletedEntries, delContact);

            // Update server
            sendToServer(new ArrayList<CmmsApiRawAddressBookEntry>(), new ArrayList<CmmsApiRawAddressBookEntry>(), deletedEntries);
        }
    }


    /**
     * Builds a server entry from a contact. The contact id becomes the native id string, and null
     * phone or email lists become empty lists. The two empty-string fields are always sent empty.
     */
    private void addContactToList(List<CmmsApiRawAddressBookEntry> list, SyncContact contact) {
        List<String> phoneList = new ArrayList<>();
        List<SyncPhonesTable.SyncPhone> phones = contact.getPhones();
        if (phones != null) {
            for (SyncPhonesTable.SyncPhone phone : phones) {
                phoneList.add(phone.getNumber());
            }
        }
        List<String> emailsList = new ArrayList<>();
        List<SyncEmailsTable.SyncEmail> emails = contact.getEmails();
        if (emails != null) {
            for (SyncEmailsTable.SyncEmail email : emails) {
                emailsList.add(email.email);
            }
        }
        CmmsApiRawAddressBookEntry addedEntry = new CmmsApiRawAddressBookEntry(
                String.valueOf(contact.id), contact.displayName, "", "", emailsList, phoneList);
        list.add(addedEntry);
    }

    /**
     * Resends every contact whose sync status is still added, modified or deleted. It returns null
     * when disabled, in phone style, during the first sync, or when the upload fails. It returns
     * an empty response when nothing is pending.
     */
    public CmmsApiAddressBookSyncResponse CheckSyncedContacts() {
        CmmsApiAddressBookSyncResponse response = null;
        if (Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK) && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {

            if (!inFirstSync) {
                // Prepare all values
                Log.d(TAG, "check synced contacts");
                List<CmmsApiRawAddressBookEntry> addedEntries = new ArrayList<>();
                List<CmmsApiRawAddressBookEntry> modifiedEntries = new ArrayList<>();
                List<CmmsApiRawAddressBookEntry> deletedEntries = new ArrayList<>();
                int num = 0;

                List<SyncContact> mCachedContacts = SyncContactsTable.getInstance().getContactsBySyncStatus(BaseSyncContacts.SyncStatus.added);
                for (SyncContact contact : mCachedContacts) {
                    addContactToList(addedEntries, contact);
                    num++;
                }

                mCachedContacts = SyncContactsTable.getInstance().getContactsBySyncStatus(BaseSyncContacts.SyncStatus.modified);
                for (SyncContact contact : mCachedContacts) {
                    addContactToList(modifiedEntries, contact);
                    num++;
                }

                mCachedContacts = SyncContactsTable.getInstance().getContactsBySyncStatus(
                        BaseSyncContacts.SyncStatus.deleted);
                for (SyncContact contact : mCachedContacts) {
                    addContactToList(deletedEntries, contact);
                    num++;
                }
                Log.d(TAG, "number of synced contacts: " + num);
                if (isValid(addedEntries, modifiedEntries, deletedEntries)) {
                    response = sendToServer(addedEntries, modifiedEntries, deletedEntries);
                } else {
                    response = new CmmsApiAddressBookSyncResponse(new ArrayList<>());
                }
            }
        } else {
            Log.d(TAG, "no need to check synced contacts");
        }
        return response;
    }


    private CmmsApiAddressBookSyncResponse sendToServer(List <CmmsApiRawAddressBookEntry> addedEntries,
                                              List <CmmsApiRawAddressBookEntry> modifiedEntries,
                                              List <CmmsApiRawAddressBookEntry> deletedEntries) {
        CmmsApiAddressBookSyncResponse response = null;
        if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
            firstTime = false;
        } else {
            // In phone style the server is never contacted and the method returns null.
            firstTime = Prefs2.getBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK);
            try {
                if(firstTime)
                    Log.d(TAG, "First time adresses book");
                // Taken before the loop drains deletedEntries. It stays true when there were
                // deletions, even if the server returns no response for them.
                boolean isNotEmpty = !deletedEntries.isEmpty();
                List<Long> deletedIds = new ArrayList<>();
                // The ids are collected now because the loop below empties deletedEntries. A
                // native id that is not numeric throws NumberFormatException, which the catch
                // below does not handle.
                for (CmmsApiRawAddressBookEntry del : deletedEntries) {
                    deletedIds.add(Long.parseLong(del.getNativeEntryId()));
                }
                // Send the entries in chunks of at most DEF per list
                while (isValid(addedEntries, modifiedEntries, deletedEntries)) {
                    Log.d(TAG, "addedEntries: " + addedEntries.size()
                            + ", modifiedEntries: " + modifiedEntries.size()
                            + ", deletedEntries: " + deletedEntries.size());

                    // Reads the preference directly rather than firstTime, so after the reset
                    // below every later chunk sends false.
                    response = CmmsApi.checkAddressBookRecords(
                            Prefs2.getBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK),
                            makeSubList(addedEntries), makeSubList(modifiedEntries),
                            makeSubList(deletedEntries));
                    if (response != null) {
                        // The clear flag goes to the server until a chunk gets a response. Later
                        // chunks of the same sync, and later syncs, send false.
                        Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, false);
                        Log.d(TAG, "response - number of Entries: "
                                + response.getEntries().size());
                        isNotEmpty = true;
                    } else {
                        break;
                    }
                }
                // The loop stops at the first null response, so the result is non-null only
                // when every chunk got a response.
                boolean changedSuccessfullyReceived = response != null;
                Log.d(TAG, "deleted Ids size: " + deletedIds.size());
                if (changedSuccessfullyReceived) {
                    // Deleted contacts are reset one by one by id before the general reset, and
                    // only when a response arrived.
                    for (Long id : deletedIds) {
                        Log.d(TAG, "reset id: " + id);
                        resetContacts(id);
                    }
                    resetContacts();
                    if (isNotEmpty) {
                        // After the first successful upload XMPP is started. Later uploads only
                        // reload the roster.
                        if (firstTime) {
                            firstTime = false;
                            Log.d(TAG, "start XMPP");
                            XMPPAdapter.startXMPP();
                        } else {
                            Log.d(TAG, "refresh XMPP");
                            XMPPAdapter.getInstance().reloadRoster();
                        }
                    } else {
                        Log.d(TAG, "no need to refresh XMPP");
                    }
                }
            } catch (JsonManagerException e) {
                // If the first upload failed, the clear flag is restored so the next attempt sends
                // clear=true again, because a chunk may already have reset it.
                if (firstTime) {
                    Log.d(TAG, "First time falild!!!");
                    Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
                }
                Log.e(TAG, "checkAddressBookRecords", e);
                response = null;
            }
        }
        return response;
    }

    /**
     * Moves up to DEF (200) entries from the front of bigList into a new list and removes them
     * from bigList, so the caller's list shrinks on every call. For example, 450 entries give
     * chunks of 200, 200 and 50, after which bigList is empty.
     */
    private List<CmmsApiRawAddressBookEntry> makeSubList(List<CmmsApiRawAddressBookEntry> bigList) {
        List<CmmsApiRawAddressBookEntry> subList = new ArrayList<>();

        for (int i = 0; i < DEF; i++) {
            if (!bigList.isEmpty()) {
                CmmsApiRawAddressBookEntry entry = bigList.get(0);
                subList.add(entry);
                bigList.remove(0);
            } else {
                break;
            }
        }
        return subList;
    }

    /**
     * True when at least one of the three lists has entries.
     */
    private boolean isValid(List<CmmsApiRawAddressBookEntry> in1, List<CmmsApiRawAddressBookEntry> in2,
                            List<CmmsApiRawAddressBookEntry> in3) {
        return !in1.isEmpty() || !in2.isEmpty() || !in3.isEmpty();
    }

}
