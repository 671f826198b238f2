package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.packet.Presence;

/**
 * What the XMPP side reports to the application.
 */
public interface XMPPCallbacks
{
	/**
	 * pJid is the sender's address and pBodyStr the message body.
	 */
	void incomingMessage(String pJid, String pBodyStr);

	void subscriptionRequest(String pJid, Presence presence);

	void setConnectionState(boolean pIsConnected);

	void groupChatPresenceChanged(String pJid, Presence presencePresence);
}
