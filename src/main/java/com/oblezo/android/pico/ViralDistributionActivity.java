/*
 * Shows the phone's contacts so the user can pick people to invite by SMS, marking those whose
 * numbers already belong to application users. On creation a background task builds one
 * address-book entry per phone number and asks the CMS which of them have accounts; back on the UI
 * thread it flags the matches, builds the list adapter and applies any search text typed
 * meanwhile. The adapter exists only after a successful load, so the search box, the send button
 * and the photo-loader lifecycle calls each check it for null. A failed query shows a dialog that
 * either restarts the load or closes the screen, and sending hands the selected contacts to the
 * SMS compose screen.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.listadapter.ViralContactListAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;

public class ViralDistributionActivity extends BaseToolbarActivity {
	
	private static final String TAG = "ViralDistribution";
	
	/**
	 * Built in the background task and read in onPostExecute; each load replaces it.
	 */
	private List<BNativeAddressBookEntry> viralContactList;
	/**
	 * Users the CMS reports as having the app; used only to flag entries in viralContactList.
	 */
	private List<BNativeAddressBookEntry> cmsContactDetailsList;
	private ListView contactListView;
	private ViralContactListAdapter vcla = null;
	/**
	 * Kept apart from the adapter so a filter typed before loading ends can be applied once the
	 * adapter exists.
	 */
	private String searchText = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);         
        setContentView(R.layout.viral_distribution);
        
        initGUI();       
    }
	
	private void initGUI() {
		contactListView = (ListView) findViewById(R.id.viral_contact_list_lv);
		refreshData();

        final EditText searchEditText = (EditText) findViewById(R.id.viral_contact_list_search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // vcla stays null until the background load succeeds, so text typed before that point
            // is only stored here.
            public void afterTextChanged(Editable s) {
            	searchText = searchEditText.getText().toString();
            	if (vcla != null) {
            		vcla.setSearchFilter(searchText);
            	}
            }
        });
	
		Button sendBtn = (Button) findViewById(R.id.viral_send_button);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignored until the contact list has loaded.
				if (vcla == null) {
					return;
				}
				ArrayList<String> selectedContacts = vcla.getSelectedContacts();
				Intent intent = new Intent(ViralDistributionActivity.this, SmsComposeActivity.class);
				intent.putExtra("TEXT", getString(R.string.viral_message));
				// The message and the selected contacts travel under the keys TEXT and LIST;
				// finishing removes this screen from the back stack.
				intent.putExtra("LIST", selectedContacts);
				startActivity(intent);
				finish();
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.viral_cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Starts a new task each time, so a retry rebuilds the contact list from scratch.
	 */
	private void refreshData() {
		new GetContactsFromCms().execute();
	}
	
	/**
	 * Retry runs refreshData again; cancel closes the dialog and then the screen.
	 */
	public void handleConnectionError() {
 	   DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
			   refreshData();
		   }
	   };

	   DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
			   if (dialog != null)
				   dialog.cancel();
			   finish();
		   }
	   };

	   String title = AndroidAdapter.getContext().getString(R.string.connection_error_title);
	   String text  = AndroidAdapter.getContext().getString(R.string.connection_error_message);
	   GUIUtils.createAlertDialog(this, title, text, cancelButton, AndroidAdapter.getContext().getString(R.string.cancel_button), retryButton, AndroidAdapter.getContext().getString(R.string.upc_retry), android.R.drawable.ic_dialog_alert);
    }    
	
	/**
	 * Builds one entry per phone number, not per contact: a contact with two numbers gives two
	 * rows sharing display name, photo and contact id. The number doubles as uid, and hasApp
	 * starts false until the CMS result marks it.
	 */
	private static List<BNativeAddressBookEntry> nativeAddressBookEntries() {
		List<SyncContact> contactDetailsList = SyncContactsTable.getInstance().getContacts(false);
		List<BNativeAddressBookEntry> res = new ArrayList<BNativeAddressBookEntry>();
        BNativeAddressBookEntry nativeAddressBookEntry;

        for (SyncContact phoneContactDetails : contactDetailsList) {
            List<SyncPhonesTable.SyncPhone> phones = phoneContactDetails.getPhones();

            for (SyncPhonesTable.SyncPhone phone : phones){
                nativeAddressBookEntry = new BNativeAddressBookEntry();

                nativeAddressBookEntry.setUid(phone.getNumber());
                nativeAddressBookEntry.setPhoneNumber(phone.getNumber());
                nativeAddressBookEntry.setHasApp(false);
                nativeAddressBookEntry.setDisplayName(phoneContactDetails.displayName);
                nativeAddressBookEntry.setPhotoId(phoneContactDetails.photoId);
                nativeAddressBookEntry.setContactId(phoneContactDetails.id);  //from android phone

                res.add(nativeAddressBookEntry);
            }
        }

        return res;
	}
	
	 /**
	  * The photo loader exists only once the adapter does; it is paused and resumed with the
	  * screen and stopped on destroy.
	  */
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // stop the photo loading thread (if it's running)
		 if (vcla != null) {
			 vcla.getPhotoLoader().stop();
		 }
	 }
	
	 @Override
	 public void onPause() {
		 // pause the photo loading thread
		 if (vcla != null) {
			 vcla.getPhotoLoader().pause();
		 }
		 super.onPause();
	 }

	 @Override
	 public void onResume() {
		 // resume the photo loading thread
		 if (vcla != null) {
			 vcla.getPhotoLoader().resume();
		 }
		 super.onResume();
	 }
	 
	 /**
	  * Back closes the screen directly, and the event is still passed on to the superclass.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 switch (keyCode) {
		 case android.view.KeyEvent.KEYCODE_BACK:
			 finish();
			 break;
		 }
		 return super.onKeyDown(keyCode, event);
	 }

	/**
	 * doInBackground runs off the UI thread and only stores its results in fields; all view work
	 * waits for onPostExecute, which AsyncTask runs on the UI thread after doInBackground.
	 */
	private class GetContactsFromCms extends AsyncTask<Void, Void, Void> {

        /**
         * Null when the CMS could not be reached.
         */
        private BApplicationUsersQueryResultWrapper auqrw;

		@Override
		protected Void doInBackground(Void... params) {

			// read contacts from phone
			viralContactList = nativeAddressBookEntries();
			
			// Call CMS get contacts that have accounts 
	        auqrw = CmsWrapper.queryApplicationUsers("IL", viralContactList, false);

			return null;
		}

		@Override
		protected void onPreExecute() {
            super.onPreExecute();

			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			// The load counts as successful only when a wrapper came back with a failure reason
			// whose code is 200; a missing reason counts as failure, while a null user list still
			// counts as success and simply flags nobody.
			boolean success = true;

            if (auqrw != null) {
				// query CMS succeeded
				if (auqrw.getFailureReason() != null && auqrw.getFailureReason().getCode() == 200) {
					cmsContactDetailsList = auqrw.getApplicationUsers();
						
					if (cmsContactDetailsList != null) {
						Log.d(TAG, "queryApplicationUsers returned " + cmsContactDetailsList.size()
                        + " users");
					
						// Flags every local entry whose number equals a returned number exactly,
						// so duplicates across contacts are all marked and differently formatted
						// numbers are not.
						for (BNativeAddressBookEntry addressBookEntry : cmsContactDetailsList) {
							if (addressBookEntry.getPhoneNumber() != null) {
								Log.d(TAG, "cms user entry available " + addressBookEntry.getPhoneNumber());
								// find addressBookEntry matching phone number in viralContactList and set its hasApp to true
								for (BNativeAddressBookEntry entry : viralContactList) {
									if (entry.getPhoneNumber() != null) {
										if (entry.getPhoneNumber().equals(addressBookEntry.getPhoneNumber())) {
											entry.setHasApp(true);
										}
									}
								}
							}
						}
					}	
				} else {
					// query CMS failed
					if (auqrw.getFailureReason() != null) {
						Log.d(TAG, "cannot get queryApplicationUsers list from cms reason code: " + auqrw.getFailureReason().getCode() + " reason code msg: " + auqrw.getFailureReason().getMessage());
					} else {
						Log.d(TAG, "cannot get queryApplicationUsers list from cms, no reason given");
					}
					success = false;
				}
			} else {
				// could not connect to CMS to query application users
				Log.d(TAG, "cannot get queryApplicationUsers list from cms");
				success = false;
			}

			// Hidden on both outcomes, before either the error dialog or the list appears.
			hideProgressDialog();
            if (!success) {
            	// inform user of connection/server problem
            	handleConnectionError();
            }
            else {
                Log.d(TAG, " viralContactList entries: " + viralContactList.size());
            	vcla = new ViralContactListAdapter(ViralDistributionActivity.this, viralContactList, R.drawable.default_contact_list_picture);
            	contactListView.setAdapter(vcla);
            	// Applies text typed while loading, which the text watcher could not pass on
            	// because the adapter was still null.
            	vcla.setSearchFilter(searchText);
            }
			
            super.onPostExecute(result);
		}
	}
}
