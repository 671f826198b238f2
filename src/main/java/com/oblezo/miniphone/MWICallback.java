package com.oblezo.miniphone;

/**
 * Receives message-waiting notifications (RFC 3842).
 */
public interface MWICallback
{
	/**
	 * The parser's counts are all 0 when the body had no Voice-Message line.
	 */
	public void mwiNotification(Account account, MWIParser parser);
}
