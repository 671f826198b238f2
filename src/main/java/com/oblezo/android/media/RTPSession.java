package com.oblezo.android.media;

import com.oblezo.sdp.util.UsingCodec;

/**
 * One media stream of a call (audio or video) on an engine channel. A new session calls init()
 * while it is built, so a subclass can set its type there; the type is AUDIO unless init()
 * changes it.
 */
public abstract class RTPSession {

	public enum RTPSessionType {
		AUDIO, VIDEO
	}

	/**
	 * This initializer runs before init(), so init() can change the type.
	 */
	public RTPSessionType rtpSessionType = RTPSessionType.AUDIO;

	/**
	 * The engine channel of the session; -1 while no channel is started.
	 */
	protected int channel = -1;

	public RTPSession() {
		// Runs before the subclass's field initializers and constructor body; a subclass field set
		// in init() that also has an initializer gets overwritten.
		init();
	}

	public int getChannel() {
		return channel;
	}

	public abstract void init();

	public abstract void start(UsingCodec sendReceiveCodec, UsingCodec outDtmfCodec, UsingCodec redundancyCodec,
			boolean isHoldBeforeSignal, String callId);

	public abstract void close(boolean isHoldAfterSignal);

	public abstract void setMute(boolean isMute);

	public abstract void sendDtmf(int key, int duration);
}
