/*
 * Forwards roster additions, deletions and updates straight to the contact roster. Presence
 * changes are reduced to the short JID and then routed either to the group-chat callback or to the
 * contact roster.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterListener;

public class MyRosterListener implements RosterListener
{
	static final String TAG = "Roster";
	private XMPPAdapter xmppAdapter;

	public MyRosterListener(XMPPAdapter aXmppAdapter)
	{
		xmppAdapter = aXmppAdapter;
	}

	@Override
	public void entriesAdded(Collection<String> pAddresses)
	{
		xmppAdapter.getContactRoster().contactsAdded(pAddresses);
	}

	@Override
	public void entriesDeleted(Collection<String> pAddresses)
	{
		xmppAdapter.getContactRoster().contactsDeleted(pAddresses);
	}

	@Override
	public void entriesUpdated(Collection<String> pAddresses)
	{
		xmppAdapter.getContactRoster().contactsUpdated(pAddresses);
	}

	@Override
	public void presenceChanged(Presence presencePresence)
	{
		String from = presencePresence.getFrom();
		String shortJid = xmppAdapter.getShortJid(from);

		presenceChanged(shortJid, presencePresence);
	}

	public void presenceChanged(String pJid, Presence presencePresence)
	{
		String status = presencePresence.getStatus();
		Presence.Mode mode = presencePresence.getMode();
		Presence.Type type = presencePresence.getType();
		Log.d(TAG, "presence changed jid=" + pJid + "status=" + status + " mode=" + mode + " type=" + type);

		// Routing is a plain substring test: any JID containing the MUC host counts as a room.
		// With no MUC host configured, every presence goes to the contact roster.
		String mucHost = xmppAdapter.getMucHost();

		if ((mucHost != null) && (pJid.contains(mucHost)))
		{
			Log.d(TAG, "Muc presence received");
			groupChatPresenceChanged(pJid, presencePresence);
		}
		else
		{
			xmppAdapter.getContactRoster().presenceChanged(pJid, presencePresence);
		}
	}

	public void groupChatPresenceChanged(String pJid, Presence presencePresence)
	{
		xmppAdapter.xmppCallbacks.groupChatPresenceChanged(pJid, presencePresence);
	}
}
