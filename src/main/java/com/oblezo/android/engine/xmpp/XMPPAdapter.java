/*
 * Runs the app's single XMPP session. getInstance builds the one adapter, startXMPP opens the
 * connection on a worker thread, and openConnection logs in to the primary host, then the
 * secondary, and arms either the keep-alive alarm or the failover alarm. After a login, afterLogin
 * copies the roster into the contact table, sends our presence, builds the MVMucManager from the
 * groups kept in the tables and resends messages stored while offline. Outgoing text goes through
 * send, either as an mv.muc group call or as a Smack chat message on a Chat reused from chatMap.
 * Incoming group stanzas are recognised by McastConnection from their x-mcast extension, parsed by
 * McastElementProvider and rebuilt as MVMucMessage by toMucMessage.
 */
package com.oblezo.android.engine.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.contact.XMPPLocalUser;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.extras.XMPPPrefs;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.xmpp.XMPPMessageListAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mv.muc.JidFixer;
import mv.muc.MVMucIQ;
import mv.muc.MVMucIQHolder;
import mv.muc.MVMucManager;
import mv.muc.MVMucMessage;
import mv.muc.MVMucRoom;
import mv.muc.MVRoomsQuerying;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * The XMPP side of the application: one connection to the chat server named by the login settings,
 * the roster and presence, one-to-one chats and the groups of mv.muc. Every message sent or
 * received goes through the message list into the xmpp tables.
 */
public class XMPPAdapter
{
	private static final String TAG = "XMPPAdapter";

	private static final int DEFAULT_PORT = 5222;
	/**
	 * Five minutes, 300000 ms, between successful pings.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 5 * 60 * 1000;
	/**
	 * Thirty seconds, 30000 ms, before another login after a failed login or a lost connection.
	 */
	private static final long FAILOVER_INTERVAL = 30 * 1000;

	/**
	 * Namespaces of the x-mcast element. A message carrying any of them is turned into an
	 * MVMucMessage, and each one is registered with the same provider.
	 */
	private static final String[] MCAST_NAMESPACES = { MVMucMessage.INVITE, MVMucMessage.LEAVING, MVMucMessage.MESSAGE,
			MVMucMessage.SUBJECT, MVMucMessage.OOB, MVMucMessage.ICON };
	/**
	 * Child elements in the jabber:client namespace whose text toMucMessage copies into the
	 * MVMucMessage field of the same name.
	 */
	private static final String[] MCAST_TEXT_ELEMENTS = { "url", "desc", "accessToken", "contentId", "name", "latitude",
			"longitude" };
	private static final String ADDRESS_NAMESPACE = "http://jabber.org/protocol/address";

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static XMPPAdapter instance;

	public XMPPCallbacks xmppCallbacks = new XMPPCallbackHandler();
	public XMPPTCPConnection xmppConnection;
	public String mucHost;
	/**
	 * One Chat per jid, guarded by synchronizing on the map itself; afterLogin empties it so that
	 * chats of an earlier connection are not reused.
	 */
	public final Map<String, Chat> chatMap = new HashMap<String, Chat>();
	public String newRoomMsg;

	private final XMPPContactRoster contactRoster;
	private final XMPPMessageList messageList;
	private final XMPPPrefs prefs = new XMPPPrefs();
	private XMPPLocalUser localUser;
	/**
	 * Lowercased user@domain set by setLocalJid; it stays null until the settings hold both a user
	 * and a domain, and openConnection gives up while it is null.
	 */
	private String localJid;
	private String domain;
	private ChatManager chatManager;
	private Roster roster;
	private MVMucManager mvMucManager;
	/**
	 * True between startXMPP and stopXMPP. Failed logins and lost connections arm the failover
	 * alarm only while it is true, and reopenConnection does nothing while it is false.
	 */
	private boolean started;

	private XMPPAdapter()
	{
		contactRoster = new XMPPContactRoster(this);
		messageList = new XMPPMessageList(this);
		newRoomMsg = AndroidAdapter.getContext().getString(R.string.invite_to_room);
		// Smack providers are registered before any connection exists, so the first connection
		// already parses the custom extensions.
		registerProviders();
		MVMucManager.setJidFixer(new JidFixer()
		{
			@Override
			public String fixJid(String jid)
			{
				// Group jids are normalised through BaseSyncContacts.getFixedJid and then
				// completed with "@" and the current domain when they have no "@"; domain is read
				// at call time, after setLocalJid has set it.
				return getJidFromName(BaseSyncContacts.getFixedJid(jid));
			}
		});
	}

	public static synchronized XMPPAdapter getInstance()
	{
		// The method is synchronized on the class, so two threads calling at once still get the
		// same adapter.
		if (instance == null)
		{
			instance = new XMPPAdapter();
		}
		return instance;
	}

	public static boolean isUIEnabled()
	{
		return PicoUtils.getStringBoolean(R.string.xmpp_enable);
	}

