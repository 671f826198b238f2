package com.oblezo.miniphone;

/**
 * Called when a re-INVITE sent by {@link Session#hold} was answered 2xx and acknowledged.
 */
public interface ReinviteDoneCallback
{
	/**
	 * Not called when the re-INVITE fails; the listener's reinviteFail reports that instead.
	 */
	public void reinviteDone(Session session);
}
