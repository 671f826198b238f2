package com.oblezo.miniphone;

/**
 * Decides whether a call continues after the STUN request for its RTP ports.
 */
public interface STUNCallback
{
	/**
	 * @param result 0 - mapped, -1 - timeout, -2 - no mapped address, -3 - request not sent
	 * @return true to continue the call
	 */
	public boolean stunResponse(Session session, STUNSessionType type, int result);
}
