/*
 * Displays a vCard passed in the VCARD extra: the display name, then one inflated vcard_row per
 * phone and per email. Sections with no entries have their title and separator hidden. An invalid
 * card closes the screen at once. With a JID extra, the button sends the vCard text to that
 * contact or group and closes the screen. Without one, it offers to add a new contact or edit an
 * existing one, then opens AddContactActivity with the vCard.
 */
package com.oblezo.android.pico;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.upc.AddContactActivity;

import java.util.List;

public class VCardActivity extends BaseToolbarActivity{

	public static final String VCARD = "VCARD";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vcard_layout);
		// finish only schedules closing, so the setup below sits in the else branch and is not run
		// for an invalid card.
		final VCard vCard = new VCard(getIntent().getStringExtra(VCARD));
		if(!vCard.isValid()){
			finish();
		}
		else{
			final String jid = getIntent().getStringExtra(BaseToolbarActivity.JID);
			TextView nameTv = (TextView) findViewById(R.id.contact_name_et);
			nameTv.setText(vCard.getDisplayName());	
			fillInPhones(vCard.getPhones());
			fillInEmails(vCard.getEmails());
			
			Button saveBtn = (Button) findViewById(R.id.save_button);
			// The label matches the action onClick takes: send when a JID was given, add
			// otherwise.
			if(jid != null){
				saveBtn.setText(getString(R.string.send));
			}
			else{
				saveBtn.setText(getString(R.string.add));
			}
			saveBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if(jid != null){
						// Send vcard at the jid
						boolean isGroup = false;
						// isGroup stays false when the JID is not in the contacts table.
						XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
						if(contact != null)
							isGroup = contact.isGroup;
						
						// The raw vCard string is both the message body and the content-sharing
						// detail.
						ContentSharingMessage.ContentSharingMessageDetails cs = new ContentSharingMessage.ContentSharingMessageDetails("", "",vCard.getVcardStr());
						
						XMPPAdapter.getInstance().sendMessage(jid, vCard.getVcardStr(),isGroup, cs);
						XMPPAdapter.getInstance().getMessageList().messageListChanged(jid, true);
						finish();
					}
					else // add the vcard to contacts
						addEditContact(vCard.getVcardStr());
				}
			});
			
		}
	}

	private void fillInPhones(List<NativePhoneNumber> phones){
		//get the layout
		LinearLayout phonesLL = (LinearLayout)findViewById(R.id.phones_ll);
		LinearLayout seperator = (LinearLayout)findViewById(R.id.phone_seperator);
		
		if(phones.isEmpty()){
			seperator.setVisibility(View.GONE);
		}
		
		// The rows are cleared before they are added, so a second call replaces the phone rows
		// instead of duplicating them.
		phonesLL.removeAllViews();
		
		for(int i=0;i<phones.size();i++){
			NativePhoneNumber curr = phones.get(i);
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each entry gets a fresh row, inflated without a parent and then added to the list.
			LinearLayout convertView = (LinearLayout) vi.inflate(getCorrectLayout(R.layout.vcard_row), null);
			
			TextView typeTv = (TextView)convertView.findViewById(R.id.type);
			typeTv.setText(curr.getPhoneTypeStr());
			TextView valueTv = (TextView)convertView.findViewById(R.id.value);
			valueTv.setText(curr.getNumber());
			
			phonesLL.addView(convertView);			
		}
		TextView phoneTv = (TextView)findViewById(R.id.phones_title_tv);
		if(phones.isEmpty()){
			phoneTv.setVisibility(View.GONE);
		}

	}
	
	private void fillInEmails(List<NativeEmail> emails){
		//get the layout
		LinearLayout emailsLL = (LinearLayout)findViewById(R.id.emails_ll);
		LinearLayout seperator = (LinearLayout)findViewById(R.id.email_seperator);
		
		// This follows fillInPhones: the separator and title are hidden when there are no emails.
		if(emails.isEmpty()){
			seperator.setVisibility(View.GONE);
		}
		
		emailsLL.removeAllViews();
		
		for(int i=0;i<emails.size();i++){
			NativeEmail curr = emails.get(i);
			
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout convertView = (LinearLayout) vi.inflate(getCorrectLayout(R.layout.vcard_row), null);

			TextView typeTv = (TextView)convertView.findViewById(R.id.type);
			typeTv.setText(curr.getEmailTypeStr());
			TextView valueTv = (TextView)convertView.findViewById(R.id.value);
			valueTv.setText(curr.getEmail());
			
			emailsLL.addView(convertView);			
		}
		TextView emailTv = (TextView)findViewById(R.id.emails_title_tv);
		if(emails.isEmpty()){
			emailTv.setVisibility(View.GONE);
		}
		
		
	}
	
	public void addEditContact(String vCard){
		// The order of the items sets the indices the switch below relies on: 0 is add, 1 is edit,
		// 2 is cancel.
		final CharSequence[] items = { getString(R.string.upc_add_contact_title),getString(R.string.upc_edit_contact_title),
				getString(R.string.upc_cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_to_contacts_title));
		builder.setIcon(getPopUpIcon());	
		
		// The extras shared by both choices are set once here; IS_ADD is added per choice.
		final Intent intent = new Intent(this, AddContactActivity.class);
		intent.putExtra("CAMARA", true);
		intent.putExtra(VCARD, vCard);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch(item){
				case 0:
					intent.putExtra("IS_ADD", true);
					break;
				case 1:
					intent.putExtra("IS_ADD", false);
					break;
				case 2:
					// Cancel returns before startActivity and leaves this screen open; add and
					// edit open AddContactActivity and close this screen.
					dialog.cancel();
					return;
				}
				startActivity(intent);
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
