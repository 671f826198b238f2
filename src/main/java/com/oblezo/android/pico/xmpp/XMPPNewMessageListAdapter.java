/*
 * Backs the recipient picker of a new message screen. A full contact list is kept, and only the
 * entries whose name or JID-derived number contains the current search text are shown. Callers
 * load the full list with setListItems, call setFirst with the typed number, and call removeFirst
 * when the number is cleared. setFirst puts a placeholder contact, marked by the NEW JID, at the
 * head of the list so the typed number is itself a pickable row. getContact turns that placeholder
 * into a normal contact.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.social.SocialManager;

import java.util.ArrayList;
import java.util.List;

public class XMPPNewMessageListAdapter extends BaseAdapter
{
	private final Context context;
	private List<XMPPContact> messageList = new ArrayList<XMPPContact>();
	/**
	 * The filtered view read by getCount, getItem and getView. It is replaced with a new list on
	 * every filter change.
	 */
	private List<XMPPContact> currentContectList = new ArrayList<XMPPContact>();
	private boolean highlightTextEnable;
	private String filter;
	/**
	 * True while index 0 of messageList holds the placeholder, so repeated setFirst calls replace
	 * it instead of stacking.
	 */
	private boolean addedFirst;
	private static final String NEW = "-@-@-@NEW@-@-@-";
	private ListView listView;
	private boolean nativeContacts;
	private ContactPhotoLoader mPhotoLoader;
	
	public XMPPNewMessageListAdapter(Context context, ListView listView)
	{
		super();
		this.listView = listView;
		messageList = new ArrayList<XMPPContact>();
		highlightTextEnable = PicoUtils.getStringBoolean(R.string.highlight_text_in_search_contact);
		this.context = context;
		this.nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture, nativeContacts ? new CombineSocialPhotoLoader(): new XMPPPhotoLoader());
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
}

	public void setListItems(List<XMPPContact> lit)
	{
		if(lit != null)
		{
			messageList = lit;
			// The empty filter matches nothing, so a freshly loaded list shows no rows until a
			// search is set.
			setSearchFilter("");
		}
	}

	public void setFirst(String fromNumber)
	{
		// The typed number is the placeholder's name, so filtering by that number keeps the
		// placeholder too. For example, typing 0541 after 054 replaces the head entry and shows it
		// together with the contacts matching 0541.
		XMPPContact contact = new XMPPContact(NEW, fromNumber);
		if (addedFirst)
			messageList.set(0, contact);
		else
			messageList.add(0, contact);
		
		addedFirst = true;
		setSearchFilter(fromNumber);
	}
	
	public void removeFirst()
	{
		if (addedFirst)
		{
			messageList.remove(0);
			setSearchFilter("");
		}
		addedFirst = false;
		
	}
	
	@Override
	public int getCount()
	{
		return currentContectList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return currentContectList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Stores the first visible row in XMPPGeneralMessageListAdapter's static listPosition each
		// time a row is drawn.
		if (listView != null)
			XMPPGeneralMessageListAdapter.listPosition = listView.getFirstVisiblePosition();
		
		XMPPContact contact = currentContectList.get(position);
		
		if(convertView == null)
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_new_message_row), null);
		}
		
		boolean isFirst = contact.getJID().equals(NEW);
		
		TextView nameTv = (TextView)convertView.findViewById(R.id.message_name_tv);
		TextView statusTv = (TextView)convertView.findViewById(R.id.contacts_list_textview_status);
		
		 String name = contact.getName();
		 TextView typeTv = (TextView) convertView.findViewById(R.id.phone_type_tv);
		
		// Both text views highlight the current filter text when highlighting is enabled by
		// resource.
		PicoUtils.fitTextView(nameTv, name, 16, context, filter, highlightTextEnable,  R.color.contacts_list_search_forground_color,  R.color.contacts_list_search_background_color , false);

		
		String phone = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
		
		PicoUtils.fitTextView(statusTv, phone, 16, context, filter, highlightTextEnable,  R.color.contacts_list_search_forground_color,  R.color.contacts_list_search_background_color , false);
		
		ImageView image = (ImageView)convertView.findViewById(R.id.contact_image);
		
		long recordId;
		String type;
		if (nativeContacts) 
		{
			recordId =  contact.getCmmsPhotoId();
			if(SocialManager.getInstance().isSocialXmppContact(contact))
			{
				type = SocialManager.getInstance().getPhotoIdType(contact);
				
			}
			else
			{
				type = "NATIVE";
			}
		}
		else
		{
			recordId = contact.recordId;
			type = "XMPP";
		}
		
		int defaultResourceId = -1;
		mPhotoLoader.loadPhoto(image, recordId, type, defaultResourceId);
		// The placeholder row shows only the typed number, indented 80 pixels, with photo and
		// status hidden. The else branch restores them because rows are recycled.
		if (isFirst)
		{
			nameTv.setPadding(80, 0, 0, 0);
			statusTv.setVisibility(View.GONE);
			image.setVisibility(View.GONE);	
		}
		else
		{
			nameTv.setPadding(0, 0, 0, 0);
			statusTv.setVisibility(View.VISIBLE);
			image.setVisibility(View.VISIBLE);			
		}
		// For synced contacts, the label is the type of the native entry's phone whose number
		// equals the JID-derived number; if none matches, the label is empty.
		if(contact.cmmsData != null)
		{
			typeTv.setVisibility(View.VISIBLE);
			List<SyncPhonesTable.SyncPhone> phones = SyncPhonesTable.getInstance().getPhones(contact.cmmsData.nativeEntryId);
			String str = "";
			for (SyncPhonesTable.SyncPhone syncPhone : phones)
			{
				if (syncPhone.getNumber().equals(phone))
				{
					str = syncPhone.getType();
					break;
				}
				
			}
			typeTv.setText(str);
			
		}else {
			typeTv.setVisibility(View.GONE);
		}
			
		return convertView;
	}

	public ContactPhotoLoader getPhotoLoader()
	{
		return mPhotoLoader;
	}
	
	private void setSearchFilter(String filter)
	{
		// An empty filter becomes a pattern that no entry matches
		filter = filter.isEmpty()? "@@@@@@@@@&&&&&@@@&@@@@@@@@@@@@" : filter;
		this.filter = filter;
		ArrayList<XMPPContact> currentContectList = new ArrayList<XMPPContact>();
		int index = 0;
		for(XMPPContact contactDetails : messageList)
		{
			// Matching is case-insensitive and tries the display name first, then the number
			// derived from the JID, so each contact is added at most once.
			if(contactDetails.getName().toLowerCase().contains(filter.toLowerCase()) == true)
			{
				currentContectList.add(contactDetails);
			}
			else 
			{
				String name = XMPPAdapter.getInstance().getNameFromJid(contactDetails.getJID());
				if(name.toLowerCase().contains(filter.toLowerCase()) == true)
				{
					currentContectList.add(contactDetails);
				}
			}
			index++;
		}
		this.currentContectList = currentContectList;
		notifyDataSetChanged();
	}
	
	public XMPPContact getContact(int position)
	{
		XMPPContact ret = currentContectList.get(position);
		// Callers never see the NEW marker: the placeholder is returned as a new contact whose JID
		// and name are both the typed number.
		if (ret.getJID().equals(NEW))
		{
			ret = new XMPPContact(ret.getName(), ret.getName());
		}
		return ret;
	}
}
