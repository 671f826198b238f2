package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.oblezo.android.engine.xmpp.contact.XMPPSubscriptionContact;

import java.util.List;

/**
 * Pending subscription requests, each row a check box that selects the request.
 */
public class XMPPSubscriptionsListAdapter extends BaseAdapter {
	private final Context context;
	private final List<XMPPSubscriptionContact> list;

	public XMPPSubscriptionsListAdapter(Context context, List<XMPPSubscriptionContact> list) {
		this.context = context;
		// Kept as given: selection is written into these items, so getList reflects the user's
		// choices.
		this.list = list;
	}

	public List<XMPPSubscriptionContact> getList() {
		return list;
	}

	public void setAllItemsSelected() {
		for (XMPPSubscriptionContact contact : list) {
			// Selects every request and then redraws the rows.
			contact.setSelected(true);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final XMPPSubscriptionContact contact = list.get(position);
		// Only a CheckBox is reused; any other view gets a new box.
		CheckBox cb = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(context);
		// Cleared before setChecked so a recycled box does not write this state into its previous
		// contact.
		cb.setOnCheckedChangeListener(null);
		cb.setText(contact.getJid());
		cb.setChecked(contact.isSelected());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				contact.setSelected(isChecked);
			}
		});
		return cb;
	}
}
