/*
 * Lists the contacts whose ids arrive in a string-list extra and starts dynamic contact
 * recognition, so the user can pick one by tap or by voice. A tapped row opens
 * DirectYourCallActivity for that contact and closes this list. The recognition callback collects
 * contact ids from non-enterprise results and opens DirectYourCallActivity directly when exactly
 * one id is found. The callback and photo loader follow the lifecycle: onResume registers and
 * resumes them, onPause unregisters and pauses them, and onDestroy stops the loader.
 */
package com.oblezo.android.pico.voca;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback.UICallbackError;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class VocaContactsResultActivity extends BaseToolbarActivity
{
	private static final String	TAG				= "VocaContactsResultActivity";
	/**
	 * Same key text as DirectYourCallActivity.CONTACT_ID, but here the extra holds a list of id
	 * strings.
	 */
	public static final String	CONTACT_IDS		= "CONTACT_ID";
	private List<SyncContact>	list;
	private VocaContactsAdaper	listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voca_contacts_results);

		ListView lv = (ListView) findViewById(R.id.listView);

		list = new ArrayList<SyncContact>();
		Log.d(TAG, "onCreate");
		ArrayList<String> contactID = null;

		// Without extras the list stays empty, and recognition still starts.
		if (getIntent().getExtras() != null)
		{
			contactID = getIntent().getExtras().getStringArrayList(CONTACT_IDS);
		}

		for (int i = 0; contactID != null && i < contactID.size(); i++)
		{
			// Each id string is parsed with Long.valueOf, which throws NumberFormatException on
			// non-numeric text; whatever the table returns is added as is.
			list.add(SyncContactsTable.getInstance().getContactById(Long.valueOf(contactID.get(i))));
		}

		listAdapter = new VocaContactsAdaper(this, list);

		lv.setAdapter(listAdapter);

		lv.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SyncContact contact = list.get(position);
				selectContact(contact);
				// The list closes right after starting the call screen, so pressing back from
				// there skips it.
				finish();
			}
		});

		ImageView end = (ImageView) findViewById(R.id.btn_end_result);
		end.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// Results come back through acNlpRecognitionCallback, which onResume registers.
		VocanomManager.recognizeDynamicContacts();
	}

	@Override
	public void onResume()
	{
		AcNlpServiceConnection.getInstance().setRecognitionCallback(acNlpRecognitionCallback);
		if(listAdapter!=null){
			// Resumes the photo work that onPause paused.
			listAdapter.getPhotoLoader().resume();
		}
		super.onResume();

	}

	private void selectContact(SyncContact contact)
	{
		// Passes the id as a decimal string, the form DirectYourCallActivity parses.
		startActivity(new Intent(this, DirectYourCallActivity.class).putExtra(DirectYourCallActivity.CONTACT_ID, String.valueOf(contact.id)));
	}

	@Override
	protected void onDestroy()
	{
		if (AcNlpServiceConnection.getInstance().isInRecognizeState())
		{
			VocanomManager.cancelRecognition();
		}
		Log.d(TAG, "onDestroy");
		AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);
		super.onDestroy();
		
		// The loader is stopped after super.onDestroy; onPause has already paused it by then.
		if(listAdapter!=null){
			listAdapter.getPhotoLoader().stop();
		}
	}

	@Override
	public void onPause()
	{
		// Recognition is cancelled and the callback removed whenever the screen leaves the
		// foreground; onResume registers the callback again but does not restart recognition.
		if (AcNlpServiceConnection.getInstance().isInRecognizeState())
		{
			VocanomManager.cancelRecognition();
		}
		Log.d(TAG, "onPause");
		AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);
		
		if(listAdapter!=null){
			// Pausing the loader stops photo work while the screen is hidden; onResume resumes it.
			listAdapter.getPhotoLoader().pause();
		}
		super.onPause();
	}

	IAcNlpRecognitionCallback	acNlpRecognitionCallback	= new IAcNlpRecognitionCallback()
															{

																@Override
																public void recognizedContacts(UICallbackError errorCode,
																		AcNlpRecognitionResult acNlpRecognitionResult)
																{
																}

																@Override
																public void recognizedDynamic(UICallbackError errorCode,
																		AcNlpRecognitionResult acNlpRecognitionResult)
																{
																	// A null result, a null list or an empty list does
																	// nothing.
																	if (acNlpRecognitionResult != null && acNlpRecognitionResult.getResults() != null && acNlpRecognitionResult.getResults().size() > 0)
																	{

																		ArrayList<String> contactList = new ArrayList<String>();
																		for (AcNlpUserResult acNlpUserResult : acNlpRecognitionResult.getResults())
																		{
																			for (AcNlpUserOption acNlpUserOption : acNlpUserResult.options)
																			{
																				// Any exception while reading an option, such as a
																				// null result type, skips that option, and the loop
																				// goes on.
																				try
																				{
																					// Results of type "E" are only logged; every option
																					// of any other result adds its contactId, duplicates
																					// included.
																					if (acNlpUserResult.type.equals("E"))
																					{
																						Log.d(TAG, "We are getting enterpise results");
																					}
																					else
																					{
																						contactList.add(acNlpUserOption.contactId);
																					}
																				}
																				catch (Throwable th)
																				{

																				}
																			}
																		}

																		// Only a single id opens the call screen, and this
																		// list stays open beneath it. Zero or several ids
																		// change nothing; for example, one result with two
																		// options gives two ids and nothing opens.
																		if (contactList.size() == 1)
																		{

																			Intent myIntent = new Intent(AndroidAdapter.getContext(), DirectYourCallActivity.class);
																			myIntent.putExtra(DirectYourCallActivity.CONTACT_ID, contactList.get(0));
																			startActivity(myIntent);
																		}

																	}

																}

																@Override
																public void recognizedDevices(UICallbackError errorCode,
																		String device)
																{
																}

																@Override
																public void prepared(boolean success, UICallbackError errorCode)
																{

																}

																@Override
																public void listening()
																{

																	Log.d(TAG, "Listening");
																}

															};

}
