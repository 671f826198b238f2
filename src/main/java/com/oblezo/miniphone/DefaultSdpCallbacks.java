/*
 * Runs SDP offer/answer negotiation for a call Session. buildOffer writes our offer from the
 * phone's RTP profiles and the session's supported codecs. receivedOffer_buildAnswer parses a
 * remote offer, may switch IP family, and writes the answer. ourOffer_recevedAnswer applies a
 * remote answer to our earlier offer. Both negotiation paths fill the session's using codec lists,
 * track the remote SDP version, apply STUN local addresses and ptime rules, and move the chosen
 * codecs to the front of the supported lists so a later offer lists them first.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for negotiations with other parties in SDP
 * body(use for buildOffer() and other).
 */
class DefaultSdpCallbacks implements SdpCallbacks {

	static final Logger			log	= LoggerFactory.getLogger("MfSdpCallbacks");

	/**
	 * Forces our configured audio packet time into an SDP: any ptime attribute on the audio media
	 * description is replaced by one inserted as its first attribute. A null SDP or a configured
	 * ptime of zero or less changes nothing, and a missing audio section is only logged.
	 */
	private static void setSdpSupportedAudioPTime(SDP s)
	{
		if (s != null)
		{
			int ptime = Phone.instance().getSupportedAudioPTime();
			if (ptime > 0)
			{
				try
				{
					int ix = s.findMediaDescription("audio");
					if (ix == -1) throw new SDPException("no m=audio");
					MediaDescription md = s.getMediaDescription(ix);
					md.removeAttribute("ptime");
					md.addAttribute(0, new Attribute("ptime",
							Integer.toString(ptime)));
				} catch (SDPException e)
				{
					log.error("error during setting ptime", e);
				}
			}
		}
	}

	public byte[] buildOffer(Session session, int sdpNegotiationState,
			boolean isInvite,boolean isIPv6) throws SDPException {
		// Copying into a new list keeps the added video profiles out of the phone's own audio
		// profile list.
		List<RtpProfile> profiles = new ArrayList<>(Phone.instance().getOfferAudioProfiles());
		if (session.useVideoCodecs) profiles.addAll(Phone.instance().getOfferVideoProfiles()); 
		// The local SDP version is pre-incremented, so each offer carries a new version: a stored
		// 4 becomes 5, and 5 is written. Video codecs are passed as null when the session has
		// video off.
		SDP offerSDP = OfferAnswerUtil.buildOfferSdp(
				IPv6Utils.toString(session.getRtpHost(isIPv6,true)), profiles,
				session.supportedAudioCodecs, session.supportedDtmfCodecs,
				session.getRtpPort(true), session.audioSendReceiveMode,
				session.useVideoCodecs?session.supportedVideoCodecs:null, session.getRtpPort(false),
				session.videoSendReceiveMode, session.localSdpSession,
				++session.localSdpVersion, isIPv6);
		
		setSdpSupportedAudioPTime(offerSDP);

		// A non-null mapped audio address marks the SDP with a session info line.
		if (session.getMappedRtpAddress(true)!=null)
		{
			offerSDP.setSessionInfo("STUN mapped address");
		}

		return offerSDP.write();
	}

	public boolean ourOffer_recevedAnswer(Session session,
			byte[] offerSDPBody, byte[] answerSDPBody, int sdpNegotiationState,
			boolean isInvite) throws SDPException {
		SDP offerSDP = new SDP();
		offerSDP.read(offerSDPBody);
		SDP answerSDP = new SDP();
		answerSDP.read(answerSDPBody);

		// Called before useAnswerSdp refills the using codec lists.
		session.saveUsingCodecs();

		//notice remoteSdpVersionChanged
		long newValue = answerSDP.getOrigin().getSessionVersion();
		// A stored version of 5 and an answer version of 6 set the flag true and store 6; the same
		// 6 next time sets it false. useAnswerSdp then fills the using lists and reports whether
		// any codec is shared.
		session.remoteSdpVersionChanged = (newValue != session.remoteSdpVersion);
		session.remoteSdpVersion = newValue;

		// build using codec capabilities according to answer
		boolean existsCommonCodecs = OfferAnswerUtil.useAnswerSdp(offerSDP,
				answerSDP, null, session.usingAudioCodecs,
				session.usingDtmfCodecs, session.usingVideoCodecs);

		//if use STUN, the set ports and addresses to local values:
		if (session.getMappedRtpAddress(true)!=null)
		{
			// With a STUN mapped audio address, the using codecs get the phone's local RTP host
			// and the session's local ports instead. DTMF shares the audio port.
			String host = IPv6Utils.toString(Phone.instance().getLocalRtpHost(false));
			int audioPort = session.getLocalRtpPort(true);
			int videoPort = session.getLocalRtpPort(false);
			
			OfferAnswerUtil.setLocalAddress(session.usingAudioCodecs,host,audioPort);
			OfferAnswerUtil.setLocalAddress(session.usingDtmfCodecs,host,audioPort);
			OfferAnswerUtil.setLocalAddress(session.usingVideoCodecs,host,videoPort);
		}
		
		//set send PTime of the chosen codecs from the supported codecs,
		//ignoring remote PTime if configured so
		OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(session.usingAudioCodecs, session.supportedAudioCodecs,Phone.instance().isIgnoreRemotePTime());
		// As for audio on the line above, each chosen video codec takes its send ptime from the
		// matching supported codec, with the phone's ignore-remote-ptime setting passed through.
		OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(session.usingVideoCodecs, session.supportedVideoCodecs,Phone.instance().isIgnoreRemotePTime());

		//now reorder audio,DTMF and video codecs to put the used ones at the begin of list
		OfferAnswerUtil.reorderSupportedCodec(session.supportedAudioCodecs,session.usingAudioCodecs);
		OfferAnswerUtil.reorderSupportedCodec(session.supportedDtmfCodecs,session.usingDtmfCodecs);
		OfferAnswerUtil.reorderSupportedCodec(session.supportedVideoCodecs,session.usingVideoCodecs);

		// True only when useAnswerSdp found at least one codec shared by offer and answer.
		return existsCommonCodecs;
	}

