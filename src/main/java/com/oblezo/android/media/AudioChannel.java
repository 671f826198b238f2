package com.oblezo.android.media;

import com.oblezo.android.media.service.ChannelConfiguration;

/**
 * One audio channel of the engine as AudioChannelManager keeps it: its number, whether it is
 * started, paused or stopped, and the configuration it was last started with.
 */
public class AudioChannel {

	public enum ChannelMode {
		STARTED, PAUSED, STOPPED
	}

	public int channel;
	/**
	 * A new channel is free until it is started.
	 */
	public ChannelMode mode = ChannelMode.STOPPED;
	/**
	 * Null for a new channel; nothing in this class clears it.
	 */
	public ChannelConfiguration channelConfiguration;
}
