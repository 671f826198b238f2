/*
 * Holds one SIP call and reacts to its dialog. The public methods start, answer, reject, redirect,
 * hold or hang up the call; the dialog callbacks update the media state and report to the phone's
 * listener and transfer callbacks. localOffer tracks the SDP offer/answer: it is set whenever we
 * send an offer, used once by useAnswer when the answer arrives in a response or ACK, and cleared
 * when we answer the peer or a re-INVITE fails. setDialog must run before the call-control
 * methods, which read the dialog and its initial request. endSession frees the session and tells a
 * waiting transferor.
 */
package com.oblezo.miniphone;

import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.ClientDialogCallbacks;
import com.oblezo.sip.stack.dialog.ClientPreSendCallback;
import com.oblezo.sip.stack.dialog.ClientReferCallbacks;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.DialogStateChangedCallback;
import com.oblezo.sip.stack.dialog.DialogSubstate;
import com.oblezo.sip.stack.dialog.OpenDialogCallbacks;
import com.oblezo.sip.stack.dialog.ReinviteFail;
import com.oblezo.sip.stack.dialog.ServerDialogCallbacks;
import com.oblezo.sip.stack.dialog.ServerDialogPRACKCallbacks;
import com.oblezo.sip.stack.dialog.ServerReferCallbacks;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ReferTo;
import com.oblezo.sip.stack.message.Replaces;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.message.util.MultipartBody;
import com.oblezo.sip.stack.message.util.MultipartEntry;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One call: its INVITE dialog, the SDP offer/answer state and the codecs in use. Gets the dialog's
 * callbacks and reports to the {@link PhoneListener}, the transfer callbacks and the REFER peer.
 */
