package com.oblezo.android.media;

/**
 * Told by AudioEngineACAdapter when the engine reports a broken connection on a channel.
 */
public interface RTPChannelNotActive {
	/**
	 * channel is the engine channel number the report is about.
	 */
	void channelNotActive(int channel, boolean isAlive);
}
