package com.oblezo.android.notification;

/**
 * A commercial message received by push, kept in the preferences until its notification is
 * opened.
 */
public class CommercialMessageObject {

	public enum CommercialMessageType {
		BEZEQ, OTHER
	}

	private final CommercialMessageType commercialMessageType;
	private final String id;
	private final String action;
	private final String body;
	private final String title;
	private final String url;

	/**
	 * No argument is checked. Any field may be null, and toString then prints null for it.
	 */
	public CommercialMessageObject(CommercialMessageType commercialMessageType, String id, String action, String body, String title, String url) {
		this.commercialMessageType = commercialMessageType;
		this.id = id;
		this.action = action;
		this.body = body;
		this.title = title;
		this.url = url;
	}

	public CommercialMessageType getCommercialMessageType() {
		return commercialMessageType;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Body and url are printed in full, so whatever logs this carries the whole message.
	 */
	@Override
	public String toString() {
		return "CommercialMessageObject [type=" + commercialMessageType + ", id=" + id + ", action=" + action + ", title=" + title
				+ ", body=" + body + ", url=" + url + "]";
	}
}
