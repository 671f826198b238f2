/*
 * Registers each newly created one-to-one chat in the adapter's chatMap under its participant
 * address and attaches a fresh MyMessageListener. This way every incoming message of that chat
 * goes through the shared message handling.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;

public class MyChatListener implements ChatManagerListener {
	
	private static final String TAG = "XMPPChat";
	private XMPPAdapter xmppAdapter;
	
	
	
	public MyChatListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	@Override
	public void chatCreated(Chat chat, boolean locally) {
		String peer = chat.getParticipant();
		
		Log.d(TAG, "chat created for " + peer);
		xmppAdapter.chatMap.put(peer, chat);
		chat.addMessageListener(new MyMessageListener(xmppAdapter));

	}
	
}
