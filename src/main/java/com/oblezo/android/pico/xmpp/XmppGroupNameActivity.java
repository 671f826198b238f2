/*
 * Renames a group chat. It looks up the group by the id passed in the "GROUP" extra, prefills the
 * group's name, and on save sets the room subject through the XMPP adapter. Only when that call
 * succeeds is the new name written to the local contacts table, a name-change message added,
 * roster listeners notified and the screen closed. A failed call leaves the screen open with an
 * error toast.
 */
package com.oblezo.android.pico.xmpp;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

public class XmppGroupNameActivity extends BaseLangFileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resizes the window when the keyboard opens, so the name field and buttons stay in view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.xmpp_group_name);
		String groupId = getIntent().getStringExtra("GROUP");
		// The group must exist in the table, because its name and jid are read below.
		final XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);
		final EditText dateEt = (EditText) findViewById(R.id.group_name_et);
		dateEt.setText(group.getName());
		final Button save = (Button) findViewById(R.id.save_button);
		save.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String newName = dateEt.getText().toString();
				// An empty name is refused with a toast and nothing is sent; a name made only of
				// spaces passes this check.
				if(newName.isEmpty()) {
					GUIUtils.createToast(XmppGroupNameActivity.this, getString(R.string.empty_fields_body));
				} else {
					// Runs on the UI thread, so the click handler waits for this call to return.
					boolean result = XMPPAdapter.getInstance().mvMucSetSubject(group.jid, newName);
					if(result) {
						XMPPContactsTable.getInstance().setContactName(group.jid, newName);
						XMPPAdapter.getInstance().addRoomNameChangedMessage(group.jid, newName, getString(R.string.you));
						// Tells roster listeners that this jid changed, after the table already
						// holds the new name.
						XMPPAdapter.getInstance().getContactRoster().contactsChanged(group.jid);
						GUIUtils.closeKeyBoard(XmppGroupNameActivity.this, save);
						finish();
					} else {
						GUIUtils.createToast(XmppGroupNameActivity.this, getString(R.string.connection_error_title));
					}
				}
			}
		});
		Button cancle = (Button) findViewById(R.id.cancle_button);
		cancle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Cancel discards the edit, so nothing is sent or stored.
				GUIUtils.closeKeyBoard(XmppGroupNameActivity.this, save);
				finish();
			}
		});
		// Reuses the room-creation action bar layout with a new title, hiding its subtitle and its
		// button row.
		View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		TextView tvTitle = (TextView) view.findViewById(R.id.xmpp_create_title_tv);
		tvTitle.setText(getString(R.string.edit_group_name));
		TextView tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);
		tvSubtitle.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
		layout.setVisibility(View.GONE);
	}
}
