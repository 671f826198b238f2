/*
 * Handles group chat stanzas. For a Message it logs when a delay extension is present, then asks
 * the adapter for the nickname, which is the part after the slash in the sender address. It logs
 * the case where that nickname equals the local JID. Stanzas that are not messages are ignored.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class GroupChatMessageListener implements PacketListener {

	private final static String TAG = "GroupChatMessageListener";
	private XMPPAdapter xmppAdapter;
	
	public GroupChatMessageListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
		
	}

	@Override
	public void processPacket(Stanza packet) {
		Log.d(TAG, "processPacket");
		if (packet instanceof Message) {
			Message msg = (Message)packet;
			ExtensionElement delay = msg.getExtension("urn:xmpp:delay");
			if(delay != null){
				Log.d(TAG, "this is a delayed message");
			}
			String from = msg.getFrom();
			
			xmppAdapter.getRoomNameFromJid(from);
			String nickName = xmppAdapter.getNameFromSlash(from);
			String myNickName = xmppAdapter.getLocalJid();
			// The local JID is compared directly with the nickname, so this branch is taken only
			// when the room nickname is the local JID string.
			if(myNickName.equals(nickName)){
				Log.d(TAG, "Got message from myself");
			} else {
				msg.getBody();
			}
		}
	}

}
