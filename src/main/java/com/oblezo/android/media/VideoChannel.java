package com.oblezo.android.media;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;

/**
 * One channel of the video engine as VideoEngineACAdapter keeps it: its number, whether it is in
 * use, the camera connected to it and what its RTP stream sends.
 */
public class VideoChannel {

	public enum ChannelState {
		CREATED, STARTED
	}

	/**
	 * NOT_STARTED: nothing sent yet; CAMERA: live camera frames; STATIC: a still frame instead of
	 * the camera; ERROR: the state could not be read.
	 */
	public enum RtpSendState {
		NOT_STARTED, CAMERA, STATIC, ERROR
	}

	/**
	 * Guards rtpSendState of every channel.
	 */
	public static final Object syncRtpSendObject = new Object();

	public int channel;
	/**
	 * Null for a new channel until a state is set.
	 */
	public ChannelState channelState;
	public int captureDeviceId;
	public CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing;
	/**
	 * Read and write this only while holding syncRtpSendObject.
	 */
	public RtpSendState rtpSendState = RtpSendState.NOT_STARTED;
}
