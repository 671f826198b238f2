package com.oblezo.android.engine.xmpp.photos;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads chat contacts' avatars from the contacts table by the contacts' record ids.
 */
public class XMPPPhotoLoader implements ContactPhotoLoader.PhotoLoader {

	@Override
	public Cursor loadPhoto(Context context, ArrayList<String> photoIds, String type, HashMap<String, List<String>> ids) {
		// Only photoIds is used; type and ids are ignored, and the current local jid is passed
		// along.
		return XMPPContactsTable.getInstance().getPictures(photoIds, XMPPAdapter.getInstance().getLocalJid());
	}
}
