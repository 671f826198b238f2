/*
 * A stanza filter that lets every presence stanza through, whatever its type, and rejects
 * everything else.
 */
package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class PresenceSubscribeFilter implements PacketFilter
{
	private XMPPAdapter xmppAdapter;

	public PresenceSubscribeFilter(XMPPAdapter aXmppAdapter)
	{
		xmppAdapter = aXmppAdapter;
	}

	@Override
	public boolean accept(Stanza packet)
	{
		if (packet instanceof Presence)
		{
			return true;
		}

		return false;
	}
}