	/**
	 * Returns the answer body, or null when no codec is shared. In both cases the local SDP
	 * version has already been incremented.
	 */
	public byte[] receivedOffer_buildAnswer(Session session,
			byte[] offerSDPBody, int sdpNegotiationState, boolean isInvite,boolean isIPv6) throws SDPException {

		SDP offerSDP = new SDP();
		offerSDP.read(offerSDPBody);

		session.saveUsingCodecs();

		//first check if offer IP type corresponse to configuration
		boolean isOK = OfferAnswerUtil.checkOffer(offerSDP, isIPv6, session.supportedAudioCodecs);
		
		if (isOK)
		{
			log.debug("offer SIP "+(isIPv6?"IPv6":"IPv4")+" can be used to build answer SDP");
		}
		else
		{
			// Without a local RTP host of the opposite family, the configured family is kept even
			// though the offer failed the check.
			if (Phone.instance().getLocalRtpHost(!isIPv6) == null)
			{
				log.warn("offer SIP "+(isIPv6?"IPv6":"IPv4")+" CANNOT BE used to build answer SDP. Opposite IP type is not set.");
			}
				
			else
			{
				log.warn("offer SIP "+(isIPv6?"IPv6":"IPv4")+" CANNOT BE used to build answer SDP");
				// If the opposite family passes, isIPv6 is flipped for the rest of the method, so
				// the answer's host and address type follow the offer. If both fail, the
				// configured family stays.
				if (OfferAnswerUtil.checkOffer(offerSDP, !isIPv6, session.supportedAudioCodecs))
				{
					log.warn("Oposite type: "+(!isIPv6?"IPv6":"IPv4")+" can be used to build answer SDP. So let use it !");
					isIPv6 = !isIPv6;
				}
				else
				{
					log.warn((!isIPv6?"IPv6":"IPv4")+" also CANNOT be be used to build answer SDP");
				}
			}
		}
			
		//notice remoteSdpVersionChanged
		long newValue = offerSDP.getOrigin().getSessionVersion();
		session.remoteSdpVersionChanged = (newValue != session.remoteSdpVersion);
		session.remoteSdpVersion = newValue;
		
		SDP answerSDP = new SDP();
		
		//now create (negotiate) audio&video codecs and create answerSDP at the same time
		boolean hasCommonCodecs = OfferAnswerUtil.buildAnswerSdp(
				offerSDP,
				IPv6Utils.toString(session.getRtpHost(isIPv6,true)),
				session.supportedAudioCodecs, session.supportedDtmfCodecs,
				session.getRtpPort(true), session.audioSendReceiveMode, null,
				session.useVideoCodecs?session.supportedVideoCodecs:null, session.getRtpPort(false),
				session.videoSendReceiveMode, null, session.localSdpSession,
				++session.localSdpVersion, isIPv6, answerSDP,null,session.usingAudioCodecs, session.usingDtmfCodecs, session.usingVideoCodecs);
		
		// Returning here skips the ptime, STUN and reorder steps, so the supported lists keep
		// their previous order.
		if (!hasCommonCodecs)
			return null;
				
		setSdpSupportedAudioPTime(answerSDP);

		if (session.getMappedRtpAddress(true)!=null)
		{
			answerSDP.setSessionInfo("STUN mapped address");
		}

		if (session.getMappedRtpAddress(true)!=null)
		{
			//with STUN, set ports and addresses of the used codecs to local values
			String host = IPv6Utils.toString(Phone.instance().getLocalRtpHost(false));
			int audioPort = session.getLocalRtpPort(true);
			int videoPort = session.getLocalRtpPort(false);
			
			OfferAnswerUtil.setLocalAddress(session.usingAudioCodecs,host,audioPort);
			OfferAnswerUtil.setLocalAddress(session.usingDtmfCodecs,host,audioPort);
			OfferAnswerUtil.setLocalAddress(session.usingVideoCodecs,host,videoPort);
		}
		
		//now remote PTime may differ from our PTime
		//If user wants, we ignore remote PTime and use the supported codec PTime
		if (Phone.instance().isIgnoreRemotePTime()) {
			// Unlike the received-answer path, which always makes these calls with the setting as
			// a flag, remote ptime is overridden here only when the phone is set to ignore it.
			OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(session.usingAudioCodecs, session.supportedAudioCodecs,true);
			OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(session.usingVideoCodecs, session.supportedVideoCodecs,true);
		}

		OfferAnswerUtil.reorderSupportedCodec(session.supportedAudioCodecs,session.usingAudioCodecs);
		OfferAnswerUtil.reorderSupportedCodec(session.supportedDtmfCodecs,session.usingDtmfCodecs);
		OfferAnswerUtil.reorderSupportedCodec(session.supportedVideoCodecs,session.usingVideoCodecs);
		// Only the answer path also reorders crypto entries to match the chosen codecs.
		OfferAnswerUtil.reorderSupportedCrypto(session.supportedAudioCodecs,session.usingAudioCodecs);
		OfferAnswerUtil.reorderSupportedCrypto(session.supportedDtmfCodecs,session.usingDtmfCodecs);
		OfferAnswerUtil.reorderSupportedCrypto(session.supportedVideoCodecs,session.usingVideoCodecs);
		
		return answerSDP.write();
	}};
