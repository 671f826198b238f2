/*
 * Shows one row per SmsEntry with a contact name, message text, date, status with time, and
 * contact photo. Tapping a row opens SmsConversationActivity for that entry's phone number.
 * setListItems replaces the backing list and redraws, and ignores null. The ContactPhotoLoader is
 * created once in the constructor and exposed through getPhotoLoader.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsConversationActivity;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;
import com.oblezo.mvutil.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsListAdapter extends BaseAdapter
{
	private final Context context;
	
	private List<SmsEntry> messageList = new ArrayList<SmsEntry>();
	
	/**
	 * Loads each row's photo by E.164 number and falls back to the default contact picture.
	 */
	private ContactPhotoLoader mPhotoLoader = null;
	
	public SmsListAdapter(Context context, List<SmsEntry> list)
	{
		this.context = context;
		messageList = list;
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture, new PhotoLoaderPhoneNumber());
	}
	
	public void setListItems(List<SmsEntry> lit)
	{
		if(lit != null)
		{
			messageList = lit;
			notifyDataSetChanged();
		}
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
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        final SmsEntry sms = messageList.get(position);
        
        if (convertView == null) 
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.sms_row), null);
        }
        
		TextView nameTv = (TextView) convertView.findViewById(R.id.message_name_tv);
		TextView textTv = (TextView) convertView.findViewById(R.id.message_msg_tv);
		TextView dateTv = (TextView) convertView.findViewById(R.id.message_date_tv);
		TextView unreadTv = (TextView) convertView.findViewById(R.id.message_unread_tv);
		
		// Name and message text go through fitTextView with a limit of 12.
		PicoUtils.fitTextView(nameTv, sms.getContactName(), 12);
		PicoUtils.fitTextView(textTv, sms.message, 12);
		
		// createTime is taken as epoch milliseconds.
		Date d = new Date(sms.createTime);
		String format = context.getString(R.string.date_format);
			
		// The view with id message_unread_tv gets the date formatted with R.string.date_format.
		unreadTv.setText(GeneralUtils.getCurrentDate(this.context, d, format));
		
		// The view with id message_date_tv gets the status string, then three spaces, then the
		// time.
		dateTv.setText(SmsTable.getStatusString(sms.status) + "   " + GeneralUtils.getFormatedTime(this.context, d));
				
		ImageView image = (ImageView) convertView.findViewById(R.id.contact_image); 
		
		mPhotoLoader.loadPhotoByPhoneNumber(image, AddressBookUtils.ParseNumberToE164(sms.phoneNumber));
		
		// Set again on every bind, so the final sms captured here is always this row's entry; its
		// phone number goes in the "SMS" extra.
		convertView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				context.startActivity(new Intent(context, SmsConversationActivity.class).putExtra("SMS", sms.phoneNumber));
			}
		});
		return convertView;
	}
	
	public ContactPhotoLoader getPhotoLoader() 
	{
		return mPhotoLoader;
	}

}
