/*
 * Shows the XMPP roster with a search box and either returns one picked contact's JID to the
 * caller or lets the user tick several contacts to return, to create a room with, or to invite.
 * Intent extras read in onCreate fix the mode, and the flags then steer the title, click handling
 * and what the done button does. The list is loaded by updateContactListAdapterTask off the UI
 * thread, and each run replaces the adapter while carrying over the ticked JIDs and any contacts
 * added by typed phone number. Change listeners registered in onCreate re-run that task through
 * handler and are unregistered in onDestroy, and the adapter's photo loader follows pause, resume
 * and destroy.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class XmppSearchContactsListActivity extends BaseLangFileActivity {
	/**
	 * Boolean intent extra that is passed through to the roster query in
	 * updateContactListAdapterTask as its negation.
	 */
	public static final String WITH_GROUPS = "WITH_GROUPS";
	/**
	 * Boolean intent extra: when set, a tapped contact is returned with ON_TRANSFER instead of
	 * ON_RESLUT.
	 */
	public static final String TRANSFER = "TRANSFER";
	/**
	 * Boolean intent extra that gates the "new phone" row; it defaults to true when absent.
	 */
	public static final String SHOW_NEW_PHONE = "SHOW_NEW_PHONE";
	/**
	 * Result code for a single picked contact and for the selection returned in remove mode.
	 */
	public static final int ON_RESLUT = 222;
	public static final int ON_TRANSFER = 333;
	private XMPPContactListAdapter listAdapter;
	/**
	 * JIDs passed in under "muc_arr"; every adapter built here receives them.
	 */
	private String[] mucContacts;
	private ListView lv;
	/**
	 * Done-button layout in the action bar, shown only while at least one contact is ticked.
	 */
	private LinearLayout layout_2;

	private boolean xmppRosterRemove;
	private boolean xmppRosterSelection;
	private String roomName;
	private EditText searchEditText;
	private boolean withGroups;
	private boolean transfer;
	private boolean showNewPhone;

	private TextView tvSubtitle;

	/**
	 * Contacts built from a typed phone number that are not in the roster. They are re-added on
	 * every reload so they do not vanish when the adapter is rebuilt.
	 */
	private List<XMPPContact> mucsNoContacts = new ArrayList<XMPPContact>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_contacts_list);

		// "muc" turns on multi-select, and "muc_remove" makes the done button return the selection
		// instead of creating a room.
		xmppRosterSelection = getIntent().getBooleanExtra("muc", false);
		xmppRosterRemove = getIntent().getBooleanExtra("muc_remove", false);
		withGroups = getIntent().getBooleanExtra(WITH_GROUPS, false);
		mucContacts = getIntent().getStringArrayExtra("muc_arr");
		roomName = getIntent().getStringExtra("roomName");
		transfer = getIntent().getBooleanExtra(TRANSFER, false);
		showNewPhone = getIntent().getBooleanExtra(SHOW_NEW_PHONE, true);

		lv = (ListView) findViewById(R.id.listView1);

		List<XMPPContact> xmppContactList = new ArrayList<XMPPContact>();
		// Placeholder adapter with an empty list and no list view, which gives the search box and
		// action() something to work on before the first load finishes.
		listAdapter = new XMPPContactListAdapter(this, xmppContactList, R.drawable.default_contact_list_picture,
				xmppRosterSelection, mucContacts, xmppRosterRemove, null);

		// In single-pick mode a tap returns the contact at once, so the click listener is set only
		// here.
		if (!xmppRosterSelection) {
			listAdapter.setonCreateItemClickListener(listener);
		}

		// static
		XMPPContactListAdapter.resetXmppListPosition();

		// build action bar
		View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		TextView tvTitle = (TextView) view.findViewById(R.id.xmpp_create_title_tv);
		layout_2 = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
		tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);

		if (xmppRosterSelection) {
			// show done
			TextView tv = (TextView) view.findViewById(R.id.xmpp_create_tv);
			tv.setText(getString(R.string.done));
			layout_2.setVisibility(View.GONE);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					action();
				}
			});
			// In create-room mode, an intent back to XMPPCreateRoomActivity carrying roomName is
			// registered with setIntentClass.
			if (!xmppRosterRemove) {
				Intent intent = new Intent(this, XMPPCreateRoomActivity.class);
				intent.putExtra("roomName", roomName);
				setIntentClass(intent);

				tvTitle.setText(getString(R.string.create_room));
			} else {
				tvTitle.setText(getString(R.string.invite_to_room));
			}
			// Starts at zero; the SelectedContactsListener set in onPostExecute keeps the count
			// current.
			tvSubtitle.setText("0 " + getString(R.string.selected_title));
		} else {

			tvSubtitle.setVisibility(View.GONE);
			layout_2.setVisibility(View.GONE);

		}

		// Runs after the block above, so its title replaces the one set there in every case.
		if (transfer) {
			tvTitle.setText(getString(R.string.forward));

		} else {
			if (!xmppRosterSelection) {
				tvTitle.setText(getString(R.string.compose_message));
			} else {
				tvTitle.setText(getString(R.string.invite_to_room));
			}
		}

		searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Clears the shared scroll position so a new filter does not jump to a row from an
				// earlier list.
				XMPPContactListAdapter.resetXmppListPosition();

				String searchText = searchEditText.getText().toString();
				// Updates the new-phone row first, so it reflects the same text the filter uses.
				updateNewPhone(searchText);
				listAdapter.setSearchFilter(searchText);
				setEmptyListBackground();
			}
		});

		setEmptyListBackground();

		BaseSyncContacts.registerContactsChangedListener(contactChangedListener);
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);
		SocialManager.getInstance().registerSocialChangedListener(socialChangedListener);
		// The first real load; the list stays empty until onPostExecute.
		new updateContactListAdapterTask().execute();

	}

	/**
	 * Shows the "no contacts" layout when there is no adapter or it has zero rows.
	 */
	private void setEmptyListBackground() {
		LinearLayout iv = (LinearLayout) findViewById(R.id.iv_no_list_layout);
		if (listAdapter != null && listAdapter.getCount() > 0) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
		}
	}

	private void updateNewPhone(final String phone) {

		List<String> smsOverrideList = Arrays.asList(CmsAttributeWrapper.getInstance().getSMSOverrideList());
		LinearLayout iv = (LinearLayout) findViewById(R.id.new_phone_chat_layout);
		// The row stays hidden when showNewPhone is false, when the search text is empty, or when
		// the xmpp_phone_style resource is false.
		if (!showNewPhone || (phone.equals("") || !PicoUtils.getStringBoolean(R.string.xmpp_phone_style))) {
			iv.setVisibility(View.GONE);

		} else {
			iv.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.new_phone_chat_tv);
			tv.setText(phone);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (xmppRosterSelection) {
						XMPPContact contact = new XMPPContact(phone + "@" + XMPPAdapter.getInstance().getDomain(), phone);
						mucsNoContacts.add(contact);
						listAdapter.getMucContacts().add(contact.jid);
						searchEditText.setText("");

						if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
							layout_2.setVisibility(View.VISIBLE);
						}

						// Reload so onPostExecute puts the new contact at the top of the list.
						new updateContactListAdapterTask().execute();
					} else {
						Intent intent = new Intent();
						// Single-pick mode maps the number to a JID through the synced contacts
						// and returns it.
						String jid = BaseSyncContacts.getJidForPhoneNumber(phone);
						intent.putExtra(BaseToolbarActivity.JID, jid);

						// When this activity is hosted in a parent, the result is set on the
						// parent; otherwise it is set on itself.
						Activity returnActivity = XmppSearchContactsListActivity.this.getParent();
						if (returnActivity == null) {
							returnActivity = XmppSearchContactsListActivity.this;
						}
						returnActivity.setResult(ON_RESLUT, intent);
						finish();
					}

				}
			});
		}
	}

	/**
	 * Done-button handler; it does nothing while no contact is ticked.
	 */
	private void action() {
		List<String> list = listAdapter.getMucContacts();
		if (!list.isEmpty()) {
			String[] arr = new String[list.size()];
			// arr is exactly the list's size, so toArray fills and returns arr itself, and arr and
			// arrContacts hold the same JIDs.
			String[] arrContacts = listAdapter.getMucContacts().toArray(arr);

			if (xmppRosterRemove) {

				Intent intent = new Intent();
				intent.putExtra("muc_arr", arr);

				Activity returnActivity = getParent();
				if (returnActivity == null) {
					returnActivity = this;
				}
				returnActivity.setResult(ON_RESLUT, intent);
				finish();
			} else {
				// A room can't be created without a name, so a toast is shown and the screen stays
				// open.
				if (roomName == null || roomName.equals("")) {
					// No room name
					GUIUtils.createToast(XmppSearchContactsListActivity.this, getString(R.string.room_no_name_error));
				} else {
					// create room
					List<String> newContacts = new ArrayList<String>();
					if (arrContacts != null) {
						for (String contact : arrContacts) {
							newContacts.add(contact);
						}
					}

					String groupId = null;

					XMPPMucGroup group = null;
					// The literal room name "roomNamePhoneDesign" switches to the phone-style
					// flow, which opens the conversation without sending invites.
					boolean phoneDesign = roomName.equals("roomNamePhoneDesign");

					if (phoneDesign) {
						group = XMPPPhoneUtils.makeGroup(newContacts);
					}

					if (group == null) {
						group = new XMPPMucGroup();
						group.name = roomName;
					}
					// groupId is still null here when it is passed in; a null result is treated as
					// a connection failure.
					groupId = XMPPAdapter.getInstance().mvMucCreateRoom(roomName, groupId);
					if (groupId == null) {
						GUIUtils.createToast(XmppSearchContactsListActivity.this, getString(R.string.connection_error_title));
					} else {

						if (phoneDesign) {
							startActivity(new Intent(XmppSearchContactsListActivity.this, XMPPConversationActivity.class)
									.putExtra(BaseToolbarActivity.JID, groupId));
							finish();
						} else {

							// invite to room
							if (XMPPAdapter.getInstance().mvMucInvite(groupId, newContacts)) {
								XMPPAdapter.getInstance().putRoom(groupId, roomName, newContacts);

								startActivity(new Intent(XmppSearchContactsListActivity.this, XMPPConversationActivity.class)
										.putExtra(BaseToolbarActivity.JID, groupId));
								finish();
							} else {
								GUIUtils.createToast(XmppSearchContactsListActivity.this, getString(R.string.connection_error_title));

							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// In create-room mode, Back reopens XMPPCreateRoomActivity with the current room name
		// instead of just closing.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && xmppRosterSelection && !xmppRosterRemove) {
			Intent intent = new Intent(this, XMPPCreateRoomActivity.class);
			intent.putExtra("roomName", roomName);
			startActivity(intent);
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Clearing lv makes any load that finishes after destroy skip its UI work.
		lv = null;
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedListener);
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
		SocialManager.getInstance().unregisterSocialChangedListener(socialChangedListener);
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().stop();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().resume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().pause();
		}
	}

	/*
	 * Select contact to send
	 */
	private BaseContactListAdapter.ListOnItemClickListener listener = new BaseContactListAdapter.ListOnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			Intent intent = new Intent();

			// position indexes the adapter's current, possibly filtered, contact list.
			String jid = listAdapter.getContectList().get(position).jid;

			intent.putExtra(BaseToolbarActivity.JID, jid);

			Activity returnActivity = XmppSearchContactsListActivity.this.getParent();
			if (returnActivity == null) {
				returnActivity = XmppSearchContactsListActivity.this;
			}
			if (transfer) {
				returnActivity.setResult(ON_TRANSFER, intent);
			} else {
				returnActivity.setResult(ON_RESLUT, intent);
			}
			finish();
		}
	};

	/**
	 * Update the xmppContactList and the display list
	 */
	private class updateContactListAdapterTask extends AsyncTask<ContactListFragment.ContactScreenType, Void, Void> {
		/**
		 * Filled in doInBackground and consumed in onPostExecute.
		 */
		private List<XMPPContact> xmppContactList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(ContactListFragment.ContactScreenType... params) {
			// The params are not used; the second argument is the negation of withGroups.
			xmppContactList = XMPPAdapter.getInstance().getContactRoster().getContactswithSocial(null,
					!withGroups);

			Log.d("aaa", "xmppContactList: " + xmppContactList.size());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// lv is null only after onDestroy, so a late result is dropped.
			if (lv != null) {

				for (XMPPContact contact : mucsNoContacts) {
					// Each contact is inserted at index 0, so their order is reversed: added A
					// then B shows B, A at the top.
					xmppContactList.add(0, contact);
				}
				// Carries the ticked JIDs into the new adapter; this is empty only if no adapter
				// exists yet.
				List<String> tmp = new ArrayList<String>();
				if (listAdapter != null) {
					tmp = listAdapter.getMucContacts();

				}

				listAdapter = new XMPPContactListAdapter(XmppSearchContactsListActivity.this, xmppContactList,
						R.drawable.default_contact_list_picture, xmppRosterSelection, mucContacts, xmppRosterRemove,
						lv);

				listAdapter.setMucContacts(tmp);

				if (!xmppRosterSelection) {
					listAdapter.setonCreateItemClickListener(listener);
				} else {
					// Shows the done button only while the count is above zero and writes the
					// count into the subtitle.
					listAdapter.setSelectedContactsListener(new XMPPContactListAdapter.SelectedContactsListener() {
						@Override
						public void onSelect(int contactsSelected) {
							if (contactsSelected == 0) {
								layout_2.setVisibility(View.GONE);
							} else {
								layout_2.setVisibility(View.VISIBLE);
							}
							tvSubtitle.setText(contactsSelected + " " + getString(R.string.selected_title));

						}
					});

				}

				lv.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();

				// Restores the shared scroll position after the new adapter is attached.
				setListPosition();
				setEmptyListBackground();
			}
		}
	}

	private void setListPosition() {
		// -1 means no saved position, so the list is left at the top.
		if (XMPPContactListAdapter.xmppListPosition != -1) {
			lv.setSelection(XMPPContactListAdapter.xmppListPosition);
			lv.invalidate();
		}
	}

	/*
	 * update list on sync contacts changed
	 */
	BaseSyncContacts.SyncContactsChangedListener contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener() {
		@Override
		public void contactsChanged() {
			// The reload is posted through handler so the task is started on the handler's thread.
			if (handler != null) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						new updateContactListAdapterTask().execute();
					}
				});
			}
		}

	};

	/*
	 * update list on xmpp changed
	 */
	private final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(List<String> changedJids) {
			// Unlike the other two listeners, this one posts without checking handler for null.
			handler.post(new Runnable() {
				@Override
				public void run() {

					new updateContactListAdapterTask().execute();
				}
			});

		}
	};

	/**
	 * Reloads the list whenever SocialManager reports a change.
	 */
	SocialManager.SocialChangedListener socialChangedListener = new SocialManager.SocialChangedListener() {
		@Override
		public void socialChanged() {
			if (handler != null) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						new updateContactListAdapterTask().execute();
					}
				});
			}
		}
	};

}
