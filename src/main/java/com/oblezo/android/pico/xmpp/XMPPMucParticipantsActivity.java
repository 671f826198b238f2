/*
 * Shows the members of a group chat named by the GROUP intent extra: the group name, a list of
 * participant contacts ending with a "you" entry, and a button to rename the group. In phone style
 * an edit action also hands the participant list to XmppNewMessageActivity. Participant JIDs come
 * from XMPPMucsTable and are resolved through the roster. A roster listener, registered in
 * onCreate and unregistered in onDestroy, refreshes the group name. The adapter's photo loader
 * follows the activity lifecycle.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class XMPPMucParticipantsActivity extends BaseLangFileActivity {

	private ListView lv;
	/**
	 * Extra key used both for the group JID passed to this screen and XmppGroupNameActivity, and
	 * for the participant JID array passed to XmppNewMessageActivity.
	 */
	public static final String GROUP = "GROUP";
	private String groupId;
	private XMPPMucPaticipantsAdapter listAdapter;

	/**
	 * Ignores which JIDs changed and simply rereads the group, posting to the inherited handler
	 * before it touches any views.
	 */
	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(List<String> changedJids) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);
					TextView nameTv = (TextView) findViewById(R.id.group_name_tv);
					// getContact may return null if the group has been removed from the table.
					if (group != null) {
						nameTv.setText(group.getName());
					}

				}
			});

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_muc_paticipants);
		lv = (ListView) findViewById(R.id.listView1);
		groupId = getIntent().getStringExtra(GROUP);
		final List<String> contacts = XMPPMucsTable.getInstance().getContactsByMuc(groupId);
		// This group is dereferenced below without a null check, so the group JID must already be
		// in the contacts table.
		XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);

		setList(contacts);

		TextView nameTv = (TextView) findViewById(R.id.group_name_tv);
		// Lets a long group name scroll inside its TextView.
		nameTv.setMovementMethod(new ScrollingMovementMethod());
		nameTv.setText(group.getName());
		TextView dateTv = (TextView) findViewById(R.id.group_date_tv);
		dateTv.setVisibility(View.GONE);

		ImageView btn = (ImageView) findViewById(R.id.edit_group_name_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(XMPPMucParticipantsActivity.this, XmppGroupNameActivity.class)
						.putExtra(GROUP, groupId));

			}
		});

		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
		View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		TextView tvTitle = (TextView) view.findViewById(R.id.xmpp_create_title_tv);
		tvTitle.setText(getString(R.string.group_info));
		TextView tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);
		tvSubtitle.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
		layout.setVisibility(View.GONE);
		// Phone style hides the title layout and turns the action bar button into an edit action.
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			findViewById(R.id.title_layout).setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			TextView tv = (TextView) view.findViewById(R.id.xmpp_create_tv);
			tv.setText(getString(R.string.edit));
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the participant JIDs read in onCreate as a string array and closes
					// this screen, so returning from the editor does not come back here.
					String[] contactsArr = contacts.toArray(new String[contacts.size()]);
					Intent intent = new Intent(XMPPMucParticipantsActivity.this,
							XmppNewMessageActivity.class);
					intent.putExtra(GROUP, contactsArr);
					startActivity(intent);
					finish();
				}
			});
		}

	}

	/**
	 * JIDs the roster does not know become placeholder contacts built from the JID alone. A null
	 * list leaves only the "you" entry, which is always appended last.
	 */
	private void setList(List<String> contacts) {
		List<XMPPContact> xmppContactList = new ArrayList<XMPPContact>();
		if (contacts != null) {
			for (String contact : contacts) {
				XMPPContact xmppContact = XMPPAdapter.getInstance().getContactRoster().getContact(contact);
				if (xmppContact == null) {
					xmppContact = new XMPPContact(contact, contact);
				}
				xmppContactList.add(xmppContact);
			}
		}

		String you = getString(R.string.you);
		xmppContactList.add(new XMPPContact(you, you));
		listAdapter = new XMPPMucPaticipantsAdapter(this, xmppContactList);
		lv.setAdapter(listAdapter);
	}

	@Override
	protected void onDestroy() {
		// Unregisters before teardown so a late roster change cannot post work to a destroyed
		// activity.
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		super.onDestroy();
		if (listAdapter != null) {
			// The photo loader is stopped only after super.onDestroy. onPause pauses it before
			// super.onPause, and onResume resumes it.
			listAdapter.getPhotoLoader().stop();
		}
	};

	@Override
	public void onPause() {
		// Pauses photo loading before the base class pauses, mirroring the resume after
		// super.onResume.
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().resume();
		}
	}
}