public class Session implements ServerDialogCallbacks, ServerDialogPRACKCallbacks, ClientDialogCallbacks,
		OpenDialogCallbacks, DialogStateChangedCallback, ClientPreSendCallback, ClientAuthenticationCallbacks,
		ClientReferCallbacks, ServerReferCallbacks
{
	static final Logger log = LoggerFactory.getLogger("MfSession");

	/** RFC 4733 event codes 0..15 as INFO Signal values */
	private static final String DTMF_SIGNALS = "0123456789*#ABCD";

	/**
	 * Besides naming the session, this also fixes its local RTP ports; see getLocalRtpPort.
	 */
	final int sessionIndex;
	private final Account account;
	private Dialog dialog;
	private SipRequest initialRequest;
	/**
	 * Read from the initial transaction's transport in setDialog and false until then. It chooses
	 * the SDP address family and turns off STUN mapping for IPv6 calls.
	 */
	private boolean isIPv6;
	/**
	 * Made once by getLocalTag, so the 180, 200 and 302 of one incoming call all carry the same To
	 * tag.
	 */
	private String localTag;

	private Object userData;
	private Object media;
	private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<String, List<SipHeader>> additionalHeaders = Collections
			.synchronizedMap(new HashMap<String, List<SipHeader>>());

	/**
	 * holdRequested remembers what the pending re-INVITE asked for. It is copied into holdFlag
	 * only when reinviteOkResponse accepts the answer, so a failed hold leaves holdFlag unchanged.
	 */
	private boolean holdFlag;
	private boolean holdRequested;
	/**
	 * Set by hold, then taken and cleared in reinviteOkResponse or reinviteFail, so it runs at
	 * most once per re-INVITE.
	 */
	private ReinviteDoneCallback reinviteDoneCallback;
	/** the peer answered (dialog was OPEN) */
	boolean wasAnswered;
	private boolean geolocationMode;
	private long startTime;
	/** id of the REFER subscription the peer made on us, for our NOTIFYs */
	private String referId;

	/** our offer that waits for its answer, else null */
	private byte[] localOffer;

	public List<SupportedCodec> supportedAudioCodecs;
	public List<SupportedCodec> supportedDtmfCodecs;
	public List<SupportedCodec> supportedVideoCodecs;

	public List<UsingCodec> usingAudioCodecs = new ArrayList<UsingCodec>();
	public List<UsingCodec> usingDtmfCodecs = new ArrayList<UsingCodec>();
	public List<UsingCodec> usingVideoCodecs = new ArrayList<UsingCodec>();
	private List<UsingCodec> prevUsingAudioCodecs = new ArrayList<UsingCodec>();
	private List<UsingCodec> prevUsingDtmfCodecs = new ArrayList<UsingCodec>();
	private List<UsingCodec> prevUsingVideoCodecs = new ArrayList<UsingCodec>();

	public boolean useVideoCodecs;
	public String audioSendReceiveMode;
	public String videoSendReceiveMode;

	public long localSdpSession = SipUtil.nextRandomInt(1000000000);
	public long localSdpVersion;
	public long remoteSdpVersion = -1;
	public boolean remoteSdpVersionChanged;

	/** [0] audio, [1] video */
	private final InetSocketAddress[] mappedRtpAddress = new InetSocketAddress[2];
	/**
	 * Time of the last refresh of each mapping, in System.currentTimeMillis. reinviteRequest
	 * compares the audio entry's age with the phone's NAT live interval.
	 */
	private final long[] mappedTime = new long[2];

	Session(int sessionIndex, Account account)
	{
		this.sessionIndex = sessionIndex;
		this.account = account;
		// Each phone list is copied while holding that list's own lock, so other code locking the
		// same list cannot change it during the copy.
		Phone phone = Phone.instance();
		// Own copies, so the offer/answer may reorder them for this call only.
		synchronized (phone.supportedAudioCodecs)
		{
			supportedAudioCodecs = Collections.synchronizedList(new ArrayList<SupportedCodec>(phone.supportedAudioCodecs));
		}
		synchronized (phone.supportedDtmfCodecs)
		{
			supportedDtmfCodecs = Collections.synchronizedList(new ArrayList<SupportedCodec>(phone.supportedDtmfCodecs));
		}
		synchronized (phone.supportedVideoCodecs)
		{
			supportedVideoCodecs = Collections.synchronizedList(new ArrayList<SupportedCodec>(phone.supportedVideoCodecs));
		}
	}

	@Override
	public String toString()
	{
		return "Session#" + sessionIndex + " " + (dialog != null ? dialog.toString() : "no dialog");
	}

	public int getIndex()
	{
		return sessionIndex;
	}

	public Account getAccount()
	{
		return account;
	}

	public Dialog getDialog()
	{
		return dialog;
	}

	public void setDialog(Dialog dialog)
	{
		this.dialog = dialog;
		// A dialog with no initial transaction leaves initialRequest and isIPv6 as they were.
		Transaction t = dialog.getInitialTransaction();
		if (t != null)
		{
			initialRequest = t.getInitialRequest();
			isIPv6 = t.getInitialRequestTI().isCurrentAddressIPv6();
		}
	}

	public SipRequest getInitialRequest()
	{
		return initialRequest;
	}

	/**
	 * The last re-INVITE (true) or UPDATE (false) of the dialog, sent or received.
	 */
	public SipRequest getReinviteRequest(boolean reinvite)
	{
		return dialog.getReinviteOrUpdateRequest(reinvite);
	}

	public DialogState getState()
	{
		// Before setDialog, the state reads as CREATED, so isActive is false.
		return dialog != null ? dialog.getState() : DialogState.CREATED;
	}

	/**
	 * True while the call is established (OPEN or in a re-INVITE).
	 */
	public boolean isActive()
	{
		DialogState state = getState();
		return state == DialogState.OPEN || state == DialogState.MODIFYING;
	}

	public Object getUserData()
	{
		return userData;
	}

	public void setUserData(Object userData)
	{
		this.userData = userData;
	}

	/** media objects of the application */
	public Object getMedia()
	{
		return media;
	}

	public void setMedia(Object media)
	{
		this.media = media;
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public boolean isHoldFlag()
	{
		return holdFlag;
	}

	public void setHoldFlag(boolean holdFlag)
	{
		this.holdFlag = holdFlag;
	}

	/**
	 * With true the INVITE sent by {@link #startCalling()} carries the location given by the
	 * phone's {@link GeolocationCallback} (RFC 6442).
	 */
	public void setGeolocationMode(boolean set)
	{
		geolocationMode = set;
	}

	void setStartTime(long time)
	{
		startTime = time;
	}

	public void setCloseStatusCode(int code)
	{
		dialog.setCloseStatusCode(code);
	}

	public void setUseVideoCodecs(boolean use)
	{
		useVideoCodecs = use;
	}

	public void setAudioSendReceiveMode(boolean send, boolean receive)
	{
		// OfferAnswerUtil.getSendRecvMode takes receive first, so the two arguments are swapped
		// here on purpose.
		audioSendReceiveMode = OfferAnswerUtil.getSendRecvMode(receive, send);
	}

	public void setVideoSendReceiveMode(boolean send, boolean receive)
	{
		videoSendReceiveMode = OfferAnswerUtil.getSendRecvMode(receive, send);
	}

	/**
	 * Headers added to this session's requests of a method ("INVITE", "REINVITE").
	 */
	public void setAdditionalHeaders(String method, List<SipHeader> headers)
	{
		additionalHeaders.put(method, headers);
	}

	void addHeaders(String method, SipMessage message) throws SipException
	{
		// Headers are looked up by the exact key given to setAdditionalHeaders; hold uses
		// "REINVITE".
		MiniphoneUtils.addHeaders(message, additionalHeaders.get(method));
	}

	/**
	 * Puts our offer into the initial INVITE; it waits for the answer.
	 */
	void setBody(SipRequest request, byte[] offer) throws SipException
	{
		// Also set when offer is null, which marks an INVITE without an offer. okResponse then
		// treats the 2xx body as the peer's offer and answers it in the ACK.
		localOffer = offer;
		if (offer != null)
			request.setBody(offer, "application/sdp");
	}

	/**
	 * Timers of the initial INVITE in seconds; 0 or less keeps the default: time to the first
	 * response, time to the final response after a provisional one, time to wait after the CANCEL
	 * of a timed out INVITE.
	 */
	public void setCallTimeouts(int responseTimeoutSec, int afterProvisionalSec, int afterCancelSec)
	{
		// The cast holds only for an outgoing call, whose initial transaction is a client
		// transaction. Seconds become milliseconds, e.g. 30 gives 30000.
		ClientTransaction ct = (ClientTransaction) dialog.getInitialTransaction();
		if (responseTimeoutSec > 0)
			ct.setResponseTimeoutInterval(responseTimeoutSec * 1000);
		if (afterProvisionalSec > 0)
			ct.setResponseTimeoutAfterTrying(afterProvisionalSec * 1000);
		if (afterCancelSec > 0)
			ct.setLiveAfterProceedingTimeout(afterCancelSec * 1000);
	}

	/* ------------------------------------ RTP and codecs ------------------------------------ */

	public int getLocalRtpPort(boolean audio)
	{
		Phone phone = Phone.instance();
		// Example: first port 10000, step 4, session 2 gives audio 10008 and video 10010. Video
		// sits 2 above audio, so a step below 4 would make one session's video port equal the next
		// session's audio port.
		return phone.rtpFirstPort + sessionIndex * phone.rtpPortStep + (audio ? 0 : 2);
	}

	/**
	 * The RTP port put into our SDP: the STUN-mapped one if known.
	 */
	public int getRtpPort(boolean audio)
	{
		InetSocketAddress mapped = mappedRtpAddress[audio ? 0 : 1];
		return mapped != null ? mapped.getPort() : getLocalRtpPort(audio);
	}

	/**
	 * The RTP host put into our SDP: the STUN-mapped one if known (IPv4 only).
	 */
	public InetAddress getRtpHost(boolean ipv6, boolean audio)
	{
		InetSocketAddress mapped = mappedRtpAddress[audio ? 0 : 1];
		// For IPv6 the mapped address is ignored. accept and reinviteRequest only fetch a mapping
		// when the call is not IPv6.
		return mapped != null && !ipv6 ? mapped.getAddress() : Phone.instance().getLocalRtpHost(ipv6);
	}

	public InetSocketAddress getMappedRtpAddress(boolean audio)
	{
		return mappedRtpAddress[audio ? 0 : 1];
	}

	public void setMappedRtpAddress(boolean audio, InetSocketAddress address)
	{
		mappedRtpAddress[audio ? 0 : 1] = address;
	}

	/**
	 * The mapping was just obtained; it expires after the phone's NAT live interval.
	 */
	public void clearMappedExpiration(boolean audio)
	{
		// Stores the current time, not an expiry. The age check in reinviteRequest works from this
		// value.
		mappedTime[audio ? 0 : 1] = System.currentTimeMillis();
	}

	public List<UsingCodec> getUsingAudioCodecs(boolean now)
	{
		return now ? usingAudioCodecs : prevUsingAudioCodecs;
	}

	public List<UsingCodec> getUsingDtmfCodecs(boolean now)
	{
		return now ? usingDtmfCodecs : prevUsingDtmfCodecs;
	}

	public List<UsingCodec> getUsingVideoCodecs(boolean now)
	{
		return now ? usingVideoCodecs : prevUsingVideoCodecs;
	}

	/**
	 * Keeps the codecs in use as the previous ones before a negotiation refills them.
	 */
	public void saveUsingCodecs()
	{
		// New lists are made, so refilling the using lists later leaves the previous ones
		// untouched.
		prevUsingAudioCodecs = new ArrayList<UsingCodec>(usingAudioCodecs);
		prevUsingDtmfCodecs = new ArrayList<UsingCodec>(usingDtmfCodecs);
		prevUsingVideoCodecs = new ArrayList<UsingCodec>(usingVideoCodecs);
	}

	/**
	 * Forgets the previous codecs, so the next negotiation counts as a change.
	 */
	public void clearPrevUsingCodecs()
	{
		// The lists are cleared in place, so a list returned earlier by getUsing...(false) empties
		// as well.
		prevUsingAudioCodecs.clear();
		prevUsingDtmfCodecs.clear();
		prevUsingVideoCodecs.clear();
	}

	/* ------------------------------------ call control ------------------------------------ */

	/**
	 * Sends the INVITE built by {@link Phone#makeCall}.
	 */
	public void startCalling() throws SipException
	{
		// The location must be added before startClientDialog sends the already built INVITE.
		if (geolocationMode)
			addGeolocation(initialRequest);
		dialog.startClientDialog();
	}

	/**
	 * RFC 6442: the body becomes multipart/mixed with the SDP and the PIDF-LO, referenced by the
	 * Geolocation header.
	 */
	private void addGeolocation(SipRequest invite) throws SipException
	{
		GeolocationCallback gc = Phone.instance().getGeolocationCallback();
		GeolocationData data = gc != null ? gc.getGeolocation() : null;
		// Needs the SDP offer stored by setBody. Without a location or without our offer, the
		// INVITE goes out unchanged.
		if (data == null || data.getPidfLo() == null || data.getPidfLo().length() == 0 || localOffer == null)
		{
			log.warn("geolocation mode without location or offer, INVITE is sent without location");
			return;
		}
		// A fresh tag makes the multipart boundary different for each call.
		String boundary = "boundary" + MiniphoneUtils.generateTag();
		MultipartBody body = new MultipartBody(boundary,
				new MultipartEntry(localOffer, new SipHeader("Content-Type", "application/sdp")),
				new MultipartEntry(data.getPidfLo().getBytes(), new SipHeader("Content-Type", "application/pidf+xml"),
						new SipHeader("Content-ID", "<" + data.getContentId() + ">")));
		// Unlocked first, so the built request accepts the new body and the extra header.
		invite.unlock();
		invite.setBody(body.getBody(), "multipart/mixed;boundary=" + boundary);
		// The part's Content-ID is in angle brackets and the header uses a cid: reference, both
		// from the same id, so the header points at the PIDF-LO part.
		invite.addHeader(new SipHeader("Geolocation", "<cid:" + data.getContentId() + ">"), false);
	}

	private String getLocalTag()
	{
		if (localTag == null)
			localTag = MiniphoneUtils.generateTag();
		return localTag;
	}

	/**
	 * Sends 180 Ringing for the incoming call.
	 */
	public void ringing() throws SipException
	{
		// The To tag goes into the 180 only when the phone asks for it. getLocalTag then fixes the
		// tag, so the later 200 carries the same one.
		SipResponse ringing = SipUtil.createResponse(initialRequest, 180, "Ringing",
				Phone.instance().isAddToTagInRinging() ? getLocalTag() : null);
		account.insertAdditionalHeadersToMessage("INVITE-RESPONSE", ringing);
		dialog.sendResponse(ringing);
	}

	/**
	 * Answers the incoming call with 200: the answer to its offer, or our offer when the INVITE had
	 * none. An offer without a common codec is rejected with 488.
	 */
	public void accept(boolean withVideo) throws SipException
	{
		Phone phone = Phone.instance();
		setUseVideoCodecs(withVideo);
		// The STUN mapping is fetched before the SDP is built, so the answer carries the mapped
		// address. If fetching fails, the call is rejected with 480 and the caller also gets an
		// exception.
		if (account.getStunServerAddress() != null && account.useStunForRtp() && !isIPv6)
		{
			if (!phone.getStunMappedAddress(true, withVideo, this, STUNSessionType.INCOMING_INVITE))
			{
				reject(480);
				throw new SipException("closed after STUN communication");
			}
		}
		byte[] offer = MiniphoneUtils.getSDPBody(initialRequest);
		byte[] body;
		try
		{
			if (offer != null)
			{
				// The INVITE had an offer, so we answer it and no offer of ours is left pending.
				body = Phone.getSdpCallbacks().receivedOffer_buildAnswer(this, offer, 1, true, isIPv6);
				localOffer = null;
			}
			else
			{
				// The INVITE had no offer, so the 200 carries ours and the peer's answer comes in
				// the ACK, handled in ack.
				body = Phone.getSdpCallbacks().buildOffer(this, 1, true, isIPv6);
				localOffer = body;
			}
		}
		catch (SDPException e)
		{
			log.error("cannot build SDP to accept call", e);
			// An SDP error is treated like having no common codec, so it also ends in 488.
			body = null;
		}
		if (body == null)
		{
			reject(488);
			throw new SipException("no common media to accept call");
		}
		SipResponse ok = SipUtil.createResponse(initialRequest, 200, "OK", getLocalTag());
		phone.addAllow(ok);
		phone.addSupported(ok);
		account.insertAdditionalHeadersToMessage("INVITE-RESPONSE", ok);
		ok.setBody(body, "application/sdp");
		dialog.sendResponse(ok);
		// Media is known now only when we answered. With our own offer, changedRTP waits for the
		// ACK.
		if (offer != null)
			phone.phoneListener.changedRTP(this, 200, true);
	}

	/**
	 * Rejects the incoming call with the status code (or ends an outgoing one); the listener gets
	 * {@link PhoneListener#terminated}.
	 */
	public void reject(int statusCode) throws SipException
	{
		if (dialog == null)
			throw new SipException("session has no dialog");
		dialog.setCloseStatusCode(statusCode);
		// close(true) makes the dialog call terminated, which ends the session through endSession.
		dialog.close(true);
	}

	/**
	 * Redirects the incoming call with 302 to address; reason goes into the Diversion header.
	 */
	public void redirect(String address, String reason) throws SipException
	{
		// The 302 reuses the local tag. The Contact carries the new target, and Diversion records
		// the original request URI together with the reason.
		SipResponse r302 = SipUtil.createResponse(initialRequest, 302, "Moved Temporarily", getLocalTag());
		r302.setContact(new Contact(MiniphoneUtils.getCallAddressNA(address, account)));
		r302.addHeader(new Diversion(initialRequest.getRequestURL(), reason), true);
		dialog.sendResponse(r302);
		// Ended here with reason 6. Since the 302 is a response of 300 or more, a waiting
		// transferor gets a NOTIFY with 302.
		endSession(6, r302);
	}

	/**
	 * Ends the call: BYE, CANCEL or an error response, whatever its state needs. With
	 * useTerminatedCallback the listener gets {@link PhoneListener#terminated}; without it the
	 * caller frees the session itself.
	 */
	public void hangup(boolean useTerminatedCallback)
	{
		if (dialog != null)
			dialog.close(useTerminatedCallback);
	}

	/**
	 * Puts the call on hold or resumes it by a re-INVITE; the hold mode is the phone's
	 * (inactive or sendonly).
	 */
	public void hold(boolean hold, ReinviteDoneCallback callback) throws SipException
	{
		hold(hold, Phone.instance().isInactiveHoldMode(), callback);
	}

	/**
	 * Sends a re-INVITE with a new offer: on hold "inactive" (or "sendonly"), else "sendrecv".
	 * The callback runs when the re-INVITE succeeded.
	 */
	public void hold(boolean hold, boolean inactive, ReinviteDoneCallback callback) throws SipException
	{
		// Traced: resume gives send and receive, which is sendrecv; hold with inactive gives
		// neither, which is inactive; hold without inactive gives send only, which is sendonly.
		setAudioSendReceiveMode(!hold || !inactive, !hold);
		setVideoSendReceiveMode(!hold || !inactive, !hold);
		byte[] offer;
		try
		{
			offer = Phone.getSdpCallbacks().buildOffer(this, 1, true, isIPv6);
		}
		catch (SDPException e)
		{
			throw new SipException("cannot build offer for re-INVITE", e);
		}
		SipRequest reinvite = dialog.buildReinviteRequest(offer, "application/sdp");
		addHeaders("REINVITE", reinvite);
		// The hold request, callback and offer are stored before sending, because the response
		// callbacks read them.
		holdRequested = hold;
		reinviteDoneCallback = callback;
		localOffer = offer;
		dialog.sendReinviteRequest(reinvite, true);
	}

	/**
	 * Sends a DTMF digit (0..15, RFC 4733 numbering) by INFO (application/dtmf-relay).
	 */
	public void sendInfoDtmf(int dtmfIndex, int durationMs) throws SipException
	{
		// Example: index 10 gives Signal=* and 11 gives Signal=#. An out-of-range index is refused
		// before anything is built.
		if (dtmfIndex < 0 || dtmfIndex >= DTMF_SIGNALS.length())
			throw new SipException("bad DTMF index " + dtmfIndex);
		SipRequest info = new SipRequest();
		info.setMethod("INFO");
		info.setBody("Signal=" + DTMF_SIGNALS.charAt(dtmfIndex) + "\r\nDuration=" + durationMs + "\r\n",
				"application/dtmf-relay");
		dialog.createClientTransaction(info, new ClientTransactionCallbackForINFO(), this);
	}

	/**
	 * Reports the progress of the call made for the peer's REFER (RFC 3515): NOTIFY with a sipfrag
	 * status line; a final status ends the subscription.
	 */
	public void sendReferNotify(int statusCode, String reasonPhrase)
	{
		// Example: 180 with no phrase sends "SIP/2.0 180" plus the standard phrase and keeps the
		// subscription active for 60 s. A code of 200 or more ends the subscription.
		String reason = reasonPhrase != null ? reasonPhrase : SipResponse.getReasonPhrase(statusCode);
		String substate = statusCode >= 200 ? "terminated;reason=noresource" : "active;expires=60";
		try
		{
			dialog.sendNotify(referId, substate, "SIP/2.0 " + statusCode + " " + reason + "\r\n");
		}
		catch (SipException e)
		{
			log.error("cannot send REFER NOTIFY " + statusCode, e);
		}
	}

	/**
	 * If this is the call made for a transfer, tells the transferor how it goes.
	 */
	private void notifyTransferOriginator(int statusCode, String reasonPhrase)
	{
		Phone phone = Phone.instance();
		// Identity check: only the session the phone registered as the transfer target reports. A
		// final status of 200 or more clears the transfer before the NOTIFY, so later responses of
		// this call do not notify again.
		if (phone.getTransferFinalRecipient() == this)
		{
			Session originator = phone.getTransferOriginator();
			if (statusCode >= 200)
				phone.clearTransfer();
			if (originator != null)
				originator.sendReferNotify(statusCode, reasonPhrase);
		}
	}

	/**
	 * Frees the session and tells the listener the call ended.
	 */
	private void endSession(int reasonCode, SipMessage message)
	{
		Phone phone = Phone.instance();
		log.debug("session ended, reason " + reasonCode + " " + this);
		// Freed before the listener is told. Reason 5, our own close, sends no transfer NOTIFY.
		// Otherwise a response of 300 or more is passed on as is, and anything else, such as a
		// request or a 2xx, is reported as 487.
		phone.freeSession(this);
		if (reasonCode != 5)
		{
			int code = message instanceof SipResponse ? ((SipResponse) message).getStatusCode() : 487;
			notifyTransferOriginator(code >= 300 ? code : 487, null);
		}
		phone.phoneListener.terminated(this, reasonCode, message);
	}

	/**
	 * Uses the answer to our pending offer; false if it has no common codec.
	 */
	private boolean useAnswer(byte[] answer, boolean isInvite) throws SDPException
	{
		// Cleared before the callback, so one answer consumes the offer once, even if the callback
		// throws.
		byte[] offer = localOffer;
		localOffer = null;
		return Phone.getSdpCallbacks().ourOffer_recevedAnswer(this, offer, answer, 1, isInvite);
	}

	/* ------------------------------------ dialog callbacks ------------------------------------ */

	@Override
	public void provisionalResponse(Dialog dialog, SipResponse response, TransportInfo ti)
	{
		int code = response.getStatusCode();
		Phone phone = Phone.instance();
		try
		{
			byte[] answer = MiniphoneUtils.getSDPBody(response);
			// Early media: the answer may come in a 18x; the offer stays for the 2xx answer.
			if (answer != null && localOffer != null)
			{
				byte[] offer = localOffer;
				if (useAnswer(answer, true))
					phone.phoneListener.changedRTP(this, code, false);
				// useAnswer cleared the offer, so it is put back for the final 2xx answer to
				// match.
				localOffer = offer;
			}
		}
		catch (Throwable e)
		{
			log.error("cannot use early SDP answer", e);
		}
		phone.phoneListener.callProgress(this, code, response);
		// 100 Trying is not passed on to the transferor.
		if (code > 100)
			notifyTransferOriginator(code, response.getReasonPhrase());
	}

	@Override
	public void okResponse(Dialog dialog, SipResponse response, TransportInfo ti)
	{
		Phone phone = Phone.instance();
		boolean mediaOK = false;
		try
		{
			byte[] remote = MiniphoneUtils.getSDPBody(response);
			if (localOffer != null)
			{
				// The ACK is sent before the answer is checked, so the 2xx is acknowledged even
				// when media then fails and the call is closed.
				dialog.sendACK(null, null);
				mediaOK = remote != null && useAnswer(remote, true);
			}
			else
			{
				// Our INVITE had no offer: the 2xx brings it and the ACK carries our answer.
				byte[] answer = remote != null
						? Phone.getSdpCallbacks().receivedOffer_buildAnswer(this, remote, 1, true, isIPv6) : null;
				dialog.sendACK(answer, answer != null ? "application/sdp" : null);
				mediaOK = answer != null;
			}
		}
		catch (Throwable e)
		{
			log.error("cannot use SDP of 2xx", e);
		}
		if (!mediaOK)
		{
			log.warn("no common media with the answer, hang up " + this);
			// close(false) keeps the dialog from calling terminated. endSession then reports the
			// end once, with reason 5 and the 2xx, and without a transfer NOTIFY.
			dialog.close(false);
			endSession(5, response);
			return;
		}
		// changedRTP comes before callProgress, so media is already set up when the listener
		// learns of the answer.
		phone.phoneListener.changedRTP(this, 200, true);
		phone.phoneListener.callProgress(this, response.getStatusCode(), response);
		notifyTransferOriginator(response.getStatusCode(), response.getReasonPhrase());
	}

	@Override
	public void ack(Dialog dialog, SipRequest ack, TransportInfo ti)
	{
		// The ACK carries the answer when we offered in our 2xx.
		if (localOffer != null)
		{
			try
			{
				byte[] answer = MiniphoneUtils.getSDPBody(ack);
				if (answer != null && useAnswer(answer, true))
					Phone.instance().phoneListener.changedRTP(this, 200, true);
			}
			catch (Throwable e)
			{
				log.error("cannot use SDP answer of ACK", e);
			}
		}
	}

	@Override
	public void reinviteRequest(Dialog dialog, boolean reinvite, SipRequest request, TransportInfo ti)
	{
		Phone phone = Phone.instance();
		phone.phoneListener.incomingReinvite(this, reinvite);
		boolean answered = false;
		try
		{
			// A mapping older than the NAT binding lifetime is renewed before it goes into the answer.
			if (account.getStunServerAddress() != null && account.useStunForRtp() && !isIPv6
					&& mappedRtpAddress[0] != null
					&& System.currentTimeMillis() - mappedTime[0] > phone.getNatLiveInterval())
			{
				if (!phone.getStunMappedAddress(true, useVideoCodecs, this, STUNSessionType.INCOMING_REINVITE))
				{
					sendReinviteResponse(reinvite, SipUtil.createResponse(request, 500, "STUN failed", null));
					phone.phoneListener.reinviteFail(this, true, 500, null);
					return;
				}
			}
			byte[] offer = MiniphoneUtils.getSDPBody(request);
			SipResponse ok = SipUtil.createResponse(request, 200, "OK", null);
			if (offer != null)
			{
				byte[] answer = Phone.getSdpCallbacks().receivedOffer_buildAnswer(this, offer, 1, reinvite, isIPv6);
				if (answer == null)
				{
					sendReinviteResponse(reinvite, SipUtil.createResponse(request, 488, "Not Acceptable Here", null));
					phone.phoneListener.reinviteFail(this, true, 488, null);
					return;
				}
				// An offer of ours still pending is dropped, since this exchange is now answering
				// the peer's offer.
				localOffer = null;
				ok.setBody(answer, "application/sdp");
			}
			else if (reinvite)
			{
				// A re-INVITE without offer gets ours; an UPDATE without body (refresh) gets none.
				localOffer = Phone.getSdpCallbacks().buildOffer(this, 1, reinvite, isIPv6);
				ok.setBody(localOffer, "application/sdp");
			}
			sendReinviteResponse(reinvite, ok);
			// Marks that a final response went out, so a later exception does not send a second
			// one.
			answered = true;
			if (offer != null)
				phone.phoneListener.changedRTP(this, 200, true);
		}
		catch (Throwable e)
		{
			log.error("cannot answer re-INVITE", e);
			if (!answered)
			{
				try
				{
					sendReinviteResponse(reinvite, SipUtil.createResponse(request, 500, "Server Internal Error", null));
				}
				catch (Throwable e2)
				{
					log.error("cannot send error response to re-INVITE", e2);
				}
				phone.phoneListener.reinviteFail(this, true, 500, null);
			}
		}
	}

	private void sendReinviteResponse(boolean reinvite, SipResponse response) throws SipException
	{
		if (reinvite)
			dialog.sendReinviteResponse(response);
		else
			dialog.sendUpdateResponse(response);
	}

	@Override
	public void reinviteAck(Dialog dialog, SipRequest ack, TransportInfo ti)
	{
		ack(dialog, ack, ti);
	}

	@Override
	public void reinviteProvisionalResponse(Dialog dialog, boolean reinvite, SipResponse response, TransportInfo ti)
	{
		log.debug("re-INVITE provisional response " + response.getStatusCode());
	}

	@Override
	public void reinviteOkResponse(Dialog dialog, boolean reinvite, SipResponse response, TransportInfo ti)
	{
		Phone phone = Phone.instance();
		boolean mediaOK = false;
		try
		{
			// Only a re-INVITE's 2xx needs an ACK; an UPDATE's 2xx does not.
			if (reinvite)
				dialog.sendReinviteACK(null, null);
			byte[] answer = MiniphoneUtils.getSDPBody(response);
			// Needs both an answer body and a pending offer. A 2xx without SDP counts as a media
			// failure.
			mediaOK = answer != null && localOffer != null && useAnswer(answer, reinvite);
		}
		catch (Throwable e)
		{
			log.error("cannot use SDP answer of re-INVITE", e);
		}
		// The callback is taken and cleared before either outcome, so a failure drops it too.
		ReinviteDoneCallback callback = reinviteDoneCallback;
		reinviteDoneCallback = null;
		if (!mediaOK)
		{
			phone.phoneListener.reinviteFail(this, false, response.getStatusCode(), response);
			return;
		}
		phone.phoneListener.changedRTP(this, 200, true);
		// holdFlag changes only here, after the answer was accepted.
		holdFlag = holdRequested;
		if (callback != null)
			callback.reinviteDone(this);
	}

	@Override
	public void reinviteFail(Dialog dialog, boolean reinvite, ReinviteFail reason, SipMessage message,
			TransportInfo ti)
	{
		int code;
		SipResponse response = null;
		// Code chosen: the response's own status if there is one, else 487 for CANCELED, 503 for a
		// transport error, and 408 for any other reason.
		if (message instanceof SipResponse)
		{
			response = (SipResponse) message;
			code = response.getStatusCode();
		}
		else if (reason == ReinviteFail.CANCELED)
			code = 487;
		else if (reason == ReinviteFail.TRANSPORT_ERROR)
			code = 503;
		else
			code = 408;
		// No offer stays pending and the hold callback is dropped, so holdFlag keeps its old
		// value.
		localOffer = null;
		reinviteDoneCallback = null;
		// Only a CANCEL of the peer's re-INVITE fails on our (server) side.
		Phone.instance().phoneListener.reinviteFail(this, reason == ReinviteFail.CANCELED, code, response);
	}

	/**
	 * In-dialog requests the dialog does not handle itself (INFO, MESSAGE, OPTIONS...) are
	 * answered 200.
	 */
	@Override
	public void incomingMessage(Dialog dialog, SipMessage message, TransportInfo ti)
	{
		// Responses and ACKs get no answer.
		if (!message.isRequest() || "ACK".equals(((SipRequest) message).getMethod()))
			return;
		try
		{
			ServerTransaction st = new ServerTransaction((SipRequest) message, ti, new ServerTransactionCallbacksImpl());
			// 200 is sent only when addTransaction returns null; any other return leaves the
			// request unanswered here.
			if (TransactionManager.addTransaction(st) == null)
				st.sendResponse(SipUtil.createResponse((SipRequest) message, 200, "OK", null));
		}
		catch (SipException e)
		{
			log.error("cannot answer in-dialog request", e);
		}
	}

	@Override
	public void terminated(Dialog dialog, DialogSubstate reason, SipMessage message, TransportInfo ti)
	{
		Phone phone = Phone.instance();
		int reasonCode;
		// Maps the dialog reason to the listener's code: BYE 4, CANCELED 2, non-2xx received 3,
		// non-2xx sent 6, our own close 5, anything else 1. endSession relies on 5 to skip the
		// transfer NOTIFY.
		switch (reason)
		{
		case RECEIVE_BYE:
			reasonCode = 4;
			break;
		case CANCELED:
			reasonCode = 2;
			break;
		case RECEIVE_NON_OK:
			reasonCode = 3;
			break;
		case SEND_NON_OK:
			reasonCode = 6;
			break;
		case CALLED_CLOSE:
			reasonCode = 5;
			break;
		default:
			reasonCode = 1;
		}
		// A 3xx in redirect mode calls the address the listener picks, in this same session.
		if (reasonCode == 3 && phone.getModeRedirectByResponse() && ((SipResponse) message).isStatusCode3xx())
		{
			try
			{
				Contact[] contacts = message.getContacts();
				String[] uris = new String[contacts.length];
				for (int i = 0; i < contacts.length; i++)
					uris[i] = contacts[i].getNameAddress().getAddress().toString();
				// The listener picks an index into the Contact URIs. Any value out of range, e.g.
				// -1, ends the session as usual.
				int ix = phone.phoneListener.redirectConfirmation(this, uris);
				if (ix >= 0 && ix < uris.length)
				{
					// The same session is reused for the new INVITE, with its extra headers and
					// video choice, and it returns before endSession, so the listener gets no
					// terminated.
					phone.makeCallImpl(this, account, uris[ix], null, additionalHeaders, null, useVideoCodecs, true);
					return;
				}
			}
			catch (SipException e)
			{
				log.error("cannot follow redirect", e);
			}
		}
		endSession(reasonCode, message);
	}

	@Override
	public void dialogStateChanged(AbstractDialog dialog, DialogState oldState, DialogState newState,
			DialogSubstate reason)
	{
		// Nothing here sets it back to false, so it stays true after the dialog leaves OPEN.
		if (newState == DialogState.OPEN)
			wasAnswered = true;
		Phone.instance().phoneListener.sessionStateChanged(this, oldState, newState);
	}

	@Override
	public void incomingPRACK(Dialog dialog, ServerTransaction prack, SipResponse response)
	{
		Phone.instance().phoneListener.incomingPRACK(this, prack.getInitialRequest(), response);
	}

	@Override
	public void PRACKTimeout(Dialog dialog)
	{
		// Only logged; the call itself is left as it is.
		log.error("no PRACK for reliable provisional response " + this);
	}

	@Override
	public boolean preSend(Dialog dialog, ClientTransaction transaction, SipRequest request, TransportInfo ti)
	{
		try
		{
			// Our Contact is added only when the request has none. Errors are logged and true is
			// still returned, so the request always goes out.
			if (!request.hasContact())
				dialog.setLocalContact(request, ti.getCurrentAddressListenPoint(), true);
		}
		catch (Throwable e)
		{
			log.error("cannot set local contact", e);
		}
		return true;
	}

	@Override
	public SecurityTriad getSecurityTriad(String realm)
	{
		return account.getSecurityTriad(realm);
	}

	/* ------------------------------------ transfer (REFER) ------------------------------------ */

	@Override
	public void referOkResponse(Dialog dialog, String id, SipResponse response, TransportInfo ti)
	{
		// A 2xx to our REFER only means it was accepted; the result comes in NOTIFYs, so this is
		// reported as progress.
		Phone.instance().getTransferCallbacks().transferProgressCallback(this, response.getStatusCode(), false,
				response);
	}

	@Override
	public void referFailResponse(Dialog dialog, String id, SipResponse response, TransportInfo ti)
	{
		// A null response is reported as 408.
		Phone.instance().getTransferCallbacks().transferFailedCallback(this,
				response != null ? response.getStatusCode() : 408, true, response);
	}

	/**
	 * NOTIFY about our REFER: the sipfrag status line tells progress, success or failure.
	 */
	@Override
	public void referIncomingNotify(Dialog dialog, String id, ServerTransaction notify)
	{
		SipRequest request = notify.getInitialRequest();
		try
		{
			// The NOTIFY gets 200 before its body is parsed, whatever the body says.
			notify.sendResponse(SipUtil.createResponse(request, 200, "OK", null));
		}
		catch (SipException e)
		{
			log.error("cannot answer REFER NOTIFY", e);
		}
		int code = 0;
		String frag = request.getBodyAsString();
		if (frag != null)
		{
			// Example: "SIP/2.0 180 Ringing" splits into SIP/2.0, 180 and Ringing, giving 180,
			// which counts as progress; 200 means success and 486 means failure. A body not
			// starting with SIP/ or with a non-numeric code leaves 0 and is only logged.
			String[] parts = frag.trim().split("\\s+");
			if (parts.length >= 2 && parts[0].startsWith("SIP/"))
			{
				try
				{
					code = Integer.parseInt(parts[1]);
				}
				catch (NumberFormatException e)
				{
					code = 0;
				}
			}
		}
		TransferCallbacks tc = Phone.instance().getTransferCallbacks();
		if (code == 0)
		{
			log.warn("REFER NOTIFY without status line");
			return;
		}
		if (code < 200)
			tc.transferProgressCallback(this, code, false, request);
		else if (code < 300)
			tc.transferSuccessCallback(this, request);
		else
			tc.transferFailedCallback(this, code, true, request);
	}

	/**
	 * The peer's REFER: accepted with 202, NOTIFY 100 sent, and the target given to the transfer
	 * callbacks, which make the call and register it by {@link Phone#setTransfer}.
	 */
	@Override
	public void referIncomingTransaction(Dialog dialog, String id, ServerTransaction refer)
	{
		SipRequest request = refer.getInitialRequest();
		TransferCallbacks tc = Phone.instance().getTransferCallbacks();
		try
		{
			// Callbacks are set first, so the transaction has handlers for the responses sent
			// below.
			refer.setCallbacks(new ServerTransactionCallbacksImpl());
			SipHeader h = request.getHeader("Refer-To", true);
			if (tc == null || !(h instanceof ReferTo))
			{
				// No transfer callbacks gives 603; a missing or unparsed Refer-To gives 400.
				refer.sendResponse(SipUtil.createResponse(request, tc == null ? 603 : 400, null, null));
				return;
			}
			NameAddress na = ((ReferTo) h).getNameAddress();
			// Cloned, so removing Replaces below does not alter the received REFER's URI.
			SipURL target = (SipURL) na.getAddress().clone();
			Map<String, List<SipHeader>> ah = null;
			String replaces = target.getHeader("Replaces");
			if (replaces != null)
			{
				// Attended transfer: "call-id;to-tag=..;from-tag=.." goes into the new INVITE.
				String[] p = URLDecoder.decode(replaces.replace("+", "%2B"), "UTF-8").split(";");
				String toTag = null, fromTag = null;
				// Starts at 1 because p[0] is the Call-ID. The tags may come in any order, and
				// unknown parameters are ignored.
				for (int i = 1; i < p.length; i++)
				{
					if (p[i].startsWith("to-tag="))
						toTag = p[i].substring(7);
					else if (p[i].startsWith("from-tag="))
						fromTag = p[i].substring(9);
				}
				List<SipHeader> list = new ArrayList<SipHeader>();
				list.add(new Replaces(p[0], toTag, fromTag, false));
				ah = new HashMap<String, List<SipHeader>>();
				ah.put("INVITE", list);
				// Taken off the target that is passed on, so Replaces travels only in ah under
				// "INVITE".
				target.removeHeader("Replaces");
			}
			// Order matters: 202 first, then referId is stored so sendReferNotify can address the
			// subscription, then NOTIFY 100 goes out before the callbacks start the new call,
			// whose progress later NOTIFYs report.
			refer.sendResponse(SipUtil.createResponse(request, 202, "Accepted", null));
			referId = id;
			sendReferNotify(100, "Trying");
			tc.transferIncomingREFERCallback(this, target.toString(), na.getDisplayName(), ah, request);
		}
		catch (Throwable e)
		{
			log.error("cannot handle incoming REFER", e);
		}
	}

	@Override
	public void referStopToSendNotify(Dialog dialog, String id, String reason, SipMessage message, TransportInfo ti)
	{
		// Only logged; referId is kept.
		log.debug("stop REFER NOTIFY, reason " + reason);
	}
}
