/*
 * Downloads contact vCards on a background thread to refresh stored avatars and image hashes,
 * taking queued contacts from a shared stack in insertion order. The worker started by
 * startDownloadingImagesThread keeps looping while the downloadImagesthread field still refers to
 * it, so reassigning that field is what ends it. Each attempt goes through downloadAndSaveImage,
 * which spends one unit of the contact's downloadPictureCounter, and a failed contact is appended
 * again until that counter reaches zero. check removes the first queued entry whose JID matches.
 */
package com.oblezo.android.engine.xmpp.photos;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.mvutil.Log;

import java.util.Stack;

public class XMPPPictureManager {
    private static final String TAG = "MVPicMan";

    /**
     * Volatile so the worker sees a reassignment made on another thread; the run loop compares it
     * with its own thread on each pass.
     */
    private volatile Thread downloadImagesthread;

    private XMPPAdapter xmppAdapter;
    /**
     * Used as a list rather than a stack: the worker reads index 0, the oldest entry, and retries
     * are added at the end.
     */
    private Stack<XMPPContact> downloadStack = new Stack<XMPPContact>();

    public XMPPPictureManager(XMPPAdapter xmppAdapter) {
        this.xmppAdapter = xmppAdapter;
    }

    public synchronized void startDownloadingImage(XMPPContact userDetails) {
    }

    /**
     * Stops at the first match, so a JID queued twice keeps its later entry; the second log line
     * only runs when nothing matched.
     */
    private void check(String jid) {
        boolean removed = false;
        for (int i = 0; i < downloadStack.size(); i++) {
            XMPPContact queuedContact = downloadStack.get(i);
            if (jid.equals(queuedContact.getJID())) {
                downloadStack.remove(i);
                removed = true;
                Log.d(TAG, "switch picture: " + jid);
                break;
            }
        }
        if (removed == false) {
            Log.d(TAG, "push userdetails " + jid);
        }
    }

    public void closePictureManagerThread() {
    }

    private void startDownloadingImagesThread() {
        downloadImagesthread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread thisThread = Thread.currentThread();
                while (downloadImagesthread == thisThread) {
                    while (downloadStack.size() > 0) {
                        XMPPContact userDetails = downloadStack.get(0);
                        downloadStack.remove(0);
                        boolean downloaded = downloadAndSaveImage(userDetails);
                        if (downloaded == false) {
                            Log.d(TAG, "vcard problem - push again userdetails " + userDetails.getJID());
                            // The counter was already decremented inside downloadAndSaveImage, so
                            // a contact starting at 3 gets three attempts: after the third failure
                            // it is 0 and is dropped.
                            if (userDetails.downloadPictureCounter > 0) {
                                downloadStack.add(userDetails);
                            } else {
                                Log.d(TAG, "vcard problem - stop downloading - too much tries " + userDetails.getJID());
                            }
                        } else {
                            Log.d(TAG, "Download image finished for contact: " + userDetails.getJID());
                        }
                    }
                    closePictureManagerThread();
                }
                Log.d(TAG, "Download images task finished");
            }
        });
        downloadImagesthread.start();
    }

    private boolean downloadAndSaveImage(XMPPContact userDetails) {
        boolean downloaded = false;
        try {
            // Decremented before the download so that attempts ending in an exception also count
            // toward the retry limit.
            userDetails.downloadPictureCounter--;
            if (userDetails.downloadVcard()) {
                String jid = userDetails.getJID();
                XMPPPresencesTable.getInstance().setImageHash(jid, userDetails.getImageHash());
                XMPPContactsTable.getInstance().setVcardTrue(jid);
                XMPPContactsTable.getInstance().setAvatar(jid, userDetails.avatar);

                // Looks up the roster entry by JID to get the record id whose photo is refreshed;
                // an exception here is caught below and reported as not downloaded, although the
                // tables above were already updated.
                ContactPhotoLoader.updateContactPicture(xmppAdapter.getContactRoster().getContact(userDetails.getJID()).recordId);
                xmppAdapter.getContactRoster().contactsChanged(jid);
                downloaded = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Download image Error: ", e);
        }
        return downloaded;
    }
}
