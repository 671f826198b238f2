package com.oblezo.android.pico.gcm.json;

import android.os.Bundle;

/**
 * A commercial push message of the Bezeq service. It is valid when it carries a message id and a
 * text.
 */
public class BezeqMessage {
	public String messageId;
	public String action;
	public String text;
	public String title;
	public String url;

	public BezeqMessage(Bundle message) {
		// A null bundle leaves every field null, so isValid is false.
		if (message != null) {
			messageId = message.getString("messageId");
			action = message.getString("action");
			text = message.getString("text");
			title = message.getString("title");
			url = message.getString("url");
		}
	}

	public boolean isValid() {
		// title, action and url may still be null for a valid message.
		return messageId != null && text != null;
	}
}