	/**
	 * Connects and logs in on a worker thread; does nothing when chat is off or already started.
	 */
	public static void startXMPP()
	{
		if (!isUIEnabled())
		{
			return;
		}
		final XMPPAdapter adapter = getInstance();
		// The test and the set of started happen under the adapter's monitor, so of several
		// concurrent callers only the first starts a connect thread.
		synchronized (adapter)
		{
			if (adapter.started)
			{
				return;
			}
			adapter.started = true;
		}
		adapter.openConnectionThread();
	}

	public static void stopXMPP()
	{
		XMPPAdapter adapter = getInstance();
		synchronized (adapter)
		{
			// started is cleared first, so a login still running or a connection error arriving
			// now does not arm the failover alarm again after both alarms are cancelled.
			adapter.started = false;
		}
		adapter.cancelAlarm("XMPPAlarmKeepAlive");
		adapter.cancelAlarm("XMPPAlarmFailover");
		adapter.closeConnection();
	}

	// ### local user ###

	/**
	 * Takes the chat user and domain from the login settings.
	 */
	public void setLocalJid()
	{
		String user = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.XMPP_JID);
		String jidDomain = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.XMPP_DOMAIN);
		// The user setting may be a full jid. For example, with user 123@host and no domain
		// setting, the domain becomes host and the user 123; a domain setting, when present, wins
		// over the jid's domain.
		if (user != null && user.contains("@"))
		{
			if (jidDomain == null)
			{
				jidDomain = getDomain(user);
			}
			user = getNameFromJid(user);
		}
		setLocalJid(user, jidDomain);
	}

	public void setLocalJid(String user, String jidDomain)
	{
		// Without both parts nothing changes, so an earlier local jid stays as it was.
		if (user == null || jidDomain == null)
		{
			Log.d(TAG, "no local jid: " + user + "@" + jidDomain);
			return;
		}
		// Lowercased so the result matches the lowercased bare jids that reloadRoster and
		// getShortJid compare against: User and Host give user@host.
		domain = jidDomain.toLowerCase();
		localJid = (user + "@" + domain).toLowerCase();
		DBTables.getInstance().setLocalJid(localJid);
		prefs.setLocalUser(localJid);
		Prefs2.setString(Prefs2.PF.XMPP_LOCAL_USERNAME, user);
		Prefs2.setString(Prefs2.PF.XMPP_DOMAIN, domain);
		// Null until findMucHost has found a host and stored it in prefs.
		mucHost = prefs.getMucHost();
		localUser = new XMPPLocalUser(localJid);
		Log.d(TAG, "local jid " + localJid);
	}

	public String getLocalJid()
	{
		return localJid;
	}

	public XMPPLocalUser getLocalUser()
	{
		return localUser;
	}

	public void clearPrefs()
	{
		prefs.clear();
	}

	public XMPPContactRoster getContactRoster()
	{
		return contactRoster;
	}

	public XMPPMessageList getMessageList()
	{
		return messageList;
	}

	public Roster getRoster()
	{
		return roster;
	}

	public String getMucHost()
	{
		return mucHost;
	}

	// ### jid helpers ###

	public String getDomain()
	{
		return domain;
	}

	/**
	 * The part after "@", without a resource; the whole string when there is no "@".
	 */
	public String getDomain(String jid)
	{
		// The resource is cut off first, so a@host/phone gives host, and host/phone gives host.
		String res = getJidFromResource(jid);
		int at = res.indexOf('@');
		return at == -1 ? res : res.substring(at + 1);
	}

	public String getJidFromResource(String jid)
	{
		if (jid == null)
		{
			return null;
		}
		// Everything before the first slash: a@host/phone gives a@host. Null in gives null out.
		int slash = jid.indexOf('/');
		return slash == -1 ? jid : jid.substring(0, slash);
	}

	/**
	 * The bare jid, lowercased the way contacts are stored.
	 */
	public String getShortJid(String jid)
	{
		String res = getJidFromResource(jid);
		return res == null ? null : res.toLowerCase();
	}

	/**
	 * The user part of a jid (the phone number); a string without "@" is returned as it is.
	 */
	public String getNameFromJid(String jid)
	{
		if (jid == null)
		{
			return null;
		}
		// Everything before the first "@", so the resource goes with the domain: a@host/phone
		// gives a.
		int at = jid.indexOf('@');
		return at == -1 ? jid : jid.substring(0, at);
	}

	public String getNameFromSlash(String jid)
	{
		// Everything after the first slash, such as nick for room@host/nick; a string with no
		// slash comes back whole.
		int slash = jid.indexOf('/');
		return slash == -1 ? jid : jid.substring(slash + 1);
	}

	public String getRoomNameFromJid(String jid)
	{
		// room@host/nick gives room.
		return getNameFromJid(getJidFromResource(jid));
	}

	public String getJidFromName(String name)
	{
		// A string with "@" already counts as a jid and is returned unchanged; otherwise 123
		// becomes 123@ followed by the current domain.
		if (name == null || name.contains("@"))
		{
			return name;
		}
		return name + "@" + domain;
	}

	/**
	 * The name a group participant is shown under: the contact's name, else the number.
	 */
	public String getMucName(String jidOrName)
	{
		String jid = getJidFromName(jidOrName);
		// The local user is shown under the "you" string; the comparison is exact against the
		// lowercased localJid.
		if (jid != null && jid.equals(localJid))
		{
			return AndroidAdapter.getContext().getString(R.string.you);
		}
		String name = XMPPContactsTable.getInstance().getName(jid);
		if (name == null || name.equals(""))
		{
			name = getNameFromJid(jidOrName);
		}
		// When there is no stored name, the fallback is the user part of the argument. The final
		// getNameFromJid also trims a stored name that is itself a jid down to its user part.
		return getNameFromJid(name);
	}

	// ### connection ###

	public boolean isConnected()
	{
		// Read once into a local, because closeConnection may set the field to null on another
		// thread between the test and the call.
		XMPPTCPConnection connection = xmppConnection;
		return connection != null && connection.isAuthenticated();
	}

	public void reopenConnection()
	{
		if (!started)
		{
			return;
		}
		// Closing and connecting block, so they run on their own thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				closeConnection();
				openConnection();
			}
		}, "XMPPConnect").start();
	}

	public void sendKeepAlive()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean alive = false;
				try
				{
					// A false result and any exception both count as a dead connection and lead to
					// reopenConnection; only a good ping arms the next five-minute alarm, so the
					// keep-alive chain goes on only while pings succeed.
					alive = isConnected() && PingManager.getInstanceFor(xmppConnection).pingMyServer(false);
				}
				catch (Throwable t)
				{
					Log.d(TAG, "keep alive failed", t);
				}
				if (!alive)
				{
					reopenConnection();
				}
				else
				{
					setAlarm("XMPPAlarmKeepAlive", KEEP_ALIVE_INTERVAL);
				}
			}
		}).start();
	}

	private void openConnectionThread()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				openConnection();
			}
		}, "XMPPConnect").start();
	}

	/**
	 * Logs in to the primary chat server, else to the secondary one; on failure the failover
	 * alarm tries again later.
	 */
	synchronized boolean openConnection()
	{
		// The method is synchronized on the adapter, so logins from a reopen and from an alarm run
		// one at a time, and the later one returns true right away once the first has succeeded.
		if (isConnected())
		{
			return true;
		}
		if (localJid == null)
		{
			// The jid is looked up again on every attempt, in case the settings were not there yet
			// at start.
			setLocalJid();
		}
		CmsAttributeWrapper settings = CmsAttributeWrapper.getInstance();
		String password = settings.getString(CmsCmmsAttribute.XMPP_PASSWORD);
		if (localJid == null || password == null)
		{
			Log.d(TAG, "no chat account");
			return false;
		}
		boolean res = login(settings.getString(CmsCmmsAttribute.XMPP_HOST), settings.getInt(CmsCmmsAttribute.XMPP_PORT), password);
		// The secondary host is tried only after the primary fails and only when it is set; both
		// use the same password.
		if (!res && settings.getString(CmsCmmsAttribute.XMPP_SECONDARY_HOST) != null)
		{
			res = login(settings.getString(CmsCmmsAttribute.XMPP_SECONDARY_HOST), settings.getInt(CmsCmmsAttribute.XMPP_SECONDARY_PORT), password);
		}
		// The callbacks get the result of every attempt, success or failure.
		xmppCallbacks.setConnectionState(res);
		if (res)
		{
			// On success a pending failover is cancelled and the keep-alive alarm is armed before
			// afterLogin; on failure the 30-second failover alarm is armed only while started, so
			// a stop during a login leaves no retry behind.
			cancelAlarm("XMPPAlarmFailover");
			setAlarm("XMPPAlarmKeepAlive", KEEP_ALIVE_INTERVAL);
			afterLogin();
		}
		else if (started)
		{
			setAlarm("XMPPAlarmFailover", FAILOVER_INTERVAL);
		}
		return res;
	}

	private boolean login(String host, int port, String password)
	{
		if (host == null)
		{
			// With no host setting the domain serves as the host name.
			host = domain;
		}
		String resource = prefs.getXmppResource();
		if (resource == null)
		{
			// The resource is made once and kept in prefs, so every later login reuses a name like
			// android-1f3a9c02.
			resource = "android-" + UUID.randomUUID().toString().substring(0, 8);
			prefs.setXmppResource(resource);
		}
		boolean tls = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.XMPP_TLS_ENALBE);
		// A port of 0 or less gives 5222. TLS is either required or disabled, never optional. No
		// presence goes out at login; afterLogin sends one with the configured priority.
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setServiceName(domain)
				.setHost(host)
				.setPort(port > 0 ? port : DEFAULT_PORT)
				.setUsernameAndPassword(getNameFromJid(localJid), password)
				.setResource(resource)
				.setSecurityMode(tls ? ConnectionConfiguration.SecurityMode.required : ConnectionConfiguration.SecurityMode.disabled)
				.setSendPresence(false)
				.build();
		// The subclass turns group stanzas into MVMucMessage before any listener sees them.
		XMPPTCPConnection connection = new McastConnection(config);
		try
		{
			// The roster, the chat manager and the listeners are attached before connect, so
			// stanzas arriving during login already reach them. Manual mode leaves subscription
			// requests to MyPresenceSubscribeListener, which gets only the stanzas that
			// PresenceSubscribeFilter passes.
			roster = Roster.getInstanceFor(connection);
			roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
			roster.addRosterListener(new MyRosterListener(this));
			chatManager = ChatManager.getInstanceFor(connection);
			chatManager.addChatListener(new MyChatListener(this));
			connection.addAsyncStanzaListener(new MyPresenceSubscribeListener(this), new PresenceSubscribeFilter(this));
			connection.addConnectionListener(new AbstractConnectionListener()
			{
				@Override
				public void connectionClosedOnError(Exception e)
				{
					Log.d(TAG, "connection lost", e);
					xmppCallbacks.setConnectionState(false);
					if (started)
					{
						setAlarm("XMPPAlarmFailover", FAILOVER_INTERVAL);
					}
				}
			});
			connection.connect();
			connection.login();
			// The field is set only after login succeeds, so isConnected stays false during an
			// attempt and a failed connection is never published.
			xmppConnection = connection;
			Log.d(TAG, "logged in as " + connection.getUser());
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "login to " + host + ":" + port + " failed", e);
			// Disconnecting in the catch releases a connection that got only part of the way.
			connection.disconnect();
			return false;
		}
	}

	/**
	 * Brings the tables up to the server: roster, our presence, the groups, and messages written
	 * while offline.
	 */
	private void afterLogin()
	{
		synchronized (chatMap)
		{
			// Chats of the earlier connection are dropped; the next send creates a new one through
			// chatManager.
			chatMap.clear();
		}
		reloadRoster();
		if (localUser == null)
		{
			localUser = new XMPPLocalUser(localJid);
		}
		int priority = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.XMPP_PRESENCE_PRIORITY);
		// A setting of -1 becomes priority 0; any other value is used as it is.
		localUser.presence.priority = priority == -1 ? 0 : priority;
		sendPresence(localUser.getPresence());

		if (mucHost == null)
		{
			// Service discovery is asked only when neither this session nor prefs has a host. It
			// may still return null, and the manager is built anyway.
			mucHost = findMucHost();
		}
		mvMucManager = new MVMucManager(xmppConnection, mucHost, new MyMucListener(this));
		// Every group in the tables is put back into the new manager with its name from the
		// contacts table and its member list.
		for (String groupId : XMPPMucsTable.getInstance().getMucs())
		{
			mvMucManager.putRoom(groupId, XMPPContactsTable.getInstance().getName(groupId),
					XMPPMucsTable.getInstance().getContactsByMuc(groupId));
		}
		// The server's room list is asked for once: after roomsQueryingChecked sets the flag in
		// prefs, later logins skip this.
		if (mucHost != null && !prefs.isMucQuearyAlredy())
		{
			mvMucManager.roomsQuerying();
		}

		// Each unsent message goes out with a new stanza id. Only those that were sent get that id
		// written back; the others keep theirs and are tried again at the next login.
		for (XMPPMessage message : XMPPMessagesTable.getInstance().getNoneSentMessages())
		{
			String packetId = StanzaIdUtil.newStanzaId();
			if (send(message.conversationId, message.body, message.isGroupChat, message.getContent(), packetId))
			{
				XMPPMessagesTable.getInstance().fixNonSentCSMessages(message.recordId, packetId);
			}
		}
	}

	private String findMucHost()
	{
		String host = null;
		try
		{
			// The first service that advertises the MVMucMessage.MESSAGE feature becomes the host
			// and is stored in prefs. Any failure is logged, and the method returns null.
			List<String> services = ServiceDiscoveryManager.getInstanceFor(xmppConnection).findServices(MVMucMessage.MESSAGE, true, false);
			if (!services.isEmpty())
			{
				host = services.get(0);
				prefs.setMucHost(host);
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "no group host", e);
		}
		Log.d(TAG, "group host " + host);
		return host;
	}

	private void closeConnection()
	{
		XMPPTCPConnection connection = xmppConnection;
		// Both fields are cleared before the disconnect, so code on other threads sees no
		// connection and no manager at once; sendMessage then stores messages as unsent.
		xmppConnection = null;
		mvMucManager = null;
		if (connection != null)
		{
			connection.disconnect();
			// The state is reported only when there was a connection to close.
			xmppCallbacks.setConnectionState(false);
		}
	}

	private void setAlarm(String kind, long delay)
	{
		AlarmManager alarmManager = (AlarmManager) AndroidAdapter.getContext().getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP fires after the delay even while the device sleeps, and setting
		// an alarm with an equal PendingIntent replaces the pending one of that kind.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, getAlarmIntent(kind));
	}

	private void cancelAlarm(String kind)
	{
		AlarmManager alarmManager = (AlarmManager) AndroidAdapter.getContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getAlarmIntent(kind));
	}

	private PendingIntent getAlarmIntent(String kind)
	{
		Context context = AndroidAdapter.getContext();
		Intent intent = new Intent(context, XMPPAlarmReceiver.class);
		// The kind goes into the data URI because PendingIntent equality compares data: the two
		// kinds stay separate alarms, and cancelAlarm finds the one with the same kind. The
		// request code is always 0.
		intent.setData(Uri.parse(kind));
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// ### roster and presence ###

	/**
	 * Rewrites the contacts from the server roster and drops those the server no longer has.
	 */
	public void reloadRoster()
	{
		// Does nothing without a connection, and a failed reload leaves the contact table
		// unchanged.
		if (!isConnected())
		{
			return;
		}
		try
		{
			if (!roster.isLoaded())
			{
				roster.reloadAndWait();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "roster reload failed", e);
			return;
		}
		Collection<RosterEntry> entries = roster.getEntries();
		List<String> jids = new ArrayList<String>();
		// Bare jids are lowercased to match stored contacts, while jids keeps the server's
		// spelling for contactsUpdated.
		List<String> bareJids = new ArrayList<String>();
		for (RosterEntry entry : entries)
		{
			jids.add(entry.getUser());
			bareJids.add(entry.getUser().toLowerCase());
		}
		for (XMPPContact contact : XMPPContactsTable.getInstance().getAllContacts())
		{
			// A contact is removed only when it is not a group, not unknown, not the local user,
			// not on the server roster and not a social contact; for example, 555@host taken off
			// the server roster goes at the next reload.
			if (!contact.isGroup && !contact.unknownContact && !contact.jid.equals(localJid) && !bareJids.contains(contact.jid)
					&& !SocialManager.getInstance().isSocialXmppContact(contact))
			{
				XMPPContactsTable.getInstance().removeContact(contact.jid);
			}
		}
		contactRoster.contactsUpdated(jids);
	}

	public boolean sendPresence(Presence presence)
	{
		try
		{
			// With no connection the null field makes sendStanza throw, which is caught and
			// reported as false.
			xmppConnection.sendStanza(presence);
			return true;
		}
		catch (Exception e)
		{
			Log.d(TAG, "cannot send presence", e);
			return false;
		}
	}

	public boolean sendPresence(String jid, Presence.Type type)
	{
		// A directed presence of the given type to one jid.
		Presence presence = new Presence(type);
		presence.setTo(jid);
		return sendPresence(presence);
	}

	public LastActivity getLastActivity(String jid) throws Exception
	{
		// Errors reach the caller here, unlike downloadVCard, which logs them and returns null.
		return LastActivityManager.getInstanceFor(xmppConnection).getLastActivity(jid);
	}

	public VCard downloadVCard(String jid)
	{
		try
		{
			return VCardManager.getInstanceFor(xmppConnection).loadVCard(jid);
		}
		catch (Exception e)
		{
			Log.d(TAG, "no vCard for " + jid, e);
			return null;
		}
	}

	// ### messages ###

	public void sendMessage(String jid, String body, boolean isGroup)
	{
		sendMessage(jid, body, isGroup, null);
	}

	/**
	 * Sends the message and stores it as ours; when it cannot be sent it is stored under the
	 * not-sent id and sent after the next login.
	 */
	public void sendMessage(String jid, String body, boolean isGroup, ContentSharingMessage.ContentSharingMessageDetails cs)
	{
		// Offline, no send is tried and the not-sent id is used at once; online, a failed send
		// also falls back to it. The message is added to the list as ours either way.
		String packetId = isConnected() ? StanzaIdUtil.newStanzaId() : XMPPMessagesTable.DEFAULT_MESSAGE_ID;
		if (!packetId.equals(XMPPMessagesTable.DEFAULT_MESSAGE_ID) && !send(jid, body, isGroup, cs, packetId))
		{
			packetId = XMPPMessagesTable.DEFAULT_MESSAGE_ID;
		}
		messageList.addMessage(jid, localJid, body, true, true, localJid, packetId, isGroup, true, cs);
	}

	private boolean send(String jid, String body, boolean isGroup, ContentSharingMessage.ContentSharingMessageDetails cs, String packetId)
	{
		// vCard content is sent as the plain body alone, without the content extension, in groups
		// and in chats.
		boolean vCard = cs != null && cs.getDescription() == ContentType.VCARD;
		if (isGroup)
		{
			if (mvMucManager == null)
			{
				return false;
			}
			String id;
			if (cs != null && !vCard)
			{
				// A location is described by its location string; other content by the type's
				// string value. An empty id from mv.muc counts as a failed send.
				String desc = cs.getDescription() == ContentType.LOCATION ? cs.getLocationStr() : String.valueOf(cs.getDescription());
				id = mvMucManager.oob(jid, body, desc, cs.getContentId(), cs.getAccessToken(), packetId);
			}
			else
			{
				id = mvMucManager.message(jid, body, packetId);
			}
			return !id.equals("");
		}
		Message message = new Message(jid, Message.Type.chat);
		message.setStanzaId(packetId);
		message.setBody(body);
		// Every chat message carries a VerifyMessageExtension built with true.
		message.addExtension(new VerifyMessageExtension(true));
		if (cs != null && !vCard)
		{
			message.addExtension(new ContentSharingMessage(cs));
		}
		return sendChatMessage(jid, message);
	}

	public void sendTypingMessage(String jid, boolean isTyping)
	{
		XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
		// Typing notices go only to one-to-one chats while connected; a jid with no stored contact
		// still gets them.
		if (!isConnected() || (contact != null && contact.isGroup))
		{
			return;
		}
		Message message = new Message(jid, Message.Type.chat);
		// Composing while typing, paused otherwise; the notice is not stored in the message list.
		message.addExtension(new ChatStateExtension(isTyping ? ChatState.composing : ChatState.paused));
		sendChatMessage(jid, message);
	}

	private boolean sendChatMessage(String jid, Message message)
	{
		try
		{
			Chat chat;
			synchronized (chatMap)
			{
				// The map is read under its lock; a missing chat is created outside it.
				chat = chatMap.get(jid);
			}
			if (chat == null)
			{
				// MyChatListener stores the new chat in chatMap.
				chat = chatManager.createChat(jid);
			}
			chat.sendMessage(message);
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "cannot send to " + jid, e);
			return false;
		}
	}

	// ### groups ###

	public MVMucRoom getMVMucRoom(String groupId)
	{
		// Null before afterLogin has built the manager and again after closeConnection.
		return mvMucManager == null ? null : mvMucManager.getMVMucRoom(groupId);
	}

	public void putRoom(String groupId, String subject)
	{
		putRoom(groupId, subject, new ArrayList<String>());
	}

	/**
	 * Keeps the group for this session and in the tables, as a group contact with its members.
	 */
	public void putRoom(String groupId, String subject, List<String> contacts)
	{
		if (mvMucManager != null)
		{
			// Offline, the group is still written to the tables, and afterLogin puts it into the
			// manager at the next login.
			mvMucManager.putRoom(groupId, subject, contacts);
		}
		setGroupContact(groupId, subject);
		for (String contact : contacts)
		{
			addMucContact(groupId, contact);
		}
	}

	private void setGroupContact(String groupId, String subject)
	{
		XMPPContact group = new XMPPContact(groupId, subject);
		// The group is stored as a contact marked isGroup, with the subject as its name, and the
		// roster is told that it changed.
		group.isGroup = true;
		XMPPContactsTable.getInstance().setContact(group);
		XMPPContactsTable.getInstance().setName(groupId, subject);
		contactRoster.contactsChanged(groupId);
	}

	public void addMucContact(String groupId, String contact)
	{
		// setMuc takes the member first and the group second.
		XMPPMucsTable.getInstance().setMuc(contact, groupId);
	}

	/**
	 * A new group on this device; null when there is no group host.
	 */
	public String mvMucCreateRoom(String name, String groupId)
	{
		if (mvMucManager == null || mucHost == null)
		{
			return null;
		}
		// The id returned by createRoom, not the groupId argument, is the one stored and returned.
		String id = mvMucManager.createRoom(name, groupId);
		setGroupContact(id, name);
		return id;
	}

	public boolean mvMucInvite(String groupId, List<String> contacts)
	{
		if (mvMucManager == null)
		{
			return false;
		}
		// The manager gets a copy of the list, and members are written to the tables only when the
		// invitation succeeded.
		boolean res = mvMucManager.invite(groupId, new ArrayList<String>(contacts));
		if (res)
		{
			for (String contact : contacts)
			{
				addMucContact(groupId, contact);
			}
		}
		return res;
	}

	public boolean mvMucleaveRoom(String groupId)
	{
		if (mvMucManager == null)
		{
			return false;
		}
		boolean res = mvMucManager.leaving(groupId);
		if (res)
		{
			// The member rows go only after leaving succeeded; the group contact itself stays.
			XMPPMucsTable.getInstance().removeMuc(groupId);
		}
		return res;
	}

	public boolean mvMucSetSubject(String groupId, String subject)
	{
		return mvMucManager != null && mvMucManager.subject(groupId, subject);
	}

	public boolean sendReceiptMessage(MVMucMessage message)
	{
		return mvMucManager != null && mvMucManager.sendReceiptMessage(message);
	}

	public void roomsQueryingChecked()
	{
		// Once set, afterLogin no longer asks the server for its room list.
		prefs.setMucQuearyAlredy(true);
	}

	/**
	 * Writes "sender changed the name" into the group conversation and returns that text.
	 */
	public String addRoomNameChangedMessage(String groupId, String subject, String senderName)
	{
		// The text is sender, colon, the edit_group_name string and the subject in quotes, for
		// example A: followed by that string and "Trip".
		String text = senderName + ": " + AndroidAdapter.getContext().getString(R.string.edit_group_name) + " \"" + subject + "\"";
		addRoomMessage(groupId, text);
		return text;
	}

	public void addLeavigRoomMessage(String groupId, String subject, String senderName)
	{
		addRoomMessage(groupId, senderName + ": " + AndroidAdapter.getContext().getString(R.string.leave_room));
	}

	private void addRoomMessage(String groupId, String text)
	{
		// System lines are stored with ROOM_ADMIN as sender and a fresh stanza id, marked as group
		// messages.
		messageList.addMessage(groupId, XMPPMessageListAdapter.ROOM_ADMIN, text, false, true, XMPPMessageListAdapter.ROOM_ADMIN,
				StanzaIdUtil.newStanzaId(), true, true, null);
	}

	// ### parsing ###

	private void registerProviders()
	{
		// Providers are global in Smack, keyed by element and namespace, so one registration in
		// the constructor covers every later connection.
		ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new ExtensionElementProvider<ExtensionElement>()
		{
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth)
			{
				return new XmppTimeStampExtension(parser);
			}
		});
		ProviderManager.addExtensionProvider("ac-location", "urn:ixlator:xmpp:location", new ExtensionElementProvider<ExtensionElement>()
		{
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth)
			{
				return new LocationMessageExtention(parser);
			}
		});
		ProviderManager.addExtensionProvider("x", "urn:ixlator:xmpp:oob", new ExtensionElementProvider<ExtensionElement>()
		{
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth)
			{
				return new ContentSharingMessage(parser);
			}
		});
		ProviderManager.addExtensionProvider("ack", "urn:ixlator:ack", new ExtensionElementProvider<ExtensionElement>()
		{
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth)
			{
				return new AckMessageExtention(parser);
			}
		});
		ExtensionElementProvider<ExtensionElement> receipts = new ExtensionElementProvider<ExtensionElement>()
		{
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth)
			{
				return new VerifyMessageExtension(parser);
			}
		};
		// One provider reads both receipt elements; toMucMessage tells them apart by getId, where
		// null sets receipts and any other value sets receiptsId.
		ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts", receipts);
		ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", receipts);

		// A single provider serves x-mcast in every group namespace, the addresses element and the
		// text elements in jabber:client.
		McastElementProvider mcast = new McastElementProvider();
		for (String ns : MCAST_NAMESPACES)
		{
			ProviderManager.addExtensionProvider("x-mcast", ns, mcast);
		}
		ProviderManager.addExtensionProvider("addresses", ADDRESS_NAMESPACE, mcast);
		for (String element : MCAST_TEXT_ELEMENTS)
		{
			ProviderManager.addExtensionProvider(element, "jabber:client", mcast);
		}
		ProviderManager.addIQProvider(MVRoomsQuerying.ELEMENT, MVRoomsQuerying.NAMESPACE, new IQProvider<MVMucIQHolder>()
		{
			@Override
			public MVMucIQHolder parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException
			{
				MVMucIQHolder holder = new MVMucIQHolder();
				// Each x-mcast start tag opens a new group, and address tags add to the latest
				// one; an address before any x-mcast is skipped. For example, x-mcast g1, address
				// a, x-mcast g2 gives g1 with a and g2 with no members.
				MVMucIQ group = null;
				while (true)
				{
					int event = parser.next();
					if (event == XmlPullParser.START_TAG && parser.getName().equals("x-mcast"))
					{
						group = new MVMucIQ();
						group.groupId = parser.getAttributeValue("", "groupId");
						group.subject = parser.getAttributeValue("", "subject");
						group.iconUri = parser.getAttributeValue("", "icon");
						holder.addToList(group);
					}
					else if (event == XmlPullParser.START_TAG && parser.getName().equals("address") && group != null)
					{
						group.addToContacts(parser.getAttributeValue("", "jid"));
					}
					else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)
					{
						return holder;
					}
				}
			}
		});
	}

	/**
	 * A group element as read: its attributes, its text, and for addresses the (type, jid) pairs.
	 */
	private static class McastElement implements ExtensionElement
	{
		/**
		 * Filled by McastElementProvider and read only by toMucMessage.
		 */
		final String element;
		final String namespace;
		final Map<String, String> attributes = new HashMap<String, String>();
		final List<String[]> addresses = new ArrayList<String[]>();
		/**
		 * The last text chunk seen inside the element.
		 */
		String text;

		McastElement(String element, String namespace)
		{
			this.element = element;
			this.namespace = namespace;
		}

		@Override
		public String getElementName()
		{
			return element;
		}

		@Override
		public String getNamespace()
		{
			return namespace;
		}

		@Override
		public CharSequence toXML()
		{
			return null;
		}
	}

	private static class McastElementProvider extends ExtensionElementProvider<McastElement>
	{
		@Override
		public McastElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException
		{
			// Name and namespace are taken at the start tag, so one class serves every registered
			// element, and every attribute is copied by name.
			McastElement element = new McastElement(parser.getName(), parser.getNamespace());
			for (int i = 0; i < parser.getAttributeCount(); i++)
			{
				element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			while (true)
			{
				int event = parser.next();
				if (event == XmlPullParser.TEXT)
				{
					// Each TEXT event overwrites the one before, so only the last chunk is kept.
					element.text = parser.getText();
				}
				else if (event == XmlPullParser.START_TAG && parser.getName().equals("address"))
				{
					// Pairs are stored as type then jid; a missing attribute gives null.
					element.addresses.add(new String[] { parser.getAttributeValue("", "type"), parser.getAttributeValue("", "jid") });
				}
				else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)
				{
					return element;
				}
			}
		}
	}

	/**
	 * Hands group messages, which carry an x-mcast element, to the listeners as MVMucMessage.
	 */
	private static class McastConnection extends XMPPTCPConnection
	{
		McastConnection(XMPPTCPConnectionConfiguration config)
		{
			super(config);
		}

		@Override
		protected void processPacket(Stanza packet) throws InterruptedException
		{
			if (packet instanceof Message)
			{
				// The first matching namespace converts the whole message and ends the search;
				// other stanzas and plain messages pass through unchanged.
				for (String ns : MCAST_NAMESPACES)
				{
					if (packet.getExtension("x-mcast", ns) != null)
					{
						packet = toMucMessage((Message) packet);
						break;
					}
				}
			}
			super.processPacket(packet);
		}
	}

	static MVMucMessage toMucMessage(Message message)
	{
		// The envelope is copied first, then each parsed extension fills its field; extensions of
		// other kinds are skipped.
		MVMucMessage res = new MVMucMessage();
		res.setFrom(message.getFrom());
		res.setTo(message.getTo());
		res.setStanzaId(message.getStanzaId());
		res.body = message.getBody();
		res.subject = message.getSubject();
		for (ExtensionElement extension : message.getExtensions())
		{
			if (extension instanceof McastElement)
			{
				McastElement element = (McastElement) extension;
				if (element.element.equals("x-mcast"))
				{
					res.groupId = element.attributes.get("groupId");
					// xmlns records which of MCAST_NAMESPACES the group element came in.
					res.xmlns = element.namespace;
				}
				else if (element.element.equals("addresses"))
				{
					for (String[] address : element.addresses)
					{
						// Only type new goes to newContacts; every other type, null included, goes
						// to roster, so type to with jid b ends up in roster.
						if ("new".equals(address[0]))
						{
							res.newContacts.add(address[1]);
						}
						else
						{
							res.roster.add(address[1]);
						}
					}
				}
				else if (element.element.equals("url"))
				{
					res.url = element.text;
				}
				else if (element.element.equals("desc"))
				{
					res.desc = element.text;
				}
				else if (element.element.equals("accessToken"))
				{
					res.accessToken = element.text;
				}
				else if (element.element.equals("contentId"))
				{
					res.contentId = element.text;
				}
				else if (element.element.equals("name"))
				{
					res.name = element.text;
				}
				else if (element.element.equals("latitude"))
				{
					res.latitude = element.text;
				}
				else if (element.element.equals("longitude"))
				{
					res.longitude = element.text;
				}
			}
			else if (extension instanceof VerifyMessageExtension)
			{
				VerifyMessageExtension receipt = (VerifyMessageExtension) extension;
				if (receipt.getId() == null)
				{
					res.receipts = true;
				}
				else
				{
					res.receiptsId = receipt.getId();
				}
			}
			else if (extension instanceof XmppTimeStampExtension)
			{
				// The delay time is rewritten as an XEP-0082 date string.
				res.timeStamp = XmppDateTime.formatXEP0082Date(new Date(((XmppTimeStampExtension) extension).getTime()));
			}
		}
		return res;
	}
}
