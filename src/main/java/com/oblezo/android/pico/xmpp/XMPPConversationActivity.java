/*
 * Runs one chat screen for an XMPP conversation, one-to-one or group, whose JID comes from the
 * launching intent or from a contact picker. onCreate registers listeners on the shared message
 * list, contact roster and content-sharing progress map, and start and initGui bind the views,
 * build the list adapter and wire up sending, typing notices, voice recording and attachments.
 * Each listener posts its work through handler and refreshes the list, title and status line only
 * when the change concerns the open JID. Selecting messages in the adapter swaps the toolbar into
 * a selection menu for delete, copy, share and forward, and returnToOriginal restores the call and
 * mute menu. Results from the picker, forward, map and vCard screens come back through
 * onActivityResult by request code, while onPause and onDestroy stop audio, end any recording
 * unsent and clear XMPPCallbackHandler.CurrentJid.
 */
package com.oblezo.android.pico.xmpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ContactListStandAloneActivity;
import com.oblezo.android.pico.DrawingActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.VCardActivity;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.contentsharing.CSAudioPlayer;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.location.MapsActivity;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LayoutManager;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smackx.iqlast.packet.LastActivity;

public class XMPPConversationActivity extends BaseLangFileActivity{

	/**
	 * Location receiver, created lazily by registerLocationBroadcastReceiver; a non-null value is
	 * what stops a second registration and tells unregisterLocationBroadcastReceiver there is
	 * something to remove.
	 */
	BroadcastReceiver broadCastReceiver;
	/**
	 * Each text change restarts this delay, so "stopped typing" is sent 2000 ms after the last
	 * keystroke, not after the first.
	 */
	public static final int PERIOD = 2000; //IN MILI SECONDS the period in which the endTyping event will appear
	static final String TAG = "XMPPConversationActivity";
	private EditText messageEt;
	private ImageView imgCamera;
	/**
	 * Set by the send buttons just before they clear the field, so the text change caused by
	 * setText("") is not taken as typing; afterTextChanged consumes it on that one change.
	 */
	private boolean endTypingFlag;
	private Button btnSend;
	private ImageView btnSendIV;
	private ImageView record;
	private ImageView recordCancle;
	private TextView recordingTv;
	/**
	 * Pending "stopped typing" timer; while null, the next keystroke is treated as the start of
	 * typing and sends a typing=true notice.
	 */
	private Timer timer;
	/**
	 * Ticks once a second while a voice message is recorded; closeRecordingTimer cancels it and
	 * sets it back to null.
	 */
	private Timer recordingTimer;
	private ListView msgListView;
	private XMPPContact contact;
	/**
	 * Adapter for the message list; replaced on each initGui with setList true and set to null in
	 * onDestroy, and several handlers treat null as "screen no longer usable".
	 */
	private XMPPMessageListAdapter mla;
	private List<XMPPMessage> messageList;
	private TextView title;
	private TextView status;
	/**
	 * True while the toolbar shows the message-selection menu; the typing indicator is suppressed
	 * in that state.
	 */
	private boolean menuState;
	/**
	 * Ids for menu items added with addToMenu; LOCATION is also the request code for the map
	 * screen, and 222, 333 and 233 are used as further request codes below.
	 */
	private static final int DELETE_ALL = 1041;
	private static final int INVITE = 1042;
	private static final int LEAVE = 1043;
	private static final int CREATE = 1114;
	private static final int ADD = 1115;
	private static final int LOCATION = 1117;
	private static final int MUTE = 1118;
	private CSAudioPlayer audioPlayer;
	/**
	 * Record id of the message loaded in audioPlayer, or -1 when none is loaded; setAudioLayout
	 * compares against it to tell a new track from the current one.
	 */
	private int currentPlayingRecord = -1;
	/**
	 * Seconds counted by the recording timer; finishRecording discards the file when it is still
	 * below 1.
	 */
	private int recorededTime;
	/**
	 * True from the moment recording starts until finishRecording or cancleRecording stops it; the
	 * timer's per-second step does nothing while it is false.
	 */
	private boolean recordingFlag;
	
