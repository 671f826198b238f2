package com.oblezo.android.engine.xmpp.contact;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;

/**
 * The contact list of the local user as kept in the contacts table: roster pushes and presence
 * from the server are written there, pending subscription requests are kept in memory, and every
 * change is announced to the registered ContactChangedListeners.
 */
public class XMPPContactRoster {

	private static final String TAG = "XMPPContactRoster";

	private final XMPPAdapter xmppAdapter;
	private final List<ContactChangedListener> listeners = new ArrayList<ContactChangedListener>();
	private final List<XMPPSubscriptionContact> subscriptionList = new ArrayList<XMPPSubscriptionContact>();
	private boolean subscribtionChanged;

	public interface ContactChangedListener {
		void contactsChanged(List<String> changedJids);
	}

	public XMPPContactRoster(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	public synchronized void registerOnContactChangedListener(ContactChangedListener listener) {
		listeners.add(listener);
	}

	public synchronized void unregisterOnContactChangedListener(ContactChangedListener listener) {
		listeners.remove(listener);
	}

	public void contactsChanged(String jid) {
		List<String> jids = new ArrayList<String>();
		jids.add(jid);
		contactsChanged(jids);
	}

	private void contactsChanged(List<String> jids) {
		// Listeners are called on a copy taken under the lock, so a listener may register or
		// unregister during the callback.
		List<ContactChangedListener> copy;
		synchronized (this) {
			copy = new ArrayList<ContactChangedListener>(listeners);
		}
		for (ContactChangedListener listener : copy) {
			listener.contactsChanged(jids);
		}
	}

	public XMPPContact getContact(String jid) {
		return XMPPContactsTable.getInstance().getContact(jid);
	}

	/**
	 * Roster contacts whose name matches the filter, without the social entries.
	 */
	public List<XMPPContact> getContacts(String filter) {
		// Social entries are dropped here, after the query, so the result can be shorter than the
		// table's match.
		List<XMPPContact> contacts = XMPPContactsTable.getInstance().getContacts(filter, false, false, null, false, false, false, false);
		List<XMPPContact> res = new ArrayList<XMPPContact>();
		for (XMPPContact contact : contacts) {
			if (!SocialManager.getInstance().isSocialXmppContact(contact)) {
				res.add(contact);
			}
		}
		return res;
	}

	public List<XMPPContact> getContactswithSocial(String filter, boolean withoutGroups) {
		// A null filter is passed as "", unlike getContacts, which passes its filter through
		// unchanged.
		return XMPPContactsTable.getInstance().getContacts(filter == null ? "" : filter, false, false, null, false, false, withoutGroups, false);
	}

	/**
	 * Conversations, newest first: contacts with a last message, and every group.
	 */
	public List<XMPPContact> getContactsByLastMessage(String filter) {
		return XMPPContactsTable.getInstance().getContacts(filter == null ? "" : filter, false, false, null, true, false, false, false);
	}

	/**
	 * Clears the unread counter of every conversation that has no unread message left.
	 */
	public void fixUnreadMessages() {
		for (XMPPContact contact : XMPPContactsTable.getInstance().getAllContacts()) {
			// The messages table is only queried for contacts whose counter is non-zero.
			if (contact.unreadMessages != 0 && XMPPMessagesTable.getInstance().getNoneReadMessages(contact.jid).isEmpty()) {
				XMPPContactsTable.getInstance().resetUnreadMessages(contact.jid);
			}
		}
	}

	public void removeContactFromDB(String jid) {
		// The conversation, muc, groups and phones go before the contact row, and listeners are
		// told only after all of them are gone.
		xmppAdapter.getMessageList().deleteConversation(jid, true);
		XMPPMucsTable.getInstance().removeMuc(jid);
		XMPPGroupsTable.getInstance().removeAllGroupsByContact(jid);
		XMPPPhonesTable.getInstance().removePhonesByContact(jid);
		XMPPContactsTable.getInstance().removeContact(jid);
		contactsChanged(jid);
	}

	// ### roster and presence from the server ###

	public void contactsAdded(Collection<String> addresses) {
		contactsUpdated(addresses);
	}

	/**
	 * Writes each entry's name, subscription and groups from the server roster.
	 */
	public synchronized void contactsUpdated(Collection<String> addresses) {
		// With no roster every address is skipped, and listeners still get an empty list.
		Roster roster = xmppAdapter.getRoster();
		List<String> changed = new ArrayList<String>();
		for (String address : addresses) {
			RosterEntry entry = roster == null ? null : roster.getEntry(address);
			// Addresses without a roster entry are left out of the changed list.
			if (entry == null) {
				continue;
			}
			List<String> groups = new ArrayList<String>();
			for (RosterGroup group : entry.getGroups()) {
				groups.add(group.getName());
			}
			// An entry without a name is shown under the name derived from its jid.
			String name = entry.getName() == null ? xmppAdapter.getNameFromJid(address) : entry.getName();
			// A known contact keeps its stored presence; a new one starts with the default one.
			XMPPContact contact = getContact(address.toLowerCase());
			if (contact == null) {
				contact = new XMPPContact(address.toLowerCase(), name, entry.getType(), groups);
				contact.insertToDB();
			} else {
				contact.updateContact(name, entry.getStatus(), entry.getType(), groups);
			}
			// Runs for new and existing contacts alike, so every roster contact ends up marked
			// known with the roster name.
			XMPPContactsTable.getInstance().setContactASUnknown(contact.jid, false);
			XMPPContactsTable.getInstance().setContactName(contact.jid, name);
			changed.add(contact.jid);
		}
		contactsChanged(changed);
	}

	/**
	 * Only the groups and the contact row go; messages, mucs and phones stay, unlike
	 * removeContactFromDB.
	 */
	public synchronized void contactsDeleted(Collection<String> addresses) {
		List<String> changed = new ArrayList<String>();
		for (String address : addresses) {
			String jid = address.toLowerCase();
			XMPPGroupsTable.getInstance().removeAllGroupsByContact(jid);
			XMPPContactsTable.getInstance().removeContact(jid);
			changed.add(jid);
		}
		contactsChanged(changed);
	}

	public synchronized void presenceChanged(String jid, Presence presence) {
		// The jid is looked up as given, not lower-cased as in contactsUpdated.
		XMPPContact contact = getContact(jid);
		if (contact == null) {
			Log.d(TAG, "presence of unknown contact " + jid);
			return;
		}
		contact.setPresence(presence);
		if (presence.getType() == Presence.Type.unavailable) {
			// Last seen is the local clock at the moment the unavailable presence arrives.
			XMPPContactsTable.getInstance().setLastSeen(contact.jid, System.currentTimeMillis());
		}
		contactsChanged(contact.jid);
	}

	public void setContactTyping(String jid, boolean isTyping) {
		// An unknown jid is ignored and nobody is notified.
		XMPPContact contact = getContact(jid);
		if (contact != null) {
			contact.isTyping = isTyping;
			XMPPContactsTable.getInstance().setContactTyping(contact);
			// the conversation reads the typing flag when its message list changes; a contact
			// change would rebuild it, and its rebuild clears the flag again
			xmppAdapter.getMessageList().messageListChanged(contact.jid);
		}
	}

	public boolean isContactTyping(String jid) {
		return XMPPContactsTable.getInstance().isContactTyping(jid);
	}

	// ### subscription requests ###

	/**
	 * Keeps one pending entry per requesting jid until it is accepted or removed.
	 */
	public synchronized void subscriptionRequest(String jid, Presence presence) {
		// Only subscribe requests are queued; other presence types reaching here are ignored.
		if (presence.getType() != Presence.Type.subscribe) {
			return;
		}
		for (XMPPSubscriptionContact contact : subscriptionList) {
			// Duplicates are matched by exact, case-sensitive jid.
			if (contact.getJid().equals(jid)) {
				return;
			}
		}
		subscriptionList.add(new XMPPSubscriptionContact(jid));
		subscribtionChanged = true;
	}

	public synchronized List<XMPPSubscriptionContact> getSubscriptionList() {
		// A copy, so callers can iterate without holding the roster's lock.
		return new ArrayList<XMPPSubscriptionContact>(subscriptionList);
	}

	/**
	 * True once after the pending list changed.
	 */
	public synchronized boolean isSubscribtionChanged() {
		// Read and cleared under the lock: with two pollers only one of them sees true.
		boolean res = subscribtionChanged;
		subscribtionChanged = false;
		return res;
	}

	/**
	 * Accepts the request: the contact may see our presence and we ask to see theirs.
	 */
	public boolean acceptSubscribeContact(String jid) {
		// && stops at the first failure, so subscribe is only sent after subscribed went out, and
		// the request stays pending if either fails.
		boolean res = xmppAdapter.sendPresence(jid, Presence.Type.subscribed)
				&& xmppAdapter.sendPresence(jid, Presence.Type.subscribe);
		if (res) {
			removeFromList(jid);
		}
		return res;
	}

	/**
	 * Denies the request and forgets it.
	 */
	public boolean removeSubscribeContact(String jid) {
		boolean res = xmppAdapter.sendPresence(jid, Presence.Type.unsubscribed);
		// The request is forgotten even when the deny could not be sent.
		removeFromList(jid);
		return res;
	}

	private void removeFromList(String jid) {
		synchronized (this) {
			for (XMPPSubscriptionContact contact : subscriptionList) {
				if (contact.getJid().equals(jid)) {
					subscriptionList.remove(contact);
					subscribtionChanged = true;
					// Leaving the loop right after remove keeps the iterator from touching the
					// modified list.
					break;
				}
			}
		}
		// Listeners are told outside the lock, also when the jid was not in the list.
		contactsChanged(jid);
	}
}
