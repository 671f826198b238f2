/*
 * Processes incoming one-to-one chat messages. Chat-state extensions update the roster's typing
 * flag, delivery receipts are answered or recorded, and packets already stored with a body are
 * skipped. For the remaining messages it extracts shared content from an oob extension, a plain
 * vCard body or a location extension, marks acknowledged sent messages and reads a delay
 * timestamp. If there is a body or content and the sender's domain is not the MUC host, it stores
 * the message in the adapter's message list and notifies the callbacks. Error, groupchat and
 * headline messages get only receipt handling and a log line.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

public class MyMessageListener implements ChatMessageListener {

	private static final String TAG = "XMPPMessage";
	private XMPPAdapter xmppAdapter;
	
	public MyMessageListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	
	/**
	 * Sets or clears the roster typing flag for a sender address that has already been normalized.
	 */
	private void typing(String from, boolean isComposing) {
		xmppAdapter.getContactRoster().setContactTyping(from, isComposing);
	}

	@Override
	public void processMessage(Chat chat, Message message) {
		if (message == null) {
			Log.d(TAG, "Empty message received");
			return;
		}
		Log.d("aaa", "processMessage " + message.getBody());
		Message.Type type = message.getType();
		switch (type) {
		case chat:
		case normal:
			Log.d(TAG, type + " " + chat + " received message: " + message.getBody());

			ExtensionElement chatStatesExtension = message.getExtension("http://jabber.org/protocol/chatstates");
			if (chatStatesExtension != null) {
				Log.d(TAG, "Extension element name: " + chatStatesExtension.getElementName());
				Log.d(TAG, "Extension namespace: " + chatStatesExtension.getNamespace());
				if (chatStatesExtension instanceof ChatStateExtension) {
					try {
						String from = chat.getParticipant();
						from = xmppAdapter.getShortJid(from);
						from = BaseSyncContacts.getFixedJid(from);
						// The extension's element name is mapped to a ChatState constant by name.
						// An unknown name throws, is logged, and the break in the catch leaves the
						// outer switch, so the rest of that message is not processed.
						ChatState chatState = ChatState.valueOf(chatStatesExtension.getElementName());
						switch (chatState) {
						// Active and paused both clear the typing flag and composing sets it; any
						// other state leaves it unchanged.
						case active:
						case paused:
							typing(from, false);
							break;
						case composing:
							typing(from, true);
							break;
						default:
							break;
						}
						Log.d(TAG, "chat state = " + chatState);
					} catch (Exception e) {
						Log.e(TAG, "Chat state exception", e);
						break;
					}
				}
			}
			// Receipts are handled before the duplicate check, so a repeated packet still has its
			// receipt answered or recorded.
			sendRecieved(chat, message, Message.Type.chat);
			String newPacketId = message.getPacketID();
			XMPPMessage oldMessage = XMPPMessagesTable.getInstance().getMessageByPacketId(newPacketId);
			// A packet counts as a duplicate only when both the stored message and the new one
			// have a body; otherwise the message is processed again.
			if ((oldMessage != null) && (message.getBody() != null) && (oldMessage.body != null)){
				Log.d(TAG, "message id already exist: " + newPacketId);
				Log.d(TAG, "old wmessage body: " + oldMessage.body);
				Log.d(TAG, "new wmessage body: " + message.getBody());
				break;
			}
			
			// The oob extension or a valid vCard body takes precedence; the location extension is
			// checked only when neither yields details.
			ContentSharingMessage.ContentSharingMessageDetails cs = handleContentSharing(message);
			if (cs == null) {				
				cs = handleLocation(message);
			}
			
			String body = message.getBody();
			String from = chat.getParticipant();
			
			handleAckMesaage(message);
			// The result is 0 when there is no delay timestamp extension.
			long time = handleTimeStamp(message);
			
			
			// The sender is reduced to a bare JID and then passed through getFixedJid, so the
			// conversation key matches the form used for typing updates.
			from = xmppAdapter.getShortJid(from);
			from = BaseSyncContacts.getFixedJid(from);
			
			if ((body != null && !body.equals("")) || (cs != null)) {
				String domain = xmppAdapter.getDomain(from);
				String mucHost = xmppAdapter.getMucHost();
				// A message whose sender domain, as returned by getDomain, equals the MUC host is
				// neither stored nor reported.
				if (!domain.equals(mucHost)) {
					
					String displayName = XMPPContactsTable.getInstance().getName(from);
					xmppAdapter.getMessageList().addMessage(from, displayName, body, false, false, from,
							message.getPacketID(), false, false, cs, time);
					// For content with an empty body or raw vCard text, the callback receives the
					// content type's body text, while the stored message keeps the original body.
					if ((body == null || body.equals("") || body.startsWith("BEGIN:VCARD")) && (cs != null)
							&& cs.getDescription() != null) {
						body = cs.getDescription().getBodyStr();
					}
					xmppAdapter.xmppCallbacks.incomingMessage(from, body);
				}
			}
			break;
		case error:
			sendRecieved(chat, message, Message.Type.error);
			Log.d(TAG, "Error message:\n" + message.getBody() + "\nIgnored!");
			break;
		case groupchat:
			sendRecieved(chat, message, Message.Type.groupchat);
			Log.d(TAG, "Groupchat message:\n" + message.getBody() + "\nIgnored!");
			break;
		case headline:
			sendRecieved(chat, message, Message.Type.headline);

			Log.d(TAG, "Headline message:\n" + message.getBody() + "\nIgnored!");

			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns details only when the location namespace element was parsed into a
	 * LocationMessageExtention; any other element under that namespace yields null.
	 */
	private ContentSharingMessage.ContentSharingMessageDetails handleLocation(Message message) {
		ContentSharingMessage.ContentSharingMessageDetails cs;
		ExtensionElement loc = message.getExtension("urn:ixlator:xmpp:location");
		if (loc instanceof LocationMessageExtention) {
			LocationMessageExtention lc = (LocationMessageExtention) loc;
			cs = lc.getContentSharingMessageDetails();
		}else {
			cs = null;
		}
		return cs;
	}
	
	private ContentSharingMessage.ContentSharingMessageDetails handleContentSharing(Message message) {
		ExtensionElement packetExtension = message.getExtension("urn:ixlator:xmpp:oob");
		ContentSharingMessage.ContentSharingMessageDetails cs;
		if (packetExtension instanceof ContentSharingMessage) {
			ContentSharingMessage extention = (ContentSharingMessage) packetExtension;
			cs = extention.getContentSharingMessageDetails();
		} else {
			// a vCard may arrive as the plain message body without the sharing extension
			if ((message.getBody() != null) && (message.getBody().startsWith("BEGIN:VCARD"))) {
				// Only a vCard that VCard reports as valid becomes details; with an empty id and
				// token and the body as description, setDescription picks VCARD because the body
				// contains the marker.
				VCard vCard = new VCard(message.getBody());
				if (vCard.isValid()) {
					cs = new ContentSharingMessage.ContentSharingMessageDetails("", "", message.getBody());
				} else {
					cs = null;
				}
			} else {
				cs = null;
			}
		}
		return cs;
	}
	
	
	
	/**
	 * When an ack extension is present, finds the conversation of the message with this packet id
	 * in the messages table and marks that message as sent.
	 */
	private void handleAckMesaage(Message message) {
		ExtensionElement packetExtension = message.getExtension("urn:ixlator:ack");
		Log.d("aaa", "handleAckMesaage1");
		if (packetExtension instanceof AckMessageExtention) {
			Log.d("aaa", "handleAckMesaage2");
			String conversationId = XMPPMessagesTable.getInstance().getConversationIdByMessageId(message.getPacketID());
			Log.d("aaa", "jid " + conversationId);
			XMPPAdapter.getInstance().getMessageList().markSentMessage(conversationId, message.getPacketID());
		}
	}
	
	private long handleTimeStamp(Message message) {
		ExtensionElement packetExtension = message.getExtension("urn:xmpp:delay");
		long time;
		if (packetExtension instanceof XmppTimeStampExtension) {
			XmppTimeStampExtension timeStampExtension = (XmppTimeStampExtension) packetExtension;
			time = timeStampExtension.getTime();
		}else {
			time = 0;
		}
		return time;
	}

	/**
	 * A receipt extension without an id is a request, and a reply of the same message type
	 * carrying this packet id is sent back. A receipt with an id is a confirmation, and it marks
	 * that message as received in the sender's bare-JID conversation.
	 */
	private void sendRecieved(final Chat chat, final Message message, final Message.Type type) {
		ExtensionElement packetExtension = message.getExtension("urn:xmpp:receipts");
		if (packetExtension instanceof VerifyMessageExtension) {
			VerifyMessageExtension delivered = (VerifyMessageExtension) packetExtension;
			if (delivered.getId() == null) {
				// The reply is sent on a new thread so the listener does not block, and any
				// failure there is only logged.
				Thread th = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Message msg = new Message(chat.getParticipant(), type);
							VerifyMessageExtension delivEx = new VerifyMessageExtension(false);
							delivEx.setId(message.getPacketID());
							msg.addExtension(delivEx);
							chat.sendMessage(msg);
						} catch (Throwable t) {
							Log.d(TAG, "cannot send message", t);
						}
					}
				});
				th.start();
			} else {
				String from = chat.getParticipant();
				from = xmppAdapter.getShortJid(from);
				xmppAdapter.getMessageList().markRecievedMessage(from, delivered.getId());
			}
		}
	}
	
}
