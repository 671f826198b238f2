/*
 * Sends one SIP request outside a dialog (MESSAGE by default) from an account, and reports its
 * final outcome to a MessageClientCallback. The constructor starts the first client transaction at
 * once, and the stack then calls back into this object. A 401 or 407 is answered once: the request
 * is cloned with digest credentials for the challenged realm, and a replacement transaction starts
 * with the same user data. Timeouts and transport errors reach the callback as 408 with no
 * response, and provisional responses are dropped.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class implements sending INSTANT MESSAGE or ACTIVITY NOTIFICATION or any others
 */
public class MessageClient implements ClientTransactionCallbacks {
	final static Logger log = LoggerFactory.getLogger("MfSendMsg");

	Account account;

	MessageClientCallback callback;

	ClientTransaction transaction;

	/**
	 * Shared by all instances and used only to pick starting CSeq numbers.
	 */
	static final Random random = new Random();

	/**
	 * Cleared by the first authenticated resend, so a second challenge goes straight to the
	 * callback.
	 */
	boolean sendFirstTime = true;

	/**
	 * When true, challenges are passed to the callback instead of being answered.
	 */
	boolean isClosed;

	public MessageClient(Account account, SipRequest r, Object userData,
			MessageClientCallback c) throws SipException {
		this.account = account;
		callback = c;

		// add additional headers to this message for its method/account
		account.insertAdditionalHeadersToMessage(r.getMethod(), r);
		
		// use preconfigured routes
		TransportInfo ti = account.usePreconfRoutes(r);
		// The first send goes over the account's preconfigured routes; the authenticated retry
		// uses account.getTI() instead.
		transaction = ClientTransaction.create(r, ti, this, false, userData);

		// send it
		transaction.startInitialRequestTransmission();
	}

	public MessageClient(Account account, String sendToUser, byte[] body,
			String bodyContentType, Object userData, MessageClientCallback c)
			throws SipException {
		this(account, createMessage(account, "MESSAGE", sendToUser, body,
				bodyContentType), userData, c);
	}

