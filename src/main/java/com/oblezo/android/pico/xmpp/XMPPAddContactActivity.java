package com.oblezo.android.pico.xmpp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Adds a contact to the XMPP roster by user name or jid; the roster entry asks the contact for a
 * presence subscription.
 */
public class XMPPAddContactActivity extends BaseLangFileActivity {
	private static final String TAG = "XMPPAddContactActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_group_name);
		final EditText nameEt = (EditText) findViewById(R.id.group_name_et);
		final Button add = (Button) findViewById(R.id.save_button);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = nameEt.getText().toString().trim();
				// Trimmed, so a name of only spaces counts as empty.
				if (name.isEmpty()) {
					GUIUtils.createToast(XMPPAddContactActivity.this, getString(R.string.empty_fields_body));
				} else {
					// The roster work goes through the XMPP connection, so it runs off the UI
					// thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The name is resolved to a jid, and the roster name is derived
								// back from that jid; null groups adds it to no group.
								String jid = XMPPAdapter.getInstance().getJidFromName(name);
								XMPPAdapter.getInstance().getRoster().createEntry(jid, XMPPAdapter.getInstance().getNameFromJid(jid), null);
							} catch (Exception e) {
								Log.e(TAG, "add contact", e);
								// A toast needs a looper thread, so the error goes through
								// handler.
								handler.post(new Runnable() {
									@Override
									public void run() {
										GUIUtils.createToast(XMPPAddContactActivity.this, getString(R.string.connection_error_message));
									}
								});
							}
						}
					}).start();
					// The screen closes without waiting for the thread, so an error toast can
					// appear after it is gone.
					GUIUtils.closeKeyBoard(XMPPAddContactActivity.this, add);
					finish();
				}
			}
		});
		Button cancel = (Button) findViewById(R.id.cancle_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(XMPPAddContactActivity.this, add);
				finish();
			}
		});
	}
}
