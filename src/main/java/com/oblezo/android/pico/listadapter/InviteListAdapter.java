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
import com.oblezo.android.pico.InviteActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Adapter for the invite contact list, with a search filter and
 * per-contact selection.
 *
 */
public class InviteListAdapter extends BaseAdapter {
	private static final String TAG = "InviteListAdapter";

	protected LayoutInflater mInflater;
	protected List<InviteActivity.InviteHolder> contactList;
	/**
	 * filterList holds the entries from contactList that match, in the same order. All positions
	 * in this adapter index filterList, not contactList.
	 */
	protected List<InviteActivity.InviteHolder> filterList = new ArrayList<InviteActivity.InviteHolder>();
	protected ContactPhotoLoader mPhotoLoader;
	protected String filter = "";

	/**
	 * Constructor
	 */
	public InviteListAdapter(Context context, List<InviteActivity.InviteHolder> contactList, int defaultPictureId) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		this.contactList = contactList;
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), defaultPictureId, new PhotoLoderNative());
		setSearchFilter("");
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	// search filter stuff ...
	public void setSearchFilter(String newFilter) {
		// Null is treated as an empty filter, which matches every non-null contact, since
		// contains("") is true.
		filter = newFilter == null?"":newFilter;
		filter = filter.toLowerCase();

		filterList.clear();
		// A null entry in contactList is dropped here by isInFilter.
		for(InviteActivity.InviteHolder contact : contactList) {
			boolean isInFilter = isInFilter(contact);
			if(isInFilter) {
				filterList.add(contact);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Make a view to hold each row.
	 *
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final InviteActivity.InviteHolder contact = filterList.get(position);
		final View holder = getHolder(convertView, position);
		final ViewHolder holder2 = (ViewHolder) holder.getTag();
		
		holder2.displayName.setText(contact.contact.displayName);
		holder2.number.setText(contact.phoneNumber);
		mPhotoLoader.loadPhoto(holder2.contactImage, Long.valueOf(contact.contact.photoId));
		return holder;
	}

	private boolean isInFilter(InviteActivity.InviteHolder contact) {
		boolean ret = false;

		if (contact == null) {
			ret = false;
		} else {
			// need double checkes for search to find from "not start" parts
			if (contact.contact.displayName != null) {
				// contains already covers startsWith, so the second check never changes the
				// result.
				if (contact.contact.displayName.toLowerCase().contains(filter)) {
					ret = true;
				} else if (contact.contact.displayName.toLowerCase().startsWith(filter)) {
					ret = true;
				}
			}

			// The phone number is checked only when the name did not match. Either field matching
			// is enough.
			if (!ret) {
				if (contact.phoneNumber != null) {
					if (contact.phoneNumber.toLowerCase().contains(filter)) {
						ret = true;
					} else if (contact.phoneNumber.toLowerCase().startsWith(filter)) {
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Get a view holder for the reqired view. Create a new holder if the view is
	 * null, otherwise uses the view holder associated with the view.
	 *
	 * @param convertView
	 *          create a view holder for this view if null.
	 * @param position
	 *          the position used to access the filtered contact list.
	 * @return the view to be used to display the contacts info
	 */
	private View getHolder(final View convertView, final int position) {
		View holder;
		final boolean newHolder = convertView == null;
		if(newHolder) {
			holder = createHolder(convertView, position);
		} else {
			holder = convertView;
		}
		final ViewHolder holder2 = (ViewHolder) holder.getTag();
		// The listener is set again on each bind so that the view writes to its current position.
		// It also refers to filterList, so the filter must not change while the view is shown.
		holder2.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filterList.get(position).enabled = isChecked;
			}
		});

		final InviteActivity.InviteHolder contact = filterList.get(position);
		holder2.appImage.setVisibility(View.GONE);
		// The listener is attached before setChecked, so setting the checked state here also
		// writes contact.enabled. That write is the same value and does no harm.
		holder2.checkBox.setChecked(contact.enabled);
		return holder;
	}

	private View createHolder(View convertView, int position) {
		View holder;
		holder = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.viral_contact_list_item), null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.contactImage = (ImageView) holder.findViewById(R.id.viral_contact_image);
		viewHolder.appImage = (ImageView) holder.findViewById(R.id.viral_app_image);
		viewHolder.number = (TextView) holder.findViewById(R.id.viral_mobile_number);
		viewHolder.displayName = (TextView) holder.findViewById(R.id.viral_displayname);
		viewHolder.checkBox = (CheckBox) holder.findViewById(R.id.viral_checkbox);
		holder.setTag(viewHolder);
		return holder;
	}

	/**
	 * Holder class - get display widgets from display parent.
	 */
	private class ViewHolder {
		ImageView contactImage;
		ImageView appImage;
		TextView number;
		TextView displayName;
		CheckBox checkBox;		
	}

	/**
	 * Get the count of the contact list.
	 *
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return filterList.size();
	}

	/**
	 * Get an item from the contact list.
	 *
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	@Override
	public Object getItem(int index) {
		return filterList.get(index);
	}

	/**
	 * Get the id of a contact item from its position in the list.
	 *
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id comes from the item's hashCode, so it stays with the contact when the filter
		// shifts positions.
		return filterList.get(position).hashCode();
	}

	/**
	 * This reads the full contactList, not filterList, so contacts selected and then hidden by the
	 * filter are still returned.
	 */
	public ArrayList<String> getSelectedContacts() {
		ArrayList<String> selectedList = new ArrayList<String>();
		for(InviteActivity.InviteHolder entry : contactList) {
			if(entry.enabled) {
				selectedList.add(entry.phoneNumber);
			}
		}		
		return selectedList;
	}
}
