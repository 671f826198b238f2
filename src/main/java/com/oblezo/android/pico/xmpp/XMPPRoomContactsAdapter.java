/*
 * Supplies list rows for room contacts, each showing the contact's name and a photo fetched by a
 * ContactPhotoLoader. A configuration flag read once in the constructor picks both the photo
 * source given to the loader and which id of the contact getView passes to it, so the two always
 * agree.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

import java.util.List;

public class XMPPRoomContactsAdapter extends BaseAdapter {
	
	private List<XMPPContact> mucContacts;
	private final Context context;
	private boolean nativeContacts;
	private ContactPhotoLoader mPhotoLoader;
	

	/**
	 * The list is kept by reference, so a caller that changes it must notify the adapter before
	 * the rows update.
	 */
	public XMPPRoomContactsAdapter(Context context, List<XMPPContact> mucContacts) {
		this.context = context;
		this.mucContacts = mucContacts;
		nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);
		// The photo source matches the id chosen in getView: the native loader gets the contact's
		// photo id, and the XMPP loader gets recordId.
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture, nativeContacts ? new PhotoLoderNative() : new XMPPPhotoLoader());
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
	}


	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		XMPPContact contact = mucContacts.get(position);	
		// A recycled row is reused and one is inflated only when none is offered; name and photo
		// are set on every call, so a reused row does not keep the previous contact's values.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_muc_contact_row), null);
		} 
		TextView nameTv = (TextView) convertView.findViewById(R.id.text);
		nameTv.setText(contact.getName());
		ImageView image = (ImageView) convertView.findViewById(R.id.contacts_list_ImageView_picture);
		long recordId;
		if(nativeContacts) {
			recordId = contact.getCmmsPhotoId();
		} else {
			recordId = contact.recordId;
		}
		mPhotoLoader.loadPhoto(image, recordId);
		return convertView;
	}

	@Override
	public int getCount() {
		return mucContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mucContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so items are told apart only by position.
		return 0;
	}
	
	public ContactPhotoLoader getPhotoLoader() {
        return mPhotoLoader;
    }
	

}
