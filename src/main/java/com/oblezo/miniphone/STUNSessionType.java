package com.oblezo.miniphone;

/**
 * Which step of a session made the STUN request.
 */
public enum STUNSessionType
{
	/**
	 * Passed to STUNCallback.stunResponse so it can tell which step asked.
	 */
	OUTGOING_INVITE, INCOMING_INVITE, INCOMING_REINVITE
}
