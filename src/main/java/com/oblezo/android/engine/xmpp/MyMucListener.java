/*
 * Handles incoming group-chat stanzas: room messages that add members, remove members, carry text,
 * rename the room or share content, and room lists returned by a query. A message is first checked
 * against the stored messages by packet ID. A repeat only gets its receipt sent again. New
 * messages get a group ID, which comes from the participant set when the phone-style resource flag
 * is on and is otherwise lower-cased. Each message is then dispatched on its namespace to update
 * the room, the message list and the UI callbacks. Room-list replies register each room and then
 * tell the adapter that room querying is done.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.VCard;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.xmpp.XMPPMucGroup;
import com.oblezo.android.pico.xmpp.XMPPPhoneUtils;
import com.oblezo.mvutil.Log;

import java.util.Date;

import mv.muc.MVMucIQ;
import mv.muc.MVMucIQHolder;
import mv.muc.MVMucMessage;
import mv.muc.MVMucRoom;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Stanza;

public class MyMucListener implements PacketListener
{
	private static final String TAG = "XMPPMucMessage";
	private XMPPAdapter xmppAdapter;

	public MyMucListener(XMPPAdapter aXmppAdapter)
	{
		xmppAdapter = aXmppAdapter;
	}

	public void processPacket(Stanza packet)
	{
		if (packet instanceof MVMucMessage)
		{
			MVMucMessage wMessage = (MVMucMessage) packet;

			String messageId = wMessage.getPacketID();
			XMPPMessage mes = XMPPMessagesTable.getInstance().getMessageByPacketId(messageId);

			// A stored message with the same packet ID, where both bodies are non-null, counts as
			// a redelivery, so nothing is stored or announced again.
			if (mes != null && wMessage.body != null && mes.body != null)
			{
				Log.d(TAG, "message id already exist: " + messageId);
				Log.d(TAG, "old wmessage body: " + mes.body);
				Log.d(TAG, "new wmessage body: " + wMessage.body);
				if (wMessage.receipts)
				{
					Log.d(TAG, "message.receipts");

					final XMPPAdapter lXMPPAdapter = XMPPAdapter.getInstance();
					if (!lXMPPAdapter.sendReceiptMessage(wMessage))
					{
						Log.d(TAG, "Error sending receipts");
					}

				}
			}
			else
			{
				XMPPMucGroup xmppMucGroup = null;
				boolean phoneStyle = PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
				if (phoneStyle)
				{
					String fromJid = XMPPAdapter.getInstance().getJidFromResource(wMessage.getFrom());
					// The sender is added to the participant set before the local user is removed,
					// so the group is keyed by everyone but us.
					wMessage.roster.add(fromJid);
					// remove the local jid so that only the other participants make up the group
					wMessage.roster.remove(XMPPAdapter.getInstance().getLocalJid());

					xmppMucGroup = XMPPPhoneUtils.makeGroup(wMessage.roster);
				}
				if (xmppMucGroup != null)
				{
					wMessage.groupId = xmppMucGroup.groupId;
					Log.d("aaa", "MucListener groupd id " + wMessage.groupId);
				}
				else
				{
					// Without a phone-style group, lower-casing makes IDs that differ only in case
					// name the same room.
					wMessage.groupId = wMessage.groupId.toLowerCase();
				}

				String roomNS = wMessage.xmlns;
				String localJid = XMPPAdapter.getInstance().getLocalJid();
				String sender = XMPPAdapter.getInstance().getJidFromResource(wMessage.getFrom());

				// The sender is normalised with the same helper that is applied to roster entries
				// below, so the comparisons and removals by sender match those stored entries.
				sender = BaseSyncContacts.getFixedJid(sender);

				// Runs before the room lookup below, so a room registered here is already there
				// when that lookup happens.
				if (wMessage.newContacts.contains(localJid))
				{
					// we were just added to this room
					XMPPAdapter.getInstance().putRoom(wMessage.groupId, wMessage.subject);
				}

				MVMucRoom mucFromDB = XMPPAdapter.getInstance().getMVMucRoom(wMessage.groupId);

				// The invite and leaving branches only act when the room already exists.
				if (roomNS.equals("urn:ixlator:xmpp:mcast:invite"))
				{
					if (!phoneStyle && mucFromDB != null)
					{
						// On the first invite seen for a room whose stored roster is still empty,
						// the roster is seeded from the message's participant list plus the
						// sender. The newly added contacts are merged in afterwards, skipping the
						// local user.
						if (mucFromDB.roster.isEmpty())
						{
							for (String add : wMessage.roster)
							{
								add =  BaseSyncContacts.getFixedJid(add);
								mucFromDB.addContactToRoster(add);

								XMPPAdapter.getInstance().addMucContact(wMessage.groupId, add);
							}

							mucFromDB.addContactToRoster(sender);
							XMPPAdapter.getInstance().addMucContact(wMessage.groupId, sender);
						}
						for (String add : wMessage.newContacts)
						{
							add =  BaseSyncContacts.getFixedJid(add);
							if (!localJid.equals(add))
							{
								mucFromDB.addContactToRoster(add);
								XMPPAdapter.getInstance().addMucContact(wMessage.groupId, add);
							}
						}
						XMPPAdapter.getInstance().getMessageList().messageListChanged(wMessage.groupId);

						xmppAdapter.xmppCallbacks.incomingMessage(wMessage.groupId, xmppAdapter.newRoomMsg);

					}

				}
				else if (roomNS.equals("urn:ixlator:xmpp:mcast:leaving"))
				{
					if (!phoneStyle && mucFromDB != null)
					{
						mucFromDB.removeContactToRoster(sender);
						String senderName = XMPPAdapter.getInstance().getNameFromJid(sender);
						// The leave notice is built from the sender's display name, and the
						// contact is dropped both from the in-memory room and from the stored
						// membership.
						XMPPAdapter.getInstance().addLeavigRoomMessage(mucFromDB.groupId, mucFromDB.subject, XMPPAdapter.getInstance()
								.getMucName(senderName));
						XMPPMucsTable.getInstance().removContactFromMuc(wMessage.groupId, sender);
						XMPPAdapter.getInstance().getMessageList().messageListChanged(wMessage.groupId);
					}

				}
				else if (roomNS.equals("urn:ixlator:xmpp:mcast:message"))
				{
					if (XMPPAdapter.getInstance().getMVMucRoom(wMessage.groupId) != null)
					{
						ContentSharingMessage.ContentSharingMessageDetails cs = null;
						String body_cb = wMessage.body;
						// A body that parses as a valid vCard is wrapped as shared content. The
						// notification then shows its description, while the stored message keeps
						// the raw vCard text.
						if (wMessage.body.startsWith("BEGIN:VCARD"))
						{
							VCard v = new VCard(wMessage.body);
							if (v.isValid())
							{
								cs = new ContentSharingMessage.ContentSharingMessageDetails("", "", wMessage.body);
								body_cb = cs.getDescription().getBodyStr();
							}
						}

						// Stays 0 when the message has no timestamp or when parsing returns null.
						long msgTimeStamp = 0;

						if (wMessage.timeStamp != null)
						{
							Date dateFromStr = XmppTimeStampExtension.parse(wMessage.timeStamp);
							if (dateFromStr != null)
								msgTimeStamp = dateFromStr.getTime();
						}

						XMPPAdapter.getInstance().getMessageList()
								.addMessage(wMessage.groupId, sender, wMessage.body, false, false, sender, wMessage.getPacketID(), true, false, cs, msgTimeStamp);
						xmppAdapter.xmppCallbacks.incomingMessage(wMessage.groupId, body_cb);
					}
				}
				else if (roomNS.equals("urn:ixlator:xmpp:mcast:subject"))
				{
					if (!phoneStyle)
					{
						if (XMPPAdapter.getInstance().getMVMucRoom(wMessage.groupId) != null)
						{
							// Assigned through the room looked up earlier, because the check on
							// the line above only confirms that the room exists.
							mucFromDB.subject = wMessage.subject;
							XMPPContactsTable.getInstance().setName(wMessage.groupId, wMessage.subject);
							String senderName = XMPPAdapter.getInstance().getNameFromJid(sender);
							String changeNameMessage =
									XMPPAdapter.getInstance().addRoomNameChangedMessage(mucFromDB.groupId, mucFromDB.subject, XMPPAdapter.getInstance()
											.getMucName(senderName));

							XMPPAdapter.getInstance().getContactRoster().contactsChanged(wMessage.groupId);
							xmppAdapter.xmppCallbacks.incomingMessage(wMessage.groupId, changeNameMessage);
						}
					}
				}
				else if (roomNS.equals("urn:ixlator:xmpp:mcast:oob"))
				{
					if (XMPPAdapter.getInstance().getMVMucRoom(wMessage.groupId) != null)
					{
						Log.d("aaa", wMessage.contentId);
						Log.d("aaa", wMessage.desc);

						ContentSharingMessage.ContentSharingMessageDetails cs =
								new ContentSharingMessage.ContentSharingMessageDetails(wMessage.contentId, wMessage.accessToken, wMessage.desc);

						long msgTimeStamp = 0;

						if (wMessage.timeStamp != null)
						{
							Date dateFromStr = XmppTimeStampExtension.parse(wMessage.timeStamp);
							if (dateFromStr != null)
								msgTimeStamp = dateFromStr.getTime();
						}

						XMPPAdapter.getInstance().getMessageList()
								.addMessage(wMessage.groupId, sender, wMessage.body, false, false, sender, wMessage.getPacketID(), true, false, cs, msgTimeStamp);

						String callBack_body = wMessage.body;
						// An empty or missing body falls back to the shared item's description, so
						// the notification text is not blank.
						if ((callBack_body == null || callBack_body.equals("")) && cs != null && cs.getDescription() != null)
						{
							callBack_body = cs.getDescription().getBodyStr();
						}

						xmppAdapter.xmppCallbacks.incomingMessage(wMessage.groupId, callBack_body);
					}
				}
				else if (roomNS.equals("urn:ixlator:xmpp:mcast:icon")
						&& XMPPAdapter.getInstance().getMVMucRoom(wMessage.groupId) != null)
				{
					// group icons are not handled
				}

				// A receipt is requested for every non-duplicate message whatever its namespace,
				// including namespaces no branch handled. A failed send is ignored.
				if (wMessage.receipts)
				{
					final XMPPAdapter lXMPPAdapter = XMPPAdapter.getInstance();
					if (!lXMPPAdapter.sendReceiptMessage(wMessage))
					{
					}
				}
			}
		}
		else if (packet instanceof MVMucIQHolder)
		{
			MVMucIQHolder iqHolder = (MVMucIQHolder) packet;
			// Each listed room gets the same local-user removal and group-ID derivation as live
			// messages, so both paths produce the same ID for a room.
			for (MVMucIQ iq : iqHolder.mucs)
			{

				// Filter out our own jid from the contact list
				iq.contacts.remove(xmppAdapter.getLocalJid());

				XMPPMucGroup xmppMucGroup = null;
				if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
					xmppMucGroup = XMPPPhoneUtils.makeGroup(iq.contacts);
				if (xmppMucGroup != null)
				{
					iq.groupId = xmppMucGroup.groupId;
				}
				else
				{
					iq.groupId = iq.groupId.toLowerCase();
				}

				xmppAdapter.putRoom(iq.groupId, iq.subject, iq.contacts);
			}

			// Called once after all rooms in the reply have been registered.
			XMPPAdapter.getInstance().roomsQueryingChecked();
		}
	}
}
