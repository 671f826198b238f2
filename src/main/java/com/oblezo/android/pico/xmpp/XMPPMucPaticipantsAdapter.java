/*
 * Backs a list of group chat participants. Each row shows a participant's name and photo. Tapping
 * or long-pressing any row other than the local user's opens a dialog of actions for that
 * participant. The constructor reads the cmms_enable flag once, and getView uses it to choose
 * which record id and type key to hand the photo loader. setDialog builds its item array in a
 * fixed order that the click switch reads by index, so the two must change together.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;

import java.util.List;

public class XMPPMucPaticipantsAdapter extends BaseAdapter
{
	private final Context context;
	/**
	 * Held by reference, not copied, and read directly by getCount, getItem and getView, so
	 * changes made by the owner appear after notifyDataSetChanged.
	 */
	private List<XMPPContact> mucContacts;
	private ContactPhotoLoader mPhotoLoader;
	/**
	 * Read once at construction. It chooses between native or social photos keyed by the cmms
	 * photo id and plain XMPP photos keyed by recordId.
	 */
	private boolean nativeContacts;

	public XMPPMucPaticipantsAdapter(Context context, List<XMPPContact> contacts)
	{
		super();
		this.context = context;
		this.mucContacts = contacts;
		this.nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture, nativeContacts ? new CombineSocialPhotoLoader(): new XMPPPhotoLoader());
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final XMPPContact contact = mucContacts.get(position);

		// Rows are recycled, so a layout is inflated only when the list passes no view. Every
		// field below is rewritten so a recycled row never keeps the previous participant's name,
		// photo or listeners.
		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.xmpp_muc_contact_row), null);
		}
		
		TextView nameTv = (TextView)convertView.findViewById(R.id.text);
		nameTv.setText(contact.getName());
		
		ImageView image = (ImageView)convertView.findViewById(R.id.contacts_list_ImageView_picture);
		long recordId;
		String type;
		
		// Social contacts get their type key from SocialManager and other native contacts get the
		// key NATIVE; without cmms the XMPP record id and the key XMPP are used.
		if(nativeContacts)
		{
			recordId = contact.getCmmsPhotoId();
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
		
		mPhotoLoader.loadPhoto(image, recordId, type);
		// The local user's entry is recognised by its JID equalling the you string. Its listeners
		// are cleared because a recycled row may still carry another participant's listeners.
		if (contact.getJID().equals(context.getString(R.string.you)))
		{
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
		}
		else
		{
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setDialog(contact);
				}
			});
	
			convertView.setOnLongClickListener(new View.OnLongClickListener()
			{			
				@Override
				public boolean onLongClick(View v)
				{
					setDialog(contact);
					return false;
				}
			});
	
		}
		return convertView;
	}
	
	/**
	 * A known contact (social, or synced by JID) gets call, chat, details and, with video, video
	 * call. An unknown one gets call, chat, add, edit and, with video, video call. For example, an
	 * unknown contact with video gets five items with video call at index 4, while a known one
	 * gets four with video call at index 3.
	 */
	private void setDialog(final XMPPContact contact)
	{
		CharSequence[] items;
		final boolean contactExists;
		boolean video = Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE;
		if (SocialManager.getInstance().isSocialXmppContact(contact)
				|| SyncContactsTable.getInstance().getContactByJid(contact.getJID()) != null)
		{
			items = new CharSequence[video ? 4:3];
			contactExists = true;
		}
		else
		{
			items = new CharSequence[video? 5:4];
			contactExists = false;
		}
		items[0] = context.getString(R.string.call);
		items[1] = context.getString(R.string.chat);
		
		if (contactExists)
		{
			items[2] = context.getString(R.string.details_title);
		}
		else
		{
			items[2] = context.getString(R.string.upc_add_contact_title);
			items[3] = context.getString(R.string.upc_edit_contact_title);
		}
		if (video)
		{
			if (contactExists)
				items[3] = context.getString(R.string.upc_video_call_title);
			else
				items[4] = context.getString(R.string.upc_video_call_title);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String phoneNumber;
		// A non-empty SIP user name from the cmms data is used as the number to dial or save;
		// otherwise the number is derived from the JID.
		if(contact.cmmsData != null && contact.cmmsData.sipUserName != null && !contact.cmmsData.sipUserName.equals(""))
		{
			phoneNumber = contact.cmmsData.sipUserName;
		}
		else
		{
			phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
		}
		
		builder.setItems(items , new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int item){
		    	switch(item)
				{
					// The context is cast to Activity here and in later cases, so the dialog
					// actions need the adapter to have been built with an Activity context.
					case 0 : PicoUtils.startCalling((Activity)context, phoneNumber);
					break;
					
					case 1 :
						Intent conversationIntent = new Intent(context, XMPPConversationActivity.class);
						conversationIntent.putExtra(BaseToolbarActivity.JID, contact.getJID());
						context.startActivity(conversationIntent);
						((Activity)context).finish();
						break;
				
					case 2 : 
						// Known social contacts are opened by social id, other known contacts by
						// JID, matching the split used when the items were built.
						if (contactExists)
						{
							Intent intent = new Intent(context, ContactDetailsActivity.class);
							if (SocialManager.getInstance().isSocialXmppContact(contact))
							{
								String socialId = SocialContactsTable.getInstance().getContactByJid(contact.getJID()).socialId;
								intent.putExtra("CONTACT_SOCIAL_ID", socialId);
							}
							else
							{
								intent.putExtra(BaseToolbarActivity.JID, contact.getJID());
								
							}
							context.startActivity(intent);
							
						}
						else
						{
							Intent intent = new Intent(context, AddContactActivity.class);
							intent.putExtra("CAMARA", true);
							intent.putExtra("NUMBER", phoneNumber);
							intent.putExtra("IS_ADD", true);
							context.startActivity(intent);
							
						}
						break;
					
					case 3 : 
						// Index 3 means edit for an unknown contact and video call for a known
						// one, and this call uses the same extra arguments as index 4.
						if(!contactExists)
						{
							Intent intent = new Intent(context, AddContactActivity.class);
							intent.putExtra("CAMARA", true);
							intent.putExtra("NUMBER", phoneNumber);
							intent.putExtra("IS_ADD", false);
							context.startActivity(intent);
						}
						else
						{
							PicoUtils.startCalling((Activity)context, phoneNumber, null, true, false, true);

						}
						break;
						
					// Reachable only for an unknown contact with video enabled, the one case that
					// has five items.
					case 4 : 
						PicoUtils.startCalling((Activity)context, phoneNumber, null, true, false, true);
						break;
					
					
				}
		        dialog.cancel();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public int getCount()
	{
		return mucContacts.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mucContacts.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so callers cannot tell rows apart by id.
		return 0;
	}

	public ContactPhotoLoader getPhotoLoader()
	{
		return mPhotoLoader;
	}

}
