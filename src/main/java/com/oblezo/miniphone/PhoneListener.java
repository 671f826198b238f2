package com.oblezo.miniphone;

import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;

/**
 * Events of the phone reported to the application: registration, calls and their media.
 */
public interface PhoneListener
{
	/**
	 * A REGISTER that logs in is about to be sent.
	 */
	public void loginInProgress(Account account);

	/**
	 * Registration state changed (0 - unregistered, 1 - registered). sipReason: 1 - OK,
	 * 2 - no answer or 404, 3 - authentication failed, 5 - challenge came too late, 6 - transport
	 * error, 7 - other error response.
	 */
	public void loginStateChanged(Account account, int newState, int prevState, int sipReason,
			SipResponse response);

	/**
	 * The TCP/TLS connection to the proxy was closed.
	 */
	public void connectionClosed(Account account);

	/**
	 * New incoming call; replacedSession is the session named by a Replaces header, or null.
	 */
	public void incomingSession(Session session, Session replacedSession);

	/**
	 * Provisional or 2xx response to our INVITE.
	 */
	public void callProgress(Session session, int statusCode, SipResponse response);

	/**
	 * The media of the session was negotiated; the using codecs are set.
	 */
	public void changedRTP(Session session, int sdpStatusCode, boolean startSession);

	/**
	 * The peer sent a re-INVITE (reinvite true) or an UPDATE (false).
	 */
	public void incomingReinvite(Session session, boolean reinvite);

	/**
	 * A re-INVITE or UPDATE failed; atServer is true when it was the peer's.
	 */
	public void reinviteFail(Session session, boolean atServer, int code, SipResponse response);

	/**
	 * The peer sent a PRACK for our reliable provisional response: prack is that request, and
	 * prackOK is the 200 sent back for it.
	 */
	public void incomingPRACK(Session session, SipRequest prack, SipResponse prackOK);

	/**
	 * A 3xx to our INVITE; returns the index of the URI to call, or -1 to end the call.
	 */
	public int redirectConfirmation(Session session, String[] redirectUri);

	/**
	 * The session ended and was freed. reasonCode: 1 - no answer or transport error, 2 - the
	 * caller cancelled, 3 - error response (sipMessage), 4 - the peer hung up, 5 - local hang-up,
	 * 6 - local reject.
	 */
	public void terminated(Session session, int reasonCode, SipMessage sipMessage);

	/**
	 * Reported on every state change of the session's dialog. When newState is OPEN, wasAnswered
	 * is already true, so getTerminatedCallType then counts an incoming call as received, not
	 * missed.
	 */
	public void sessionStateChanged(Session session, DialogState prevState, DialogState newState);
}
