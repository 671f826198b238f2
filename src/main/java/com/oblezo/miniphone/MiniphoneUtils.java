package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.ContentType;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.util.MultipartBody;
import com.oblezo.sip.stack.message.util.MultipartEntry;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.List;

/**
 * Helpers of the phone: tags, Call-IDs, addresses, headers and bodies.
 */
public class MiniphoneUtils
{
	/**
	 * How a finished call goes to the call log.
	 */
	public enum CallType
	{
		DIALED, RECEIVED, MISSED
	}

	public static String generateTag()
	{
		// Ten random characters; also used to make multipart boundaries unique.
		return SipUtil.nextRandomString(10);
	}

	public static String generateCallId()
	{
		return generateCallId(null);
	}

	/**
	 * Phone id, random letters, time and the account signature (if any), e.g. "Mvqwerty...-a".
	 */
	public static String generateCallId(String signature)
	{
		// A null signature leaves no trailing "-" part.
		StringBuilder sb = new StringBuilder(48);
		sb.append(Phone.phoneID).append(SipUtil.nextRandomString(16));
		sb.append(Long.toHexString(System.currentTimeMillis()));
		if (signature != null)
			sb.append('-').append(signature);
		return sb.toString();
	}

	/**
	 * Initial CSeq of a new dialog, 10..9999.
	 */
	public static long generateCSeq()
	{
		// Example: nextRandomInt(9990) gives 0..9989, so the CSeq lies in 10..9999.
		return SipUtil.nextRandomInt(9990) + 10;
	}

	/**
	 * The address to call: a full URI ("sip:", "sips:", "tel:") or user@host as given, a bare
	 * number or name as user at the account's domain.
	 */
	public static NameAddress getCallAddressNA(String address, Account account) throws SipException
	{
		if (address == null || address.trim().length() == 0)
			throw new SipException("empty call address");
		address = address.trim();
		String lower = address.toLowerCase();
		SipURL url;
		// The scheme is checked in any case, but the URI keeps the trimmed address as written.
		if (lower.startsWith("sip:") || lower.startsWith("sips:") || lower.startsWith("tel:"))
		{
			url = new SipURL(address);
		}
		else if (address.indexOf('@') != -1)
		{
			url = new SipURL("sip:" + address);
		}
		else
		{
			// A bare number or name takes its host from the account's domain, and the scheme is
			// forced to sip.
			url = new SipURL(account.getDomain());
			url.setProtocol("sip");
			url.setUserName(address);
		}
		return new NameAddress(url);
	}

	/**
	 * The SDP of a message: the body if it is application/sdp, the application/sdp part of a
	 * multipart body, otherwise null.
	 * @throws SipException if a multipart body cannot be parsed
	 */
	public static byte[] getSDPBody(SipMessage message) throws SipException
	{
		if (!message.hasBody())
			return null;
		ContentType ct = message.getContentType();
		if (ct == null)
			return null;
		String type = mimeType(ct);
		if ("application/sdp".equals(type))
			return message.getBodyAsBytes();
		// Only the first application/sdp part is used; a multipart body without one gives null.
		if (type.startsWith("multipart/"))
		{
			String boundary = ct.getParameterWithoutQuotes("boundary");
			// A multipart body without a boundary throws rather than returning null.
			if (boundary == null)
				throw new SipException("multipart body without boundary");
			MultipartBody mb = new MultipartBody(boundary);
			mb.parse(message.getBodyAsBytes());
			for (MultipartEntry entry : mb.getEntries())
			{
				if ("application/sdp".equals(mimeType(entry.getContentType())))
					return entry.getBody();
			}
		}
		return null;
	}

	/** "type/subtype" of a Content-Type, lower case, without parameters */
	static String mimeType(ContentType ct)
	{
		// Example: "Application/SDP; charset=x" gives "application/sdp".
		String s = ct.getBody();
		int ix = s.indexOf(';');
		if (ix != -1)
			s = s.substring(0, ix);
		return s.trim().toLowerCase();
	}

	/**
	 * Adds copies of the headers (one header object can sit in one message only).
	 * @return number of added headers
	 */
	public static int addHeaders(SipMessage message, List<SipHeader> headers) throws SipException
	{
		int n = 0;
		// A null list adds nothing and returns 0.
		if (headers != null)
		{
			for (SipHeader h : headers)
			{
				message.addHeader((SipHeader) h.clone(), false);
				n++;
			}
		}
		return n;
	}

	/**
	 * Tells the compression server whose request it is: X-Client-Identity with the From address.
	 */
	public static void addHeaderXClientIdentity(SipRequest request) throws SipException
	{
		// A request that already carries the header is left as it is.
		if (request.getHeader("X-Client-Identity", true) == null)
		{
			String identity = request.getFrom().getNameAddress().getAddress().toString();
			request.addHeader(new SipHeader("X-Client-Identity", identity), false);
		}
	}

	/**
	 * DIALED for a call we made, RECEIVED for an incoming call that was answered, MISSED for one
	 * that was not.
	 */
	public static CallType getTerminatedCallType(Session session)
	{
		Dialog dialog = session.getDialog();
		// A session without a dialog counts as dialed.
		if (dialog == null || dialog.isOpenAsClient())
			return CallType.DIALED;
		return session.wasAnswered ? CallType.RECEIVED : CallType.MISSED;
	}

	/**
	 * True if another session is still ringing (not answered yet).
	 */
	public static boolean hasOtherNotAnsweredSession(Session session)
	{
		for (Session s : Phone.instance().getSessions())
		{
			if (s == session)
				continue;
			DialogState state = s.getState();
			// A session without a dialog reports CREATED, so it counts as ringing too.
			if (state == DialogState.CREATED || state == DialogState.OPENING || state == DialogState.EARLY)
				return true;
		}
		return false;
	}
}
