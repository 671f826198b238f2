package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * First step of creating a group chat: the room name. The next step picks the participants in
 * XmppSearchContactsListActivity, which creates the room; its back key returns here with the
 * name in the "roomName" extra.
 */
public class XMPPCreateRoomActivity extends BaseLangFileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resizing keeps the name field and buttons in view above the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.xmpp_group_name);
		final EditText nameEt = (EditText) findViewById(R.id.group_name_et);
		String roomName = getIntent().getStringExtra("roomName");
		// Set when the participant step sends the user back here, so the name is kept.
		if (roomName != null) {
			nameEt.setText(roomName);
		}
		final Button next = (Button) findViewById(R.id.save_button);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEt.getText().toString();
				// The name is not trimmed, so a name of only spaces is accepted.
				if (name.isEmpty()) {
					GUIUtils.createToast(XMPPCreateRoomActivity.this, getString(R.string.room_no_name_error));
				} else {
					Intent intent = new Intent(XMPPCreateRoomActivity.this, XmppSearchContactsListActivity.class);
					// The next screen gets the room flag, the name and WITH_GROUPS false.
					intent.putExtra("muc", true);
					intent.putExtra("roomName", name);
					intent.putExtra(XmppSearchContactsListActivity.WITH_GROUPS, false);
					GUIUtils.closeKeyBoard(XMPPCreateRoomActivity.this, next);
					startActivity(intent);
					// Finished here; returning from the next step starts this screen again with
					// the name.
					finish();
				}
			}
		});
		Button cancel = (Button) findViewById(R.id.cancle_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(XMPPCreateRoomActivity.this, next);
				finish();
			}
		});
		// Only the title is shown in the custom bar; its subtitle and button area are hidden.
		View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		TextView tvTitle = (TextView) view.findViewById(R.id.xmpp_create_title_tv);
		tvTitle.setText(getString(R.string.create_room));
		TextView tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);
		tvSubtitle.setVisibility(View.GONE);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
		layout.setVisibility(View.GONE);
	}
}
