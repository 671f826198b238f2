/*
 * Handles presence stanzas: it sorts subscription requests by whether the sender is already a
 * known roster contact, answers unsubscribe requests with an unsubscribed presence, and copies
 * availability changes of our own account onto the local user.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class MyPresenceSubscribeListener implements PacketListener
{
	private static final String TAG = "MyPresSubList";
	private XMPPAdapter xmppAdapter;

	public MyPresenceSubscribeListener(XMPPAdapter aXmppAdapter)
	{
		xmppAdapter = aXmppAdapter;
	}

	private void subscriptionRequest(String contactJid, Presence presence)
	{
		XMPPContact xmppContact = xmppAdapter.getContactRoster().getContact(contactJid);

		// Only unknown senders, either absent from the roster or flagged unknown, are queued. The
		// UI callback fires only if the pending subscription list is non-empty after queueing.
		if ((xmppContact == null) || (xmppContact.unknownContact))
		{
			xmppAdapter.getContactRoster().subscriptionRequest(contactJid, presence);
			if (!xmppAdapter.getContactRoster().getSubscriptionList().isEmpty())
			{
				xmppAdapter.xmppCallbacks.subscriptionRequest(contactJid, presence);
			}
		}
		else
		{
			// nothing is done for an already known contact
			Thread wThread = new Thread(new Runnable()
			{
				public void run()
				{
				}
			});
			wThread.start();
		}
	}

	@Override
	public void processPacket(Stanza pPacket)
	{
		Presence presence = (Presence) pPacket;
		Presence.Type type = presence.getType();

		// A "subscribed" answer is routed through the same path as a new request.
		if (type == Presence.Type.subscribe || type == Presence.Type.subscribed)
		{
			String contactJid = xmppAdapter.getShortJid(presence.getFrom());
			subscriptionRequest(contactJid, presence);
		}
		else if (type == Presence.Type.unsubscribe)
		{
			// Unsubscribe is always acknowledged. If the connection is down, the trace is printed
			// and no reply is sent.
			Presence wPres = new Presence(Presence.Type.unsubscribed);
			wPres.setTo(presence.getFrom());
			try
			{
				xmppAdapter.xmppConnection.sendPacket(wPres);
			}
			catch (SmackException.NotConnectedException e)
			{
				e.printStackTrace();
			}
		}
		else if (type == Presence.Type.available || type == Presence.Type.error || type == Presence.Type.unavailable)
		{
			String from = presence.getFrom();
			// The full address is reduced before comparing, so any resource of our own account
			// matches the local JID.
			String jid = xmppAdapter.getShortJid(from);

			// update our own presence unless we are invisible
			if (jid.equals(xmppAdapter.getLocalJid()))
				if (!xmppAdapter.getLocalUser().isInvisibale())
					xmppAdapter.getLocalUser().setPresence(presence, presence.getFrom());

		}
		else
		{
			Log.d(TAG, "MyPresenceSubscribeListener: " + type);
		}
	}
}
