/*
 * Collects the recipients of a new XMPP message in messageList, then opens a conversation screen
 * with them. Recipients come from typed tags, taps in the roster list, the search screen's result,
 * or the GROUP extra. With one recipient the conversation opens on that contact's JID; with more,
 * a group is built from all their JIDs and opened instead. The send button also posts the typed
 * text on a background thread before opening, while the floating button only opens. An AsyncTask
 * fills the list adapter with the roster after the views are wired.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.fragments.XMPPRecentChatsFragment;
import com.oblezo.android.pico.ui.TagEditText;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class XmppNewMessageActivity extends BaseLangFileActivity {

	/**
	 * Intent extra key for a string array of names; each is turned into a JID and looked up in the
	 * contacts table, falling back to a bare contact built from the JID.
	 */
	public static final String GROUP = "GROUP";

	private TagEditText contactEt;
	private XMPPNewMessageListAdapter adapter;
	private String filter = "";
	/**
	 * Ordered recipients; onRemoveText removes by tag index, so this order is taken to match the
	 * tag order in contactEt.
	 */
	private List<XMPPContact> messageList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xmpp_new_message);
		View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);

		TextView tvTitle = (TextView) view.findViewById(R.id.xmpp_create_title_tv);
		LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
		TextView tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);
		tvTitle.setText(R.string.xmpp_new_message);
		tvSubtitle.setVisibility(View.GONE);
		layout1.setVisibility(View.GONE);

		ImageView contactsBtn = (ImageView) findViewById(R.id.contact_list_iv);

		contactsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(XmppNewMessageActivity.this, XmppSearchContactsListActivity.class);
				intent.putExtra("muc", true);
                intent.putExtra("muc_remove", true);
				intent.putExtra("WITH_GROUPS", false);
				intent.putExtra("SHOW_NEW_PHONE", false);
				// Request code 222 is what onActivityResult matches to read the picked contacts.
				startActivityForResult(intent, 222);
			}
		});

		contactEt = (TagEditText) findViewById(R.id.contact_list_search_et);
		contactEt.setHandler(handler);

		contactEt.setOnSearchTextChange(new TagEditText.Callback() {
			@Override
			public void onNewText(String s) {
				filter = s;
				adapter.setFirst(filter);
			}

			@Override
			public void onEnter(String s) {
				s = s.trim();
				// Blank input after trimming is ignored; unlike addToList, duplicates are not
				// checked here.
				if (!s.isEmpty()) {
					messageList.add(new XMPPContact(s, s));
				}

			}

			@Override
			public void onRemoveText(String s, int index) {
				// The index guard keeps a tag with no matching entry from throwing; the adapter is
				// told of the removal as well.
				if (messageList.size() > index) {
					messageList.remove(index);
					adapter.removeFirst();
				}
			}

			@Override
			public void validateList(String[] list) {
				// Only the last tag is appended, and only when there are more tags than entries;
				// for tags a,b,c and two entries, c is added, but if two tags were new only the
				// last would be.
				if (list.length > messageList.size()) {
					String newVal = list[list.length - 1];
					messageList.add(new XMPPContact(newVal, newVal));
				}


			}
		});


		final EditText chatEt = (EditText) findViewById(R.id.conversation_message_et);
		Button chatBtn = (Button) findViewById(R.id.conversation_send_btn);
		chatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String msg = chatEt.getText().toString();
				// Both a recipient and a non-empty message are needed; otherwise the click does
				// nothing.
				if (!messageList.isEmpty() && !msg.isEmpty()) {
					Intent intent = new Intent(XmppNewMessageActivity.this, XMPPConversationActivity.class);
					Bundle b = new Bundle();

					// Two or more recipients become one group, and both the opened conversation
					// and the sent message use the group id.
					if (messageList.size() > 1) {
						List<String> newContacts = new ArrayList<>();
						for (XMPPContact contact : messageList) {
							newContacts.add(contact.getJID());
						}
						final XMPPMucGroup group = XMPPPhoneUtils.makeGroup(newContacts);
						b.putString(BaseToolbarActivity.JID, group.groupId);
						// The send runs off the UI thread and keeps running after this activity
						// finishes below.
						new Thread(new Runnable() {
							@Override
							public void run() {
								XMPPAdapter.getInstance().sendMessage(group.groupId, msg, true);
							}
						}).start();
					} else {
						b.putString(BaseToolbarActivity.JID, messageList.get(0).getJID());
						new Thread(new Runnable() {
							@Override
							public void run() {
								// messageList is read when the thread runs, not when the click
								// happened.
								XMPPAdapter.getInstance().sendMessage(messageList.get(0).getJID(), msg, false);
							}
						}).start();
					}

					intent.putExtras(b);
					XmppNewMessageActivity.this.startActivity(intent);
					XmppNewMessageActivity.this.finish();


				}
			}
		});

		ListView listView = (ListView) findViewById(R.id.contacts_listview);
		adapter = new XMPPNewMessageListAdapter(this, listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap adds the contact only if it is not already listed, then rebuilds the tag
				// text.
				XMPPContact contact = adapter.getContact(position);
				addToList(contact);
				refreshText();
			}
		});


		FloatingActionButton messageFloatButton = (FloatingActionButton) findViewById(R.id.message_float_btn);
		messageFloatButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0, 0, 0)));
		messageFloatButton.setBackgroundTintList(ColorStateList.valueOf(XMPPRecentChatsFragment.floatingButtonColor));
		messageFloatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// text typed after the last tag is taken as a contact too
				String str = contactEt.getText().toString();
				// For "a,b,c" the last piece "c" is added; for "a,b," nothing is, because the text
				// ends with a comma. The piece is neither trimmed nor checked for duplicates.
				if (!str.endsWith(",")){
					String[] arr = str.split(",");
					if (arr.length>0){
						String s= arr[arr.length-1];
						Log.d("aaa", "ssss "+s);
						if (!s.isEmpty()){
							messageList.add(new XMPPContact(s, s));
						}

					}
				}

				if (!messageList.isEmpty() ) {
					Intent intent = new Intent(XmppNewMessageActivity.this, XMPPConversationActivity.class);
					Bundle b = new Bundle();

					if (messageList.size() > 1) {
						List<String> newContacts = new ArrayList<>();
						for (XMPPContact contact : messageList) {
							newContacts.add(contact.getJID());
						}
						final XMPPMucGroup group = XMPPPhoneUtils.makeGroup(newContacts);
						b.putString(BaseToolbarActivity.JID, group.groupId);
					} else {
						b.putString(BaseToolbarActivity.JID, messageList.get(0).getJID());
					}

					intent.putExtras(b);
					XmppNewMessageActivity.this.startActivity(intent);
					XmppNewMessageActivity.this.finish();


				}
			}
		});


		// The roster loads in the background; the list stays empty until onPostExecute hands it to
		// the adapter.
		new updateContactListAdapterTask().execute();


		String [] contacts = getIntent().getStringArrayExtra(GROUP);
		if (contacts!=null){
			for (String contact : contacts){

				// Names from the extra are turned into JIDs before the table lookup, unlike the
				// search-screen result, which is looked up as given.
				contact = XMPPAdapter.getInstance().getJidFromName(contact);
				XMPPContact xmppContact = XMPPContactsTable.getInstance().getContact(contact);
				if (xmppContact==null){
					xmppContact = new XMPPContact(contact, contact);
				}
				addToList(xmppContact);
			}
			refreshText();
		}



	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so any returned data with code 222 is used.
		if (data != null && requestCode == 222) {
			String[] arrContacts = data.getStringArrayExtra("muc_arr");
			if (arrContacts != null) {
				for (String contact : arrContacts) {
					XMPPContact xmppContact = XMPPContactsTable.getInstance().getContact(contact);
					if (xmppContact == null) {
						xmppContact = new XMPPContact(contact, contact);
					}
					addToList(xmppContact);
				}
				refreshText();

			}

		}
	}


	private void addToList(XMPPContact contact) {
		// Duplicate detection relies on XMPPContact equality.
		if (!messageList.contains(contact)) {
			messageList.add(contact);
		}
	}

	/**
	 * Builds one comma-terminated entry per recipient; commas inside a name become spaces so a
	 * name cannot split into extra tags.
	 */
	private void refreshText(){
		String text = "";
		for (XMPPContact contact : messageList) {
			String name = contact.getName();
			name = name.replace(",", " ");
			text += GUIUtils.fixStringFormat(name, 10) + ",";
		}
		// The field is only reset when the text differs, leaving it untouched when nothing
		// changed.
		if(!text.equals(contactEt.getText().toString())){
			contactEt.setText(text);
		}
	}



	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute.
	 */
	private List<XMPPContact> xmppContactList;

	private class updateContactListAdapterTask extends
			AsyncTask<ContactListFragment.ContactScreenType, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();


		}

		@Override
		protected Void doInBackground(ContactListFragment.ContactScreenType... params) {
			// The params are unused; execute() is called with none.
			xmppContactList = XMPPAdapter.getInstance().getContactRoster().getContactswithSocial(null, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			adapter.setListItems(xmppContactList);

		}
	}




}