	/**
	 * creates SipRequest which can be used for other than MESSAGE methods too
	 * 
	 * @throws SipException
	 */
	public static SipRequest createMessage(Account account, String method,
			String sendToUser, byte[] body, String bodyContentType)
			throws SipException {
		SipRequest r = new SipRequest();
		r.setMethod(method);
		// The account resolves the target user into the address used for both the request URI and
		// To.
		NameAddress toNA = MiniphoneUtils.getCallAddressNA(sendToUser, account);
		
		// add request URL
		r.setRequestURL(toNA.getAddress());

		// add TO
		To to = new To(toNA);
		r.setTo(to);

		// add FROM
		SipURL fromURL = new SipURL(account.getDomain());
		fromURL.setProtocol("sip");
		fromURL.setUserName(account.getUserName());
		NameAddress fromNA = new NameAddress(account.getDisplayName(), fromURL);
		From from = new From(fromNA);
		// Each request gets a fresh From tag and, below, a random starting CSeq from 10 to 9999,
		// since nextInt(9990) yields 0 to 9989.
		from.setTag(MiniphoneUtils.generateTag());
		r.setFrom(from);

		// add call-id
		r.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));

		// add cseq
		r.setCSeq(new CSeq(random.nextInt(9990) + 10, method));

		// add user-agent
		r.setUserAgent(Phone.getUserAgent());

		// set message body
		if (body != null) {
			// A null body leaves the request with no body and no Content-Length.
			r.setBody(body, bodyContentType);
			r.setContentLength(body.length);
		}

		return r;
	}

	/* *********** CLIENT TRANSACTION CALLBACK ******************************************** */

	public boolean preSend(ClientTransaction transaction, SipRequest request,
			TransportInfo ti) {
		// can disable MESSAGE here
		return true;
	}

	public void proceedingTimeout(ClientTransaction transaction) {
		// A proceeding timeout is reported exactly like a missing response.
		responseTimeout(transaction);
	}

	public void responseTimeout(ClientTransaction transaction) {
		log.warn("proxy response timeout");
		if (callback != null)
			callback.messageResponse(408, transaction.getUserData(), null);
	}

	public void response(ClientTransaction transaction, SipResponse response,
			TransportInfo ti) {
		int statusCode = response.getStatusCode();
		// Only final responses reach the callback.
		if (statusCode < 200) {
			// provisional response, ignored
		} else {
			if ((statusCode == 401 || statusCode == 407) && sendFirstTime
					&& !isClosed ) {
				// check if I know realm
				try {
					resendWithAuthorization(transaction
							.getInitialRequest(), response, transaction
							.getUserData());
				} catch (SipException e) {
					// A failed retry, whether from a missing challenge header or an unknown realm,
					// is reported with the challenge's own status code.
					log.warn("unknown realm ", e);
					if (callback != null)
						callback.messageResponse(statusCode,
								transaction.getUserData(), response);
				}
			} else {
				// send response back to user
				if (callback != null)
					callback.messageResponse(statusCode,
							transaction.getUserData(), response);
			}
		}
	}

	/**
	 * Builds the retry by copying the old request without its Via headers and raising CSeq by one
	 * with the same method, so 42 MESSAGE becomes 43 MESSAGE. It then adds an Authorization or
	 * Proxy-Authorization header from the realm's credentials. A missing challenge header or
	 * unknown realm throws before anything is sent.
	 */
	private synchronized void resendWithAuthorization(
			SipRequest oldRequest, SipResponse response, Object userData)
			throws SipException {
		SipRequest request = (SipRequest) oldRequest.clone();
		request.removeVias();

		// update cseq
		CSeq originalCSeq = oldRequest.getCSeq();
		long seqNumber = originalCSeq.getSequenceNumber();
		request.setCSeq(new CSeq(seqNumber + 1, originalCSeq.getMethod()));

		// handle authorization
		int statusCode = response.getStatusCode();
		DigestChallenge challenge;
		if (statusCode == 401) {
			WWWAuthenticate wwwAuth = response.getWWWAuthenticate(true);
			if (wwwAuth == null)
				throw new SipException("No WWWAuthenticate in response 401");
			challenge = (DigestChallenge) wwwAuth.getChallenge();
		} else {
			ProxyAuthenticate pAuth = response
					.getProxyAuthenticate(true);
			if (pAuth == null)
				throw new SipException(
						"No ProxyAuthenticate in response 407");
			challenge = (DigestChallenge) pAuth.getChallenge();
		}

		String realm = challenge.getRealm();
		SecurityTriad triad = account.getSecurityTriad(realm);
		if (triad == null) {
			throw new SipException("Unknown realm:" + realm);
		}

		// The credential is built from the new request after its CSeq change, using the user id
		// and password of the account's triad for this realm.
		DigestCredential dc = new DigestCredential(request, challenge, triad
				.getUserId(), triad.getPassword());
		if (statusCode == 401)
			request.addHeader(new Authorization(dc), true);
		else
			request.addHeader(new ProxyAuthorization(dc), true);

		// ready for second
		sendFirstTime = false;

		// create new client transaction
		transaction = ClientTransaction.create(request, account.getTI(), this,
				false, userData);
		// The transaction field now points to the retry, which runs with these same callbacks.
		transaction.startInitialRequestTransmission();
	}

	public void transportError(ClientTransaction transaction, Throwable error) {
		// Transport failures are reported as 408 with a null response, the same as timeouts.
		log.warn("proxy transport error" + error);
		if (callback != null)
			callback.messageResponse(408, transaction.getUserData(), null);
	}

	/**
	 * Receives each final status with the caller's user data; the response is null for timeouts
	 * and transport errors.
	 */
	public interface MessageClientCallback {
		public void messageResponse(int statusCode, Object userData,
				SipResponse response);
	}
}
