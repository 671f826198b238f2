package com.oblezo.miniphone;

import com.oblezo.sdp.SDPException;

/**
 * SDP offer/answer of a session; the default is {@link DefaultSdpCallbacks}.
 */
public interface SdpCallbacks
{
	/**
	 * Session always passes sdpNegotiationState 1. isInvite is false for an UPDATE.
	 */
	public byte[] buildOffer(Session session, int sdpNegotiationState, boolean isInvite, boolean isIPv6)
			throws SDPException;

	/**
	 * @return false when the answer has no codec in common with the offer
	 */
	public boolean ourOffer_recevedAnswer(Session session, byte[] offerSDPBody, byte[] answerSDPBody,
			int sdpNegotiationState, boolean isInvite) throws SDPException;

	/**
	 * @return the answer, or null when the offer has no common codec
	 */
	public byte[] receivedOffer_buildAnswer(Session session, byte[] offerSDPBody, int sdpNegotiationState,
			boolean isInvite, boolean isIPv6) throws SDPException;
}
