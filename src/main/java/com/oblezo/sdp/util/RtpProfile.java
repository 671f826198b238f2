/*
 * Describes one media profile from its media type and RTP transport, and derives flags for audio,
 * video, secure (SAVP) and feedback (AVPF) transports at construction. known is true only when the
 * media type is audio or video and the transport is one of the four listed RTP profiles. The
 * static helpers render and copy lists of profiles.
 */
package com.oblezo.sdp.util;

import java.util.ArrayList;
import java.util.List;

/**
 * RtpProfile ie RTP type (AVP, SAVP, etc) and type of media (audio or video)
 */
public class RtpProfile {
	
	public RtpProfile(String mediaType, String mediaTransport) {		
		this(mediaType, mediaTransport, true);
	}
	/**
	 * Both strings compare ignoring case; an unrecognized transport leaves secure and avpf false
	 * and clears known. mediaTransport must not be null, since toUpperCase is called on it.
	 */
	public RtpProfile(String mediaType, String mediaTransport, boolean enabled) {		
		this.mediaType = mediaType;
		this.mediaTransport = mediaTransport;
		if ("audio".equalsIgnoreCase(mediaType))
			this.audio = true;
		if ("video".equalsIgnoreCase(mediaType))
			this.video = true;
		known = video || audio;
		
		switch ( mediaTransport.toUpperCase() ) {
		case "RTP/SAVPF":
			secure = true;
			avpf = true;
			break;
		case "RTP/SAVP":
			secure = true;
			avpf = false;
			break;
		case "RTP/AVPF":
			secure = false;
			avpf = true;
			break;
		case "RTP/AVP":
			secure = false;
			avpf = false;
			break;
		default:
			known = false;
		}
		this.enabled = enabled;
	}
	
	/**
	 * Copies every field, so the copy can be enabled or disabled without touching the source.
	 */
	public RtpProfile(RtpProfile p) {
		mediaType = p.mediaType;
		mediaTransport = p.mediaTransport;
		audio = p.audio;
		video = p.video;
		known = p.known;
		secure = p.secure;
		avpf = p.avpf;
		enabled = p.enabled;
	}
	
	public boolean isKnown() {
		return known;
	}

	public boolean isVideo() {
		return video;
	}
	
	public boolean isAudio() {
		return audio;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isAvpf() {
		return avpf;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getMediaTransport() {
		return mediaTransport;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(mediaType).append(' ').append(mediaTransport).append(' ').append(enabled ? "(+)" : "(-)");
		return sb.toString();
	}
	
	/**
	 * Equality looks only at media type and transport, ignoring case, and does not compare
	 * enabled, so audio RTP/AVP (+) equals audio rtp/avp (-).
	 */
	@Override
	public boolean equals(Object obj) {
		boolean rv = false;
		if ( obj instanceof RtpProfile ) {
			RtpProfile other = (RtpProfile) obj;
			if ( this.mediaType.equalsIgnoreCase(other.mediaType) &&
				 this.mediaTransport.equalsIgnoreCase(other.mediaTransport) ) {
				rv = true;
			}
		}
		return rv;
	}
	
	public String toShortString() {
		return mediaType + ' ' + mediaTransport;
	}
	
	public static String toString(List<RtpProfile> profiles) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int l = profiles.size();
		for ( int i = 0; i < l; ++i ) {
			if ( i != 0 )
				sb.append(',');
			sb.append(profiles.get(i).toString());
		}
		sb.append(']');
		return sb.toString();
	}
	
	/**
	 * Wraps in angle brackets each profile that is the same object as select1 or select2, compared
	 * by reference rather than equals, for example [audio RTP/AVP (+),<audio RTP/SAVP (+)>].
	 */
	public static String toString(List<RtpProfile> profiles, RtpProfile select1, RtpProfile select2) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int l = profiles.size();
		for ( int i = 0; i < l; ++i ) {
			if ( i != 0 )
				sb.append(',');
			RtpProfile p = profiles.get(i);
			if ( p == select1 || p == select2 )
				sb.append('<');
			sb.append(p.toString());
			if ( p == select1 || p == select2 )
				sb.append('>');
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Each entry is rebuilt with the copy constructor, so enabling one in the result leaves the
	 * original list unchanged.
	 */
	public static List<RtpProfile> cloneProfiles(List<RtpProfile> profiles) {
		List<RtpProfile> result = new ArrayList<RtpProfile>();
		for (RtpProfile profile : profiles)
			result.add(new RtpProfile(profile));
		
		return result;
	}

	String mediaType, mediaTransport;
	boolean audio, video, known, secure, avpf, enabled;
}
