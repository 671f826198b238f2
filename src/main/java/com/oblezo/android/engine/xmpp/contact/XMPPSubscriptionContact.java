package com.oblezo.android.engine.xmpp.contact;

/**
 * A pending subscription request, with the selection state of its row in the requests list.
 */
public class XMPPSubscriptionContact {

	private final String jid;
	/**
	 * Selection is row state only; the roster matches requests by jid.
	 */
	private boolean selected;

	public XMPPSubscriptionContact(String jid) {
		this.jid = jid;
	}

	public String getJid() {
		return jid;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
