/*
 * Stores chat messages through the messages, attachment and contacts tables, and notifies
 * registered listeners after changes. addMessage inserts the message row and then any attachment.
 * It then updates the contact's last-message summary and notifies. addOutgoingCSTmpMessage and
 * forwardLocation first insert outgoing attachments as rows with the id "CS_TEMP_ID". A later
 * addMessage carrying that attachment then passes its recordId and the new message id to
 * fixNonSentCSMessages instead of inserting again. Deletes and the sent and received marks update
 * the same tables and notify the same way. Listeners are called directly, in the caller's thread.
 */
package com.oblezo.android.engine.xmpp.messages;

import android.net.Uri;
import android.util.Log;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XMPPMessageList {
	
	private XMPPAdapter xmppAdapter;
	
	/**
	 * Kept in registration order. A listener registered twice is called twice, and unregister
	 * removes one occurrence.
	 */
	private final List<MessageListChangedListener> messageListChangedListeners = new ArrayList<MessageListChangedListener>();
	
	public XMPPMessageList(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}
	
	public void registerMessageListChangedListener(MessageListChangedListener listener) {
		messageListChangedListeners.add(listener);
	}
	
	public void unregisterMessageListChangedListener(MessageListChangedListener listener) {
		messageListChangedListeners.remove(listener);
	}
	
	
	/**
	 * Notifies with newMessage set to false.
	 */
	public void messageListChanged(String conversationId) {
		messageListChanged(conversationId, false);
	}
	
	public void messageListChanged(String conversationId, boolean newMessage) {
		// A listener must not register or unregister inside this callback, because changing the
		// list during the loop throws ConcurrentModificationException.
		for (MessageListChangedListener listener : messageListChangedListeners) {
			listener.messageListChanged(conversationId, newMessage);
		}		
	}

	public List<XMPPMessage> getConversation(String conversationId) {
		return XMPPMessagesTable.getInstance().getMessages(conversationId);
	}

	public void addMessage(String conversationId, String contactName, String body, boolean isMine, boolean isRecived, String writerJid, String messageId, boolean isGroupChat, boolean isRead, ContentSharingMessage.ContentSharingMessageDetails cs) {
		// A time of 0 makes the overload below use the current time.
		addMessage(conversationId, contactName, body, isMine, isRecived, writerJid, messageId, isGroupChat, isRead, cs,0);
	}
	
	public void addMessage(String conversationId, String contactName, String body, boolean isMine, boolean isRecived, String writerJid, String messageId, boolean isGroupChat, boolean isRead, ContentSharingMessage.ContentSharingMessageDetails cs, long time) 
	{
		// Outgoing attachments other than vCards already have a row, so no row is added here. With
		// the id "defaultMessageId", nothing is stored and no listener is told. messageId must be
		// non-null on this path.
		if(cs != null && isMine && cs.getDescription() != ContentType.VCARD){
			if(!messageId.equals("defaultMessageId")){
				XMPPMessagesTable.getInstance().fixNonSentCSMessages(cs.recordId, messageId);
				messageListChanged(conversationId);
			}
			return;
		}

		// The id is lowercased before it is stored, compared with CurrentJid and passed to the
		// contacts table. The early return above uses it unchanged.
		conversationId = conversationId.toLowerCase();
		long createTime;
		Log.d("aaa", "timeStamp " + time);
		
		if(time != 0){
			createTime = time;  
		}else{
			createTime = System.currentTimeMillis();
		}
		
		// The attached flag is true exactly when cs is non-null, and writerJid is stored as the
		// contact.
		XMPPMessage messageObj = new XMPPMessage(xmppAdapter.getLocalJid(), conversationId, contactName, createTime, body, isMine, writerJid, messageId, isGroupChat, isRead, (cs != null));

		long recordId = XMPPMessagesTable.getInstance().setMessage(messageObj);
		
		if(cs != null){
			// The recordId returned by setMessage links the attachment to its message row.
			CSObject attachedInfo = new CSObject(recordId, cs.getContentId(), cs.getAccessToken(), conversationId, XMPPAdapter.getInstance().getLocalJid(), cs.getDescription());
			XMPPAttachedMessageTable.getInstance().setMessage(attachedInfo);
			
			// For a vCard, the body is replaced only for the contact summary below, because the
			// message row was already saved with the original body.
			if(cs.getDescription() == ContentType.VCARD){
				CSUtils.setVcardInfo(recordId, cs.getVcard());
				body = ContentType.VCARD.getBodyStr();
			} else {
				CSHandler.getInstanec().getTunmnail(cs, recordId, conversationId);
			}
			
	
		}
		
		//update the last mesage
		int status = isMine? 0 : 3;
		
		// No notification is sent for a message already marked received, or when its conversation
		// equals CurrentJid. The status passed is 0 for own messages and 3 otherwise.
		boolean sendNotification = !isRecived;
		if (XMPPCallbackHandler.CurrentJid != null && XMPPCallbackHandler.CurrentJid.equals(conversationId)) {
			sendNotification = false;
		}
		XMPPContactsTable.getInstance().addMesssage(conversationId, sendNotification, body, status, isGroupChat, createTime);
		
		//setting last seen to curtent time
		if(!isGroupChat && !isMine) {
			// Last seen is updated only for incoming one-to-one messages.
			XMPPContactsTable.getInstance().setLastSeen(conversationId, System.currentTimeMillis());
		}

		messageListChanged(conversationId, true);
		
	}
	
	public void addVCardMessage() {
		
	}
	
	
	
	public long addOutgoingCSTmpMessage(String conversationId, String body, boolean isGroupChat, Uri uri, ContentType type) {
		// Passes no thumbnail and no file name, so both are derived from the uri.
		return addOutgoingCSTmpMessage(conversationId, body, isGroupChat, uri, type, null, null);
	}
	
	public long addOutgoingCSTmpMessage(String conversationId, String body, boolean isGroupChat, Uri uri, ContentType type, byte[] thumb, String fileName) {
		String messageId = "CS_TEMP_ID";
		long createTime = System.currentTimeMillis();
		// The row is saved as outgoing, read and attached, with the local JID as both the contact
		// and the contact name.
		XMPPMessage messageObj = new XMPPMessage(xmppAdapter.getLocalJid(), conversationId, xmppAdapter.getLocalJid(), createTime, body, true, xmppAdapter.getLocalJid(), messageId, isGroupChat, true, true);
		long recordId = XMPPMessagesTable.getInstance().setMessage(messageObj);
		
		String path = "";
		
		// The name comes from the resolved path, for example "/sdcard/DCIM/a.jpg" gives "a.jpg".
		// An unresolvable uri returns -1.
		if(fileName == null){
			path = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), uri, type);
			if(path == null) {
				Log.d("aaa", "path null");
				return -1;

			}
			File file = new File(path);
			fileName = file.getName();
		}
		
		
		
		CSObject attachedInfo = new CSObject(recordId, fileName, conversationId, XMPPAdapter.getInstance().getLocalJid(), type);
		XMPPAttachedMessageTable.getInstance().setMessage(attachedInfo);
		
		byte[] bThumb;
		// With no thumbnail given, a non-location item also stores its uri as content and gets a
		// thumbnail at size 64, while a location gets one at size 400.
		if(thumb == null){
			if(type != ContentType.LOCATION){
				XMPPAttachedMessageTable.getInstance().setContent(recordId, uri);
				bThumb = CSUtils.getImageThumbnail(uri, 64);
			} else {
				bThumb = CSUtils.getImageThumbnail(uri, 400);
			}	
		} else {
			bThumb = thumb;
		}
		
		// A thumbnail is stored only when one was produced.
		if(bThumb != null){
			XMPPAttachedMessageTable.getInstance().setThumbnail(recordId, bThumb);
		}	
		
		//update the last mesage
		int status = 0;
		// Updates the contact summary without a time and without telling any listener.
		XMPPContactsTable.getInstance().addMesssage(conversationId, false, body, status, isGroupChat);

		return recordId;
	}
	
	public long forwardLocation(String conversationId, String body, boolean isGroupChat, byte[] thumb, String cs) {
		String messageId = "CS_TEMP_ID";
		long createTime = System.currentTimeMillis();
		XMPPMessage messageObj = new XMPPMessage(xmppAdapter.getLocalJid(), conversationId, xmppAdapter.getLocalJid(), createTime, body, true, xmppAdapter.getLocalJid(), messageId, isGroupChat, true, true);
		long recordId = XMPPMessagesTable.getInstance().setMessage(messageObj);

		// The cs string takes the slot that a file name uses in addOutgoingCSTmpMessage, with the
		// type fixed to LOCATION.
		CSObject attachedInfo = new CSObject(recordId, cs, conversationId, XMPPAdapter.getInstance().getLocalJid(), ContentType.LOCATION);
		XMPPAttachedMessageTable.getInstance().setMessage(attachedInfo);
		
		
		if(thumb != null){
			XMPPAttachedMessageTable.getInstance().setThumbnail(recordId, thumb);
		}	
		
		//update the last mesage
		int status = 0;
		XMPPContactsTable.getInstance().addMesssage(conversationId, false, body, status, isGroupChat);

		
		// A non-empty body is added as a separate text message whose id is the recordId as a
		// string. Since cs is null there, it takes the full addMessage path and notifies
		// listeners.
		if(body != null && !body.equals("")) {
			addMessage(conversationId, xmppAdapter.getLocalJid(), body, true, true, xmppAdapter.getLocalJid(), String.valueOf(recordId), isGroupChat, true, null);
		}
		
		return recordId;
	}

	
	
	public void deleteMessage(String conversation, List<XMPPMessage> list) {
		// After the rows are removed, the last element of the remaining conversation becomes the
		// contact's summary text.
		XMPPMessagesTable.getInstance().deleteMessage(list);
		XMPPAttachedMessageTable.getInstance().deleteMessage(list);
		
		//need to update the view model
		List<XMPPMessage> conversationList = getConversation(conversation);
		if (!conversationList.isEmpty()) {
			XMPPMessage message  = conversationList.get(conversationList.size() - 1);
			XMPPContactsTable.getInstance().setLastMesssageText(conversation, message.body, message.isRecived);
		}else{
			// When nothing is left, the conversation is cleared. deleteConversation also notifies,
			// so listeners hear twice.
			deleteConversation(conversation, false);
		}
		
		messageListChanged(conversation);
	}
	
	public void deleteConversation(String conversation, boolean deleteFromContacts) {
		// Keeping the contact sets the summary to "" with 1. Otherwise it is set to null with 0.
		if (!deleteFromContacts) {
			XMPPContactsTable.getInstance().setLastMesssageText(conversation, "", 1);
		}else{
			XMPPContactsTable.getInstance().setLastMesssageText(conversation, null, 0);
		}
		
		XMPPMessagesTable.getInstance().removeMessages(conversation);
		XMPPAttachedMessageTable.getInstance().removeMessages(conversation);
		messageListChanged(conversation);
	}

	/**
	 * Writes 2, where markSentMessage writes 1. The conversation notified is looked up from mId,
	 * not taken from the conversationId argument.
	 */
	public void markRecievedMessage(String conversationId, String mId) {
		//update meesgaes for this contact
		XMPPMessagesTable.getInstance().markRevicedMessage(mId, 2);
	
		//update the last message status
		XMPPContactsTable.getInstance().setLastMesssageStatus(conversationId, 2);
		
		//update the view to have the changes
		messageListChanged(XMPPMessagesTable.getInstance().getConversationIdByMessageId(mId), true);
	}
	
	/**
	 * Same steps as markRecievedMessage, but with value 1.
	 */
	public void markSentMessage(String conversationId, String mId) {
		//update meesgaes for this contact
		XMPPMessagesTable.getInstance().markRevicedMessage(mId, 1);
	
		//update the last message status
		XMPPContactsTable.getInstance().setLastMesssageStatus(conversationId, 1);
		
		//update the view to have the changes
		messageListChanged(XMPPMessagesTable.getInstance().getConversationIdByMessageId(mId), true);
	}
	
	public void resetUnreadMessages(String jid) {
		XMPPContactsTable.getInstance().resetUnreadMessages(jid);
	}
	
	
	/**
	 * The second argument receives addMessage's newMessage flag, which is true after an add or a
	 * mark and false for the other notifications.
	 */
	public interface MessageListChangedListener {
		
		public void messageListChanged(String conversationId, boolean updateOnly);
	}

	
	
}
