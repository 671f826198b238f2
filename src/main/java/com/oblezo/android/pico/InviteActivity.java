/*
 * Lists device contacts who are not yet app users, so the user can invite them by SMS or email.
 * The intent picks the method. A background task builds one entry per phone number or email
 * address and then installs the list adapter on the UI thread. The search box and the Send button
 * work through that adapter. The adapter's photo loader follows this activity's pause, resume and
 * destroy.
 */
package com.oblezo.android.pico;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.pico.distribution.ViralDistributionHandler;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.listadapter.InviteListAdapter;

import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends BaseToolbarActivity {
	
	/**
	 * Intent extra holding the name of an InviteMethod constant, read with valueOf, which throws
	 * if it is missing or unknown.
	 */
	public static final String INVITE_METHOD = "INVITE_METHOD";
	
	/**
	 * Filled by the background task and handed whole to the adapter when the task finishes.
	 */
	private List<InviteHolder> viralContactList = new ArrayList<InviteHolder>();
	
	private ListView contactListView;
	private InviteListAdapter vcla = null;
	private static final String TAG = "InviteActivity";
	/**
	 * Kept so that text typed before the list has loaded is still applied when the adapter is
	 * created.
	 */
	private String searchText = "";
	
	/**
	 * One row of the list: a contact with two phone numbers gives two holders that share the same
	 * contact.
	 */
	public class InviteHolder {
		public SyncContact contact;
		public String phoneNumber;
		public boolean enabled;
		
		public InviteHolder(SyncContact contact, String phoneNumber) {
			this.contact = contact;
			this.phoneNumber = phoneNumber;
		}
	}
	
	public enum InviteMethod {
		SMS,
		EMAIL
	}
	
	private InviteMethod method;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viral_distribution);
		
		initGUI();
	}
	
	private void initGUI() {
		
		// Must be set before refreshData, because the background task reads it to choose phones or
		// emails.
		method = InviteMethod.valueOf(getIntent().getStringExtra(INVITE_METHOD));
		
		contactListView = (ListView) findViewById(R.id.viral_contact_list_lv);
		
		refreshData();
		
		final EditText searchEditText = (EditText) findViewById(R.id.viral_contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The adapter may not exist yet while loading; the saved text is applied later in
				// onPostExecute.
				searchText = searchEditText.getText().toString();
				
				if (vcla != null) {
					vcla.setSearchFilter(searchText);
				}
			}
		});
		
		View.OnClickListener viralActionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The selected entries come back as strings (numbers or addresses) and go to the
				// distribution handler for the chosen method.
				ArrayList<String> contacts = vcla.getSelectedContacts();
				
				if(method == InviteMethod.SMS) {
					ViralDistributionHandler.getInstance().sendSMS(contacts);
				} else {
					ViralDistributionHandler.getInstance().sendEmail(contacts);
				}
				
				// The screen closes right after handing off the send, whichever method was used.
				InviteActivity.this.finish();
			}
		};
		
		Button sendBtn = (Button) findViewById(R.id.viral_send_button);
		sendBtn.setOnClickListener(viralActionListener);
		
		Button cancelBtn = (Button) findViewById(R.id.viral_cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InviteActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (vcla != null) {
			// Stop, pause and resume are passed to the adapter's photo loader only once the
			// adapter exists.
			vcla.getPhotoLoader().stop();
		}
	}
	
	@Override
	public void onPause() {
		if (vcla != null) {
			vcla.getPhotoLoader().pause();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (vcla != null) {
			vcla.getPhotoLoader().resume();
		}
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back finishes the activity explicitly and then still passes the key to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void refreshData() {
		new GetContactsFromCms().execute();
	}
	
	/**
	 * Contact reading runs in doInBackground, off the UI thread. onPreExecute and onPostExecute
	 * run on the UI thread, which is why the progress dialog and the adapter are handled there.
	 */
	private class GetContactsFromCms extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected  Void doInBackground(Void... params) {
			if(method == InviteMethod.SMS) {
				List<SyncContact> contacts = SyncContactsTable.getInstance().getContacts(false);
				for (SyncContact contact : contacts) {
					// Contacts with a null or empty xmppJid are the only ones offered; the others
					// are already app users.
					if (contact.xmppJid == null || contact.xmppJid.equals("")) { // No PICO contact
						for (SyncPhonesTable.SyncPhone phone : contact.getPhones()) {
							viralContactList.add(new InviteHolder(contact, phone.getNumber()));
						}
					}
				}
			} else {
				List<SyncContact> contacts = SyncContactsTable.getInstance().getContacts(false);
				for (SyncContact contact : contacts) {
					if (contact.xmppJid == null || contact.xmppJid.equals("")) { // No PICO contact
						List<SyncEmailsTable.SyncEmail> emails = contact.getEmails();
						for (SyncEmailsTable.SyncEmail email : emails) {
							// Each email address of a non-user contact becomes its own row.
							viralContactList.add(new InviteHolder(contact, email.email));
						}
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			showProgressDialog();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// The adapter is built only after the list is complete, and the saved search text is
			// re-applied to it.
			vcla = new InviteListAdapter(InviteActivity.this, viralContactList, R.drawable.default_contact_list_picture);
			contactListView.setAdapter(vcla);
			vcla.setSearchFilter(searchText);
			
			hideProgressDialog();
			
			super.onPostExecute(result);
		}
	}
}
