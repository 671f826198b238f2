/*
 * Builds and adjusts SIP messages for transaction and dialog code. It makes responses from a
 * request's Call-ID, CSeq, From, To and Via, derives ACK and CANCEL requests from an INVITE, and
 * turns Record-Route or Service-Route headers into Route headers. getRouteSet and getRemoteTarget
 * read a dialog's routing data from a message, and addRouteToRequest applies that data to a
 * request and returns where to send it. The digest helpers pick the challenge out of a 401 or 407
 * and check a request for credentials with the same realm. One shared Random backs the random
 * helpers.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.MaxForwards;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.ServiceRoute;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportManager;

import java.util.Random;

public abstract class SipUtil {

	private static final Random random=new Random();

	public static SipResponse createResponse(SipRequest request,
			int statusCode)
	throws SipException
	{
		String reasonPhrase = SipResponse.getReasonPhrase(statusCode);
		return createResponse(request, statusCode, reasonPhrase, null);
	}
	
	public static SipResponse createResponse(SipRequest sipRequest,
			int statusCode, String toTag)
	throws SipException
	{
		String reasonPhrase = SipResponse.getReasonPhrase(statusCode);
		return createResponse(sipRequest, statusCode, reasonPhrase, toTag);
	}
	
	public static SipResponse createResponse(SipRequest request,
			int statusCode,
			String reasonPhrase,
			String toTag
	)
	throws SipException
	{
		// A null reason phrase falls back to the standard phrase for the status code.
		String rp = reasonPhrase;
		if (reasonPhrase == null) {
			rp = SipResponse.getReasonPhrase(statusCode);
		}

		SipResponse response = new SipResponse();
		response.setStatusCode(statusCode);
		response.setReasonPhrase(rp);
		response.setCallId(request.getCallId());
		response.setCSeq(request.getCSeq());
		response.setFrom(request.getFrom());
		response.setHeaders(request.getHeaders("Via"));

		To requestTo = request.getTo();
		// The tag is set on a clone, so the request's own To header object does not get the tag.
		if (toTag != null) {
			To rTo = (To) requestTo.clone();
			rTo.setTag(toTag);
			requestTo = rTo;
		}
		response.setTo(requestTo);

		return response;
	}

	public static Route[] createRoutes(RecordRoute[] recordRoute,
			boolean normalOrder)
	{
		Route[] route = new Route[recordRoute.length];
		int ixRoute = 0;

		// Copies the headers in the given order, or in reverse when normalOrder is false. For
		// example, Record-Route A,B,C reversed gives Route C,B,A.
		if(normalOrder){
			for(int i=0; i<recordRoute.length; i++){
				route[ixRoute++] = new Route(recordRoute[i]);
			}
		}
		else{
			for(int i=recordRoute.length-1; i>=0; i--){
				route[ixRoute++] = new Route(recordRoute[i]);
			}
		}

		return route;
	}

	public static Route[] createRoutes(ServiceRoute[] serviceRoute)
	{
		Route[] route = new Route[serviceRoute.length];
		int ixRoute = 0;

		for(int i=0; i<serviceRoute.length; i++){
			route[ixRoute++] = new Route(serviceRoute[i]);
		}

		return route;
	}

	public static SipURL stripRouteToRequestURL(Route route)
	throws SipException
	{
		// Removes lr and maddr from a clone of the route's address so that it can serve as a
		// strict-routing Request-URI.
		SipURL sipURL = (SipURL) route.getNameAddress().getAddress().clone();
		sipURL.removeParameter("lr");
		sipURL.removeMAddr();
		return sipURL;
	}

	public static SipRequest buildACK(SipRequest invite,
			SipResponse response)
	throws SipException
	{
		SipURL requestURL;
		// A 2xx ACK is sent to the remote Contact. For any other status, or for a 2xx without a
		// Contact, the ACK reuses the INVITE's Request-URI.
		if (response.isStatusCode2xx() && response.hasContact()) {
			
			requestURL = response.getContact(true).getNameAddress()
					.getAddress();
		} else {
			requestURL = invite.getRequestURL();
		}

		// new ACK
		SipRequest ack = new SipRequest();
		ack.setRequestURL(requestURL);
		ack.setMethod("ACK");
		ack.setFrom(response.getFrom());
		ack.setTo(response.getTo());
		ack.setCallId(invite.getCallId());

		// The ACK keeps the INVITE's CSeq number with the method ACK, so 12 INVITE gives 12 ACK.
		CSeq cseqA = new CSeq(invite.getCSeq().getSequenceNumber(), "ACK");
		ack.setCSeq(cseqA);
		ack.setRoutes(invite.getRoutes());

		// get Via
		Via[] vias = invite.getVias();
		// Only the top Via changes, and it is replaced by a clone with a fresh branch. A non-2xx
		// ACK carries the INVITE's Vias as they are.
		if (response.isStatusCode2xx()) {
			// the ACK for a 2xx response gets its own top Via with a fresh branch

			vias[0] = (Via) vias[0].clone();
			String branch = TransportManager.generateUniqueBranch(null);
			vias[0].setBranch(branch);
		}
		ack.setVias(vias);

		if (invite.hasMaxForwards()) {
			ack.setHeader(invite.getMaxForwards());
		} else {
			ack.setHeader(new MaxForwards(Transaction.getDefaultMaxForwards()));
		}

		return ack;
	}

	public static DigestChallenge getDigestChallenge(SipResponse response)
	throws SipException
	{
		DigestChallenge dc=null;
		// Returns null when a 401 lacks WWW-Authenticate or a 407 lacks Proxy-Authenticate. Any
		// other status code throws.
		switch (response.getStatusCode()) {
		case 401:
			WWWAuthenticate wwwAuthenticate = response.getWWWAuthenticate(true);
			if (wwwAuthenticate == null) {
				break;
			}
			dc = (DigestChallenge) wwwAuthenticate.getChallenge();
			break;

		case 407:
			ProxyAuthenticate pa = response.getProxyAuthenticate(true);
			if (pa != null) {
				dc = (DigestChallenge) pa.getChallenge();
			}
			break;

		default:
			throw new SipException("Response code should be 401 or 407, code="
					+ response.getStatusCode());
		}

		return dc;
	}
	
	public static boolean doesRequestAlreadyContainsAuthorization(SipRequest request, SipResponse response)
	throws SipException
	{
		DigestChallenge digestChallenge = getDigestChallenge(response);
		if(digestChallenge==null){
			throw new SipException("Can't get digest challenge from response:"+response.toString());
		}
		String challengeRealm = digestChallenge.getRealm();
		// Compares realms against Authorization headers for a 401 and against Proxy-Authorization
		// headers otherwise. getDigestChallenge has already thrown for codes other than 401 and
		// 407, so the else branch only sees 407. Returns true at the first credential whose realm
		// equals the challenge realm, and false when none match or the request has none.
		if (response.getStatusCode() == 401) {
			Authorization[] requestAuthorizations = request.getAuthorizations();
			for (int i = 0; i < requestAuthorizations.length; i++) {
				DigestCredential digestCredential = (DigestCredential)requestAuthorizations[i].getCredential();
				String credentialRealm = digestCredential.getRealm();
				if (credentialRealm.equals(challengeRealm)) {
					return true;
				}
			}
			return false;
		} 
		else //Status == 407
		{
			ProxyAuthorization[] requestProxyAuthorizations = request.getProxyAuthorizations();
			for (int i = 0; i < requestProxyAuthorizations.length; i++) {
				DigestCredential digestCredential = (DigestCredential)requestProxyAuthorizations[i].getCredential();
				String credentialRealm = digestCredential.getRealm();
				if (credentialRealm.equals(challengeRealm)) {
					return true;
				}
			}
			return false;
		}
	}


	public static SipRequest buildCancel(SipRequest invite, boolean withContentLength) throws SipException {
		SipRequest cancel = new SipRequest();
		cancel.setMethod("CANCEL");
		cancel.setRequestURL(invite.getRequestURL());
		cancel.setCallId(invite.getCallId());
		// CANCEL reuses the INVITE's Request-URI, Call-ID, From, To, Routes, top Via and CSeq
		// number, with the method CANCEL and a new Max-Forwards.
		cancel.setCSeq(new CSeq(invite.getCSeq().getSequenceNumber(), "CANCEL"));
		cancel.setFrom(invite.getFrom());
		cancel.setTo(invite.getTo());
		cancel.setRoutes(invite.getRoutes());
		cancel.setMaxForwards(new MaxForwards());
		cancel.setVia(invite.getVia(true));
		if (withContentLength) {
			cancel.setContentLength(0);
		}

		return cancel;
	}

	/**
	 * @param modulo the upper bound (exclusive) of returned random integer
	 * @return random nonnegative integer in range [0,modulo)
	 */
	public static int nextRandomInt(int modulo) {
		return random.nextInt(modulo);
	}

	public static String nextRandomString(int length){
		StringBuilder result=new StringBuilder();
		while (length > 0) {
			// Appends one random lowercase letter per step, chosen from 26 starting at 'a'. A zero
			// or negative length yields an empty string.
			result.append((char) (random.nextInt(26) + 97));
			length--;
		}
		return result.toString();
	}

	public static SipResponse buildResponse400(SipRequest request) throws SipException{

		SipResponse response400 = new SipResponse();

		response400.setStatusCode(400);
		// Unlike createResponse, this uses a fixed reason phrase and copies Call-ID, CSeq, From
		// and To through raw header lookups instead of the typed getters.
		response400.setReasonPhrase("Bad request");
		response400.setHeader(request.getHeader("Call-ID", true));
		response400.setHeader(request.getHeader("CSeq", true));
		response400.setHeader(request.getHeader("From", true));
		response400.setHeader(request.getHeader("To", true));
		response400.setHeaders(request.getHeaders("Via"));//may be empty

		return response400;
	}

	static public Route[] getRouteSet(SipMessage msg)
	throws SipException
	{
		RecordRoute[] recordRoutes = msg.getRecordRoutes();
		// With no Record-Route this returns null, which addRouteToRequest treats as an empty route
		// set. Requests keep the header order and responses get it reversed.
		if(recordRoutes.length==0){
			return null;
		}

		return SipUtil.createRoutes(recordRoutes, msg.isRequest());
	}

	public static SipURL getRemoteTarget(SipMessage msg)
	throws SipException
	{
		// The remote target is the address in the first Contact, and a message without a Contact
		// is rejected.
		if (!msg.hasContact()) {
			throw new SipException(
				"Dialog establish request/response must have Contact");
		}

		return  msg.getContact(true).getNameAddress().getAddress();
	}

	public static SipURL addRouteToRequest(SipRequest request,
		SipURL remoteTarget,
		Route[] routeSet)
	throws SipException
	{
		// The request is unlocked first so that its Request-URI and Route headers can be
		// rewritten.
		request.unlock();

		SipURL sendTo;
		if(routeSet==null){
			//empty route
			request.setRequestURL(remoteTarget);
			sendTo = remoteTarget;
		}
		else if(!routeSet[0].getNameAddress().getAddress().
			hasParameter("lr")){
			//strict route
			sendTo = stripRouteToRequestURL(routeSet[0]);
			// Strict routing: the first route, stripped of lr and maddr, becomes both the
			// Request-URI and the next hop. The remaining routes follow it, and the remote target
			// becomes the last Route. For example, routes P1,P2 with target T give Request-URI P1
			// and Route P2,T.
			request.setRequestURL(sendTo);
			request.removeRoutes();
			for(int i=1; i<routeSet.length; i++){
				request.addHeader(routeSet[i], false);
			}
			Route bottomRoute = new Route();
			bottomRoute.setNameAddress(new NameAddress(remoteTarget));
			request.addHeader(bottomRoute, false);
		} else {
			//loose route
			request.setRequestURL(remoteTarget);
			// Loose routing keeps the remote target as the Request-URI, sets the whole route set,
			// and sends to the first route's address.
			request.setRoutes(routeSet);
			sendTo = routeSet[0].getNameAddress().getAddress();
		}

		return sendTo;
	}
}
