package com.oblezo.android.engine.xmpp.contact;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;

import org.jivesoftware.smack.packet.Presence;

/**
 * The local user as a contact: the status chosen on the profile screen is kept here and sent as
 * our presence, now and after each login.
 */
public class XMPPLocalUser extends XMPPContact {

	public XMPPLocalUser(String jid) {
		super(jid, jid);
	}

	/**
	 * True only for the INVISIBLE show type.
	 */
	public boolean isInvisibale() {
		return presence.showType == XMPPUtils.XMPPShowType.INVISIBLE;
	}

	/**
	 * The stanza is shared with the other listeners of the connection and XMPPContact clears its
	 * sender, so a copy is used.
	 */
	@Override
	public void setPresence(Presence pres, String aresource) {
		super.setPresence(pres.clone(), aresource);
	}

	public String getStatusText() {
		// A missing status text is returned as "".
		return presence.statusStr == null ? "" : presence.statusStr;
	}

	/**
	 * Stores the status and sends it; false when it could not be sent.
	 */
	public boolean setStatus(XMPPUtils.XMPPShowType showType, String statusText) {
		// The fields change before sending, so when sending fails the new status is kept anyway.
		presence.showType = showType;
		presence.statusStr = statusText;
		return XMPPAdapter.getInstance().sendPresence(getPresence());
	}
}
