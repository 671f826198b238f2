/*
 * Drives one video call leg on top of RTPSession. start picks send and receive VideoCodec entries
 * for the negotiated mime, asks VideoEngine to start a channel, and keeps the returned number in
 * the inherited channel field. close and stop hand that number back to VideoEngine.stopChannel.
 * For H264 the local fmtp shapes the send entry and the remote fmtp shapes the receive entry.
 */
package com.oblezo.android.media;

import android.view.SurfaceView;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.UsingCodec;

import java.util.ArrayList;

/**
 * Represents a RTP video call
 *
 */
public class VideoRTPSession extends RTPSession {

	private final static String TAG = "VideoRTPSession";
	
	/**
	 * Defaults to front-facing; setVideoDirection replaces it.
	 */
	private CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;	

	public static boolean videoInCall = false;
	
	public UsingCodec outCodec; 

	@Override
	public void init() {

		Log.d(TAG, "init VideoRTPSession");

		rtpSessionType = RTPSessionType.VIDEO;
	}

	@Override
	public void close(boolean hold) {

		// The hold flag is not consulted; the channel is always stopped.
		VideoEngine.stopChannel(channel);
	}

	@Override
	public void setMute(boolean shouldMute) {
		// Video does not care about mute
	}

	@Override
	public void sendDtmf(int dtmfValue, int duration) {
		// Video does not have any form of dtmf
	}

	public void setVideoDirection(CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) {
		
		this.facing=facing;
	}

	@Override
	public void start(UsingCodec sendReceiveCodec,
			UsingCodec dtmfCodec,
			UsingCodec redundancyCodec,
			boolean hold,
			String callId) {
		
		outCodec=sendReceiveCodec;
		Log.d(TAG, "start VideoRTPSession");
		
        // Both lookups use the same mime and differ only in which fmtp is applied for H264.
        VideoCodec sendCodec = getSendCodec(sendReceiveCodec);
        VideoCodec receiveCodec = getReceiveCodec(sendReceiveCodec);
        
		Log.d(TAG, "--->>> Calling startChannel for Video with " + sendReceiveCodec.toString());
				
		channel = VideoEngine.startChannel(sendReceiveCodec.getRemoteHost(), sendReceiveCodec.getRemotePort(), 
										   sendReceiveCodec.getLocalPort(), receiveCodec, sendCodec);

		Log.d(TAG, "--->>> Channel " + this.channel + " started");
		
		// On -1, engine channels 0 and 1 are stopped by literal number and the start is tried
		// exactly once more.
		if(this.channel == -1) {
			Log.e(TAG, "startChannel returned -1, close channel and retry");
			VideoEngine.stopChannel(0);
			VideoEngine.stopChannel(1);
			channel = VideoEngine.startChannel(sendReceiveCodec.getRemoteHost(),
											   sendReceiveCodec.getRemotePort(), 
											   sendReceiveCodec.getLocalPort(),
											   receiveCodec, sendCodec);
			Log.d(TAG, "--->>> Channel " + this.channel + " started");
		}
		
		// A second failure is only logged, and channel keeps -1, which stop() skips.
		if(channel == -1) {
			Log.e(TAG, "start channel failed");
		}
	}
	
	/**
	 * Maps the mime to a CODEC_MIME and returns the first available entry with that value. It
	 * returns null if the mapping throws or nothing matches. The matching list entry itself is
	 * returned, after any profile update.
	 */
	private VideoCodec getSendCodec(UsingCodec sendReceiveCodec) {
		VideoCodec.CODEC_MIME ourCode;
	        
        try {
			 ourCode = VideoEngine.getCodecIndex(sendReceiveCodec.getMime());
        }
        catch(Exception e) {
        	Log.e(TAG, "Could not get codex index", e);
        	return null;
        }
        
        ArrayList<VideoCodec> codecList = VideoCodecList.getInstance().getAvailableCodecs();
        
        for (VideoCodec videoCodec : codecList) {
			Log.d(TAG, "codec: " + videoCodec.toString());
		}
        
        for (VideoCodec videoCodec : codecList) {
			if(videoCodec.getCodecMime() == ourCode) {
				
				// This is a codec we have
				if(ourCode == VideoCodec.CODEC_MIME.H264) {
					String localFmtp = sendReceiveCodec.getLocalFmtp();
					Log.d(TAG, "localFmtp: " + localFmtp);
					
					updateH264Codec(localFmtp, videoCodec);
				}
				
				Log.d(TAG, "codec returned: " +  videoCodec.toString());
				return videoCodec;
			}
		}
        
        return null;
	}
	
	/**
	 * Same search as getSendCodec, but H264 entries take the remote fmtp.
	 */
	private VideoCodec getReceiveCodec(UsingCodec sendReceiveCodec) {
		VideoCodec.CODEC_MIME theirCode; 
		try {
			 theirCode = VideoEngine.getCodecIndex(sendReceiveCodec.getMime());
        }
        catch(Exception e) {
        	Log.e(TAG, "Could not get codex index", e);
        	return null;
        }
        
        ArrayList<VideoCodec> codecList = VideoCodecList.getInstance().getAvailableCodecs();
        
        for (VideoCodec videoCodec : codecList) {
			Log.d(TAG, "codec: " + videoCodec.toString());
		}
        
        for (VideoCodec videoCodec : codecList) {
			if(videoCodec.getCodecMime() == theirCode) {
				
				// This is a codec we have
				if(theirCode == VideoCodec.CODEC_MIME.H264) {
					String remoteFmtp = sendReceiveCodec.getRemoteFmtp();
					Log.d(TAG, "remoteFmtp: " + remoteFmtp);
					
					updateH264Codec(remoteFmtp, videoCodec);
				}
				
				Log.d(TAG, "codec returned: " +  videoCodec.toString());
				return videoCodec;
			}
		}
        
        return null;
	}
	
	/**
	 * Only the text "profile-level-id=" is removed; anything else in the string stays. For
	 * example, "profile-level-id=42e01f" becomes "42e01f". A null fmtp, or one without that key,
	 * leaves the codec unchanged.
	 */
	private void updateH264Codec(String fmtp, VideoCodec videoCodec) {

		if(fmtp == null)
		{
			Log.d(TAG, "fmtp is null");
		}
		else if(fmtp.contains("profile-level-id=")) {
			String profileLevelId = fmtp.replace("profile-level-id=", "");

			Log.d(TAG, "profileLevelId: " + profileLevelId);
			videoCodec.setProfileLevel(profileLevelId);
		}
		else {
			Log.d(TAG, "fmtp is:" + fmtp);
		}
	}

    public void start(SurfaceView localSurfaceView, SurfaceView remoteSurfaceView) {
	}

	public void stop() {
		// -1 marks a session whose channel never started, so there is nothing to stop.
		if (channel != -1) {
			VideoEngine.stopChannel(channel);
		}
	}
}
