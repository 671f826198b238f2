/*
 * Lists chat contacts ordered by their last message, optionally filtered by the search bar text.
 * When the list is empty, a placeholder image is shown instead. Listeners registered in
 * onCreateView and removed in onDestroy rebuild the list when the message list, roster, social
 * data or synced contacts change. Each listener posts its work through handler before touching
 * views. New chats and rooms are started from the floating button or the options menu, but not
 * while the first contact sync is still running.
 */
package com.oblezo.android.pico.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.android.pico.xmpp.XMPPCreateRoomActivity;
import com.oblezo.android.pico.xmpp.XMPPGeneralMessageListAdapter;
import com.oblezo.android.pico.xmpp.XmppNewMessageActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.List;

public class XMPPRecentChatsFragment extends BaseFragment
{
	private static final String TAG = "XMPPRecentChatsFragment";

	public static int RESOURCE_ID = R.layout.xmpp_messages_list;

	private View fragmentXmppRecentChatView;
	private ListView lv;
	private XMPPGeneralMessageListAdapter gml;
	/**
	 * Starts as null. It then holds the search text, and showHideSearchBar sets it to an empty
	 * string.
	 */
	private String filter;
	private boolean showSearchBar = true;
	private ImageView iv;

	/**
	 * Static, so it is computed once and shared by every instance. Zero means not computed yet, so
	 * a computed value of 0 would be computed again on the next view creation.
	 */
	public static int floatingButtonColor = 0;

