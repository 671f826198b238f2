/*
 * Renders a contact list in which a null entry in currentContectList stands for a letter header
 * and every other entry is a SyncContact. getView lets BaseContactListAdapter.getView run first,
 * then gets a row from getHolder, which inflates it and caches its views in a ViewHolder tag. It
 * then switches the row between the contact and header layouts. Contact rows get name
 * highlighting, a photo load, and context-menu, click, long-click and optional call-button
 * handlers that pass the position to listeners held by the base class. Header rows clear the
 * context-menu and click handlers and show the uppercased first letter of the next entry. getName,
 * getPhones and getSinglePhones implement the base class hooks by reading SyncContact fields.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseContactListAdapter {
	private static final String TAG = "ContactListAdapter";
	/**
	 * When this is false, no click listener is attached to the call button.
	 */
	private boolean enableCallButton = false;

	public ContactListAdapter(Context context, List<SyncContact> contectList, int defaultPicture, boolean enableCallButton, ListView contactListView) {
		super(context, contectList, defaultPicture, new PhotoLoderNative(), contactListView);
		this.enableCallButton = enableCallButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The return value of super.getView is ignored; only its side effects count, and the row
		// used is the one from getHolder.
		super.getView(position, convertView, parent);

		final View holder = getHolder(convertView, position);
		final ViewHolder viewHolder = (ViewHolder) holder.getTag();
		boolean isHeaderLayout;

		if (currentContectList.get(position) == null) {
			isHeaderLayout = true;
		} else {
			isHeaderLayout = false;
		}
		// Header rows are disabled so they do not act as selectable items.
		holder.setEnabled(!isHeaderLayout);
		if (isHeaderLayout == false) {
			viewHolder.contactLayout.setVisibility(View.VISIBLE);
			viewHolder.headerLayout.setVisibility(View.GONE);
			viewHolder.contactDivider.setVisibility(View.VISIBLE);

			String displayName = ((SyncContact) currentContectList.get(position)).displayName;
			highLlightText(displayName, viewHolder.text);
			mPhotoLoader.loadPhoto(viewHolder.icon, Long.valueOf(((SyncContact) currentContectList.get(position)).photoId));
			
			// Listeners are created again on each bind so they capture this row's position and not
			// the position of the contact the recycled view showed before.
			holder.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					if(onCreateContextMenuListener != null) {
						onCreateContextMenuListener.onCreateContextMenu(menu, v, position);
					}
				}
			});

			if(enableCallButton) {
				viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(callButtonClickListener != null) {
							callButtonClickListener.onItemClick(null, view, position, 0);
						}
					}
				});
			}

			SyncContact contact = (SyncContact) currentContectList.get(position);

			String jid = contact.xmppJid;

			if (jid != null && jid.equals("") == false) {
				viewHolder.xmppIv.setVisibility(View.VISIBLE);
			} else {
				// if we don't have anything to show for this item, we still need to make it
				// invisible as
				// we reuse holders and this hidden item might have been visible for the previous
				// item.
				viewHolder.xmppIv.setVisibility(View.INVISIBLE);
			}


			holder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The item click is passed on only when the contacts permission is granted and
					// a listener is set; otherwise it is only logged.
					boolean contactPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.CONTACTS);
					if(contactPermission && onCreateItemClickListener != null) {
						onCreateItemClickListener.onItemClick(null, view, position, 0);
					} else {
						Log.e(TAG, "Contact permission disabled or null");
					}
				}
			});

			holder.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showPopup((SyncContact) currentContectList.get(position));
					// Returning false leaves the long press unconsumed, so the view can still go
					// on to show its context menu after the popup.
					return false;
				}
			});

		} else {
			viewHolder.contactLayout.setVisibility(View.GONE);
			viewHolder.headerLayout.setVisibility(View.VISIBLE);
			viewHolder.contactDivider.setVisibility(View.GONE);

			// Clearing these listeners stops a recycled header row from firing handlers left over
			// from a contact it showed earlier.
			holder.setOnCreateContextMenuListener(null);
			holder.setOnClickListener(null);

			// The header letter comes from the entry at position+1, so every null entry must be
			// followed by a contact with a non-empty displayName. For example, a header at 0
			// followed by "alice" shows "A".
			String firstLetter = ((SyncContact) currentContectList.get(position+1)).displayName.substring(0, 1).toUpperCase();
			viewHolder.textHeader.setText(firstLetter);

			if (PicoUtils.getStringBoolean(R.string.show_contact_list_index_background)) {
				viewHolder.textHeaderLayout.setBackgroundResource(R.drawable.contact_list_index_background);
				viewHolder.lineIv.setVisibility(View.VISIBLE);
			} else {
				// The colour resource is read as a string, and the value "#0" is treated as
				// meaning no colour, which gives a transparent background. Any other value goes
				// through Color.parseColor.
				String color = context.getString(R.color.contact_list_header);
					if (!color.equals("#0")) {
					viewHolder.textHeaderLayout.setBackgroundColor(Color.parseColor(color));
				} else {
					viewHolder.textHeaderLayout.setBackgroundColor(Color.TRANSPARENT);
				}
				viewHolder.lineIv.setVisibility(View.GONE);
			}
		}

		return holder;
	}

	@Override
	public String getName(Object obj) {
		return ((SyncContact) obj).displayName;
	}
	
	@Override
	public List<String> getPhones(Object obj) {
		// Collects one number string per SyncPhone, in the order getPhones returns them.
		List<String> phones = new ArrayList<String>();
		for (SyncPhone phone : ((SyncContact) obj).getPhones()) {
			phones.add(phone.getNumber());
		}
		return phones;
	}
	
	/**
	 * Caches the child views of a row so a recycled row does not need findViewById calls on every
	 * bind.
	 */
	private class ViewHolder {
		ImageView icon;
		Button callButton;
		TextView text;
		ImageView xmppIv;
		LinearLayout detailsLL;

		TextView textHeader;
		LinearLayout textHeaderLayout;
		LinearLayout contactLayout;
		LinearLayout headerLayout;
		ImageView lineIv;
		LinearLayout contactDivider;
	}

	/**
	 * A view is inflated and tagged only when convertView is null; a recycled view is expected to
	 * carry the ViewHolder tag set here.
	 */
	private View getHolder(View convertView, int position) {
		if (convertView == null) {
			convertView = mInflater.inflate(BaseToolbarActivity.getCorrectLayout(R.layout.contact_list_item), null);
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.callButton = (Button) convertView.findViewById(R.id.contact_list_row_call_btn);
			holder.xmppIv = (ImageView) convertView.findViewById(R.id.xmpp_contact_iv);
			holder.detailsLL = (LinearLayout) convertView.findViewById(R.id.contact_list_row_details_ll);
			holder.text = (TextView) convertView.findViewById(R.id.text);

			holder.textHeader = (TextView) convertView.findViewById(R.id.text_header);
			holder.textHeaderLayout = (LinearLayout) convertView.findViewById(R.id.text_header_layout);
			holder.contactLayout = (LinearLayout) convertView.findViewById(R.id.contact_layout);
			holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.header_layout);
			holder.lineIv = (ImageView) convertView.findViewById(R.id.line_header_layout);
			holder.contactDivider = (LinearLayout) convertView.findViewById(R.id.contact_list_divider);
			convertView.setTag(holder);
		}
		return convertView;
	}
	
	@Override
	public String getSinglePhones(Object obj) {
		List<SyncPhone> phones = ((SyncContact) obj).getPhones();
		// Returns the first phone number, or "" when the contact has no phones.
		return phones.isEmpty() ? "" : phones.get(0).getNumber();
	}
}
