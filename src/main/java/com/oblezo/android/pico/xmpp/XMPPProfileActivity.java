/*
 * Shows and edits the local user's presence. It reads the current show type and status text from
 * the XMPP adapter's local user, marks the chosen type with a check icon and keeps the status
 * field in step with it, then sends both on save. currentSelectedStatus and statusTv are shared
 * between the row click handlers, setStatusText and the save thread. It also opens the
 * pending-subscriptions and add-contact screens, and a ringtone picker whose pick is stored as the
 * incoming message sound. A roster listener, registered after the views exist and removed in
 * onDestroy, shows or hides the subscriptions button as requests change.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.contact.XMPPLocalUser;
import com.oblezo.android.engine.xmpp.contact.XMPPSubscriptionContact;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils.XMPPShowType;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;

import java.util.List;

public class XMPPProfileActivity extends BaseToolbarActivity {

	protected static final String TAG = "XMPPProfileActivity";
	/**
	 * Shown only while the roster holds at least one pending subscription; see setSubscribeBtn.
	 */
	private Button subscribes;
	/**
	 * Show type that is marked in the list and sent on save; setStatusText updates it last so it
	 * can compare against the previous value.
	 */
	private XMPPShowType currentSelectedStatus;
	private EditText statusTv;
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_profile);
		initGui();
		// Registered after initGui because the listener calls setSubscribeBtn, which needs the
		// subscribes field assigned; it is removed in onDestroy.
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);
	}

	protected void initGui() {
		final XMPPLocalUser userInfo = XMPPAdapter.getInstance().getLocalUser();
		currentSelectedStatus = userInfo.getShowType();
		statusTv = (EditText) findViewById(R.id.my_status_edit_status);
		statusTv.setText(userInfo.getStatusText());
		// Runs after the field holds the stored text, so an empty stored text is replaced by the
		// label of the current show type, and that type's check icon is shown.
		setStatusText(currentSelectedStatus);
		ImageButton deleteBtn = (ImageButton) findViewById(R.id.my_status_delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 String str = statusTv.getText().toString();
				 // Guards the substring below, which would throw on an empty string because its
				 // end index would be -1.
				 if(str.equals("")) {
					 return; 
				 }
		         // Removes one trailing character, like a backspace: "away!" becomes "away".
		         statusTv.setText(str.substring(0,str.length() - 1));
			}
		});
		deleteBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				statusTv.setText("");
				// Returning false leaves the long press unconsumed, so the click handler may also
				// run on release; it then finds an empty field and returns early.
				return false;
			}
		});
		Button saveBtn = (Button) findViewById(R.id.my_status_save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The status is sent off the UI thread and the activity finishes at once without
				// waiting; the worker passes its result to showXmppError.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						boolean result = userInfo.setStatus(currentSelectedStatus, statusTv.getText().toString());
						showXmppError(result,R.string.connection_error_message);
					}
				}).start();
				finish();
			}
		});
		LinearLayout availableLayout = (LinearLayout) findViewById(R.id.my_status_available_layout);
		availableLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setStatusText(XMPPShowType.AVAILABLE);
			}
		});
		LinearLayout offlineLayout = (LinearLayout) findViewById(R.id.my_status_offline_layout);
		offlineLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setStatusText(XMPPShowType.OFFLINE);
			}
		});
		LinearLayout awayLayout = (LinearLayout) findViewById(R.id.my_status_away_layout);
		awayLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setStatusText(XMPPShowType.AWAY);
			}
		});
		LinearLayout dndLayout = (LinearLayout) findViewById(R.id.my_status_dnd_layout);
		dndLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setStatusText(XMPPShowType.DND);
			}
		});
		LinearLayout brbLayout = (LinearLayout) findViewById(R.id.my_status_brb_layout);
		brbLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setStatusText(XMPPShowType.BRB);
			}
		});
		LinearLayout invisibleLayout = (LinearLayout) findViewById(R.id.my_status_invisible_layout);
		invisibleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setStatusText(XMPPShowType.INVISIBLE);
			}
		});
		subscribes = (Button) findViewById(R.id.subscribes_btn);
		subscribes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(XMPPProfileActivity.this, XMPPSubscriptionsActivity.class);
				startActivity(intent);
			}
		});
		// Sets the initial visibility; later changes arrive through the roster listener.
		setSubscribeBtn();
		
		Button addContact = (Button) findViewById(R.id.add_contact);
		addContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(XMPPProfileActivity.this, XMPPAddContactActivity.class);
				startActivity(intent);
				
			}
		});
		
		Button notificationSound = (Button) findViewById(R.id.notification_sound);
		notificationSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
				// A null existing URI opens the picker with no current tone marked.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				// Request code 5 is matched in onActivityResult.
				startActivityForResult(intent, 5);		
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker does not return RESULT_OK, so the stored sound is left unchanged.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case 5:
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					// The picked URI is null when the user picks silence, and in that case the
					// preference keeps its old value.
					if(uri != null) {
						Prefs2.setString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND, uri.toString());						
					}
				default: 
					break;
			}
		} 
	}

	/**
	 * Hides all six check icons and then shows the one for status, so for the six handled types
	 * exactly one is visible. The status text follows the selection only while it holds no custom
	 * text. If the field is empty or equals the previous type's label, it is replaced by the new
	 * type's label; otherwise it is kept. Example: with the previous type AWAY and the field
	 * showing AWAY's label, picking DND shows DND's label; with the field showing "at lunch", it
	 * stays.
	 */
	private void setStatusText(XMPPShowType status) {
		ImageView availableCheck = (ImageView) findViewById(R.id.my_status_available_icon);
		availableCheck.setVisibility(android.view.View.GONE);
		ImageView awayCheck = (ImageView) findViewById(R.id.my_status_away_icon);
		awayCheck.setVisibility(android.view.View.GONE);
		
		ImageView brbCheck = (ImageView) findViewById(R.id.my_status_brb_icon);
		brbCheck.setVisibility(android.view.View.GONE);
		ImageView dndCheck = (ImageView) findViewById(R.id.my_status_dnd_icon);
		dndCheck.setVisibility(android.view.View.GONE);
		ImageView invisibleCheck = (ImageView) findViewById(R.id.my_status_invisible_icon);
		invisibleCheck.setVisibility(android.view.View.GONE);
		ImageView offlineCheck = (ImageView) findViewById(R.id.my_status_offline_icon);
		offlineCheck.setVisibility(android.view.View.GONE);
		switch(status) {
		case AVAILABLE:
			availableCheck.setVisibility(android.view.View.VISIBLE);
			break;
		case AWAY:
			awayCheck.setVisibility(android.view.View.VISIBLE);
			break;
		case BRB:
			brbCheck.setVisibility(android.view.View.VISIBLE);
			break;
		case DND:
			dndCheck.setVisibility(android.view.View.VISIBLE);
			break;
		case INVISIBLE:
			invisibleCheck.setVisibility(android.view.View.VISIBLE);
			break;
		case OFFLINE:
			offlineCheck.setVisibility(android.view.View.VISIBLE);
			break;
		}
		// Null only if called before initGui assigns the field.
		if(statusTv != null) {
			String text = statusTv.getText().toString();
			if(text == null || text.equals("")) {
				text = status.getStatusTypeAsString();
			} else{
				if(text.equals(currentSelectedStatus.getStatusTypeAsString())) {
					text = status.getStatusTypeAsString();
				}
			}
			statusTv.setText(text);
		}
		// Updated after the text check, which needs the previous type.
		currentSelectedStatus = status;
	}

	private final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener() {
        @Override
        public void contactsChanged(List<String> jid) {
            // Defers the work to the inherited handler rather than running it on the thread that
            // reports the change.
            handler.post(new Runnable() {

                @Override
                public void run() {
                	// Rechecks the button only when the roster reports a subscription change, not
                	// on every contact update.
                	if(XMPPAdapter.getInstance().getContactRoster().isSubscribtionChanged()) {
                		setSubscribeBtn();
                	}
                }
            });

        }
	};

    private void setSubscribeBtn() {
    	List<XMPPSubscriptionContact> subscriptionList = XMPPAdapter.getInstance().getContactRoster().getSubscriptionList();
    	if(subscriptionList.size() > 0) {
    		subscribes.setVisibility(android.view.View.VISIBLE);
    	} else{
    		subscribes.setVisibility(android.view.View.GONE);
    	}
    }

	@Override
	protected void onDestroy() {
		// Removing the listener stops the roster from calling into this destroyed activity.
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
		super.onDestroy();
	}
}
