package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.ConnectionInfo;
import com.oblezo.sdp.MediaAnnouncement;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.Origin;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.TimeDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDP offer/answer model (RFC 3264) for audio, DTMF (telephone-event) and video:
 * builds an offer from the supported codecs, answers an offer with the codecs both
 * sides support, and takes the using codecs from an answer to our offer.
 * <p>
 * An answer keeps the payload numbers of the offer, lists the common codecs in the
 * order of the offer and rejects (port 0) every media line it does not use. Of several
 * offered lines of one media type, the one whose RTP profile comes first in the
 * preferred profiles is used.
 */
public class OfferAnswerUtil
{
	private static final Logger log = LoggerFactory.getLogger("OfferAnswerUtil");

	static final String SENDRECV = "sendrecv";
	static final String SENDONLY = "sendonly";
	static final String RECVONLY = "recvonly";
	static final String INACTIVE = "inactive";

	static final String TELEPHONE_EVENT = "telephone-event";

	/* names written as the codecs' registrations write them; others stay as given */
	static final String[] STANDARD_MIME_NAMES = {
		"PCMU", "PCMA", "GSM", "G723", "G722", "G729", "G726-32", "CN", "iLBC", "speex", "opus",
		"AMR", "AMR-WB", "SILK", "telephone-event", "H263", "H263-1998", "H264", "VP8", "VP9"
	};

	/* static payload types of RFC 3551, used when an offer has no rtpmap for them */
	static final String[] STATIC_PT_MIME = new String[35];
	/**
	 * Indexes left unset stay null, so getFullMime gives null for them and the format is skipped,
	 * like an unmapped dynamic type.
	 */
	static
	{
		STATIC_PT_MIME[0] = "PCMU/8000";
		STATIC_PT_MIME[3] = "GSM/8000";
		STATIC_PT_MIME[4] = "G723/8000";
		STATIC_PT_MIME[8] = "PCMA/8000";
		STATIC_PT_MIME[9] = "G722/8000";
		STATIC_PT_MIME[13] = "CN/8000";
		STATIC_PT_MIME[18] = "G729/8000";
		STATIC_PT_MIME[34] = "H263/90000";
	}

	static boolean offerAllCryptoSuits = false;
	static boolean zeroPortHold = false;

	/**
	 * Secure and feedback profiles come first, so among several offered lines of one type the
	 * SAVPF line is tried before AVP. The setters keep the given list itself, so later changes by
	 * the caller affect later answers.
	 */
	static List<RtpProfile> preferredAudioProfiles = defaultProfiles("audio");
	static List<RtpProfile> preferredVideoProfiles = defaultProfiles("video");

	private OfferAnswerUtil()
	{
	}

	static List<RtpProfile> defaultProfiles(String mediaType)
	{
		List<RtpProfile> profiles=new ArrayList<RtpProfile>();
		profiles.add(new RtpProfile(mediaType, "RTP/SAVPF"));
		profiles.add(new RtpProfile(mediaType, "RTP/SAVP"));
		profiles.add(new RtpProfile(mediaType, "RTP/AVPF"));
		profiles.add(new RtpProfile(mediaType, "RTP/AVP"));
		return profiles;
	}

	/**
	 * With true an offer carries one crypto line for each suite of the codec, otherwise
	 * only for its first suite.
	 */
	public static void setOfferAllCryptoSuits(boolean set)
	{
		offerAllCryptoSuits=set;
	}

	/**
	 * With true an offer whose media is inactive (hold) is made with port 0.
	 */
	public static void setZeroPortHold(boolean set)
	{
		zeroPortHold=set;
	}

	public static List<RtpProfile> getPreferredAudioProfiles()
	{
		return preferredAudioProfiles;
	}

	public static List<RtpProfile> getPreferredVideoProfiles()
	{
		return preferredVideoProfiles;
	}

	public static void setPreferredAudioProfiles(List<RtpProfile> profiles)
	{
		preferredAudioProfiles=profiles;
	}

	public static void setPreferredVideoProfiles(List<RtpProfile> profiles)
	{
		preferredVideoProfiles=profiles;
	}

	/*
	 * Full mime "name/clock rate[/channels]", e.g. "PCMU/8000" or "opus/48000/2".
	 */

	public static String getStandardMimeName(String fullMime)
	{
		if(fullMime==null)
			return null;
		int ix=fullMime.indexOf('/');
		// Only the part before the first '/' is the name: "pcmu/8000" gives "PCMU", an unknown
		// "foo/8000" gives "foo" as written.
		String name=(ix==-1? fullMime: fullMime.substring(0, ix)).trim();
		for(String standard : STANDARD_MIME_NAMES)
		{
			if(standard.equalsIgnoreCase(name))
				return standard;
		}
		return name;
	}

