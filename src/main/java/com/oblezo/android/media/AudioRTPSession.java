/*
 * Drives one call's audio channel inside a separate audio engine service, reached over AIDL
 * through AudioEngineConnection. start builds a ChannelConfiguration from the negotiated codecs,
 * sets the mic gain, starts the channel and keeps its id in the inherited channel field; it then
 * registers a QoS stub for that id. DTMF, mute and conference calls all act on that stored id, and
 * close removes the QoS stub, stops the channel and clears the in-call flag. QoS reports from
 * every session go through one static UI callback, and the static audioInCall flag is shared by
 * all sessions.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IQosCallback;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.UsingCodec;

public class AudioRTPSession extends RTPSession {
	/**
	 * Static, so one flag serves every session in the process; setAudioInCall and setAudioNormal
	 * act only when it changes state.
	 */
	public static boolean audioInCall = false;
	private static final String TAG = "RTP";
	private boolean useOutDtmf2833;
	
	/**
	 * A single static slot: each registration replaces the previous UI callback, so only the last
	 * one registered receives reports, from any session's channel.
	 */
	private static IQosCallback uiQosCallback =null;
	
	 public static void registerChannelQualityOfServiceCallback(IQosCallback qosCallback) {
		 uiQosCallback=qosCallback;
	}
	 
	/**
	 * Clears the slot whatever callback is passed in.
	 */
	public static void unregisterChannelQualityOfServiceCallback(IQosCallback qosCallback ){
			 uiQosCallback=null;
	}

	
	/**
	 * Only the first call after the normal state saves the ringer and notification vibrate
	 * settings to Prefs. Repeated calls do nothing, so the stored values are the ones from before
	 * the call began.
	 */
	public synchronized void setAudioInCall() {
		if (!audioInCall) {
			audioInCall = true;
			AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
			int vibrateTypeRingerSettings = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			int vibrateTypeNotificationSettings = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
			Prefs.setLastVibrateTypeRingerSettings(vibrateTypeRingerSettings);
			Prefs.setLastVibrateTypeNotificationSettings(vibrateTypeNotificationSettings);
		}
	}
	
	/**
	 * Acts only on the first call after setAudioInCall, clearing the flag and reading back the
	 * settings stored in Prefs; later calls do nothing.
	 */
	public synchronized void setAudioNormal() {
		   if (audioInCall){
			   audioInCall = false;
			   AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
			   
				int vibrateTypeRingerSettings = Prefs.getLastVibrateTypeRingerSettings();
				int vibrateTypeNotificationSettings = Prefs.getLastVibrateTypeNotificationSettings();
		   }
	}

	private boolean isSrtp;
	/**
	 * Binder stub given to the engine in start. Each report is forwarded unchanged to whichever UI
	 * callback is registered at that moment, and is dropped if none is.
	 */
	private IQosCallback channelQosCallback = new IQosCallback.Stub() {
		
		@Override
		public void QoSReportWrapperCallback(int channelId, int qosScore , int qosStatus) throws RemoteException {
			 Log.d(TAG, "AudioRTPSession: QoSReportWrapperCallback: " + qosScore);
			 
			 if (uiQosCallback != null){
				 uiQosCallback.QoSReportWrapperCallback(channelId, qosScore,qosStatus);
			 }  
		} 
	} ;
	    
	
	@Override
	public void init() {
	}

	@Override
	public void sendDtmf(int key, int duration) {
		// Any failure, remote or local, is logged and swallowed, so the caller gets no sign that
		// the tone was not sent.
		try {
			IAudioEngineService audioEngineService = AudioEngineConnection.getService();
			if (audioEngineService != null) {
				audioEngineService.sendDtmf(channel, key, duration);
			} else {
				Log.e(TAG, "Cannot send the DTMF. The Audio service is not running.");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Cannot send the DTMF!", t);
		}
	}

	@Override
	public synchronized void start(UsingCodec sendReceiveCodec, UsingCodec outDtmfCodec, UsingCodec redundancyCodec, boolean isHoldBeforeSignal, String callId) {
		try {
			IAudioEngineService audioEngineService = AudioEngineConnection.getService();
			if (audioEngineService == null) {
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?!)");
			}
			ChannelConfiguration channelConfiguration = null;
			if (audioEngineService != null) {
				// setChannelConfiguration also sets isSrtp, but the assignment after startChannel
				// sets it back to false.
				channelConfiguration = setChannelConfiguration(sendReceiveCodec, outDtmfCodec, redundancyCodec, isHoldBeforeSignal, callId);

				if (channelConfiguration == null) {
					Log.d(TAG, "Channel configuration failure, not starting channel");
				}
				int digitalGain;
				// The current mic gain is read only for the log. It is then overwritten with the
				// value of the digital_mic_gain_AC string resource.
				digitalGain = audioEngineService.getDigitalGain(true);
				Log.d(TAG, "Mic gain = " + digitalGain);
				audioEngineService.setDigitalGain(true, PicoUtils.getStringInteger(R.string.digital_mic_gain_AC));
				Log.d(TAG, "--->>> Calling startChannel with " + channelConfiguration.toString());
				channel = audioEngineService.startChannel(channelConfiguration);
				isSrtp = false;
				Log.d(TAG, "--->>> Channel " + channel + " started");
			}
			// If the first start returns -1, channels 0 and 1 are stopped without pause and the
			// same configuration is tried once more. If that also returns -1, channel stays -1 and
			// no QoS callback is registered.
			if (channel == -1  && audioEngineService != null) {
				Log.e(TAG, "startChannel returned -1, close channel and retry");
				audioEngineService.stopChannel(0, false);
				audioEngineService.stopChannel(1, false);
				channel = audioEngineService.startChannel(channelConfiguration);
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot start channel", e);
			channel = -1;
			return;
		}
 
		if (channel == -1) {
			Log.e(TAG, "start channel failed");
		} else {
			
			// register QOS callback using AIDL
			IAudioEngineService audioEngineService = AudioEngineConnection.getService();
			if (audioEngineService != null) {
				try {
					audioEngineService.registerQoSReportCallback(channelQosCallback, channel);
				} catch (RemoteException e) {
					Log.d(TAG, "oops: " + e.getMessage());
				}
			}
			
		}
		
		
	}

	/**
	 * The configuration carries the current channel id, so an id kept across a hold by close goes
	 * back to the engine on the next start. The steps run in this order: DTMF, redundancy, codecs,
	 * then SRTP, whose result reports whether SRTP was set.
	 */
	private ChannelConfiguration setChannelConfiguration(UsingCodec sendReceiveCodec, 
			UsingCodec outDtmfCodec,  UsingCodec redundancyCodec, 
			boolean isHoldBeforeSignal, String callId) {
		boolean enableRecording = CodecUtils.getEnableAudioRecord();
		String recordingLocations = CodecUtils.getRecordLocations();
		ChannelConfiguration channelConfiguration = new ChannelConfiguration(isHoldBeforeSignal, enableRecording, recordingLocations,channel, callId);

		ChannelConfigurationMananger.setDtmf(channelConfiguration, outDtmfCodec);
		
		ChannelConfigurationMananger.setRedundancy(channelConfiguration, redundancyCodec);

		ChannelConfigurationMananger.setCodecs(channelConfiguration, sendReceiveCodec);
		
		isSrtp = ChannelConfigurationMananger.setSrtp(channelConfiguration, sendReceiveCodec);
		
		return channelConfiguration;
	}

	

	/**
	 * Stops the audio channel through the audio engine service and restores the normal audio state.
	 */
	@Override
	public synchronized void close(boolean isHoldAfterSignal) {
		// stop QOS callback using AIDL if done, and than stopChannel
		IAudioEngineService audioEngineService = AudioEngineConnection.getService();
		// The QoS callback is removed before the channel is stopped, and this happens even when
		// channel is already -1.
		if (audioEngineService != null) {
			try {
				audioEngineService.removeQoSReportCallback(channel);
			} catch (RemoteException e) {
				Log.d(TAG, "oops: " + e.getMessage());
			}
		}		

		try {
			Log.d(TAG, "Calling stopChannel on " + channel + " pause=" + isHoldAfterSignal);
			// Example: with isHoldAfterSignal true, channel 1 is stopped but stays 1 for the later
			// resume. With false, it becomes -1.
			if (audioEngineService != null && channel != -1)	{
				audioEngineService.stopChannel(channel, isHoldAfterSignal);
				// in case of a pause (re-invite) , we don't reset the channel number
				// there will be an un-pause later on
				// the un-pause may cause mistakes is the channel number is reset
				if (!isHoldAfterSignal){
					channel = -1;
				}
			}	else {
			 	Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
			}

		} catch (Exception e) {
			Log.e(TAG, "stop channel failed", e);
			return;
		}

		// Also reached when the service is unavailable, but skipped if stopChannel throws.
		setAudioNormal(); 
	}	

	@Override
	public void setMute(boolean isMute) {

		try {
			Log.d(TAG, "setMute channel=" + channel + " mute=" + isMute);
			IAudioEngineService audioEngineService = AudioEngineConnection.getService();
			if (audioEngineService != null) {
				audioEngineService.setMute(channel, isMute);
			} else {
				Log.e(TAG, "Cannot mute/unmute. The Audio service is not running.");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not set mute", e);
		}
	}

	/**
	 * Sets the engine's volume with no channel argument, so it is not limited to this session's
	 * channel.
	 */
	public void setVolume(int volume) {
		try {
			Log.d(TAG, "setVolume " + volume);
			IAudioEngineService audioEngineService = AudioEngineConnection.getService();

			if (audioEngineService != null)	{
				audioEngineService.setVolume(volume);
			} else {
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not use setVolume", e);
		}
	}
	
	/**
	 * Uses the stored channel id as it stands, so after a failed start the engine receives -1.
	 */
	public void addToConference(){
		
		try {
			Log.d(TAG, "addToConference, channel: " + channel);
			IAudioEngineService audioEngineService = AudioEngineConnection.getService();

			if (audioEngineService != null)	{
				audioEngineService.addToConference(channel);
			} else {
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not use setVolume", e);
		}
		
		
	}
	
	/**
	 * Like addToConference, failures are only logged and the caller is not told.
	 */
	public void removeFromConference(){
		try {
			Log.d(TAG, "remove from Conference, channel: " + channel);
			IAudioEngineService audioEngineService = AudioEngineConnection.getService();

			if (audioEngineService != null)	{
				audioEngineService.removeFromConference(channel);
			} else {
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not use setVolume", e);
		}
	}
	
}
