/*
 * Forwards presence stanzas from group chat rooms to the adapter's callbacks. Each sender is
 * shortened with getShortJid and passed on together with the presence only when a MUC host is set
 * and the shortened address contains it. Any other presence or stanza is only logged.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class GroupChatParticipantsListener implements PacketListener {

	private final static String TAG = "GroupChatParticipantsListener";
	private XMPPAdapter xmppAdapter;
	
	public GroupChatParticipantsListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
		
	}

	@Override
	public void processPacket(Stanza packet) {
		Log.d(TAG, "GroupChatParticipantsListener processPacket: " + packet.getClass());
		if (packet instanceof Presence) {
			Presence presence = (Presence) packet;
			Log.d(TAG, "presence: " + presence.toXML());
			Log.d(TAG, "from: " + presence.getFrom());
			String from = xmppAdapter.getShortJid(presence.getFrom());
			// The null check comes first so that an unset MUC host skips the contains call.
			if (xmppAdapter.mucHost != null && from.contains(xmppAdapter.mucHost)) {
				Log.d(TAG, "Muc presence received");
				xmppAdapter.xmppCallbacks.groupChatPresenceChanged(from, presence);
			}
		}
	}
}
