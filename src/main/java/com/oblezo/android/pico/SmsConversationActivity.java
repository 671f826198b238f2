package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMS thread with the number in the "SMS" extra, oldest first, with a field to send another
 * message to that number. Opening it marks the thread read.
 */
public class SmsConversationActivity extends BaseLangFileActivity {

	private String phoneNumber;
	/**
	 * Rebuilt in full on every refresh.
	 */
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_conversation);
		phoneNumber = getIntent().getStringExtra("SMS");

		ListView lv = (ListView) findViewById(R.id.conversation_listview);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		lv.setAdapter(adapter);

		final EditText messageEt = (EditText) findViewById(R.id.conversation_message_et);
		Button send = (Button) findViewById(R.id.conversation_send_btn);
		send.setText(getString(R.string.send));
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = messageEt.getText().toString();
				if (!message.equals("")) {
					// The field is cleared before sending, so a second tap cannot send the same
					// text again; empty text is ignored.
					messageEt.setText("");
					SmsComposeActivity.sendSms(phoneNumber, message);
				}
			}
		});

		// Registered before the thread is marked read and the list first drawn, so changes from
		// then on trigger a refresh.
		SmsTable.registerSmsChangedListener(listener);
		SmsTable.getInstance().resetReadMissedSms(phoneNumber);
		refresh();
	}

	private void refresh() {
		List<SmsEntry> messages = SmsTable.getInstance().getSmsByPhoneNumber(phoneNumber);
		adapter.clear();
		for (SmsEntry sms : messages) {
			if (sms.outgoing) {
				// An outgoing line reads "> text (status)"; incoming lines start with the contact
				// name.
				adapter.add("> " + sms.message + " (" + SmsTable.getStatusString(sms.status) + ")");
			} else {
				adapter.add(sms.getContactName() + ": " + sms.message);
			}
		}
		// With no messages the title keeps its default.
		if (!messages.isEmpty()) {
			setTitle(messages.get(0).getContactName());
		}
	}

	private final SmsTable.SmsChangedListener listener = new SmsTable.SmsChangedListener() {
		@Override
		public void contactsChanged() {
			// The list is rebuilt through handler so the adapter is changed on the handler's
			// thread, not the caller's.
			handler.post(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		// Without this the listener would go on refreshing a destroyed screen.
		SmsTable.unregisterSmsChangedListener(listener);
		super.onDestroy();
	}
}
