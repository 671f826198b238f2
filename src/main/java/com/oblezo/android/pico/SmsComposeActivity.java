package com.oblezo.android.pico;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.listadapter.SmsComposeAdapter;
import com.oblezo.android.pico.paltel.CmmsCmsUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes one SMS to one or more recipients: the numbers in the "LIST" extra, plus those typed in
 * the number field (separated by commas). The "TEXT" extra fills the message.
 */
public class SmsComposeActivity extends BaseLangFileActivity {

	// one send at a time: the CMS manager is one shared instance that holds one request body
	private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

	private SmsComposeAdapter adapter;
	private List<SmsComposeAdapter.SmsComposeHolder> recipients = new ArrayList<SmsComposeAdapter.SmsComposeHolder>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.sms_title));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ListView lv = new ListView(this);
		layout.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		final EditText numberEt = new EditText(this);
		numberEt.setInputType(InputType.TYPE_CLASS_PHONE);
		layout.addView(numberEt);
		final EditText messageEt = new EditText(this);
		layout.addView(messageEt);
		Button send = new Button(this);
		send.setText(getString(R.string.send));
		layout.addView(send);
		setContentView(layout);

		// The preset recipients are added to the list the adapter was built on, before setAdapter,
		// so they show on first display.
		adapter = new SmsComposeAdapter(this, recipients);
		ArrayList<String> list = getIntent().getStringArrayListExtra("LIST");
		if (list != null) {
			for (String number : list) {
				recipients.add(adapter.createItem(number, number));
			}
		}
		lv.setAdapter(adapter);
		String text = getIntent().getStringExtra("TEXT");
		if (text != null) {
			messageEt.setText(text);
		}

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preset recipients come first, then the typed ones. Duplicates are kept, so a
				// number in both lists gets the message twice.
				List<String> numbers = new ArrayList<String>();
				for (SmsComposeAdapter.SmsComposeHolder holder : recipients) {
					numbers.add(holder.phoneNumber);
				}
				// "123, ,456 " yields "123" and "456"; blank pieces are dropped.
				for (String number : numberEt.getText().toString().split(",")) {
					if (!number.trim().equals("")) {
						numbers.add(number.trim());
					}
				}
				String message = messageEt.getText().toString();
				// A message of spaces only is not empty and is sent.
				if (numbers.isEmpty() || message.equals("")) {
					GUIUtils.createToast(SmsComposeActivity.this, getString(R.string.empty_fields_body));
				} else {
					for (String number : numbers) {
						// Each number gets its own stored entry and its own queued send, in list
						// order.
						sendSms(number, message);
					}
					GUIUtils.closeKeyBoard(SmsComposeActivity.this, v);
					finish();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The photo loader stops with the screen.
		adapter.getPhotoLoader().stop();
		super.onDestroy();
	}

	/**
	 * Stores the message as outgoing and "sending", then sends it off the UI thread, after the
	 * sends before it; the send marks the stored message success or fail.
	 */
	public static void sendSms(final String number, final String message) {
		// The entry is stored before the send is queued, so the id the send needs already exists.
		SmsEntry entry = new SmsEntry(number, System.currentTimeMillis(), true, false, message);
		entry.status = SmsTable.SmsStatus.sending;
		final long id = SmsTable.getInstance().addSMS(entry);
		// SENDER is static, so sends from every screen run one at a time in submission order, and
		// queued sends still run after the screen finishes.
		SENDER.execute(new Runnable() {
			@Override
			public void run() {
				CmmsCmsUtils.sendSms(number, message, id);
			}
		});
	}
}
