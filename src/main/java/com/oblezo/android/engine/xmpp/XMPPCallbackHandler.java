/*
 * Receives events from the connection layer and turns new messages into notifications and a badge
 * count. Connection-state changes are fanned out to listeners registered in static lists.
 * Subscription and group-chat presence events are accepted and ignored.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class XMPPCallbackHandler implements XMPPCallbacks
{
	private static final String TAG = "XMPPCallbackHandler";

	/**
	 * Static lists, so registrations are shared by every handler instance. Registering the same
	 * callback twice makes it fire twice, and unregistering removes one occurrence.
	 */
	private static final List<XMPPStateChangedCallback> xmppStateChangedCallbacks = new ArrayList<XMPPStateChangedCallback>();

	private static final List<XMPPGroupChatPresenceChangeddCallbacks> xmppGroupChatPresenceChangeddCallbacks =
			new ArrayList<XMPPGroupChatPresenceChangeddCallbacks>();

	public interface XMPPStateChangedCallback
	{
		void xmppStateChanged(boolean pState);
	}

	public interface XMPPGroupChatPresenceChangeddCallbacks
	{
		void xmppGroupChatPresenceStateChanged(boolean pState);
	}

	public static void registerXMPPStateChangedCallback(XMPPStateChangedCallback callback)
	{
		xmppStateChangedCallbacks.add(callback);
	}

	public static void unregisterXMPPStateChangedCallback(XMPPStateChangedCallback callback)
	{
		xmppStateChangedCallbacks.remove(callback);
	}

	public static void registerXMPPGroupChatPresenceCallback(XMPPGroupChatPresenceChangeddCallbacks callback)
	{
		xmppGroupChatPresenceChangeddCallbacks.add(callback);
	}

	public static void unregisterXMPPGroupChatPresenceCallback(XMPPGroupChatPresenceChangeddCallbacks callback)
	{
		xmppGroupChatPresenceChangeddCallbacks.remove(callback);
	}

	/**
	 * JID of the chat the user has open; messages for it raise no notification. Null means no chat
	 * is open.
	 */
	public static String CurrentJid = null;

	public void incomingMessage(String pJid, String pBodyStr)
	{
		// Notifies only when the UI is enabled and the message is for a chat other than the open
		// one. The badge is then reset to the stored unread total.
		if (XMPPAdapter.isUIEnabled() && (CurrentJid == null || !CurrentJid.equals(pJid)))
		{
			NotificationUtils.getInstance().addNotificationXMPPNewMessage(pJid, pBodyStr);
			BadgeManager.setPackageBadge("ChatIntentActivity", XMPPContactsTable.getInstance().getUnreadMessagesCount());
		}
	}

	@Override
	public void subscriptionRequest(String pJid, org.jivesoftware.smack.packet.Presence presence)
	{
	}

	public void setConnectionState(boolean pIsConnected)
	{
		Log.d(TAG, "xmpp is connected " + pIsConnected);
		// Callbacks are called in registration order on the caller's thread.
		for (XMPPStateChangedCallback callback : xmppStateChangedCallbacks)
		{
			callback.xmppStateChanged(pIsConnected);
		}
	}

	@Override
	public void groupChatPresenceChanged(String pJid, Presence presencePresence)
	{
	}
}
