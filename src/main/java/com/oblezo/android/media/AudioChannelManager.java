/*
 * Keeps a static list of audio channel records, each with a channel id, a mode and the
 * configuration it was last started with. Callers add ids, then move each record between STARTED,
 * PAUSED and STOPPED. getFreeChannel and allChannelsStopped read those modes. Every lookup is a
 * linear scan that returns the first record with the id, and calls for an unknown id do nothing.
 */
package com.oblezo.android.media;

import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class AudioChannelManager {

	public static ArrayList<AudioChannel> channelList = new ArrayList<AudioChannel>();

	public static void reset() {
		channelList.clear();
	}

	/**
	 * Ids are not checked for duplicates; if one is added twice, lookups only ever find the first
	 * record.
	 */
	public static void addAudioChannel(int channelId) {
		AudioChannel currAudioChannel = new AudioChannel();
		currAudioChannel.channel = channelId;
		channelList.add(currAudioChannel);
	}

	public static void removeChannel(int id) {
		AudioChannel currAudioChannel = getAudioChannel(id);
		if (currAudioChannel != null)
			channelList.remove(currAudioChannel);
	}

	public static void stopChannel(int id) {
		AudioChannel curr = getAudioChannel(id);
		if (curr != null)
			curr.mode = AudioChannel.ChannelMode.STOPPED;
	}

	/**
	 * Stores the configuration and marks the channel STARTED; resumeChannel does the same.
	 */
	public static void startChannel(ChannelConfiguration configuration) {
		AudioChannel curr = getAudioChannel(configuration.channel);
		if (curr != null) {
			curr.channelConfiguration = configuration;
			curr.mode = AudioChannel.ChannelMode.STARTED;
		}
	}

	public static void resumeChannel(ChannelConfiguration configuration) {
		AudioChannel curr = getAudioChannel(configuration.channel);
		if (curr != null) {
			curr.channelConfiguration = configuration;
			curr.mode = AudioChannel.ChannelMode.STARTED;
		}
	}

	public static void pauseChannel(int id) {
		AudioChannel curr = getAudioChannel(id);
		if (curr != null)
			curr.mode = AudioChannel.ChannelMode.PAUSED;
	}

	public static AudioChannel getAudioChannel(int id) {
		Iterator<AudioChannel> iter = channelList.iterator();
		while (iter.hasNext()) {
			AudioChannel currChannel = iter.next();
			if (currChannel.channel == id)
				return currChannel;
		}

		return null;
	}

	/**
	 * Returns the id of the first STOPPED channel in insertion order, or -1 when none is stopped
	 * or the list is empty.
	 */
	public static int getFreeChannel() {
		for (AudioChannel currAudioChannel: channelList) {
			Log.d("BBB", "Checking for free channels: channel = " + currAudioChannel.mode);
		}
		
		for (AudioChannel currAudioChannel : channelList) {
			if (currAudioChannel.mode == AudioChannel.ChannelMode.STOPPED)
				return currAudioChannel.channel;
		}
		return -1;
	}

	/**
	 * Returns true for an empty list, since no record can then be in another mode.
	 */
	public static boolean allChannelsStopped() {
		for (AudioChannel currAudioChannel: channelList) {
			Log.d("BBB", "Checking for started channels: channel = " + currAudioChannel.mode);
		}
		
		for (AudioChannel currAudioChannel : channelList) {
			if (currAudioChannel.mode != AudioChannel.ChannelMode.STOPPED)
				return false;
		}
		return true;
	}
}
