/*
 * Shows address book entries in a filterable list where each row has a checkbox for choosing
 * contacts. setSearchFilter rebuilds filterList from contactList by case-insensitive substring
 * match on display name or phone number, and the view and item methods index into filterList.
 * Checkbox changes set the selected flag on the entries themselves, so getSelectedContacts can
 * gather the phone numbers of selected entries from the full contactList whatever the current
 * filter. getHolder rebinds the checkbox and app icon on every call, while createHolder only
 * inflates new rows.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.util.ArrayList;
import java.util.List;

public class ViralContactListAdapter extends BaseAdapter {

	private static final String TAG ="vcla";
	protected LayoutInflater mInflater;	
	protected ContactPhotoLoader mPhotoLoader;
	protected List<BNativeAddressBookEntry> contactList;
	/**
	 * Holds the entries of contactList that match the current filter; every position passed to the
	 * view and item methods indexes into this list.
	 */
	protected List<BNativeAddressBookEntry> filterList = new ArrayList<BNativeAddressBookEntry>();

	protected String filter = "";

	public ViralContactListAdapter(Context context,List<BNativeAddressBookEntry> contactList ,int defaultPicture)
	{
		mInflater = LayoutInflater.from(context);
		this.contactList =  contactList;
		// The loader gets the application context, not the caller's context.
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), defaultPicture, new PhotoLoderNative());

		// Running the empty filter fills filterList from the start; an empty string is contained
		// in any string, so every entry with a non-null name or phone number is listed.
		setSearchFilter("");
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	public void setSearchFilter( String filter) {
		// A null filter counts as empty, and lower-casing it here matches the lower-cased fields
		// in isInFilter, so "Ann" finds both "ann" and "ANNA".
		this.filter = filter == null ? "" : filter;
		this.filter = this.filter.toLowerCase();

		// The list is rebuilt from scratch on each call, keeping the order of contactList.
		filterList.clear();
		for ( BNativeAddressBookEntry contact : contactList)
		{
			boolean isInFilter = isInFilter( contact);
			if ( isInFilter)
				filterList.add( contact);
		}

		notifyDataSetChanged();
	}



	@Override
	public View getView(final int position, View convertView,final ViewGroup parent) {

		BNativeAddressBookEntry contact = filterList.get( position);
		final View holder = getHolder( convertView, position);
		final ViewHolder viewHolder = (ViewHolder)holder.getTag();

		viewHolder.displayName.setText( contact.getDisplayName());
		viewHolder.number.setText( contact.getPhoneNumber());
		mPhotoLoader.loadPhoto( viewHolder.contactImage, contact.getPhotoId());

		return holder;
	}


	private boolean isInFilter( BNativeAddressBookEntry contact)
	{
		boolean ret = false;

		if ( contact == null)
			return ret;

		if ( contact.getDisplayName() != null)
		{
			if ( contact.getDisplayName().toLowerCase().contains(filter))
			{
				ret = true;
			}
			else 	if ( contact.getDisplayName().toLowerCase().startsWith(filter))
			{
				ret = true;
			}
		}

		// The phone number is only checked when the name did not match.
		if ( !ret && contact.getPhoneNumber() != null)
		{
			if ( contact.getPhoneNumber().toLowerCase().contains(filter))
			{
				ret = true;
			}
			else 	if ( contact.getPhoneNumber().toLowerCase().startsWith(filter))
			{
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * reuses or creates the row view and binds the checkbox and app icon.
	 * 
	 */
	private View getHolder(View convertView, final int position) {

		boolean newHolder = convertView == null;
		ViewHolder viewHolder = null;

		if (newHolder) {
			convertView = createHolder( convertView, position );
			viewHolder = (ViewHolder)convertView.getTag();
		} 
		else
		{
			viewHolder  = (ViewHolder) convertView.getTag();
		}
		// The listener is replaced before setChecked below, so a recycled row's old listener, tied
		// to an earlier position, cannot write this entry's state into another entry.
		viewHolder.checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The choice is stored on the entry itself, the same object that contactList
				// holds.
				filterList.get(position).setSelected(isChecked);
			}
		});


		BNativeAddressBookEntry contact = filterList.get( position);
		if ( contact.isHasApp())
		{
			viewHolder.appImage.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.appImage.setVisibility(View.GONE);
		}
		viewHolder.checkBox.setChecked( contact.isSelected());
		return convertView;

	}

	private View createHolder(View convertView, final int position) {


		View vi = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.viral_contact_list_item), null);

		ViewHolder viewHolder = new ViewHolder();

		viewHolder.contactImage = (ImageView) vi.findViewById(R.id.viral_contact_image);
		viewHolder.appImage = (ImageView) vi.findViewById(R.id.viral_app_image);
		viewHolder.number = (TextView) vi.findViewById(R.id.viral_mobile_number);
		viewHolder.displayName = (TextView) vi.findViewById(R.id.viral_displayname);
		viewHolder.checkBox = (CheckBox)vi.findViewById(R.id.viral_checkbox);

		vi.setTag(viewHolder);
		return vi;
	}


	@Override
	public int getCount() {	
		return filterList.size();
	}

	@Override
	public Object getItem(int index) {
		return filterList.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the entry's hashCode rather than its position.
		return filterList.get( position).hashCode();
	}

	public ArrayList<String> getSelectedContacts() {
		ArrayList<String>selectedList = new ArrayList<String>();

		// Selections are read from the full list, so contacts checked before the filter hid them
		// are still returned.
		for ( BNativeAddressBookEntry entry : contactList) {
			if ( entry.isSelected())
				selectedList.add( entry.getPhoneNumber()); 
		}

		return selectedList;
	}

	/**
	 * to hold the information for each row we use this class.
	 * 
	 * 
	 *
	 */
	private class ViewHolder {
		TextView displayName;
		TextView number;
		ImageView contactImage;
		ImageView appImage;
		CheckBox checkBox;
	}


}