	/**
	 * Returns 0 if the full mime has no (numeric) clock rate.
	 */
	public static int getClockRate(String fullMime)
	{
		// E.g. "opus/48000/2" gives 48000; "PCMU" gives 0.
		return mimePart(fullMime, 1, 0);
	}

	/**
	 * Returns 1 if the full mime gives no channels.
	 */
	public static int getChannels(String fullMime)
	{
		// E.g. "opus/48000/2" gives 2; "PCMU/8000" gives 1.
		return mimePart(fullMime, 2, 1);
	}

	private static int mimePart(String fullMime, int index, int def)
	{
		if(fullMime==null)
			return def;
		String[] parts=fullMime.split("/");
		if(parts.length<=index)
			return def;
		try
		{
			return Integer.parseInt(parts[index].trim());
		}
		catch(NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * Null equals only null; otherwise compared ignoring case.
	 */
	public static boolean strEquals(String s1, String s2)
	{
		return s1==null? s2==null: s1.equalsIgnoreCase(s2);
	}

	/**
	 * The direction attribute for the given flags: "sendrecv", "recvonly", "sendonly"
	 * or "inactive".
	 */
	public static String getSendRecvMode(boolean receive, boolean send)
	{
		if(receive && send)
			return SENDRECV;
		if(receive)
			return RECVONLY;
		if(send)
			return SENDONLY;
		return INACTIVE;
	}

	/**
	 * Value of the attribute "name:format rest" for the payload format, first of the media
	 * section, then of the session; returns "rest" or null. E.g. for rtpmap and "0" the value
	 * of "a=rtpmap:0 PCMU/8000" is "PCMU/8000".
	 */
	public static String searchAttr(MediaDescription md, SDP sdp, String name, String format)
	{
		// A media level attribute hides a session level one for the same format.
		for(int i=0, n=md.getAttributesNumber(); i<n; i++)
		{
			String value=formatValue(md.getAttribute(i), name, format);
			if(value!=null)
				return value;
		}
		for(int i=0, n=sdp.getAttributesNumber(); i<n; i++)
		{
			String value=formatValue(sdp.getAttribute(i), name, format);
			if(value!=null)
				return value;
		}
		return null;
	}

	private static String formatValue(Attribute attr, String name, String format)
	{
		if(!attr.getName().equalsIgnoreCase(name) || attr.getValue()==null)
			return null;
		String value=attr.getValue().trim();
		// The format must be followed by whitespace, so format "10" does not match "a=rtpmap:101
		// telephone-event/8000": the character after "10" is '1'.
		if(value.startsWith(format) && value.length()>format.length() &&
		   Character.isWhitespace(value.charAt(format.length())))
			return value.substring(format.length()).trim();
		return null;
	}

	/**
	 * The supported codec of this full mime (name, clock rate and channels) with the given
	 * profile (SAVP/SAVPF with crypto, AVPF/SAVPF with avpf). A codec whose fmtp is not
	 * optional matches only the same fmtp, when an fmtp is given. Returns null if none.
	 */
	public static SupportedCodec searchSupportedCodec(List<SupportedCodec> codecs, String fullMime, String fmtp,
			boolean isSecure, boolean isAvpf)
	{
		if(codecs==null || fullMime==null)
			return null;
		String mime=getStandardMimeName(fullMime);
		int clockRate=getClockRate(fullMime);
		int channels=getChannels(fullMime);
		// Readers lock the list itself, so code that changes a codec list must synchronize on the
		// same list.
		synchronized(codecs)
		{
			for(SupportedCodec codec : codecs)
			{
				if(strEquals(codec.getMime(), mime) &&
				   codec.getClockRate()==clockRate &&
				   codec.getChannels()==channels &&
				   codec.isCrypto()==isSecure &&
				   codec.isAvpf()==isAvpf)
				{
					// A null fmtp (offer gave none, or checkOffer) skips the fmtp test, as does a
					// codec whose fmtp is optional.
					if(!codec.isOptionalFmtp() && fmtp!=null && !fmtp.equalsIgnoreCase(codec.getFmtp()))
						continue;
					return codec;
				}
			}
		}
		return null;
	}

	/**
	 * Builds an offer: one media line for each enabled profile that has codecs, audio with
	 * the DTMF codecs added. A null list of video codecs offers no video; a null mode is
	 * "sendrecv".
	 */
	public static SDP buildOfferSdp(String host, List<RtpProfile> profiles,
			List<SupportedCodec> audioCodecs, List<SupportedCodec> dtmfCodecs, int audioPort, String audioMode,
			List<SupportedCodec> videoCodecs, int videoPort, String videoMode,
			long sessionId, long sessionVersion, boolean isIPv6) throws SDPException
	{
		SDP sdp=new SDP();
		setSessionFields(sdp, host, sessionId, sessionVersion, isIPv6);

		for(RtpProfile profile : profiles)
		{
			if(!profile.isEnabled() || !profile.isKnown())
				continue;
			List<SupportedCodec> codecs=profile.isAudio()? audioCodecs: videoCodecs;
			if(codecs==null)
				continue;
			List<SupportedCodec> selected=new ArrayList<SupportedCodec>();
			synchronized(codecs)
			{
				for(SupportedCodec codec : codecs)
				{
					// A codec goes only into the profile whose crypto and avpf flags equal its
					// own, so each codec appears under one profile.
					if(codec.isCrypto()==profile.isSecure() && codec.isAvpf()==profile.isAvpf())
						selected.add(codec);
				}
			}
			if(selected.isEmpty())
				continue;

			String mode=profile.isAudio()? audioMode: videoMode;
			int port=profile.isAudio()? audioPort: videoPort;
			// Compared case-sensitively: only the exact "inactive" gives port 0.
			if(zeroPortHold && INACTIVE.equals(mode))
				port=0;

			List<SupportedCodec> all=new ArrayList<SupportedCodec>(selected);
			// DTMF codecs follow the others whatever the profile, and never go on a video line.
			if(profile.isAudio() && dtmfCodecs!=null)
				all.addAll(dtmfCodecs);

			MediaDescription md=new MediaDescription(new MediaAnnouncement(profile.getMediaType(), port,
					profile.getMediaTransport()));
			for(SupportedCodec codec : all)
				md.getMediaAnnouncement().addFormat(Integer.toString(codec.getPreferredPt()));
			// The ptime of the first selected codec stands for the whole line.
			addCodecAttributes(md, all, selected.get(0).getPTime());

			if(profile.isSecure())
			{
				SupportedCodec codec=selected.get(0);
				CryptoAttr.Suite[] suites=codec.getCryptoSuites();
				// Crypto tags count from 1; the key and suites come from the first selected codec
				// only.
				int n=offerAllCryptoSuits? suites.length: 1;
				for(int i=0; i<n; i++)
				{
					CryptoAttr crypto=new CryptoAttr(i+1, suites[i],
							new CryptoAttr.KeyParam(CryptoAttr.KeyParam.INLINE, codec.getCryptoKey()));
					md.addAttribute(new Attribute("crypto", crypto.toString()));
				}
			}
			// The mode is written as the attribute name as given, with no value.
			md.addAttribute(new Attribute(mode==null? SENDRECV: mode, null));
			sdp.addMediaDescription(md);
		}
		log.debug("offer built with profiles "+RtpProfile.toString(profiles));
		return sdp;
	}

	/**
	 * Builds the answer to an offer into answerSDP and fills the using codec lists with the
	 * codecs of the accepted media lines.
	 *
	 * @param audioAttributes, videoAttributes attributes added to the accepted audio/video line, or null
	 * @param profiles the profiles to accept, in order of preference; null for the preferred profiles
	 * @return true if an audio or video line has common codecs
	 */
	public static boolean buildAnswerSdp(SDP offerSDP, String host,
			List<SupportedCodec> audioCodecs, List<SupportedCodec> dtmfCodecs, int audioPort, String audioMode,
			List<Attribute> audioAttributes,
			List<SupportedCodec> videoCodecs, int videoPort, String videoMode, List<Attribute> videoAttributes,
			long sessionId, long sessionVersion, boolean isIPv6, SDP answerSDP, List<RtpProfile> profiles,
			List<UsingCodec> usingAudioCodecs, List<UsingCodec> usingDtmfCodecs, List<UsingCodec> usingVideoCodecs)
		throws SDPException
	{
		// Everything earlier in answerSDP and in the using lists is lost, also when an exception
		// stops the build halfway.
		answerSDP.clear();
		setSessionFields(answerSDP, host, sessionId, sessionVersion, isIPv6);
		usingAudioCodecs.clear();
		usingDtmfCodecs.clear();
		usingVideoCodecs.clear();

		MediaDescription audioAnswer=null, videoAnswer=null;
		int audioIx=-1, videoIx=-1;
		// Only the first line of each type with common codecs (and, when secure, a common suite)
		// is accepted; answerLine adds to the using lists only when it returns a line.
		for(int i : orderOfferedLines(offerSDP, "audio", profiles!=null? profiles: preferredAudioProfiles))
		{
			audioAnswer=answerLine(offerSDP, offerSDP.getMediaDescription(i), host, audioCodecs, dtmfCodecs,
					audioPort, audioMode, audioAttributes, usingAudioCodecs, usingDtmfCodecs);
			if(audioAnswer!=null)
			{
				audioIx=i;
				break;
			}
		}
		for(int i : orderOfferedLines(offerSDP, "video", profiles!=null? profiles: preferredVideoProfiles))
		{
			videoAnswer=answerLine(offerSDP, offerSDP.getMediaDescription(i), host, videoCodecs, null,
					videoPort, videoMode, videoAttributes, usingVideoCodecs, null);
			if(videoAnswer!=null)
			{
				videoIx=i;
				break;
			}
		}

		// The answer keeps every offered line in offer order. A rejected line still needs one
		// format, so it repeats the first offered one with port 0.
		for(int i=0, n=offerSDP.getMediaDescriptionNumber(); i<n; i++)
		{
			if(i==audioIx)
				answerSDP.addMediaDescription(audioAnswer);
			else if(i==videoIx)
				answerSDP.addMediaDescription(videoAnswer);
			else
			{
				// rejected line: port 0 and the first offered format
				MediaAnnouncement ma=offerSDP.getMediaDescription(i).getMediaAnnouncement();
				MediaAnnouncement rejected=new MediaAnnouncement(ma.getMediaType(), 0, ma.getTransport());
				if(ma.getFormatsNumber()>0)
					rejected.addFormat(ma.getFormat(0));
				answerSDP.addMediaDescription(new MediaDescription(rejected));
			}
		}
		log.debug("answer: audio "+usingAudioCodecs+" dtmf "+usingDtmfCodecs+" video "+usingVideoCodecs);
		// DTMF alone does not make the answer usable.
		return !usingAudioCodecs.isEmpty() || !usingVideoCodecs.isEmpty();
	}

	/**
	 * Fills the using codec lists from the answer to our offer: for each media line the
	 * answer accepted (port not 0), the first of each media type.
	 *
	 * @param profiles the profiles to use; null for any
	 * @return true if an audio or video line has codecs
	 */
	public static boolean useAnswerSdp(SDP offerSDP, SDP answerSDP, List<RtpProfile> profiles,
			List<UsingCodec> usingAudioCodecs, List<UsingCodec> usingDtmfCodecs, List<UsingCodec> usingVideoCodecs)
		throws SDPException
	{
		usingAudioCodecs.clear();
		usingDtmfCodecs.clear();
		usingVideoCodecs.clear();

		// Lines pair by index; lines past the shorter SDP are ignored.
		int n=Math.min(offerSDP.getMediaDescriptionNumber(), answerSDP.getMediaDescriptionNumber());
		for(int i=0; i<n; i++)
		{
			MediaDescription om=offerSDP.getMediaDescription(i);
			MediaDescription am=answerSDP.getMediaDescription(i);
			MediaAnnouncement ama=am.getMediaAnnouncement();
			if(ama.getPort()==0)
				continue;
			RtpProfile profile=new RtpProfile(ama.getMediaType(), ama.getTransport());
			if(!profile.isKnown() || (profiles!=null && !profiles.contains(profile)))
				continue;
			List<UsingCodec> using=profile.isAudio()? usingAudioCodecs: usingVideoCodecs;
			// Only the first accepted line of each media type is used; later ones are skipped.
			if(!using.isEmpty())
				continue;

			CryptoAttr local=null, remote=null;
			if(profile.isSecure())
			{
				remote=firstCrypto(am);
				if(remote!=null)
				{
					for(CryptoAttr offered : cryptoAttrs(om))
					{
						// The answer's first crypto line selects our offered line with the same
						// tag; of several with that tag the last wins. A secure line with none is
						// not used.
						if(offered.getTag()==remote.getTag())
							local=offered;
					}
				}
				if(local==null)
				{
					log.warn("answer line "+i+" has no crypto matching the offer");
					continue;
				}
			}

			boolean[] ours=getDirection(om, offerSDP);
			boolean[] theirs=getDirection(am, answerSDP);
			// We receive only if our offer allowed receiving and the answer sends, and the other
			// way round for send.
			boolean receive=ours[0] && theirs[1];
			boolean send=ours[1] && theirs[0];

			String localHost=getHost(om, offerSDP);
			String remoteHost=getHost(am, answerSDP);
			int receivePTime=getPTime(om);
			int sendPTime=getPTime(am);

			for(int k=0, nf=ama.getFormatsNumber(); k<nf; k++)
			{
				String format=ama.getFormat(k);
				String fullMime=getFullMime(am, answerSDP, format);
				// The answer's rtpmap wins, then the offer's, then the static payload table.
				if(fullMime==null)
					fullMime=getFullMime(om, offerSDP, format);
				if(fullMime==null)
					continue;
				int pt=Integer.parseInt(format);
				// The same payload number is used both ways, local then remote ports and ptimes.
				UsingCodec codec=new UsingCodec(getStandardMimeName(fullMime), getClockRate(fullMime),
						getChannels(fullMime), pt, pt, localHost, om.getMediaAnnouncement().getPort(),
						remoteHost, ama.getPort(), receivePTime, sendPTime, receive, send,
						searchAttr(om, offerSDP, "fmtp", format), searchAttr(am, answerSDP, "fmtp", format));
				codec.setAvpf(profile.isAvpf());
				codec.setLocalAttributes(otherAttributes(om));
				codec.setRemoteAttributes(otherAttributes(am));
				if(profile.isSecure())
					codec.setCrypto(local, remote);
				// telephone-event on a video line is dropped.
				if(TELEPHONE_EVENT.equals(codec.getMime()))
				{
					if(profile.isAudio())
						usingDtmfCodecs.add(codec);
				}
				else
					using.add(codec);
			}
		}
		log.debug("answer used: audio "+usingAudioCodecs+" dtmf "+usingDtmfCodecs+" video "+usingVideoCodecs);
		return !usingAudioCodecs.isEmpty() || !usingVideoCodecs.isEmpty();
	}

	/**
	 * True if the offer has an audio line in use (port not 0) with a connection address of
	 * the given IP version and a codec we support.
	 */
	public static boolean checkOffer(SDP offerSDP, boolean isIPv6, List<SupportedCodec> audioCodecs)
	{
		for(int i=0, n=offerSDP.getMediaDescriptionNumber(); i<n; i++)
		{
			MediaDescription md=offerSDP.getMediaDescription(i);
			MediaAnnouncement ma=md.getMediaAnnouncement();
			if(!"audio".equalsIgnoreCase(ma.getMediaType()) || ma.getPort()==0)
				continue;
			ConnectionInfo ci=md.getConnectionInfo()!=null? md.getConnectionInfo(): offerSDP.getConnectionInfo();
			// Lines whose connection address (line, else session) is of the other IP version do
			// not count.
			if(ci==null || !ci.getAddrType().equalsIgnoreCase(isIPv6? "IP6": "IP4"))
				continue;
			RtpProfile profile=new RtpProfile(ma.getMediaType(), ma.getTransport());
			for(int k=0, nf=ma.getFormatsNumber(); k<nf; k++)
			{
				String format=ma.getFormat(k);
				if(searchSupportedCodec(audioCodecs, getFullMime(md, offerSDP, format),
						null, profile.isSecure(), profile.isAvpf())!=null)
					return true;
			}
		}
		return false;
	}

	public static void setLocalAddress(List<UsingCodec> codecs, String host, int port)
	{
		for(UsingCodec codec : codecs)
		{
			codec.setLocalHost(host);
			codec.setLocalPort(port);
		}
	}

	/**
	 * Sets the send ptime of each using codec to the ptime of its supported codec, when
	 * ignoreRemote is set or the peer gave no ptime.
	 */
	public static void setUsingCodecSendPTimeBySupportedCodec(List<UsingCodec> usingCodecs,
			List<SupportedCodec> supportedCodecs, boolean ignoreRemote)
	{
		for(UsingCodec using : usingCodecs)
		{
			SupportedCodec supported=findSupported(supportedCodecs, using);
			// A send ptime of 0 means the peer gave none, as getPTime returns 0 then.
			if(supported!=null && (ignoreRemote || using.getSendPTime()==0))
				using.setSendPTime(supported.getPTime());
		}
	}

	/**
	 * Moves the supported codecs that are in use to the start of the list, in the order of
	 * the using codecs, so the next offer proposes them first.
	 */
	public static void reorderSupportedCodec(List<SupportedCodec> supportedCodecs, List<UsingCodec> usingCodecs)
	{
		synchronized(supportedCodecs)
		{
			List<SupportedCodec> result=new ArrayList<SupportedCodec>();
			for(UsingCodec using : usingCodecs)
			{
				for(SupportedCodec supported : supportedCodecs)
				{
					// Identity keeps each supported codec at most once; a using codec with no
					// match adds nothing. E.g. supported A,B,C with B in use gives B,A,C.
					if(matches(supported, using) && !containsSame(result, supported))
					{
						result.add(supported);
						break;
					}
				}
			}
			for(SupportedCodec supported : supportedCodecs)
			{
				if(!containsSame(result, supported))
					result.add(supported);
			}
			// Done under the lock so synchronized readers never see the list empty.
			supportedCodecs.clear();
			supportedCodecs.addAll(result);
		}
	}

	/**
	 * Puts the crypto suite in use first in the suites of its supported codec, so the next
	 * offer proposes it first.
	 */
	public static void reorderSupportedCrypto(List<SupportedCodec> supportedCodecs, List<UsingCodec> usingCodecs)
	{
		for(UsingCodec using : usingCodecs)
		{
			if(!using.isCrypto() || using.getCryptoLocal()==null)
				continue;
			SupportedCodec supported=findSupported(supportedCodecs, using);
			if(supported==null || !supported.isCrypto())
				continue;
			CryptoAttr.Suite suite=using.getCryptoLocal().getSuite();
			List<CryptoAttr.Suite> suites=new ArrayList<CryptoAttr.Suite>(Arrays.asList(supported.getCryptoSuites()));
			// The suite is moved only if the codec has it; otherwise the suites stay as they were.
			if(suites.remove(suite))
			{
				suites.add(0, suite);
				supported.updateCryptoSuites(suites.toArray(new CryptoAttr.Suite[suites.size()]));
			}
		}
	}

	/* ---------------------------------------------------------------------------------- */

	private static void setSessionFields(SDP sdp, String host, long sessionId, long sessionVersion, boolean isIPv6)
		throws SDPException
	{
		String addrType=isIPv6? "IP6": "IP4";
		sdp.setProtocolVersion(0);
		// The "-" user and session name and t=0 0 (no start or stop time) are the same in every
		// offer and answer.
		sdp.setOrigin(new Origin("-", sessionId, sessionVersion, "IN", addrType, host));
		sdp.setSessionName("-");
		sdp.setConnectionInfo(new ConnectionInfo("IN", addrType, host));
		sdp.addTimeDescription(new TimeDescription(0, 0));
	}

	/* rtpmap, fmtp, ptime and the codecs' own attributes */
	private static void addCodecAttributes(MediaDescription md, List<SupportedCodec> codecs, int ptime)
		throws SDPException
	{
		// Order on the line: all rtpmaps, then all fmtps, one ptime, then each codec's own
		// attributes.
		for(SupportedCodec codec : codecs)
			md.addAttribute(new Attribute("rtpmap", codec.getPreferredPt()+" "+codec.getFullMimeName()));
		for(SupportedCodec codec : codecs)
		{
			if(codec.getFmtp()!=null)
				md.addAttribute(new Attribute("fmtp", codec.getPreferredPt()+" "+codec.getFmtp()));
		}
		if(ptime>0)
			md.addAttribute(new Attribute("ptime", Integer.toString(ptime)));
		for(SupportedCodec codec : codecs)
		{
			for(Attribute attr : codec.getAttributes())
				md.addAttribute(attr);
		}
	}

	/* indexes of the offered lines of the media type with an accepted profile, by preference */
	private static List<Integer> orderOfferedLines(SDP offerSDP, String mediaType, List<RtpProfile> profiles)
	{
		List<Integer> result=new ArrayList<Integer>();
		// Profiles outer, lines inner: the result is sorted by profile preference, then by offer
		// order. Disabled profiles, other types, port 0 and unlisted profiles never appear;
		// contains stops duplicates when a profile is listed twice.
		for(RtpProfile preferred : profiles)
		{
			if(!preferred.isEnabled())
				continue;
			for(int i=0, n=offerSDP.getMediaDescriptionNumber(); i<n; i++)
			{
				MediaAnnouncement ma=offerSDP.getMediaDescription(i).getMediaAnnouncement();
				if(!mediaType.equalsIgnoreCase(ma.getMediaType()) || ma.getPort()==0)
					continue;
				if(preferred.equals(new RtpProfile(ma.getMediaType(), ma.getTransport())) && !result.contains(i))
					result.add(i);
			}
		}
		return result;
	}

	/* the answer's line for an offered line, or null if nothing in common */
	private static MediaDescription answerLine(SDP offerSDP, MediaDescription om, String host,
			List<SupportedCodec> codecs, List<SupportedCodec> dtmfCodecs, int port, String mode,
			List<Attribute> extraAttributes, List<UsingCodec> using, List<UsingCodec> usingDtmf)
		throws SDPException
	{
		// Null codecs accept no line, so that type is rejected.
		if(codecs==null)
			return null;
		MediaAnnouncement oma=om.getMediaAnnouncement();
		RtpProfile profile=new RtpProfile(oma.getMediaType(), oma.getTransport());

		List<String> formats=new ArrayList<String>();
		List<SupportedCodec> common=new ArrayList<SupportedCodec>();
		List<String> dtmfFormats=new ArrayList<String>();
		List<SupportedCodec> dtmfCommon=new ArrayList<SupportedCodec>();
		for(int k=0, n=oma.getFormatsNumber(); k<n; k++)
		{
			String format=oma.getFormat(k);
			String fullMime=getFullMime(om, offerSDP, format);
			if(fullMime==null)
				continue;
			// DTMF matches by clock rate only, whatever the profile.
			if(TELEPHONE_EVENT.equals(getStandardMimeName(fullMime)))
			{
				SupportedCodec dtmf=searchDtmf(dtmfCodecs, fullMime);
				if(dtmf!=null)
				{
					dtmfFormats.add(format);
					dtmfCommon.add(dtmf);
				}
				continue;
			}
			SupportedCodec codec=searchSupportedCodec(codecs, fullMime, searchAttr(om, offerSDP, "fmtp", format),
					profile.isSecure(), profile.isAvpf());
			if(codec!=null)
			{
				formats.add(format);
				common.add(codec);
			}
		}
		if(common.isEmpty())
		{
			log.debug("no common codecs in offered "+oma);
			return null;
		}

		CryptoAttr local=null, remote=null;
		if(profile.isSecure())
		{
			// The first offered crypto line whose suite the first common codec supports is chosen;
			// the answer keeps its tag and suite but gives our own key.
			SupportedCodec codec=common.get(0);
			for(CryptoAttr offered : cryptoAttrs(om))
			{
				if(Arrays.asList(codec.getCryptoSuites()).contains(offered.getSuite()))
				{
					remote=offered;
					local=new CryptoAttr(offered.getTag(), offered.getSuite(),
							new CryptoAttr.KeyParam(CryptoAttr.KeyParam.INLINE, codec.getCryptoKey()));
					break;
				}
			}
			if(local==null)
			{
				log.debug("no common crypto suite in offered "+oma);
				return null;
			}
		}

		// Our side comes from the mode, theirs from the offer.
		boolean[] theirs=getDirection(om, offerSDP);
		boolean[] ours=modeDirection(mode);
		boolean receive=ours[0] && theirs[1];
		boolean send=ours[1] && theirs[0];

		MediaDescription md=new MediaDescription(new MediaAnnouncement(oma.getMediaType(), port, oma.getTransport()));
		List<SupportedCodec> all=new ArrayList<SupportedCodec>();
		// Common codecs keep offer order with the offer's payload numbers; DTMF follows after
		// them.
		for(int k=0; k<common.size(); k++)
		{
			md.getMediaAnnouncement().addFormat(formats.get(k));
			all.add(withPt(common.get(k), formats.get(k)));
		}
		for(int k=0; k<dtmfCommon.size(); k++)
		{
			md.getMediaAnnouncement().addFormat(dtmfFormats.get(k));
			all.add(withPt(dtmfCommon.get(k), dtmfFormats.get(k)));
		}
		addCodecAttributes(md, all, common.get(0).getPTime());
		if(extraAttributes!=null)
		{
			for(Attribute attr : extraAttributes)
				md.addAttribute(attr);
		}
		if(local!=null)
			md.addAttribute(new Attribute("crypto", local.toString()));
		md.addAttribute(new Attribute(getSendRecvMode(receive, send), null));

		String remoteHost=getHost(om, offerSDP);
		int sendPTime=getPTime(om);
		List<Attribute> remoteAttributes=otherAttributes(om);
		for(int k=0; k<all.size(); k++)
		{
			// Index k runs over common, then dtmfCommon, in the same order as all.
			SupportedCodec codec=k<common.size()? common.get(k): dtmfCommon.get(k-common.size());
			String format=k<common.size()? formats.get(k): dtmfFormats.get(k-common.size());
			int pt=Integer.parseInt(format);
			// Receive ptime is our codec's, send ptime is the one the offer asked for (0 if none).
			UsingCodec uc=new UsingCodec(codec.getMime(), codec.getClockRate(), codec.getChannels(), pt, pt,
					host, port, remoteHost, oma.getPort(), codec.getPTime(), sendPTime, receive, send,
					codec.getFmtp(), searchAttr(om, offerSDP, "fmtp", format));
			uc.setAvpf(profile.isAvpf());
			uc.setLocalAttributes(new ArrayList<Attribute>(codec.getAttributes()));
			uc.setRemoteAttributes(remoteAttributes);
			if(local!=null)
				uc.setCrypto(local, remote);
			if(k<common.size())
				using.add(uc);
			else if(usingDtmf!=null)
				usingDtmf.add(uc);
		}
		return md;
	}

	/* copy of the codec carrying the payload number of the offer */
	private static SupportedCodec withPt(SupportedCodec codec, String format)
	{
		// A copy, so setting the payload number never changes the shared supported codec.
		SupportedCodec copy=new SupportedCodec(codec);
		copy.setPreferredPt(Integer.parseInt(format));
		return copy;
	}

	private static SupportedCodec searchDtmf(List<SupportedCodec> dtmfCodecs, String fullMime)
	{
		if(dtmfCodecs==null)
			return null;
		synchronized(dtmfCodecs)
		{
			for(SupportedCodec codec : dtmfCodecs)
			{
				// E.g. "telephone-event/8000" matches a DTMF codec of 8000; a missing clock rate
				// is 0 and matches only a codec of 0.
				if(TELEPHONE_EVENT.equals(codec.getMime()) && codec.getClockRate()==getClockRate(fullMime))
					return codec;
			}
		}
		return null;
	}

	/* rtpmap value of the format, or the RFC 3551 name of a static payload type */
	private static String getFullMime(MediaDescription md, SDP sdp, String format)
	{
		String fullMime=searchAttr(md, sdp, "rtpmap", format);
		if(fullMime!=null)
			return fullMime;
		try
		{
			int pt=Integer.parseInt(format);
			// E.g. "96" without rtpmap gives null; a negative or out of range number also gives
			// null.
			return pt>=0 && pt<STATIC_PT_MIME.length? STATIC_PT_MIME[pt]: null;
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}

	/* {receive, send} of a line: its direction attribute, else the session's, else sendrecv */
	private static boolean[] getDirection(MediaDescription md, SDP sdp)
	{
		// The first direction attribute of the line wins; the session's is used only when the line
		// has none.
		for(int i=0, n=md.getAttributesNumber(); i<n; i++)
		{
			if(isDirection(md.getAttribute(i).getName()))
				return modeDirection(md.getAttribute(i).getName());
		}
		for(int i=0, n=sdp.getAttributesNumber(); i<n; i++)
		{
			if(isDirection(sdp.getAttribute(i).getName()))
				return modeDirection(sdp.getAttribute(i).getName());
		}
		return modeDirection(null);
	}

	private static boolean isDirection(String name)
	{
		return SENDRECV.equalsIgnoreCase(name) || SENDONLY.equalsIgnoreCase(name) ||
			RECVONLY.equalsIgnoreCase(name) || INACTIVE.equalsIgnoreCase(name);
	}

	private static boolean[] modeDirection(String mode)
	{
		if(SENDONLY.equalsIgnoreCase(mode))
			return new boolean[]{false, true};
		if(RECVONLY.equalsIgnoreCase(mode))
			return new boolean[]{true, false};
		if(INACTIVE.equalsIgnoreCase(mode))
			return new boolean[]{false, false};
		// Null or any other value means sendrecv.
		return new boolean[]{true, true};
	}

	/* connection address of the line, else of the session, without a "/ttl" */
	private static String getHost(MediaDescription md, SDP sdp)
	{
		ConnectionInfo ci=md.getConnectionInfo()!=null? md.getConnectionInfo(): sdp.getConnectionInfo();
		if(ci==null)
			return null;
		String address=ci.getAddress();
		int ix=address.indexOf('/');
		return ix==-1? address: address.substring(0, ix);
	}

	private static int getPTime(MediaDescription md)
	{
		for(int i=0, n=md.getAttributesNumber(); i<n; i++)
		{
			Attribute attr=md.getAttribute(i);
			if("ptime".equalsIgnoreCase(attr.getName()) && attr.getValue()!=null)
			{
				try
				{
					// A ptime that does not parse is logged and the search goes on to a later one.
					return Integer.parseInt(attr.getValue().trim());
				}
				catch(NumberFormatException e)
				{
					log.warn("wrong ptime: "+attr);
				}
			}
		}
		return 0;
	}

	private static List<CryptoAttr> cryptoAttrs(MediaDescription md)
	{
		List<CryptoAttr> result=new ArrayList<CryptoAttr>();
		for(int i=0, n=md.getAttributesNumber(); i<n; i++)
		{
			Attribute attr=md.getAttribute(i);
			if("crypto".equalsIgnoreCase(attr.getName()) && attr.getValue()!=null)
			{
				try
				{
					// A malformed crypto line is logged and skipped; the others still count.
					result.add(new CryptoAttr(attr.getValue()));
				}
				catch(IllegalArgumentException e)
				{
					log.warn("wrong crypto attribute: "+attr, e);
				}
			}
		}
		return result;
	}

	private static CryptoAttr firstCrypto(MediaDescription md)
	{
		List<CryptoAttr> list=cryptoAttrs(md);
		return list.isEmpty()? null: list.get(0);
	}

	/* the line's attributes other than rtpmap, fmtp, ptime, crypto and direction */
	private static List<Attribute> otherAttributes(MediaDescription md)
	{
		List<Attribute> result=new ArrayList<Attribute>();
		for(int i=0, n=md.getAttributesNumber(); i<n; i++)
		{
			Attribute attr=md.getAttribute(i);
			String name=attr.getName();
			// These are copied to the using codecs as the line's own extra attributes.
			if(!"rtpmap".equalsIgnoreCase(name) && !"fmtp".equalsIgnoreCase(name) &&
			   !"ptime".equalsIgnoreCase(name) && !"crypto".equalsIgnoreCase(name) && !isDirection(name))
				result.add(attr);
		}
		return result;
	}

	private static SupportedCodec findSupported(List<SupportedCodec> supportedCodecs, UsingCodec using)
	{
		synchronized(supportedCodecs)
		{
			for(SupportedCodec supported : supportedCodecs)
			{
				if(matches(supported, using))
					return supported;
			}
		}
		return null;
	}

	private static boolean matches(SupportedCodec supported, UsingCodec using)
	{
		return strEquals(supported.getMime(), using.getMime()) &&
			supported.getClockRate()==using.getClockRate() &&
			supported.getChannels()==using.getChannels() &&
			supported.isCrypto()==using.isCrypto() &&
			supported.isAvpf()==using.isAvpf();
	}

	private static boolean containsSame(List<SupportedCodec> list, SupportedCodec codec)
	{
		for(SupportedCodec c : list)
		{
			// Compared by identity, so equal but separate codec objects both stay.
			if(c==codec)
				return true;
		}
		return false;
	}
}
