/*
 * List adapter that shows voice-search contact matches as rows with a photo, the display name and
 * a 1-based position number. Photos load through a ContactPhotoLoader, which the hosting activity
 * pauses, resumes and stops through getPhotoLoader.
 */
package com.oblezo.android.pico.voca;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;

import java.util.List;

public class VocaContactsAdaper extends BaseAdapter
{
	private Activity					context;
	private List<SyncContact>			contacts;
	private ContactPhotoLoader	mPhotoLoader;

	public VocaContactsAdaper(Activity context, List<SyncContact> list)
	{
		super();
		this.context = context;
		contacts = list;
		// Built on the application context rather than the activity; the round-image flag comes
		// from a string resource.
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture, new PhotoLoderNative());
		mPhotoLoader.setUseRoundImages(PicoUtils.getStringBoolean(R.string.enable_list_round_contact_images));
	}

	public int getCount()
	{
		return contacts.size();
	}

	public Object getItem(int position)
	{
		return contacts.get(position);
	}

	public long getItemId(int position)
	{
		// Every row reports id 0, so click handlers look items up by position.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// Inflates only when no recycled row is passed in; reused rows have every field
		// overwritten below.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.voca_contact_row), null);
		}

		SyncContact contact = contacts.get(position);

		ImageView image = (ImageView) v.findViewById(R.id.icon);
		// photoId is boxed with Long.valueOf and loaded through the loader's "NATIVE" path.
		mPhotoLoader.loadPhoto(image, Long.valueOf(contact.photoId), "NATIVE");

		TextView name = (TextView) v.findViewById(R.id.name);
		name.setText(contact.getDisplayName());

		TextView number = (TextView) v.findViewById(R.id.number);
		// Shows the row's 1-based rank rather than a phone number; position 0 shows 1.
		number.setText(String.valueOf(position +1));

		return v;
	}

	/**
	 * @return the mPhotoLoader
	 */
	public ContactPhotoLoader getPhotoLoader()
	{
		return mPhotoLoader;
	}

}
