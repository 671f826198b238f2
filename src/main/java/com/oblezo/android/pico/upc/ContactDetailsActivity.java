/*
 * Shows a contact's phone numbers, emails and addresses, with actions to call, video call, chat or
 * send an email. onCreate, onNewIntent and onResume each refill the header and then the detail
 * sections; onNewIntent first replaces the jid, contactId and socialId fields with the new
 * intent's extras. Which sections appear depends on the enabled contact source: the native source
 * fills all three lists from the inherited contact, while the XMPP and social sources hide the
 * email and address headings. Each fill method empties its container before adding rows, so
 * repeated fills never stack duplicates.
 */
package com.oblezo.android.pico.upc;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsActivity extends BaseDetailsActivity {
	/**
	 * Tag used for this class's log messages.
	 */
	public static final String TAG = "ContactDetails";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upc_contact_details);

		initContactInfo(true);
		initPhones();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Overwriting these before refilling makes a reused instance show the newly requested
		// contact rather than the previous one.
		jid = intent.getStringExtra(BaseToolbarActivity.JID);
		contactId = intent.getStringExtra("CONTACT_ID");
		socialId = intent.getStringExtra("CONTACT_SOCIAL_ID");
		initContactInfo(true);
		initPhones();
	}

	private void initPhones() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.phone_title_layout);
		// The phone heading shows only when the native source is enabled and the contact has at
		// least one phone; with native enabled, contact must not be null here.
		if (nativeEnable() && contact.getPhones().size() > 0)
			layout.setVisibility(View.VISIBLE);
		else
			layout.setVisibility(View.GONE);

		// The native source takes priority over XMPP and social; if none is enabled, the email and
		// address headings keep whatever visibility they already had.
		if (nativeEnable()) {
			fillInPhones(contact.getPhones());
			fillInEmails(contact.getEmails());
			fillInAddresses(contact.getAddresses());
		} else if (xmppEnable()) {
			layout = (LinearLayout) findViewById(R.id.address_title_layout);
			layout.setVisibility(View.GONE);
			layout = (LinearLayout) findViewById(R.id.email_title_layout);
			layout.setVisibility(View.GONE);
		} else if (socialEnable()) {
			layout = (LinearLayout) findViewById(R.id.address_title_layout);
			layout.setVisibility(View.GONE);
			layout = (LinearLayout) findViewById(R.id.email_title_layout);
			layout.setVisibility(View.GONE);
		}
	}

	private void showContactImage(ImageView imageView, byte[] blob) {
		Log.d(TAG, "showContactImage");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			byte[] largePhoto = ContactPhotoLoaderICS.getLargePhoto(contact.id);
			if (largePhoto != null) {
				blob = largePhoto;
			}
		}

		Drawable draw = GUIUtils.resizeBitmapFromByte(blob, 80, 80);

		boolean useRoundImage = PicoUtils.getStringBoolean(R.string.enable_round_contact_images);

		if (useRoundImage) {
			// create circle image
			draw = GUIUtils.convertBitmapToDrawable(this, GUIUtils.getCroppedDrawable((BitmapDrawable) draw));
		}

		imageView.setImageDrawable(draw);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refilling here picks up changes made while the screen was hidden; on first launch it
		// runs right after onCreate's fill, and because containers are cleared first, the rows are
		// not doubled.
		initContactInfo(true);
		initPhones();
	}

	private void fillInPhones(List<SyncPhonesTable.SyncPhone> phones) {
		// The heading follows the list's emptiness; an empty list hides it and adds no rows.
		if (phones.isEmpty())
			((LinearLayout) findViewById(R.id.phone_title_layout)).setVisibility(View.GONE);
		else
			((LinearLayout) findViewById(R.id.phone_title_layout)).setVisibility(View.VISIBLE);
		LinearLayout phonesLL = (LinearLayout) this.findViewById(R.id.phones_layout);
		// Without this, every resume would append another copy of each phone row.
		phonesLL.removeAllViews();

		// The loop variable is final so each row's click listeners capture their own number.
		for (final SyncPhonesTable.SyncPhone phoneNumber : phones) {
			int id = BaseToolbarActivity.getCorrectLayout(R.layout.upc_phone_row_details);
			View convertView = LayoutManager.inflateAndParse(id);

			TextView typeTv = (TextView) convertView.findViewById(R.id.phone_type_tv);
			typeTv.setText(phoneNumber.getType());

			TextView numberTv = (TextView) convertView.findViewById(R.id.phone_number_tv);
			numberTv.setText(phoneNumber.getNumber());

			ImageView btn = (ImageView) convertView.findViewById(R.id.phone_row_btn);

			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPhoneClick(phoneNumber, false);
				}
			});

			ImageView videoCallBtn = (ImageView) convertView.findViewById(R.id.video_call_btn);
			LinearLayout videoCallLayout = (LinearLayout) convertView.findViewById(R.id.phone_row_video_layout);
			// Video controls appear only when this preference is exactly TRUE; any other value
			// hides both the button and its layout. When it is TRUE, the layout is shown and the
			// button depends on a separate string flag.
			Enums.BooleanExtended type = (Enums.BooleanExtended) Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN);
			if (type != Enums.BooleanExtended.TRUE) {
				videoCallBtn.setVisibility(View.GONE);
				videoCallLayout.setVisibility(View.GONE);
			} else {
				if (PicoUtils.getStringBoolean(R.string.show_video_button_contact_details_row))
					videoCallBtn.setVisibility(View.VISIBLE);
				else
					videoCallBtn.setVisibility(View.GONE);
				videoCallLayout.setVisibility(View.VISIBLE);
			}
			// The listener is attached even when the button is hidden.
			videoCallBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPhoneClick(phoneNumber, true);
				}

			});

			ImageView chatBtn = (ImageView) convertView.findViewById(R.id.chat_btn);
			LinearLayout chatLayout = (LinearLayout) convertView.findViewById(R.id.phone_row_chat_layout);

			chatBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ContactDetailsActivity.this, XMPPConversationActivity.class);
					Bundle b = new Bundle();

					// The conversation is opened for the JID that BaseSyncContacts maps from this
					// row's number.
					b.putString(BaseToolbarActivity.JID, BaseSyncContacts.getJidForPhoneNumber(phoneNumber.getNumber()));
					intent.putExtras(b);
					startActivity(intent);
				}
			});

			// Chat shows only when the xmpp_phone_style flag is set and the CHAT_ENABLED attribute
			// reads true; otherwise both the button and its layout are hidden.
			if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style) && CmsAttributeWrapper.getInstance().getBooleanDefaultTrue(CmsCmmsAttribute.CHAT_ENABLED)) {
				chatBtn.setVisibility(View.VISIBLE);
				chatLayout.setVisibility(View.VISIBLE);
			} else {
				chatBtn.setVisibility(View.GONE);
				chatLayout.setVisibility(View.GONE);
			}

			phonesLL.addView(convertView);
		}
	}

	private void fillInEmails(List<SyncEmailsTable.SyncEmail> emails) {

		if (emails.isEmpty())
			((LinearLayout) findViewById(R.id.email_title_layout)).setVisibility(View.GONE);
		else
			((LinearLayout) findViewById(R.id.email_title_layout)).setVisibility(View.VISIBLE);

		LinearLayout emailsLL = (LinearLayout) this.findViewById(R.id.emails_layout);
		emailsLL.removeAllViews();

		for (final SyncEmailsTable.SyncEmail email : emails) {
			LinearLayout convertView;
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			int id = BaseToolbarActivity.getCorrectLayout(R.layout.upc_email_row_details);
			convertView = (LinearLayout) LayoutManager.inflateAndParse(id, null);

			// Email rows reuse the phone row's view ids for the email's type and address.
			TextView typeTv = (TextView) convertView.findViewById(R.id.phone_type_tv);
			typeTv.setText(email.getType());

			TextView emailTv = (TextView) convertView.findViewById(R.id.phone_number_tv);
			emailTv.setText(email.email);

			ImageView btn = (ImageView) convertView.findViewById(R.id.email_row_btn);

			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Builds a send intent whose EXTRA_EMAIL is a one-element array holding this
					// row's address.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");

					List<String> contacts = new ArrayList<String>();
					contacts.add(email.email);

					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, contacts.toArray(new String[contacts.size()]));

					// The new-task flag is set because the intent is started through
					// AndroidAdapter's context rather than this activity.
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					AndroidAdapter.getContext().startActivity(emailIntent);
				}
			});

			emailsLL.addView(convertView);
		}
	}

	/**
	 * Address rows are display-only, with a type and text and no click action; the heading again
	 * follows the list's emptiness.
	 */
	private void fillInAddresses(List<SyncAddressesTable.SyncAddress> addresses) {
		if (addresses.isEmpty())
			((LinearLayout) findViewById(R.id.address_title_layout)).setVisibility(View.GONE);
		else
			((LinearLayout) findViewById(R.id.address_title_layout)).setVisibility(View.VISIBLE);

		LinearLayout addressesLL = (LinearLayout) this.findViewById(R.id.addresses_layout);
		// The container is cleared on each fill, for the same reason as the phone and email lists.
		addressesLL.removeAllViews();

		for (final SyncAddressesTable.SyncAddress address : addresses) {
			LinearLayout convertView;
			LayoutInflater vi = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			int id = BaseToolbarActivity.getCorrectLayout(R.layout.upc_addresses_row_details);
			convertView = (LinearLayout) vi.inflate(id, null);

			TextView typeTv = (TextView) convertView.findViewById(R.id.phone_type_tv);
			typeTv.setText(address.getType());

			TextView addressTv = (TextView) convertView.findViewById(R.id.phone_number_tv);
			addressTv.setText(address.address);

			addressesLL.addView(convertView);
		}
	}

	private void onPhoneClick(SyncPhonesTable.SyncPhone number, boolean video) {
		// The number passes through the inherited fixNumber before dialling; video calls use the
		// longer startCalling overload, and voice calls use the two-argument one.
		String phoneNumber = fixNumber(number.getNumber());
		if (video) {
			PicoUtils.startCalling(ContactDetailsActivity.this, phoneNumber, null, true, false, true);
		} else {
			PicoUtils.startCalling(ContactDetailsActivity.this, phoneNumber);
		}
	}

	@Override
	public boolean isContactDetails() {
		// Returns true, where CallDetailsActivity returns false for the same method.
		return true;
	}
}
