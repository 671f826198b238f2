/*
 * Adapts a list of SocialContactDB entries, with null entries as section headers, into contact
 * list rows, relying on BaseContactListAdapter for the shared list, inflater, photo loader and
 * item click listener. getView gets a reused or newly inflated row from getHolder, then either
 * shows a header letter taken from the next entry or binds the contact's highlighted name, photo
 * and click handler. Phone queries return nothing for these contacts: null for the list and an
 * empty string for the single number.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialPhotoLoader;

import java.util.List;

/**
 * 
 * it serves the facebook contacts list.
 * 
 *
 */
public class SocialContactListAdapter extends BaseContactListAdapter{


	/**
	 * to hold the information for each row we use this class.
	 * 
	 * 
	 *
	 */
	private class ViewHolder {
		public ImageView xmppIv;
		public TextView textHeader;
		public TextView text;

		public ImageView image;
		public LinearLayout contactLayout;
		public LinearLayout headerLayout;
		public LinearLayout contactDivider;

	}

	public SocialContactListAdapter( Context context, List<SocialContactDB> contectList, int defaultPicture, ListView contactListView) {
		super( context, contectList, defaultPicture, new SocialPhotoLoader(), contactListView);
	}

	@Override
	public String getName(Object contact) {
		return ((SocialContactDB)contact).getName();
	}
	
	@Override
	public List<String> getPhones(Object contact) {
		return null;
	}

	@Override
	public String getSinglePhones(Object contact) {
		return "";
	}


	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The base call runs first and its returned view is discarded; the row actually returned
		// comes from getHolder.
		super.getView(position, convertView, parent);
		

		final View vi = getHolder(convertView, position);
		final ViewHolder holder = (ViewHolder) vi.getTag();
		// a null entry marks a section header
		final boolean isHeaderLayout = this.currentContectList.get(position) == null ? true : false;
		// Header rows are disabled so they do not behave as selectable items.
		vi.setEnabled(!isHeaderLayout);

		if (isHeaderLayout) {
			holder.contactLayout.setVisibility(View.GONE);
			holder.headerLayout.setVisibility(View.VISIBLE);
			// A recycled view may still carry listeners from an earlier contact row, so both are
			// cleared here.
			vi.setOnCreateContextMenuListener(null);
			vi.setOnClickListener(null);

			// The header letter is the upper-cased first character of the following entry's name,
			// so each header must be followed by a non-null contact whose name is not empty; for a
			// next name of "bob" the header shows "B".
			String letter = (((SocialContactDB)this.currentContectList.get(position + 1)).getName()).substring(0, 1).toUpperCase();

			holder.textHeader.setText(letter);
			holder.contactDivider.setVisibility(View.GONE);
		}
		else {
			holder.contactDivider.setVisibility(View.VISIBLE);
			holder.contactLayout.setVisibility(View.VISIBLE);
			holder.headerLayout.setVisibility(View.GONE);
			SocialContactDB contact = (SocialContactDB)this.currentContectList.get(position);
			highLlightText(contact.getName() , holder.text);

			// The contact's recordId is the key passed to the photo loader for this row's image.
			long contactId = contact.recordId;

			mPhotoLoader.loadPhoto(holder.image, contactId);

			// Contact rows get no context menu, and the click listener is rebuilt on every bind so
			// it reports the current position.
			vi.setOnCreateContextMenuListener(null);
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is forwarded with a null parent and an id of 0, and only when a
					// listener has been set.
					if (onCreateItemClickListener != null)
						onCreateItemClickListener.onItemClick(null, vi, position, 0);
				}

			});
		}

		return vi;

	}

	/**
	 * inflates a new row and its holder when no view can be reused.
	 * 
	 */
	private View getHolder(View convertView, int position) {

		// A non-null convertView is reused unchanged, on the assumption that it was inflated here
		// and already carries a ViewHolder tag; only new views are inflated and wired.
		View vi = convertView;
		if(convertView==null) {
			vi = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.facebook_row), null);

			final ViewHolder holder = new ViewHolder();
			
			holder.image = (ImageView) vi.findViewById(R.id.contacts_list_ImageView_picture);
			holder.xmppIv = (ImageView) vi.findViewById(R.id.xmpp_contact_iv);
			holder.xmppIv.setVisibility(View.VISIBLE);
			holder.text = (TextView) vi.findViewById(R.id.text);
			holder.textHeader = (TextView) vi.findViewById(R.id.text_header);
			holder.contactLayout = (LinearLayout)vi.findViewById(R.id.contact_layout);
			holder.headerLayout = (LinearLayout)vi.findViewById(R.id.header_layout);
			holder.contactDivider = (LinearLayout)vi.findViewById(R.id.contact_list_divider);
			vi.setTag(holder);

		} 

		return vi;

	}

}
