package com.oblezo.android.pico.xmpp;

/**
 * A group chat (MUC room): its id and display name.
 */
public class XMPPMucGroup {
	/**
	 * Plain public fields with no checks; either may be null.
	 */
	public String groupId;
	public String name;
}
