package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists XMPP contacts filtered by a search text. In selection mode a tap toggles the contact in
 * the selected (muc) list; otherwise a tap goes to the item click listener.
 */
public class XMPPContactListAdapter extends BaseAdapter {

	/**
	 * First visible position, kept across screens; -1 means none.
	 */
	public static int xmppListPosition = -1;

	public interface SelectedContactsListener {
		public void onSelect(int contactsSelected);
	}

	private final Context context;
	private final List<XMPPContact> contactList;
	private List<XMPPContact> currentContactList;
	private final boolean selection;
	private final boolean nativeContacts;
	private final ListView listView;
	/**
	 * Selected jids. setMucContacts stores the caller's list itself, so taps edit that list.
	 */
	private List<String> mucContacts = new ArrayList<String>();
	private String filter = "";
	private ContactPhotoLoader mPhotoLoader;
	private BaseContactListAdapter.ListOnItemClickListener onItemClickListener;
	private SelectedContactsListener selectedContactsListener;

	/**
	 * With remove set, the jids of roomContacts (the room's participants, or the conversation a
	 * message is forwarded from) are left out of the list.
	 */
	public XMPPContactListAdapter(Context context, List<XMPPContact> contactList, int defaultPicture, boolean selection,
			String[] roomContacts, boolean remove, ListView listView) {
		this.context = context;
		this.selection = selection;
		this.listView = listView;
		// A filtered copy is built once, so later changes to the given list do not show here.
		List<XMPPContact> list = new ArrayList<XMPPContact>();
		List<String> room = roomContacts != null ? Arrays.asList(roomContacts) : new ArrayList<String>();
		for (XMPPContact contact : contactList) {
			// Room contacts are left out only with remove set; null roomContacts counts as empty.
			if (!(remove && room.contains(contact.jid))) {
				list.add(contact);
			}
		}
		this.contactList = list;
		// Picks the photo source, and with it the id getView passes: getCmmsPhotoId for native,
		// recordId for XMPP.
		nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), defaultPicture,
				nativeContacts ? new PhotoLoderNative() : new XMPPPhotoLoader());
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
		// Builds currentContactList; getCount and getView need it before the first bind.
		setSearchFilter("");
	}

	public static void resetXmppListPosition() {
		xmppListPosition = -1;
	}

	public void setSearchFilter(String filter) {
		this.filter = filter;
		List<XMPPContact> list = new ArrayList<XMPPContact>();
		for (XMPPContact contact : contactList) {
			String name = contact.getName();
			// Case-insensitive substring match on name or jid, lowercased in the default locale.
			// The empty filter matches every contact whose name or jid is not null; a contact with
			// both null never shows.
			if ((name != null && name.toLowerCase().contains(filter.toLowerCase()))
					|| (contact.jid != null && contact.jid.toLowerCase().contains(filter.toLowerCase()))) {
				list.add(contact);
			}
		}
		currentContactList = list;
		notifyDataSetChanged();
	}

	/**
	 * Returns the live filtered list.
	 */
	public List<XMPPContact> getContectList() {
		return currentContactList;
	}

	public List<String> getMucContacts() {
		return mucContacts;
	}

	public void setMucContacts(List<String> mucContacts) {
		this.mucContacts = mucContacts;
	}

	public void setonCreateItemClickListener(BaseContactListAdapter.ListOnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void setSelectedContactsListener(SelectedContactsListener listener) {
		this.selectedContactsListener = listener;
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	@Override
	public int getCount() {
		return currentContactList.size();
	}

	@Override
	public Object getItem(int position) {
		return currentContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, which shifts whenever the filter changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (listView != null) {
			// Updated on every bind so a later screen can restore the scroll position.
			xmppListPosition = listView.getFirstVisiblePosition();
		}
		final XMPPContact contact = currentContactList.get(position);
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the root's layout params from the XML are not applied.
			convertView = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_muc_contact_row), null);
		}
		TextView nameTv = (TextView) convertView.findViewById(R.id.text);
		nameTv.setText(contact.getName());
		ImageView image = (ImageView) convertView.findViewById(R.id.contacts_list_ImageView_picture);
		mPhotoLoader.loadPhoto(image, nativeContacts ? contact.getCmmsPhotoId() : contact.recordId);
		// Set on every bind because a recycled view may have shown a selected contact.
		setSelectedBackground(convertView, contact);

		// A new listener on each bind captures this row's contact and position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selection) {
					if (mucContacts.contains(contact.jid)) {
						mucContacts.remove(contact.jid);
					} else {
						mucContacts.add(contact.jid);
					}
					// Only the tapped row is repainted; the list is not refreshed.
					setSelectedBackground(v, contact);
					if (selectedContactsListener != null) {
						selectedContactsListener.onSelect(mucContacts.size());
					}
				} else if (onItemClickListener != null) {
					// Passes a null parent and an id of 0.
					onItemClickListener.onItemClick(null, v, position, 0);
				}
			}
		});
		return convertView;
	}

	private void setSelectedBackground(View v, XMPPContact contact) {
		v.setBackgroundColor(selection && mucContacts.contains(contact.jid) ? Color.LTGRAY : Color.TRANSPARENT);
	}
}