	/**
	 * Static request to drop cached photos: messageListChanged clears the photo loader once when
	 * it is true and resets it to false.
	 */
	public static boolean refreshPhotos;
	View actionBarLayout;

	
	/**
	 * Cancels and drops the typing timer; purge removes the cancelled task from the timer's queue
	 * so nothing stays referenced.
	 */
	private void closeTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * Always ends up creating a fresh timer, because closeTimer first sets timer to null; the task
	 * sends typing=false and nulls timer so the next keystroke counts as a new start of typing.
	 */
	private void startTimer()
	{
		closeTimer();
		
		if (timer == null)
		{
			timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the Timer's own thread; sendTypingMessage starts another thread for
					// the network call.
					sendTypingMessage(false);
					
					timer = null;
					
				}
			}, PERIOD);
		}
	}
	
	/**
	 * Stops the per-second recording ticks and clears the field so startRecordingTimer can create
	 * a new one.
	 */
	private void closeRecordingTimer()
	{
		if (recordingTimer != null)
		{
			recordingTimer.cancel();
			recordingTimer.purge();
			recordingTimer = null;
		}
	}
	
	/**
	 * Puts the input row into recording mode, hiding the text field and the send and camera
	 * controls but keeping the record button, then starts a 1000 ms tick from time 0.
	 */
	private void startRecordingTimer()
	{
		closeTimer();
		
		recordingTv.setVisibility(View.VISIBLE);
		setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.GONE, View.VISIBLE);		
		messageEt.setVisibility(View.GONE);
		
		// The null check lets a second call leave the running recording timer and its count
		// untouched.
		if (recordingTimer == null)
		{
			recorededTime = 0;
			recordingTimer = new Timer();
			recordingTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// The tick runs on the Timer thread, so the view updates are posted through
					// handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Reaching the configured timeout ends and sends the recording; with a
							// timeout of 60, the tick that finds recorededTime at 60 finishes
							// before showing 60.
							if(recorededTime == Integer.parseInt(getString(R.string.content_sharing_record_timeout)))
							{
								finishRecording(true);
								return;								
							}
						
							if(!recordingFlag)
							{
								return;
							}
							
							// Shows the current count and then increments it, so the first tick at
							// time 0 shows 0 and leaves recorededTime at 1.
							recordingTv.setText(CSUtils.getRecordingTimerStr(recorededTime, getString(R.string.recording_title)));
							recorededTime++;
						}
					});
					
				}
			}, 0, 1000);
		}
	}

	/**
	 * Ends recording mode and restores the text input; with send true a long enough recording is
	 * stored as an outgoing message and uploaded, with send false it is not sent. Returns at once
	 * when the views were never bound, as when onDestroy or onPause runs before initGui.
	 */
	private void finishRecording(boolean send) {
		if(contact == null || record == null)
		{
			return;
		}
		
		record.setImageResource(R.drawable.btn_record);
		recordCancle.setVisibility(View.GONE);
		
		recordingTv.setVisibility(View.GONE);
		if(send)
		{
			setMsgSendBtnAndImageSharingImgVisibility(View.GONE,View.VISIBLE, View.VISIBLE);
		}
		messageEt.setVisibility(View.VISIBLE);			
		messageEt.requestFocus();
		
		// The UI reset above runs even when nothing was recording; the file handling below only
		// when a recording is active.
		if(recordingFlag)
		{
			if(send)
			{
				GUIUtils.createToast(this, getString(R.string.recorded_title));
			}			
			recordingFlag = false;
			closeRecordingTimer();
			setTitle(getName());
			
			// Passing false to onAudioRecord stops the recorder and returns the path of the
			// recorded file.
			String filePath = CSUtils.onAudioRecord(this, false); //stop recording									
			// A stop before the first tick has incremented the counter leaves recorededTime at 0,
			// and that file is removed instead of sent.
			if(recorededTime < 1) //do not send if not enough recorded
			{
				new File(filePath).delete();								
			}
			else
			{	
				if(send)
				{
					Uri uri = CSUtils.getUriByFile(this, filePath, ContentType.AUDIO);
					// Creates a temporary outgoing row for the audio first; its record id ties the
					// upload, the list refresh and the extra info below to that row.
					long recordId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), "" , contact.isGroup, uri,ContentType.AUDIO_RECORDING);
					CSHandler.getInstanec().uploadContent(filePath, contact.getJID() , contact.isGroup, "", recordId, ContentType.AUDIO_RECORDING);
					XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
					CSUtils.setExtraInfo(this, ContentType.AUDIO_RECORDING, recordId, uri);
				}
			}
		}
	}
	/**
	 * Like finishRecording but always deletes the recorded file and shows a "cancelled" toast; it
	 * does nothing if no recording is active.
	 */
	private void cancleRecording() {
		
		if(recordingFlag)
		{				
			record.setImageResource(R.drawable.btn_record);
			recordCancle.setVisibility(View.GONE);
			recordingTv.setVisibility(View.GONE);
			setMsgSendBtnAndImageSharingImgVisibility(View.GONE,View.VISIBLE, View.VISIBLE);
			messageEt.setVisibility(View.VISIBLE);			
			messageEt.requestFocus();
			GUIUtils.createToast(this, getString(R.string.recorded_cancle_title));
			recordingFlag = false;
			closeRecordingTimer();
			setTitle(getName());							
			String filePath = CSUtils.onAudioRecord(this, false); //stop recording
			new File(filePath).delete();												
		}
				
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(noMenu())
		{	
			Log.d("aaa", "no menu!!!!!");
			finish();					
		} 
		else
		{
			start(intent);
			setMenu();			
		}
		
	}
	
	/**
	 * Called by the shared message list on any conversation change; only changes for the open
	 * contact's JID are applied here.
	 */
	private final XMPPMessageList.MessageListChangedListener messageListChangedListener = new XMPPMessageList.MessageListChangedListener() {
		@Override
		public void messageListChanged(final String conversationId, final boolean newMessage) {
			// The listener may be called off the UI thread, so all view work is posted through
			// handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (contact != null && conversationId != null && conversationId.equals(contact.getJID())) {
						// Without an adapter or photo loader the screen cannot show the
						// conversation, so the activity closes itself.
						if(mla != null && mla.getPhotoLoader() != null)
						{
							// Re-reads the whole conversation and gives it to the adapter rather
							// than applying a diff.
							messageList = XMPPAdapter.getInstance().getMessageList().getConversation(contact.getJID());
							if(refreshPhotos)
							{
								refreshPhotos = false;
								mla.getPhotoLoader().clear();
							}
							mla.setListItems(messageList);							
						}
						else
						{
							finish();
							return;							
						}
						boolean isTyping = false;
						// Typing state is shown only for one-to-one chats and not while the
						// selection menu owns the toolbar; otherwise the status line is emptied.
						if (!contact.isGroup && !menuState) {//display is typing only if not in menu
							isTyping = XMPPAdapter.getInstance().getContactRoster().isContactTyping(contact.getJID());
							if (isTyping) {
								setStatus(getString(R.string.typing));
								status.setVisibility(View.VISIBLE);
							}
							else {
								status.setText("");
								status.setVisibility(View.VISIBLE);								
							}
						}

						// Only a new message scrolls to the bottom; refreshes without one, such as
						// from returnToOriginal, keep the scroll position.
						if (newMessage)
							msgListView.setSelection(msgListView.getCount() - 1);
						msgListView.invalidate();
						setTitle(isTyping);
						// Last-seen text goes in the status only outside phone style and when it
						// is not currently showing "typing".
						if (!contact.isGroup && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style) && !isTyping)
							setLastSeenMsg();
					}
				}
			});
		}
	};
	
	
	/**
	 * When the roster reports that the open contact changed, the header and input controls are
	 * rebuilt with initGui(jid, false), which keeps the current list adapter.
	 */
	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(final List<String> changedJids) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (changedJids != null && contact != null && changedJids.contains(contact.getJID())) {
						initGui(contact.getJID(), false);
					}
				}
			});
		}
	};
    
    /**
     * Receives upload and download progress values keyed by integer id and passes them to the
     * adapter's progress bars.
     */
    private CSHandler.CSProgressesChangedListener progressesChangedListener = new CSHandler.CSProgressesChangedListener()
 	{
 		@Override
 		public void onChange(final Map<Integer, Integer> progresses, final boolean newProgress)
 		{
 			handler.post(new Runnable() 
 			{
				@Override
				public void run()
				{
					// A null adapter means the screen is going away, and the progress values are
					// left in the shared map.
					if (mla == null)
					{
						return;
					}
					mla.refreshProgressBars(progresses);
					CSHandler.clearProgressMap(); //the applied progresses are cleared from the shared map
					if (newProgress)
					{
						msgListView.setSelection(msgListView.getCount() - 1);
						msgListView.invalidate();
					}
				}
 			});
 		}
 	};
 	
 	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(BaseSyncContacts.inFirstSync)
		{
			GUIUtils.createToast(this, getString(R.string.syncing_contacts_message));
			finish();
		}
		else
		{
			registerLocationBroadcastReceiver();
			// These registrations are undone in onDestroy; without that, the shared objects would
			// keep calling into a destroyed activity.
			XMPPAdapter.getInstance().getMessageList().registerMessageListChangedListener(messageListChangedListener);
			XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
			CSHandler.registerProgressesChangedListener(progressesChangedListener);
			refreshPhotos = false;
			CSUtils.setSizes(this);
			start(getIntent());
		}
	}

	/**
	 * Entry for each intent: clears the XMPP notification, resets the unread count for the given
	 * JID and refreshes the app badge with the total unread count from the contacts table.
	 */
	public void start(Intent intent) {
		NotificationUtils.getInstance().removeNotificationXMPP();
		String conversationId = intent.getStringExtra(BaseToolbarActivity.JID);
		XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(conversationId);
		BadgeManager.setPackageBadge("ChatIntentActivity", XMPPContactsTable.getInstance().getUnreadMessagesCount());
			
		// The layout must be set before initGui, which looks up every view inside it.
		setContentView(R.layout.xmpp_conversation);	
		
		if (conversationId == null) //no conversation given - let the user pick a contact
		{
			getContactFromList();
		}
		else
		{
			initGui(conversationId);
		}		
	}
	
	/**
	 * If the JID's local part appears in the CMS SMS override list, the conversation goes to the
	 * system SMS app through an smsto: URI and this screen closes; true tells the caller to stop.
	 */
	private boolean checkSmsNumber(String conversationId)
	{
		List<String> SMSOverideList = Arrays.asList(CmsAttributeWrapper.getInstance().getSMSOverrideList());
		if(SMSOverideList.contains(XMPPAdapter.getInstance().getNameFromJid(conversationId)))
		{
			Uri uri = Uri.parse("smsto:" + XMPPAdapter.getInstance().getNameFromJid(conversationId));
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(it);
			finish();				
			return true;
		}
		return false;
	}
	
	/**
	 * Opens the contact search screen with request code 222; phone style allows picking several
	 * contacts with groups hidden, otherwise groups are listed.
	 */
	private void getContactFromList()
	{				
		Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
		if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
		{
			intent.putExtra("muc", true);
			intent.putExtra("muc_remove", true);
			intent.putExtra("WITH_GROUPS", false);
		}
		else
		{
			intent.putExtra("WITH_GROUPS", true);
		}
		startActivityForResult(intent, 222);
	}
	
	protected void initGui(String conversationId)
	{
		initGui(conversationId,true);
	}
	
	/**
	 * Binds the screen to conversationId: resolves or creates the contact, builds the action bar,
	 * and when setList is true recreates the message adapter; the input controls and their
	 * listeners are rebuilt on every call.
	 */
	protected void initGui(String conversationId, boolean setList)
	{
		
		// Leaves the screen right away when the JID is routed to SMS.
		if(checkSmsNumber(conversationId))
		{
			return;
			
		}
		
		XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(conversationId);
		
		contact = XMPPAdapter.getInstance().getContactRoster().getContact(conversationId);
		// In phone style a contact's name may just be its number; comparing both in E.164 form
		// detects that case so a display name from the synced contacts can replace it.
		if (contact != null && PicoUtils.getStringBoolean(R.string.xmpp_phone_style))//contact name is phone number - checking if we have the name date(display name)
		{
			String nameE164 = AddressBookUtils.ParseNumberToE164(contact.getName());
			String phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.jid);
			String JidE164 =  AddressBookUtils.ParseNumberToE164(phoneNumber);
			if (nameE164.equals(JidE164))
			{
				SyncContact syncContact = SyncContactsTable.getInstance().getContactByJid(contact.jid);
				if (syncContact != null)
				{
					String name = syncContact.displayName;  								
					// The name is replaced only when the synced display name differs from the
					// plain number, and the update goes to the DB, the in-memory contact and the
					// roster's listeners.
					if (name != null && !name.equals(JidE164))
					{
						//fix the name in DB of XMPP
						XMPPContactsTable.getInstance().setName(contact.jid, name);
						contact.name = name;
						XMPPAdapter.getInstance().getContactRoster().contactsChanged(contact.jid);
					}
				}
			}
		}
		
		actionBarLayout = setActionBarCustomLayout(R.layout.xmpp_conversation_action_bar, 3, true);

		// An unknown JID still gets a contact object, with the JID as its name, so the code below
		// never has a null contact.
		if(contact == null)
		{
			contact = new XMPPContact(conversationId, conversationId);
		}		
		title = (TextView) actionBarLayout.findViewById(R.id.conversation_title);
		title.setText(getName());
		// Marks this JID as the open conversation in the shared callback handler; onPause clears
		// it and onResume sets it again.
		XMPPCallbackHandler.CurrentJid = contact.jid;
		// Clears any typing flag left from before so a stale "typing" is not shown on entry.
		XMPPAdapter.getInstance().getContactRoster().setContactTyping(contact.getJID(), false);
		status = (TextView)actionBarLayout.findViewById(R.id.status_tv);
		setTitle();
		
		actionBarLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping the header opens group participants for groups or contact details
				// otherwise; unknown contacts are ignored unless SocialManager reports them as
				// social contacts.
				boolean social = SocialManager.getInstance().isSocialXmppContact(contact);
				if(!contact.unknownContact || social)
				{
					Intent intent;
					if(contact.isGroup)
					{
						intent = new Intent(XMPPConversationActivity.this, XMPPMucParticipantsActivity.class);
						intent.putExtra("GROUP", contact.getJID());
					}
					else
					{						
						intent = new Intent(XMPPConversationActivity.this, ContactDetailsActivity.class);
						if(SocialManager.getInstance().getPhotoIdType(contact) != "NATIVE")
						{
							// Non-native photo ids route through the social contact; without a
							// social record the tap does nothing.
							SocialContactDB socialContact = SocialContactsTable.getInstance().getContactByJid(contact.getJID());
							if(socialContact == null)
							{
								return;
							}
							String socialId = SocialContactsTable.getInstance().getContactByJid(contact.getJID()).socialId;
							intent.putExtra("CONTACT_SOCIAL_ID", socialId);
						}
						else
						{
							intent.putExtra(BaseToolbarActivity.JID, contact.getJID());							
						}
					}
					startActivity(intent);				
				}
			}});
		
		msgListView = (ListView) findViewById(R.id.conversation_listview);
		if(setList)
		{
			messageList = XMPPAdapter.getInstance().getMessageList().getConversation(contact.getJID());
			// The old adapter's photo loaders are stopped before it is replaced so they stop
			// working for the discarded list.
			if(mla != null)
			{
				mla.getPhotoLoader().stop();
				if(mla.getPhotoLoaderContact() != null)
				{
					mla.getPhotoLoaderContact().stop();				
				}				
			}
			mla = new XMPPMessageListAdapter(this, messageList, new XMPPMessageListAdapter.MessageLongClick() {//click messages
				
				// Called after a message is selected or unselected: an empty selection returns to
				// the normal toolbar, otherwise the selection menu is inflated with share and copy
				// set for the current selection.
				@Override
				public void onClick() {
					if (mla.getSelectedMessages().isEmpty())
					{
						returnToOriginal();
					}
					else //show the selection menu
					{
						menuState = true;
						clearMenu();
						inflateMenu(R.menu.xmpp_action_bar_menu);
						setSharing();	
						setCopy();
						setImage(false);
						status.setVisibility(View.GONE);
						setTitle(mla.getSelectedMessages().size() + " " + getString(R.string.selected_title));
					}
				}
				
				@Override
				public void onReClick() {
					int size = mla.getSelectedMessages().size();
					setSharing();
					setCopy();
					setTitle(size + " " + getString(R.string.selected_title));
					
				}
				@Override
				public void onAudioClick(XMPPMessage message) {
					setAudioLayout(message, true);
				}
			});
			msgListView.setAdapter(mla);
			// Starts the list scrolled to its last row.
			msgListView.setSelection(mla.getCount() - 1);
		}

		messageEt = (EditText)findViewById(R.id.conversation_message_et);
		messageEt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String msg = messageEt.getText().toString().trim();
				
				if(!endTypingFlag)
				{					 
					// Only the first keystroke after an idle period sends typing=true; later
					// keystrokes just push the stop notice 2000 ms further out.
					if(timer == null)
					{				
						sendTypingMessage(true);				
					}
					
					startTimer();
				}
				else
				{
					endTypingFlag = false;					
				}
				
				if(CSUtils.CSEnable() && PicoUtils.getStringBoolean(R.string.content_sharing_image_enable))
				{
					if(msg.equals(""))
					{
						setMsgSendBtnAndImageSharingImgVisibility(View.GONE,View.VISIBLE, View.VISIBLE);					
					}
					else
					{
						setMsgSendBtnAndImageSharingImgVisibility(View.VISIBLE, View.GONE, View.GONE);	
					}
				}
				else
				{
					setMsgSendBtnAndImageSharingImgVisibility(View.VISIBLE, View.GONE, View.GONE);	
					btnSend.setClickable(!msg.equals(""));
					btnSendIV.setClickable(!msg.equals("")); 
				}
			}
		});
		
		messageEt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Waits 300 ms off the UI thread before scrolling to the last row, giving the
				// keyboard time to open first.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(300);
						}
						catch (Exception e)
						{
							
						}
						
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								msgListView.setSelection(msgListView.getCount() - 1);
								msgListView.invalidate();
							}
						});
					}
				}).start();
			}
		});
		
		btnSend = (Button)findViewById(R.id.conversation_send_btn);
		btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Text is trimmed, so a message of only spaces is not sent.
				final String msg = messageEt.getText().toString().trim();
				if (!msg.equals(""))
				{
					// endTypingFlag keeps the setText("") below from being read as typing, and
					// closeTimer drops the pending stop notice.
					endTypingFlag = true;
					closeTimer();
					// The network send runs on its own thread; the list updates later through the
					// message list listener.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							XMPPAdapter.getInstance().sendMessage(contact.getJID(), msg, contact.isGroup);
							
						}
					}).start();
					messageEt.setText("");
				}
			}
		});

		
		btnSendIV = (ImageView)findViewById(R.id.conversation_send_btn_iv);
		// Same send logic as btnSend; setMsgSendBtnAndImageSharingImgVisibility shows only one of
		// the two, according to use_chat_send_btn_image_view.
		btnSendIV.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				final String msg = messageEt.getText().toString().trim();
				if (!msg.equals(""))
				{
					endTypingFlag = true;
					closeTimer();
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							XMPPAdapter.getInstance().sendMessage(contact.getJID(), msg, contact.isGroup);
							
						}
					}).start();
					messageEt.setText("");
				}
			}
		});

		imgCamera = (ImageView)findViewById(R.id.conversation_send_camera_image_btn);
		imgCamera.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// The camera shortcut opens the attaching screen in capture mode for an image,
				// only when content sharing and image sharing are enabled and the camera
				// permission check passes.
				if(CSUtils.CSEnable() && PicoUtils.getStringBoolean(R.string.content_sharing_image_enable))
				{
					boolean cameraPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.CAMERA);
					if(cameraPermission)
					{
						Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
						intent.putExtra(BaseToolbarActivity.JID, contact.getJID());
						intent.putExtra("CAPTURE", true);
						intent.putExtra("ATTACHMENT_TYPE", ContentType.IMAGE.toString());
						startActivity(intent);
					}
				}
								
			}
		});
		
		ImageView attachBtn = (ImageView) findViewById(R.id.attach_btn);
		if(!CSUtils.CSEnable())
		{
			attachBtn.setVisibility(View.GONE);
		}
		attachBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openAttachedPopupMenu(view);
			}
		});
		
		recordingTv = (TextView)findViewById(R.id.recording_tv);
		recordCancle = (ImageView)findViewById(R.id.recording_cancle);
		recordCancle.setVisibility(View.GONE);
		// Cancelling discards the recording, unlike a second tap on the record button which sends
		// it.
		recordCancle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				recordCancle.setVisibility(View.GONE);
				cancleRecording();
			}
		});
		record = (ImageView)findViewById(R.id.conversation_record_btn);
		record.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// The record button toggles: the first tap starts recording and the timer, the
				// second finishes and sends; both need the microphone permission and content
				// sharing.
				boolean micPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE);
				if(micPermission && CSUtils.CSEnable())
				{
					if(recordingFlag)
					{				
						record.setImageResource(R.drawable.btn_record);
						finishRecording(true);
					}
					else
					{
						record.setImageResource(R.drawable.btn_send_voice); 
						recordingFlag = true;
						CSUtils.onAudioRecord(XMPPConversationActivity.this, true); //start recording
						startRecordingTimer();
						recordCancle.setVisibility(View.VISIBLE);
						
					}
				}
			}
		});		
		
		// Initial button state for an empty field, matching what afterTextChanged shows for empty
		// text.
		if(CSUtils.CSEnable() && PicoUtils.getStringBoolean(R.string.content_sharing_image_enable))
		{
			imgCamera.setClickable(true);
			if(PicoUtils.getStringBoolean(R.string.content_sharing_record_enable))
			{
				setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.VISIBLE,View.VISIBLE);	
			}
			else
			{
				setMsgSendBtnAndImageSharingImgVisibility(View.GONE, View.VISIBLE, View.GONE);				
			}
		}
		else
		{
			setMsgSendBtnAndImageSharingImgVisibility(View.VISIBLE, View.GONE, View.GONE);	
			btnSend.setClickable(!messageEt.getText().toString().trim().equals(""));
			btnSendIV.setClickable(!messageEt.getText().toString().trim().equals(""));
		}
		// Shows the contact or group picture in the action bar.
		setImage(true);
		
		// Last-seen data is for one-to-one chats only: the stored value is shown at once and
		// LastSeenTask may replace it with a newer value from the server.
		if (!contact.isGroup)
		{	
			(new LastSeenTask()).execute();
			setLastSeenMsg();
		}
			
		// A player that survived a rebuild, as on onNewIntent, is shown again for its message;
		// otherwise the audio bar is hidden.
		if (audioPlayer != null)
		{
			setAudioLayout(XMPPMessagesTable.getInstance().getMessage(audioPlayer.getMessageId()), true);
		}
		else
		{
			setAudioLayout(null, false);
		}
		
	}
	
	/**
	 * Typing notices are sent only for one-to-one chats, each on a new thread so the caller, which
	 * can be the UI thread, is not blocked by the network.
	 */
	private void sendTypingMessage(final boolean isTyping)
	{
		if (!contact.isGroup)
		{
			Thread th = new Thread(new Runnable()
			{
				@Override 
				public void run()
				{
					XMPPAdapter.getInstance().sendTypingMessage(contact.getJID(), isTyping);
				}
			});
			th.start();			
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if(mla != null)
		{
			mla.finish();
		}
		mla = null;
		finishAudioPlayer();
		// With send false an active recording is stopped without being sent; a recording of under
		// one tick also has its file deleted.
		finishRecording(false);
		// Clears the shared current JID only if it still points at this contact, so a value set by
		// another screen is kept.
		if (XMPPCallbackHandler.CurrentJid != null && XMPPCallbackHandler.CurrentJid.equals(contact.getJID()))
		{
			XMPPCallbackHandler.CurrentJid = null;
		}
		XMPPAdapter.getInstance().getMessageList().unregisterMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		CSHandler.unregisterProgressesChangedListener(progressesChangedListener);
		closeTimer();
		unregisterLocationBroadcastReceiver();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (intent != null)
		{
			// Result of the contact search: a "muc_arr" array means several contacts were picked,
			// otherwise a single JID extra came back.
			if (requestCode == 222)
			{
				String[] arrContacts = intent.getStringArrayExtra("muc_arr");
				
				if (arrContacts != null)
				{
					List<String> newContacts = new ArrayList<String>();
				    if (arrContacts != null)
				    {
						for (String jidOne : arrContacts)
						{
				        	newContacts.add(jidOne);
						}
				    }
				    
					// In phone style the picked contacts form a conversation: more than one
					// becomes a group built by makeGroup, a single one opens a one-to-one chat,
					// created if the table has no entry.
					if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
					{
						XMPPMucGroup group = XMPPPhoneUtils.makeGroup(newContacts);
						if(newContacts.size() > 1)
						{
							contact = new XMPPContact(group.groupId, group.name);
						}
						else
						{
							contact = XMPPContactsTable.getInstance().getContact(newContacts.get(0));
							if (contact == null)
							{
								contact = new XMPPContact(newContacts.get(0), newContacts.get(0));
							}
						}
						initGui(contact.jid);
					}
					else
					{					
						// Outside phone style the picked contacts are invited into the current
						// room; a failed invite only shows a connection error toast.
						if (!XMPPAdapter.getInstance().mvMucInvite(contact.jid, newContacts))
						{
							GUIUtils.createToast(this, getString(R.string.connection_error_title));
						}
					}
				}
				else
				{
					String jid = intent.getStringExtra(BaseToolbarActivity.JID);
					if ((jid != null) && (!jid.equals("")))
					{
						if(checkSmsNumber(jid))
						{
							return;
							
						}
						// If this screen was started to share something ("share_type"), the chosen
						// chat opens and the attaching screen gets the original extras plus the
						// chosen JID.
						if (this.getIntent().getStringExtra("share_type") != null)
						{
							initGui(jid);
							Intent intentImage = new Intent(this, XmppAttachingActivity.class);
							intentImage.putExtras(this.getIntent());
							intentImage.putExtra(BaseToolbarActivity.JID, jid);
							startActivity(intentImage);
							
						}
						else
						{
						    initGui(jid);
						}
					}
					else
					{
						finish();
					}
				}
			}
			else if(requestCode == 333)
			{
				final String jid = intent.getStringExtra(BaseToolbarActivity.JID);
				if ((jid != null) && (!jid.equals("")))
				{					 
					List<XMPPMessage> messages = mla.getSelectedMessages();
					final List<XMPPMessage> tmps = new ArrayList<XMPPMessage>();
					for(XMPPMessage message:messages)
					{
						tmps.add(message);						
					}
					returnToOriginal();
											
					initGui(jid);
					setMenu();
					new Thread(new Runnable() 
					{					
						@Override
						public void run() {
							// The target may not be in the contacts table; a temporary contact
							// with the JID as name is used then, and only its isGroup value is
							// read.
							XMPPContact newContact = XMPPContactsTable.getInstance().getContact(jid);
							if (newContact == null)
							{
								newContact = new XMPPContact(jid, jid);
							}
							for(XMPPMessage message:tmps)
							{
								ContentSharingMessage.ContentSharingMessageDetails cs;
								CSObject ob;
								if(message.isAttached == true)
								{	
									ob = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
									cs = message.getContent();
									// vCards carry their content in the message, so they are
									// resent as they are without a new attachment row.
									if(cs.getDescription() == ContentType.VCARD)
									{
										XMPPAdapter.getInstance().sendMessage(jid, message.body, newContact.isGroup,message.getContent()); 
										continue;
									}
									// An attachment with an access token, or whose local file no
									// longer exists, gets a new outgoing row, and the message is
									// sent with that row's id; otherwise the message is skipped.
									if(cs.getAccessToken() != null || !CSUtils.isUriExists(ob.getContentURI(), ob.type))
									{
										int recordId;
										if(cs.getDescription() != ContentType.LOCATION)
										{										   
										     recordId = (int)XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(jid, message.body , newContact.isGroup, ob.getContentURI(), cs.getDescription());
										     if(cs.getDescription() == ContentType.VIDEO)
										     {
										    	 XMPPAttachedMessageTable.getInstance().setThumbnail(recordId, ob.getThumbnail());
										     }
										}
										else
										{
										     recordId = (int)XMPPAdapter.getInstance().getMessageList().forwardLocation(jid, message.body , newContact.isGroup, ob.getThumbnail(), cs.getContentId()); //the thumbnail is passed instead of the content URI
											 double[] location = message.getContent().getLocation();
											 // getLocation returns latitude at index 0 and
											 // longitude at index 1, stored on the new row.
											 CSUtils.setLocationInfo(recordId, location[0], location[1]);
										}
										CSUtils.setExtraInfo(XMPPConversationActivity.this, cs.getDescription(), recordId, ob.getContentURI());
										XMPPAttachedMessageTable.getInstance().setAccessToken(recordId, cs.getAccessToken());											
										// Points the content at the new row so the send below
										// refers to it rather than to the original message.
										message.getContent().recordId = recordId;
									}
									else
									{
										continue;
									}
								}
								XMPPAdapter.getInstance().sendMessage(jid, message.body, newContact.isGroup,message.getContent());								
							}
						}
					}).start();					
				}
			}
			else if(requestCode == LOCATION)//send location from map
			{								
				// Map result: the snapshot URI and coordinates go out as a location message to the
				// open contact, with 0 used for a missing coordinate.
				Uri uri = (Uri)intent.getParcelableExtra("bitmapUri");
				double latitude = intent.getDoubleExtra("lat" , 0);
				double longitude = intent.getDoubleExtra("lon", 0);
				CSUtils.sendLocation(this, uri, latitude, longitude, contact.getJID());			
			}
			else if(requestCode == 233)//send contact as VCARD
			{
				// The id arrives as a long with -1 for "none"; it is turned into a string and
				// back, and any parse failure also leaves -1, which skips the vCard step.
				String contactId = String.valueOf(intent.getLongExtra("contact_id", -1));
				long id = -1;
				try
				{
					id = Long.valueOf(contactId);
				}
			    catch (Throwable th){}
								
				if (id != -1)
	            {
	            	// The native contact is converted to vCard text and handed to VCardActivity
	            	// together with the target JID.
	            	NativeContactObject nativeContact = NativeContactUtils.getContactById(id);
					VCard vCard = new VCard(nativeContact);
					Intent intent1 = new Intent(this, VCardActivity.class);
					intent1.putExtra("VCARD", vCard.getVcardStr());
					intent1.putExtra(BaseToolbarActivity.JID, contact.getJID());
					startActivity(intent1);
	            }
			}
			else
			{
				finish();
			}
		}
		else if (contact == null)
		{
			finish();
		}
	}
	
	/**
	 * Copy is shown only when every selected message is plain text; one attachment in the
	 * selection hides it.
	 */
	private void setCopy() {
		MenuItem copy = getMenuItem(R.id.action_copy);
		if(copy != null)
		{
			copy.setVisible(true);
			for(XMPPMessage message:mla.getSelectedMessages())
			{
				if(message.isAttached)
				{
					copy.setVisible(false);
					break;
				}
			}
		}		
	}

	/**
	 * Share is shown only for exactly one selected message that has shared content other than a
	 * location and whose local file still exists.
	 */
	private void setSharing() {
		if(CSUtils.CSEnable() && PicoUtils.getStringBoolean(R.string.content_sharing_share_enable))
		{
			int size = mla.getSelectedMessages().size();
			MenuItem share = getMenuItem(R.id.action_share);
			if(share != null)
			{
				share.setVisible(false);
				if(size == 1)
				{
					XMPPMessage message = mla.getSelectedMessages().get(0);
					CSObject csObject;
					ContentSharingMessage.ContentSharingMessageDetails content = mla.getSelectedMessages().get(0).getContent();
					if(content != null)//CS
					{						
						if(content.getDescription() != ContentType.LOCATION)
						{
							csObject = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
							if(CSUtils.isUriExists(csObject.getContentURI(), csObject.type))
							{
								share.setVisible(true);	
							}	
						}
					}
				}
			}
		}
		else
		{
			getMenuItem(R.id.action_share).setVisible(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // The toolbar is rebuilt each time Android prepares the options menu, so call and mute
	    // items follow the current contact.
	    setMenu();
	    return super.onPrepareOptionsMenu(menu);
	}
	
	private void setMenu()
	{		
		// The normal toolbar is built only when nothing is selected; during selection the
		// selection menu from the adapter callback stays.
		if(mla == null || mla.getSelectedMessages().isEmpty())
		{
			clearMenu();
			inflateMenu(R.menu.xmpp_action_bar_menu_call);
			// Calls are hidden for groups; a null contact, before a picker result arrives, counts
			// as a one-to-one chat.
			getMenuItem(R.id.action_call).setVisible(contact == null || !contact.isGroup);
			
			getMenuItem(R.id.action_video_call).setVisible((contact == null || !contact.isGroup) && Enums.BooleanExtended.TRUE == Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN));
			
			addToMenu(DELETE_ALL, R.string.delete_all, R.drawable.ic_menu_clear_mdpi);
			if(contact != null && contact.isGroup && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
			{	
				addToMenu(INVITE, R.string.invite_to_room, R.drawable.ic_add_contact_holo_dark);
				addToMenu(LEAVE, R.string.leave_room, R.drawable.ic_menu_clear_mdpi);			
			}
			
			// Add and edit contact entries appear only for one-to-one contacts that have no name
			// in the synced contacts.
			if (contact != null && SyncContactsTable.getInstance().getNameByJid(contact.getJID()) == null && !contact.isGroup)
			{	
				addToMenu(ADD, R.string.upc_edit_contact_title, R.drawable.ic_menu_create_contact_mdpi);
				addToMenu(CREATE, R.string.upc_add_contact_title, R.drawable.ic_menu_save_to_contacts_mdpi);				
			}
			
			//check if should add mute or unmute option
			if (contact != null && PicoUtils.getStringBoolean(R.string.xmpp_mute_enabled))
			{
				int showString = R.string.unmute;
				Log.d(TAG, "This contact " + contact.getName() + " Muted Until: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(contact.muteUntil)));
				Log.d(TAG, "Current time: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
				
				// muteUntil holds a time in milliseconds with 0 meaning not muted; an expired mute
				// is reset to 0 here, and the item then reads "mute" instead of "unmute".
				if (System.currentTimeMillis() > contact.muteUntil || contact.muteUntil == 0)
				{
					if(contact.muteUntil != 0){contact.setMute(0);}
					showString = R.string.mute;
				}
				
				addToMenu(MUTE, showString, R.drawable.ic_menu_clear_mdpi);
				
			}
				
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The home button in selection mode leaves selection instead of navigating up.
		if (item.getItemId() == android.R.id.home && !mla.getSelectedMessages().isEmpty())
		{
			returnToOriginal();
			return true;
		}
		
		switch (item.getItemId())
		{
			case DELETE_ALL:
				new AlertDialog.Builder(XMPPConversationActivity.this)
					.setMessage(R.string.delete_all_popup_title)
					.setPositiveButton(R.string.delete_all_popup_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {											
							// After confirmation the whole conversation is deleted and the screen
							// returns to normal mode, which also reloads the now empty list.
							XMPPAdapter.getInstance().getMessageList().deleteConversation(contact.jid, false);
							returnToOriginal();
						}
					})
					.setNegativeButton(R.string.delete_all_popup_cancel, null)
					.show();
				break; 
				
			case INVITE: 
			{
				Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
				// Inviting reuses the contact search in multi-select mode, preselecting the
				// current participants through "muc_arr"; the result comes back under request code
				// 222.
				intent.putExtra("muc", true);
				intent.putExtra("muc_remove", true);
				intent.putExtra("WITH_GROUPS", false);
				intent.putExtra("muc_arr", getParticipantsList());
				startActivityForResult(intent, 222);
				break;
			}
			case LEAVE:
				// The room is removed from the local tables and the screen closed only if leaving
				// succeeded on the server.
				if(XMPPAdapter.getInstance().mvMucleaveRoom(contact.jid))
				{
					XMPPMucsTable.getInstance().removeMuc(contact.jid);
					XMPPAdapter.getInstance().getContactRoster().removeContactFromDB(contact.jid);
					finish();
				}
				else
				{
					GUIUtils.createToast(this, getString(R.string.connection_error_title));
				}
				break;
			case CREATE:{
				Intent intent = new Intent(this, AddContactActivity.class);								
				intent.putExtra("NUMBER", XMPPAdapter.getInstance().getNameFromJid(contact.jid));
				intent.putExtra("IS_ADD", true);
				startActivity(intent);
				finish();
				break;
			}
			case ADD: {
			    Intent intent = new Intent(XMPPConversationActivity.this, AddContactActivity.class);
			    String phoneNumber;
			    if (SocialManager.getInstance().isSocialXmppContact(contact))
			    {
			    	phoneNumber = SocialContactsTable.getInstance().getPhoneNumberByJid(contact.getJID());
			    } 
			    else 
			    {	
			    	phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());	
			    }
			    intent.putExtra("NUMBER", phoneNumber);
				intent.putExtra("IS_ADD", false);
				startActivity(intent);
				finish();
				break;
			}
			case MUTE:{
				// A non-zero muteUntil means this item reads "unmute" and simply clears the mute;
				// otherwise the duration dialog is shown.
				boolean unmute = contact != null && contact.muteUntil != 0;
				if (unmute)
				{
					contact.setMute(0);
					
					break;
				}
				showRadioButtonDialog();
				break;
			}

		}
		
		
		if (item.getItemId() == R.id.action_delete)
		{
			XMPPAdapter.getInstance().getMessageList().deleteMessage(contact.getJID(), mla.getSelectedMessages());
			returnToOriginal();
		}
		else if (item.getItemId() == R.id.action_copy)
		{
			copyText();
			GUIUtils.createToast(this, getString(R.string.copy));
			returnToOriginal();
		}
		else if (item.getItemId() == R.id.action_transfer)
		{
			Intent intent = new Intent(this, XmppSearchContactsListActivity.class);
			intent.putExtra("TRANSFER", true);
			intent.putExtra("WITH_GROUPS", true);
			intent.putExtra("muc_remove", true);
			// The forward picker gets the current JID in "muc_arr" along with "muc_remove", and
			// its choice comes back under request code 333.
			String[] list = {contact.getJID()};
			intent.putExtra("muc_arr", list);
			startActivityForResult(intent, 333);
		}
		else if (item.getItemId() == R.id.action_share)
		{
			// Share is visible only with exactly one selected attachment, so index 0 is that
			// message.
			XMPPMessage message = mla.getSelectedMessages().get(0);
			CSObject csObject = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
			ContentType type = message.getContent().getDescription();
			CSUtils.shareFile(this, csObject.getContentURI(), type);
		}
		else if (item.getItemId() == R.id.action_call) {
			// The dial target is chosen in order: social phone number, then a non-empty SIP user
			// name from cmmsData, then the local part of the JID.
			String phoneNumber;
			if (SocialManager.getInstance().isSocialXmppContact(contact))
			{
				phoneNumber = SocialContactsTable.getInstance().getPhoneNumberByJid(contact.getJID());
			} 
		
			else if (contact.cmmsData != null && contact.cmmsData.sipUserName != null && !contact.cmmsData.sipUserName.equals("")) {
				phoneNumber = contact.cmmsData.sipUserName;

			} else {
				phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
			}

			PicoUtils.startCalling(this, phoneNumber);

			
		} else if (item.getItemId() == R.id.action_video_call) {
			String phoneNumber;
			if (SocialManager.getInstance().isSocialXmppContact(contact)) {
				phoneNumber = SocialContactsTable.getInstance().getPhoneNumberByJid(contact.getJID());

			} else if (contact.cmmsData != null && contact.cmmsData.sipUserName != null && !contact.cmmsData.sipUserName.equals("")) {
				phoneNumber = contact.cmmsData.sipUserName;

			} else {
				phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
			}

			// Same number choice as the voice call, started through the overload of startCalling
			// that takes the extra flags.
			PicoUtils.startCalling(this, phoneNumber, null, true, false, true);

		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Copies the selection to the clipboard: one message copies just its body, several become
	 * "[time, d/m/y] name: body" lines, for example two messages give line one, a newline and line
	 * two with no trailing newline.
	 */
	private void copyText()
	{
		int size = mla.getSelectedMessages().size();
		if (size == 0)
			return;

		String copy = "";
		if (size == 1)//one msg - copy without details
		{
			copy = mla.getSelectedMessages().get(0).body;
		}
		else
		{
			int index = 0;
			for (XMPPMessage message : mla.getSelectedMessages())
			{
				index ++;
				String str = "[" + getDateStr(message.createTime) + "] " + getName(message) + ": " + message.body;
				if (index == size)
				{
					copy += str;
				}
				else
				{
					copy += str + "\n";
				}
			}
		}
		
		PicoUtils.copyToClipBoard(copy);
	}
	
	/**
	 * Sender label for a copied message: in groups the sender JID comes from the resource and is
	 * named from synced contacts, then social contacts, then its number; in one-to-one chats the
	 * local JID is shown as "me".
	 */
	private String getName(XMPPMessage message)
	{
		String name = message.contactName;
		
		if (message.isGroupChat)
		{
			String jid = XMPPAdapter.getInstance().getJidFromResource(message.contact);
			name = SyncContactsTable.getInstance().getNameByJid(jid); //if have name
			if (name == null)
			{
				name = SocialContactsTable.getInstance().getNameByJid(jid); //try social
				if (name == null)
				{					
					name = XMPPAdapter.getInstance().getNameFromJid(jid); //set number
				}
			}
		}
		else if (name.contains("@") && name.equals(XMPPAdapter.getInstance().getLocalJid()))
		{
			name = getString(R.string.me);
		}
	
		return name;
	}
	
	/**
	 * Formats as "<time>, d/m/yyyy" with no leading zeros on day or month.
	 */
	private String getDateStr(long time)
	{
		Date date = new Date(time);
		String hour = GeneralUtils.getFormatedTime(this, date);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1; //Calendar months are zero-based
		int year = calendar.get(Calendar.YEAR);
		
		String dateStr = day + "/" + month + "/" + year;
		
		return hour + ", " + dateStr;
	}
	

	/**
	 * Current room members as an array, the form the picker reads from "muc_arr".
	 */
	private String[] getParticipantsList() {
		List<String> contacts = XMPPMucsTable.getInstance().getContactsByMuc(contact.jid);
		String arr[] = new String[contacts.size()];
		arr = contacts.toArray(arr);
		return arr;
	}
	
	@Override
	public void onPause()
	{
		// Leaving the screen stops playback and ends any recording unsent, clears the open JID so
		// incoming messages are not treated as read, and pauses photo loading.
		finishAudioPlayer();
		finishRecording(false);
		XMPPCallbackHandler.CurrentJid = null;
		if(mla != null)
		{		
			mla.getPhotoLoader().pause();
			if(mla.getPhotoLoaderContact() != null)
			{
				mla.getPhotoLoaderContact().pause();
			}
		}
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		// Coming back marks the contact as open again and resets its unread count, since messages
		// may have arrived while paused.
		if (contact != null)
		{
			setThreadTitle();
			XMPPCallbackHandler.CurrentJid = contact.jid;
			XMPPAdapter.getInstance().getMessageList().resetUnreadMessages(contact.jid);
		}
		if(mla != null)
		{
			mla.getPhotoLoader().resume();
			if(mla.getPhotoLoaderContact() != null)
			{
				mla.getPhotoLoaderContact().resume();
			}
		}
		super.onResume();
	}
	
	/**
	 * Refreshes title, status and last-seen 150 ms later on the UI handler, after a short sleep on
	 * a separate thread.
	 */
	private void setThreadTitle()
	{
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {Thread.sleep(150);} catch (InterruptedException e) {}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (contact != null) {
							setTitle(getName()); 
							setTitle();
							setLastSeenMsg();
						}
					}
				});
			}
		});
		t.start();
	}
	
	private void setTitle()
	{
		setTitle(false);
	}
	
	/**
	 * Sets the status line: a group shows its members' names joined with ", ", for example "a, b,
	 * c"; phone style shows the contact's number unless typing; in other cases the status is left
	 * as it is.
	 */
	private void setTitle(boolean typing)
	{
		if(status != null)
		{
			String titleStr = "";
			if (contact.isGroup)
			{
				List<String> contacts = XMPPMucsTable.getInstance().getContactsByMuc(contact.jid); 
				int index = 0;
				for (String con : contacts)
				{
					index++;
					titleStr += XMPPAdapter.getInstance().getMucName(con);
					// Adding the separator only while index is below the size keeps a trailing ",
					// " off the last name.
					if (index < contacts.size())
					{
						titleStr += ", ";
					}
				}
				setStatus(titleStr);
			}
			else if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style) && !typing)
			{
				String phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
				setStatus(phoneNumber);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in selection mode only clears the selection; otherwise normal back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mla.getSelectedMessages().isEmpty())
		{
			returnToOriginal();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Leaves selection mode: clears the selection, shows the picture and status again, rebuilds
	 * the normal menu and reloads the list by calling the message listener directly with
	 * newMessage false, so there is no scroll.
	 */
	private void returnToOriginal()
	{
		mla.clearSelectedMessages();
		menuState = false;
		setImage(true);
		status.setVisibility(View.VISIBLE);
		setTitle(getName()); 
		setMenu();
		messageListChangedListener.messageListChanged(contact.getJID(), false);
	}
	
	/**
	 * Picture source depends on the contact: a fixed group image, a native photo by id, or a photo
	 * stored with the social contact; anything of one byte or less falls back to the default
	 * picture.
	 */
	private void setImage(boolean visible) {
		
		if(visible)
		{
			if(contact.isGroup)
			{
				setActionBarIcon(R.drawable.img_group_picture);
			}
			else
			{
				byte[] image;
				if(SocialManager.getInstance().isSocialXmppContact(contact))
				{
					if(SocialManager.getInstance().getPhotoIdType(contact) == "NATIVE")
					{
						long photoId = SyncContactsTable.getInstance().getNAtivePhotoId(contact.jid);
						image = NativeContactAdapter.getInstance().getPhotobyId(photoId);

					}
					else
					{
						image = SocialContactsTable.getInstance().getPhotoByJid(contact.jid);
					}
				}
				else
				{
					long photoId = SyncContactsTable.getInstance().getNAtivePhotoId(contact.jid);
					image = NativeContactAdapter.getInstance().getPhotobyId(photoId);
				}
				if(image != null && image.length > 1)
				{
					setActionBarIcon(image);
				}
				else
				{
					setActionBarIcon(R.drawable.default_contact_list_picture);
				}
			}	
		}
		else
		{
			setActionBarIconGone();
		}
	}
	
	/**
	 * The condition reduces to not phone style and not a group; only a stored non-zero last-seen
	 * time is shown.
	 */
	private void setLastSeenMsg()
	{
		if(!PicoUtils.getStringBoolean(R.string.xmpp_phone_style) && (!contact.isGroup || PicoUtils.getStringBoolean(R.string.xmpp_phone_style)))
		{			
			long time = XMPPContactsTable.getInstance().getLastSeen(contact.getJID());			
			if(time != 0)
			{
				Date date = new Date(time);
				// 86,400,000 ms; subtracting it from now gives a time on the previous day, used
				// only to format yesterday's date.
				long oneDay = 24 * 60 * 60 * 1000;
				String todayDate =GeneralUtils.getCurrentDate(XMPPConversationActivity.this, new Date(System.currentTimeMillis()),getString(R.string.date_format)).toString();
				String yesterdayDate =	GeneralUtils.getCurrentDate(XMPPConversationActivity.this, new Date(System.currentTimeMillis() - oneDay),getString(R.string.date_format)).toString();
				String newDate = GeneralUtils.getCurrentDate(XMPPConversationActivity.this, date, getString(R.string.date_format)).toString();					
				String newTime = GeneralUtils.getFormatedTime(XMPPConversationActivity.this, date);
				String lastSeenMsg;
				// Dates are compared as formatted strings, giving "today <time>", "yesterday
				// <time>" or "<date>, <time>".
				if(newDate.equals(todayDate))
				{
					lastSeenMsg = getString(R.string.last_seen_today_msg) + " " + newTime;	
					
				}
				else if (newDate.equals(yesterdayDate))
				{
					lastSeenMsg = getString(R.string.last_seen_yesterday_msg) + " "+ newTime;
				}
				else
				{
					lastSeenMsg = getString(R.string.last_seen_old_msg) + " " + newDate + ", " + newTime;
				}				
				setStatus(lastSeenMsg);
			}				
		}		
	}
	
	private void setTitle(String text){
		PicoUtils.fitTextView(title, text, 13);
	}
	
	private void setStatus(String text){
		PicoUtils.fitTextView(status, text, 25);
	}
	
	/**
	 * Builds the attachment popup: each item opens the matching attaching, drawing or map screen,
	 * and items are hidden by position when their feature flag is off or the required permission
	 * is missing.
	 */
	private void openAttachedPopupMenu(View v)
	{
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getItemId() == R.id.attach_image)
				{
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID, contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE", ContentType.IMAGE.toString());
					startActivity(intent);
				}
				else if (item.getItemId() == R.id.attach_location) 
				{					
					Intent intent = new Intent(XMPPConversationActivity.this, MapsActivity.class);
					String path = CSUtils.getPathSent(XMPPConversationActivity.this,ContentType.IMAGE);
					intent.putExtra("path", path);
					// The map screen returns under LOCATION and is handled in onActivityResult;
					// "path" tells it where to write its image.
					startActivityForResult(intent, LOCATION);				}
				else if (item.getItemId() == R.id.attach_audio) 
				{					
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID, contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE", ContentType.AUDIO.toString());
					startActivity(intent);
				}
				else if (item.getItemId() == R.id.attach_video) 
				{
					boolean cameraPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.CAMERA);
					if(cameraPermission)
					{
						Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
						intent.putExtra(BaseToolbarActivity.JID, contact.getJID());
						intent.putExtra("ATTACHMENT_TYPE", ContentType.VIDEO.toString());
						startActivity(intent);
					}					
				}
				else if (item.getItemId() == R.id.attach_draw) 
				{					
					Intent intent = new Intent(XMPPConversationActivity.this, DrawingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID, contact.getJID());
					startActivity(intent);
				}
				else if (item.getItemId() == R.id.attach_video_recording) 
				{
					Intent intent = new Intent(XMPPConversationActivity.this, XmppAttachingActivity.class);
					intent.putExtra(BaseToolbarActivity.JID, contact.getJID());
					intent.putExtra("ATTACHMENT_TYPE", ContentType.VIDEO_RECORDING.toString());
					startActivity(intent);
				}
				else
				{
					// The vCard item opens the native contact list for an id that returns under
					// request code 233; this branch and unknown items report the click as not
					// handled.
					if (item.getItemId() == R.id.attach_vcard)	
					{					
						Intent intent = new Intent(XMPPConversationActivity.this, ContactListStandAloneActivity.class);
						intent.putExtra("contact_result_type", ContactListFragment.ResultType.CONTACT_ID);
						intent.putExtra("screenType", ContactListFragment.ContactScreenType.NATIVE.toString()); // native only
						startActivityForResult(intent, 233);
					}
					return false;
				}
				
				return true;
			}
		});
		popupMenu.inflate(R.menu.xmpp_attached_menu);
		
		LayoutManager.menuParser(popupMenu.getMenu(), R.menu.xmpp_attached_menu);
		popupMenu.show();
		boolean storagePermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.STORAGE);
		boolean locationPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.LOCATION);
		
		
		// Visibility is set by position in the inflated menu; image, audio, video and positions 4
		// to 6 need the storage permission, location needs the location permission.
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_image_enable) || !storagePermission)
		{
			popupMenu.getMenu().getItem(0).setVisible(false);     //attach image
		}
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_audio_enable) || !storagePermission)
		{
			popupMenu.getMenu().getItem(1).setVisible(false);     //attach audio		
		}
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_video_enable) || !storagePermission)
		{
			popupMenu.getMenu().getItem(2).setVisible(false);     //attach video	
		}
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_location_enable) || !locationPermission) 
		{
			popupMenu.getMenu().getItem(3).setVisible(false);	//attach location
		}
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_draw_enable) || !storagePermission)
		{
			popupMenu.getMenu().getItem(4).setVisible(false); 
		}
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_video_lib_enable) || !storagePermission)
		{
			popupMenu.getMenu().getItem(5).setVisible(false);	
		}
		if(!PicoUtils.getStringBoolean(R.string.content_sharing_vcard_enable) || !storagePermission)
		{
			popupMenu.getMenu().getItem(6).setVisible(false);	
		}
		
	}

	/**
	 * Shows or hides the audio bar for message: with visible true it starts a new track, or
	 * resumes the loaded one when the same record id is passed again, and syncs the play icon and
	 * the adapter's playing marker; with visible false it hides the bar and forgets the loaded id.
	 */
	private void setAudioLayout(XMPPMessage message, final boolean visible)
	{
		final LinearLayout audioLayout = (LinearLayout) findViewById(R.id.conversation_audio_layout);
		
		if (visible)
		{
			final ImageView btn = (ImageView) findViewById(R.id.audio_btn);		
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (audioPlayer != null)
					{
						// The icon is picked from the state before startPlaying is called, and the
						// adapter is then told the state after it.
						if (audioPlayer.isPlaying())
						{
							btn.setImageResource(R.drawable.btn_play);
						}
						else
						{
							btn.setImageResource(R.drawable.btn_pause);
						}
						
						audioPlayer.startPlaying();
						mla.setPlayingAudioMessageId(currentPlayingRecord, audioPlayer.isPlaying());
					}
				}		
			});
			
			ImageView cancle = (ImageView) findViewById(R.id.audio_cancle);
			cancle.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Closing the bar clears the adapter's playing marker with -1 and releases the
					// player.
					audioLayout.setVisibility(View.GONE);
					mla.setPlayingAudioMessageId(-1, false);
					finishAudioPlayer();
				}		
			});
			
			final TextView timeTv = (TextView) findViewById(R.id.audio_duration_text);
			final SeekBar seekBar = (SeekBar) findViewById(R.id.audio_seekbar);
			
			CSAudioPlayer.AudioPlayerCallBack callBack = new CSAudioPlayer.AudioPlayerCallBack()
			{
				@Override
				public void onUpdate(final MediaPlayer mediaPlayer)
				{
					// Player updates can arrive off the UI thread, so the seek bar and time label
					// are updated through handler; errors while reading the position are ignored.
					handler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							try
							{
								int position = mediaPlayer.getCurrentPosition();
								seekBar.setProgress(position);
								
								// The position is in milliseconds, so dividing by 1000 gives whole
								// seconds for the label, for example 65,400 becomes 65.
								String time = CSUtils.getRecordingTimerStr(position / 1000);
								timeTv.setText(time);
							}
							catch (Throwable th){}
						}
					});
				}
				
				@Override
				public void onSeekUpdate(final int progress)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							try
							{
								String time = CSUtils.getRecordingTimerStr(progress / 1000);
								timeTv.setText(time);
							}
							catch (Throwable th){}
						}
					});
				}
				
				@Override
				public void onCompletion()
				{
					btn.setImageResource(R.drawable.btn_play);
					mla.setPlayingAudioMessageId(currentPlayingRecord, false);
				}
			};
			
			// A different record id means a new track: the old player is stopped and a new one is
			// created only if the attachment file still exists, otherwise the bar stays hidden.
			boolean newTrack = currentPlayingRecord != message.recordId;
			if (audioPlayer != null && newTrack)
			{
				audioPlayer.stopPlaying();
			}
			
			if (newTrack)
			{
				CSObject cs = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
				if (CSUtils.isUriExists(cs.getContentURI(), cs.type))
				{
	                audioPlayer = new CSAudioPlayer(this, cs.getContentURI(), message.recordId, callBack);                
	                audioPlayer.setSeekBar(seekBar);
	                audioPlayer.startPlaying();
	                currentPlayingRecord = message.recordId;
	                audioLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					audioLayout.setVisibility(View.GONE);
				}
			}
			else if (audioPlayer != null)
			{
				audioPlayer.startPlaying();
			}
			else
			{
				currentPlayingRecord = -1;
			}
			
			// The icon and the adapter's marker follow the actual player state after the calls
			// above.
			boolean playing = (audioPlayer != null && audioPlayer.isPlaying());
			if (playing)
			{
				btn.setImageResource(R.drawable.btn_pause);				
			}
			else
			{
				btn.setImageResource(R.drawable.btn_play);
			}
			
			mla.setPlayingAudioMessageId(message.recordId, playing);
		}
		else
		{
			currentPlayingRecord = -1;
			audioLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stops and drops the player and hides the audio bar; does nothing if no player exists.
	 */
	private void finishAudioPlayer()
	{
		if (audioPlayer != null)
		{
			audioPlayer.stopPlaying();
			audioPlayer = null;			
			((LinearLayout) findViewById(R.id.conversation_audio_layout)).setVisibility(View.GONE);
		}
	}
	
	private String getName()
	{
		return contact.getName();
	}
	
	/**
	 * One place for the input row's buttons: the first value goes to whichever send control the
	 * resource flag selects (the other is hidden), and the record button is always hidden when
	 * recording is disabled.
	 */
	private void setMsgSendBtnAndImageSharingImgVisibility(int btnSendVisibility, int imgCameraVisibility, int imgRecordingVisibility)
	{
		if(PicoUtils.getStringBoolean(R.string.use_chat_send_btn_image_view)){
			btnSend.setVisibility(View.GONE);
			btnSendIV.setVisibility(btnSendVisibility);
		}
		else
		{
			btnSend.setVisibility(btnSendVisibility);
			btnSendIV.setVisibility(View.GONE);
		}
		imgCamera.setVisibility(imgCameraVisibility);
		if(PicoUtils.getStringBoolean(R.string.content_sharing_record_enable))
		{
			record.setVisibility(imgRecordingVisibility);
		}
		else
		{
			record.setVisibility(View.GONE);
			
		}
	}
	
	public void registerLocationBroadcastReceiver() 
	{
		if (broadCastReceiver == null) 
		{
			broadCastReceiver = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					Log.d("aaa", "onReceive");
					if (contact == null)
					{
						return;
					}
				
					Uri uri = (Uri)intent.getParcelableExtra("bitmapUri");
					double latitude = intent.getDoubleExtra("lat" , 0);
					double longitude = intent.getDoubleExtra("lon", 0);
					CSUtils.sendLocation(XMPPConversationActivity.this, uri, latitude, longitude, contact.getJID());
				}
			};
			IntentFilter locationFilter = new IntentFilter("android.intent.action.mvlocation");
			// On API 33 and up the receiver is registered as not exported; below that it needs the
			// app's own signature permission. Either way only this app's broadcasts reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver(broadCastReceiver, locationFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver(broadCastReceiver, locationFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
		}
	}
	
	public void unregisterLocationBroadcastReceiver() 
	{
		if (broadCastReceiver != null)
			unregisterReceiver(broadCastReceiver);
	}
	
	/**
	 * Mute duration picker: the position of the checked radio button (0, 1 or 2) selects one of
	 * three configured durations parsed from resources, and the contact is muted for that
	 * duration.
	 */
	private void showRadioButtonDialog() {

		final Dialog dialog = new Dialog(XMPPConversationActivity.this);
		dialog.setContentView(R.layout.mute_popup_selection);
		dialog.setCancelable(true);
		dialog.show();
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final Button okPopupButton = (Button) dialog.findViewById(R.id.mute_button_confirm);
		final Button cancelPopupButton = (Button) dialog.findViewById(R.id.mute_button_cancel);
		final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.mute_radiogroup);

		okPopupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int radioButtonID = radioGroup.getCheckedRadioButtonId();
				View radioButton = radioGroup.findViewById(radioButtonID);
				int idx = radioGroup.indexOfChild(radioButton);
				// With no button checked the index matches no case, so the dialog closes without
				// muting.
				switch (idx) {
					case 0:
						contact.setMute(Integer.parseInt(AndroidAdapter.getContext().getString(R.string.mute_chat_popup1_duration)));
						break;
					case 1:
						contact.setMute(Integer.parseInt(AndroidAdapter.getContext().getString(R.string.mute_chat_popup2_duration)));
						break;
					case 2:
						contact.setMute(Integer.parseInt(AndroidAdapter.getContext().getString(R.string.mute_chat_popup3_duration)));
						break;
				}

				dialog.dismiss();
			}

		});
		cancelPopupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
	
	/**
	 * Asks the server for the contact's idle time off the UI thread and, if it gives a later
	 * last-seen time than the stored one, saves it and refreshes the status.
	 */
	private class LastSeenTask extends AsyncTask<Void, Void, Void> {
	
		private LastActivity lastActivity;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(lastActivity != null)
			{
				long idleTime = lastActivity.getIdleTime();
				// Idle time is in seconds; 120 seconds idle gives now minus 120,000 ms.
				long lastSeenDate = System.currentTimeMillis() - (1000 * idleTime);
				long time = XMPPContactsTable.getInstance().getLastSeen(contact.getJID());
				// Only a newer time is stored, so a stale server answer cannot move the shown
				// last-seen time backwards.
				if(lastSeenDate > time)
				{
					XMPPContactsTable.getInstance().setLastSeen(contact.getJID(), lastSeenDate);
					setLastSeenMsg();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// In phone style no request is made, and any failure leaves lastActivity null so
			// onPostExecute does nothing.
			if(!PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
			{
				try
				{
					
					lastActivity = XMPPAdapter.getInstance().getLastActivity(contact.getJID());
				}
				catch(Throwable th)
				{
					
				}
			}

			return null;
		}
		
	}
}
