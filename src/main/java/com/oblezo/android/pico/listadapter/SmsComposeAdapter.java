/*
 * Shows the recipients of a message being composed, one row per SmsComposeHolder with a name, a
 * number, a contact photo and a remove button. The list passed in is held by reference, so the
 * remove button shrinks the caller's list as well. Photos come from a ContactPhotoLoader keyed by
 * the number converted with ParseNumberToE164. getPhotoLoader exposes that loader to the owner.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class SmsComposeAdapter extends BaseAdapter
{
	private final Context context;
	
	private List<SmsComposeHolder> messageList = new ArrayList<SmsComposeAdapter.SmsComposeHolder>();
	/**
	 * Built once with the application context, and with a default contact picture for numbers that
	 * have no photo.
	 */
	private ContactPhotoLoader mPhotoLoader = null;
	
	/**
	 * Inner, non-static class, so each instance needs an enclosing adapter; id is never set by the
	 * constructor and stays 0 unless a caller assigns it.
	 */
	public class SmsComposeHolder
	{
		public String name;
		public String phoneNumber;
		public long   id;
		
		public SmsComposeHolder(String name, String phoneNumber)
		{
			this.name = name; 
			this.phoneNumber = phoneNumber;
		}
		
	}
	
	public SmsComposeAdapter(Context context, List<SmsComposeHolder> list)
	{
		this.context = context;
		messageList = list;
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture, new PhotoLoaderPhoneNumber());
	}
	
	/**
	 * A null argument is ignored and the current list stays in place.
	 */
	public void setListItems(List<SmsComposeHolder> listItems)
	{
		if(listItems != null)
		{
			messageList = listItems;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Lets callers outside the adapter build a holder whose enclosing instance is this adapter.
	 */
	public SmsComposeHolder createItem(String name, String number)
	{
		return new SmsComposeHolder(name, number);
	}

	@Override
	public int getCount() 
	{
		return messageList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
        final SmsComposeHolder sms = messageList.get(position);
        
        if (convertView == null) 
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.sms_compose_item), null);
        }
        
		TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
		TextView phoneTv = (TextView) convertView.findViewById(R.id.number_tv);
		ImageButton remove = (ImageButton) convertView.findViewById(R.id.remove_btn2);
		
		// Name and number both go through fitTextView with the same limit of 15.
		PicoUtils.fitTextView(nameTv, sms.name, 15);
		PicoUtils.fitTextView(phoneTv, sms.phoneNumber, 15);
		
		ImageView image = (ImageView) convertView.findViewById(R.id.contact_image); 
		
		mPhotoLoader.loadPhotoByPhoneNumber(image, AddressBookUtils.ParseNumberToE164(sms.phoneNumber));
		
		// Removes the entry from the shared list and redraws, which moves each later entry up one
		// index.
		remove.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				messageList.remove(position);
				notifyDataSetChanged();
			}
		});
		
		return convertView;
	}

	public ContactPhotoLoader getPhotoLoader() 
	{
		return mPhotoLoader;
	}
	
}