	private static final int MENU_COMPOSE = 1062;
	private static final int MENU_MUC = 1063;
	private static final int MENU_SHOW_HIDE_SEARCH_BAR = 1064;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fragmentXmppRecentChatView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);
		XMPPGeneralMessageListAdapter.resetListPosition();
		// Stores the inverse of the setting because showHideSearchBar flips it right away. For
		// example, a setting of true stores false, which is flipped back to true, so the bar is
		// shown.
		showSearchBar = !(PicoUtils.getStringBoolean(R.string.show_contact_list_search_bar_xmpp));
		showHideSearchBar();

		lv = (ListView) fragmentXmppRecentChatView.findViewById(R.id.messages_lv);
		// The first load passes a null filter. Later loads in updateList pass the filter field.
		List<XMPPContact> messagesList = XMPPAdapter.getInstance().getContactRoster().getContactsByLastMessage(null);
		gml = new XMPPGeneralMessageListAdapter(getActivity(), messagesList, lv);
		lv.setAdapter(gml);
		iv = (ImageView) fragmentXmppRecentChatView.findViewById(R.id.iv_no_list);
		if (messagesList.isEmpty())
		{
			iv.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
		else
		{
			lv.setVisibility(View.VISIBLE);
			iv.setVisibility(View.GONE);
		}

		final EditText searchEditText = (EditText)fragmentXmppRecentChatView.findViewById(R.id.contact_list_search_et);

		searchEditText.addTextChangedListener(new TextWatcher()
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
				// Each edit stores the new text, resets the list position and queries the roster
				// again with it.
				XMPPGeneralMessageListAdapter.resetListPosition();
				filter = searchEditText.getText().toString();
				updateList();
			}
		});

		FloatingActionButton messageFloatButton = (FloatingActionButton) fragmentXmppRecentChatView.findViewById(R.id.message_float_btn);
		messageFloatButton.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0,0,0)));
		String c = getString(R.color.float_icon);

		if(floatingButtonColor == 0){
			Log.d("aaa", "c = " + c);
			// When the icon colour resource reads as opaque white, the button takes the colour of
			// the top-left pixel of the tab background drawable. Otherwise the resource string is
			// parsed as the colour.
			if (c.equals("#ffffffff"))
			{
				// White icon colour: take the button colour from the tab background instead
				floatingButtonColor = BitmapFactory.decodeResource(getResources(), R.drawable.tab_background).getPixel(0, 0);
				Log.d("aaa", "tab_background color = " + floatingButtonColor);
			}
			else
			{
				floatingButtonColor = Color.parseColor(c);
			}
		}
		// This tint replaces the black one set just above.
		messageFloatButton.setBackgroundTintList(ColorStateList.valueOf(floatingButtonColor));
		messageFloatButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// During the first contact sync, only a toast is shown. Otherwise the phone-style
				// setting chooses which activity starts the new conversation.
				if(BaseSyncContacts.inFirstSync)
				{
					GUIUtils.createToast(getActivity(), getString(R.string.syncing_contacts_message));
				}
				else if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style) == true){
					Intent newConversationIntent = new Intent(getActivity(),XmppNewMessageActivity.class);
					startActivity(newConversationIntent);
				}
				else
				{
					Intent newConversationIntent = new Intent(getActivity(),XMPPConversationActivity.class);
					startActivity(newConversationIntent);
				}
			}
		});

		// Without the new chat flow, the button is hidden, the coordinator only wraps its content,
		// and the placeholder image takes weight 1 in its linear layout.
		if (!PicoUtils.getStringBoolean(R.string.use_new_chat_flow))
		{
			messageFloatButton.setVisibility(View.GONE);
			CoordinatorLayout coor = (CoordinatorLayout) fragmentXmppRecentChatView.findViewById(R.id.main_content);
			coor.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			iv.setLayoutParams(params);
		}

		// All four listeners registered here are removed in onDestroy.
		BaseSyncContacts.registerContactsChangedListener(contactChangedNaiveListener);
		XMPPAdapter.getInstance().getMessageList().registerMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
		SocialManager.getInstance().registerSocialChangedListener(socialChangedListener);
		return fragmentXmppRecentChatView;
	}

	private final XMPPMessageList.MessageListChangedListener messageListChangedListener
			= new XMPPMessageList.MessageListChangedListener()
	{
		@Override
		public void messageListChanged(final String conversationId, final boolean newMessage)
		{
            handler.post(new Runnable()
            {
				@Override
				public void run()
				{
					// The list position is reset only when newMessage is true. Other message-list
					// changes refresh the list but do not reset the position.
					updateList(newMessage);
				}
			});
		}
	};

	private final XMPPContactRoster.ContactChangedListener contactChangedListener =
			new XMPPContactRoster.ContactChangedListener()
			{
				@Override
				public void contactsChanged(List<String> changedJids)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							updateList();
						}
					});
				}
			};

	SocialManager.SocialChangedListener  socialChangedListener = new SocialManager.SocialChangedListener()
	{
		@Override
		public void socialChanged()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateList();
				}
			});
		}
	};

	BaseSyncContacts.SyncContactsChangedListener contactChangedNaiveListener = new BaseSyncContacts.SyncContactsChangedListener()
	{
		@Override
		public void contactsChanged()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateList();
				}
			});
		}
	};

	/**
	 * This shorthand always resets the list position.
	 */
	private void updateList()
	{
		updateList(true);
	}

	private void updateList(boolean resetPosition)
	{
		// gml is null until onCreateView has run, so listener callbacks that arrive earlier do
		// nothing.
		if(gml != null)
		{
			List<XMPPContact> messagesList = XMPPAdapter.getInstance().getContactRoster().getContactsByLastMessage(filter);
			gml.setListItems(messagesList, filter);
			if(resetPosition)
			{
				XMPPGeneralMessageListAdapter.resetListPosition();
			}
			setListPosition();
			if (messagesList.isEmpty())
			{
				lv.setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);
			}
			else
			{
				lv.setVisibility(View.VISIBLE);
				iv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops the adapter's photo loader and removes all four listeners before the base teardown.
	 */
	@Override
	public void onDestroy()
	{
		if(gml != null)
		{
			gml.getPhotoLoader().stop();
		}
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedNaiveListener);
		XMPPAdapter.getInstance().getMessageList().unregisterMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		SocialManager.getInstance().unregisterSocialChangedListener(socialChangedListener);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu)
	{
		Log.d(TAG, getClass().getSimpleName() + "onPrepareOptionsMenu menu for:");

		// The menu is rebuilt from scratch on each call. Search is always shown. Compose appears
		// only without the new chat flow, the case where the floating button is hidden.
		// Create-room appears only when muc is enabled and phone style is off.
		menu.clear();
		menu.add(0, MENU_SHOW_HIDE_SEARCH_BAR, 0, R.string.contact_list_search).setIcon(R.drawable.ic_action_search);
		if (!PicoUtils.getStringBoolean((R.string.use_new_chat_flow)))
		{
			menu.add(0, MENU_COMPOSE, 0, R.string.compose_message).setIcon(R.drawable.ic_action_chat);
		}
		if (PicoUtils.getStringBoolean(R.string.xmpp_muc) && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
		{
			menu.add(0, MENU_MUC, 0, R.string.create_room).setIcon(R.drawable.ic_action_group);
		}

		return menu;
	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item)
	{
		Log.d(TAG, "item.getItemId()" + item.getItemId());

		switch (item.getItemId())
		{
			case MENU_COMPOSE:
				startActivity(new Intent(getActivity(), XMPPConversationActivity.class));
				break;
			case MENU_MUC:
				// Uses the same first-sync guard as the floating button.
				if(BaseSyncContacts.inFirstSync)
				{
					GUIUtils.createToast(getActivity(), getString(R.string.syncing_contacts_message));
				}
				else
				{
					startActivity(new Intent(getActivity(), XMPPCreateRoomActivity.class));
				}
				break;
			case MENU_SHOW_HIDE_SEARCH_BAR:
				showHideSearchBar();
				break;
		}

		// Returns the base class result whichever case ran.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onForeground()
	{
		// Coming to the foreground clears the new-joiner notification.
		NotificationUtils.getInstance().removeNotificationXMPPNewJoiner();
	}

	@Override
	public void onBackground()
	{

	}

	@Override
	public void onPause()
	{
		if(gml != null)
		{
			// The photo loader is paused and resumed together with the fragment.
			gml.getPhotoLoader().pause();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		if(gml != null)
		{
			// On resume the list jumps back to the first row before photo loading resumes.
			setListPosition();
			gml.getPhotoLoader().resume();
		}
		super.onResume();
	}

	private void showHideSearchBar()
	{
		// Flips the flag and shows or hides the bar. The search icon can be clicked only while the
		// bar is shown and the search action button setting is on.
		showSearchBar = !showSearchBar;
		fragmentXmppRecentChatView.findViewById(R.id.linearLayout_search).setVisibility(showSearchBar ? View.VISIBLE : View.GONE);
		if(showSearchBar && PicoUtils.getStringBoolean(R.string.search_action_button_enable))
		{
			fragmentXmppRecentChatView.findViewById(R.id.search_icon_layout).setClickable(true);
		}
		else
		{
			fragmentXmppRecentChatView.findViewById(R.id.search_icon_layout).setClickable(false);
		}
		// Each toggle clears the filter and reloads the full list with the position reset.
		filter = "";
		updateList();
	}

	private void setListPosition()
	{
		// Jumps to the first row and invalidates the list so it redraws.
		lv.setSelection(0);
		lv.invalidate();
	}

	/**
	 * Builds this fragment's tab header from the chat title string and chat icon.
	 */
	public static View getTabView(TabLayout tabLayout)
	{
		return getTabView(tabLayout, R.string.tab_chat, R.drawable.tab_icon_chat_xml);
	}
}
