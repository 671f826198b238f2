package com.ixlator.android.media.auxiliary;

/**
 * SRTP parameters of a channel; key is the master key handed to the engine beside the structure.
 */
public class SRTPParamsAC {
	/**
	 * A char array rather than a String, so the key can be overwritten after use.
	 */
	public char[] key;
	public int DigestSize;
	public boolean RTPEncryption;
	public boolean RTPAuthentication;
	public boolean RTCPEncryption;
	public boolean RTCPAuthentication;
	public boolean SSRTP;
	public int KeyDerivationRatePower;
}
