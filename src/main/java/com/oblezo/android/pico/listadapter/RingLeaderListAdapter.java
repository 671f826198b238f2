/*
 * Shows RingLeaderRow entries: RingLeaderGroup rows are bold and show their member count, and
 * other rows show the name after three leading spaces. Text colours depend on isActive, and active
 * groups use a different name colour from active single rows. The name, including that prefix, is
 * passed to the base class's highLlightText. Clicks pass the position to the base item listener
 * only for active rows. These rows carry no phone numbers: getPhones returns null and
 * getSinglePhones returns an empty string.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ringleader.RingLeaderGroup;
import com.oblezo.android.pico.ringleader.RingLeaderRow;
import com.oblezo.android.pico.social.SocialPhotoLoader;

import java.util.List;

public class RingLeaderListAdapter extends BaseContactListAdapter {	

	public RingLeaderListAdapter(Context context, List<RingLeaderRow> contectList, int defaultPicture, ListView contactListView) {
		super(context, contectList, defaultPicture, new SocialPhotoLoader(), contactListView, false);
	}

	@Override
	public String getName(Object obj) {
		return ((RingLeaderRow) obj).getName();
	}
	
	@Override
	public List<String> getPhones(Object obj) {
		return null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The return value of super.getView is ignored; only its side effects count.
		super.getView(position, convertView, parent);

		final RingLeaderRow contact = (RingLeaderRow) currentContectList.get(position);
		
		// A row is inflated only when none is recycled. No holder is cached, so the child views
		// are looked up on every bind.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.ring_leader_contact_row), null);
		}
		
		TextView nameTv = (TextView) convertView.findViewById(R.id.name);
		TextView extension = (TextView) convertView.findViewById(R.id.extension);
		TextView groupDescription = (TextView) convertView.findViewById(R.id.group_description);
		String name;

		extension.setTypeface(null, Typeface.BOLD);
		// The extension is wrapped in parentheses, so an extension of 204 is shown as "(204)".
		extension.setText("(" + contact.getExtension() + ")");
		if (contact instanceof RingLeaderGroup) {
			groupDescription.setVisibility(View.VISIBLE);
			// The count is the size of the group's account list, so a group with 3 accounts shows
			// "3 members".
			groupDescription.setText(((RingLeaderGroup) contact).getAccounts().size() + " members");
			nameTv.setTypeface(null, Typeface.BOLD);
			name = contact.getName();
		} else {
			groupDescription.setVisibility(View.GONE);
			nameTv.setTypeface(null, Typeface.NORMAL);
			// The three leading spaces set single names apart from group names, and the highlight
			// below runs on this padded string.
			name = "   " + contact.getName();
		}

		if (contact.isActive()) {
			if (contact instanceof RingLeaderGroup) {
				// Colour resources are read as strings and parsed, so they must be in a form
				// Color.parseColor accepts, such as #RRGGBB.
				nameTv.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_contact_active)));
			} else {
				nameTv.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_name)));
			}
			extension.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_contact_active)));
		} else {
			nameTv.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_contact_not_active)));
			extension.setTextColor(Color.parseColor(context.getString(R.color.ring_leader_contact_not_active)));
		}
		
		highLlightText(name, nameTv);

		// The listener captures this row's contact and checks isActive when the click happens, so
		// a click on an inactive row does nothing.
		convertView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {
				if(contact.isActive() && onCreateItemClickListener != null) {
					onCreateItemClickListener.onItemClick(null, view, position, 0);	
				}					
			}
		});
		
		return convertView;
	}
	
	@Override
	public String getSinglePhones(Object obj) {
		
		return "";
	}
}
