package com.ixlator.android.media.auxiliary;

/**
 * Audio codec description handed to the engine by the codec set calls and filled by the get calls.
 */
public class CodecAC {
	private String codecMIME;
	/**
	 * codecPt is the RTP payload type; ptime is the packet time in milliseconds.
	 */
	private int codecPt;
	private int ptime;

	public void setCodecMIME(String codecMIME) {
		this.codecMIME = codecMIME;
	}

	public void setCodecPt(int codecPt) {
		this.codecPt = codecPt;
	}

	public void setPtime(int ptime) {
		this.ptime = ptime;
	}
}
