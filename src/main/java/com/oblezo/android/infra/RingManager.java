/*
 * Plays call and message sounds in two ways: the device ringtone for incoming calls, and a single
 * shared MediaPlayer for wav files (call-waiting beep, ringback, message sound). Static flags pair
 * each start with its stop, so a second start is ignored and a stop without a start does nothing.
 * The incoming ringtone is played once, then a RingtoneDurationTask on the shared Timer measures
 * how long it lasts and schedules a RepeatRingtoneTask to replay it after a pause. Separate
 * helpers read the ringer mode and report it as ring and vibrate enums.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.oblezo.mvutil.Log;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class RingManager
{
	private static final String TAG = "Ring";

	// for the default ringtones (i.e., device ringtones)
	private static Ringtone ringtone;
	/**
	 * True only after the incoming ringtone has started; it guards both startIncomingCallRinging
	 * and stopIncomingCallRinging.
	 */
	private static boolean playingRingtone;
	private static boolean isIncomingCallBeeping;
	private static boolean isOutgoingCallBeeping;
	// uid of the outgoing call that is currently ringing
	static private String outgoingCallBeepingUid;
	/**
	 * Set by both playback paths; cleared by the stop methods, by the default completion listener,
	 * or through setPlayAoudioFileState.
	 */
	private static boolean isPlayingAudioFile;
	
	/**
	 * One Timer thread is shared by both task types; their run methods execute on it without
	 * taking the class lock.
	 */
	private static final Timer timer = new Timer();
	private static RepeatRingtoneTask repeatRingtoneTask;
	private static RingtoneDurationTask ringtoneDurationTask;
	// ringtones that finish within this time are not repeated
	private static final long MIN_POSSIBLE_RINGTONE_DURATION = 1000;
	/**
	 * Pause between repeats: a 3000 ms ringtone is replayed 1200 ms after it ends, then every 4200
	 * ms.
	 */
	private static final long RINGTONE_PAUSE_MS = 1200;
	
	/**
	 * Only one player exists at a time: starting any file releases the previous player, so
	 * ringback, beeping and message sounds replace each other.
	 */
	private static MediaPlayer mediaPlayer = null;


	/**
	 * Does nothing if the ringtone is already playing or the ringer mode is not normal; a null URI
	 * falls back to the device default ringtone.
	 */
	public static synchronized void startIncomingCallRinging(boolean isVoip, Uri ringToneUri) 
	{
		if (playingRingtone)
			return;

		Context context = AndroidAdapter.getContext();
		DeviceRingState deviceRingState = RingManager.getDeviceRingState(context);

		if (deviceRingState == DeviceRingState.RING_DISABLED)
			return;

		try
		{
			if (ringToneUri == null)
				ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

			// If no Ringtone can be built, the method returns with the flags unchanged, so a later
			// call can try again.
			ringtone = RingtoneManager.getRingtone(context, ringToneUri);
			if (ringtone == null)
			{
				Log.e(TAG, "cannot get ringtone for " + ringToneUri);
				return;
			}

			Log.d(TAG, "ringtone play");
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// setStreamMute: This requires the MODIFY_AUDIO_SETTINGS permission.
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			ringtone.setStreamType(AudioManager.STREAM_RING);
			ringtone.play();
			ringtoneDurationTask = new RingtoneDurationTask();
			// Polls every 100 ms starting now, so the measured duration is accurate to about one
			// tick.
			timer.scheduleAtFixedRate(ringtoneDurationTask, 0, 100);
			// These flags are set only after play() returns, so a throwable leaves playingRingtone
			// false.
			playingRingtone = true;
			isPlayingAudioFile = true;
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Oops", t);
		}
	}


	/**
	 * Stop the incoming call ringtone.
	 *
	 * @param isVoip
	 *           If true, a call is active and the voice call stream is unmuted; otherwise the music stream is restored.
	 */
	public static synchronized void stopIncomingCallRinging(boolean isVoip)
	{
		// Cleared even when no ringtone is playing.
		isPlayingAudioFile = false;
		if (!playingRingtone)
			return;

		Context context = AndroidAdapter.getContext();
		// Both tasks are cancelled so the timer cannot replay the ringtone after it is stopped.
		if (ringtoneDurationTask != null)
		{
			ringtoneDurationTask.cancel();
			ringtoneDurationTask = null;
		}
		
		if (repeatRingtoneTask != null)
		{
			repeatRingtoneTask.cancel();
			repeatRingtoneTask = null;
		}

		ringtone.stop();

		AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		// Music is muted first; in the VoIP case it stays muted and the voice call stream is
		// unmuted, otherwise restoreMusic unmutes it.
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		if (isVoip)
			audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
		else
			restoreMusic();

		playingRingtone = false;
	}


	public static synchronized void startIncomingCallBeeping()
	{
		if (isIncomingCallBeeping)
			return;

		isIncomingCallBeeping = true;
		startRingingMP("wait_call.wav", true);
	}


	public static synchronized void stopIncomingCallBeeping()
	{
		if (!isIncomingCallBeeping)
			return;

		isIncomingCallBeeping = false;
		stopRingingMP();
	}


	public static synchronized void startOutgoingCallRinging(String uid)
	{
		startOutgoingCallRinging(uid, false);
	}


	/**
	 * fromSpeaker makes the ringback play on the ring stream through the speakerphone instead of
	 * the voice call stream.
	 */
	public static synchronized void startOutgoingCallRinging(String uid, boolean fromSpeaker)
	{
		if (isOutgoingCallBeeping)
			return;

		isOutgoingCallBeeping = true;
		outgoingCallBeepingUid = uid;
		startRingingMP("ringback.wav", true, fromSpeaker);
	}


	public static synchronized void stopOutgoingCallRinging(String uid)
	{
		if (!isOutgoingCallBeeping)
			return;

		isOutgoingCallBeeping = false;
		outgoingCallBeepingUid = null;
		stopRingingMP();
	}


	public static void stopMusic()
	{
		AudioManager mAudioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);

		// setStreamMute: This requires the MODIFY_AUDIO_SETTINGS permission.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}


	public static void restoreMusic()
	{
		AudioManager mAudioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

		// the music stream is unmuted a second time on purpose
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

	}


	public static void startRingingMP(String ringtoneFileName, boolean loop)
	{
		startRingingMP(ringtoneFileName, loop, false, null);

	}


	public static void startRingingMP(String ringtoneFileName, boolean loop, boolean fromSpeaker)
	{
		startRingingMP(ringtoneFileName, loop, fromSpeaker, null);

	}


	/**
	 * A relative name is resolved in the app's private files directory, for example "ringback.wav"
	 * becomes the absolute path of that file there; a name starting with "/" is used as given. On
	 * any throwable the player is released and set to null, and the caller's beeping flag is left
	 * as it was.
	 */
	public static void startRingingMP(String ringtoneFileName, boolean loop, boolean fromSpeaker,
			MediaPlayer.OnCompletionListener playCompletionListener)
	{
		Context context = AndroidAdapter.getContext();

		Log.i(TAG, "Start ringing (3) using media player...");

		int streamType = AudioManager.STREAM_VOICE_CALL;
		if (fromSpeaker)
			streamType = AudioManager.STREAM_RING;

		try
		{
			AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// the ring state is queried but does not change playback
			if (getDeviceRingState(context) == DeviceRingState.RING_DISABLED)
			{
			}

			// The voice call stream is raised to its maximum; for the speaker case the ring stream
			// keeps its current volume, so the following set call leaves it unchanged.
			int volume = aManager.getStreamMaxVolume(streamType);
			if (fromSpeaker)
			{
				// keep the current volume of the ring stream when playing from the speaker
				volume = aManager.getStreamVolume(streamType);
			}
			aManager.setStreamVolume(streamType, volume, 0);
			// Turns the speakerphone on or off to match fromSpeaker.
			aManager.setSpeakerphoneOn(fromSpeaker);
			// Releases the player left by an earlier start so only one player holds audio
			// resources.
			if (mediaPlayer != null)
				mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(streamType);

			if (!ringtoneFileName.startsWith("/"))
			{
				ringtoneFileName = context.getFileStreamPath(ringtoneFileName).getAbsolutePath();
			}

			FileInputStream fis = new FileInputStream(ringtoneFileName);

			mediaPlayer.setDataSource(fis.getFD());
			// A looping player never completes, so it keeps playing until stopRingingMP.
			mediaPlayer.setLooping(loop);
			mediaPlayer.prepare();

			Log.d(TAG, "Starting to play ringtone using media player");
			mediaPlayer.start();
			isPlayingAudioFile = true;
			// The default listener clears isPlayingAudioFile when a non-looping sound ends.
			if (playCompletionListener == null)
			{
			playCompletionListener = new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					isPlayingAudioFile = false;
				}
			};
			}
			mediaPlayer.setOnCompletionListener(playCompletionListener);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "media player error", t);
			if (mediaPlayer != null)
				mediaPlayer.release();

			mediaPlayer = null;
		}
	}


	/**
	 * Stops only a playing player, and turns the speaker off only then, but always releases and
	 * clears it, so a finished message sound is also cleaned up.
	 */
	public static synchronized void stopRingingMP()
	{
		try
		{
			if (mediaPlayer != null)
			{
				if (mediaPlayer.isPlaying())
				{
					Log.d(TAG, "Stopping media player");
					mediaPlayer.stop();
					isPlayingAudioFile = false;
					setSpeaker(false);
				}

				Log.d(TAG, "Releasing media player");
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Raises the chosen stream to its maximum volume: with false, the voice call stream goes to
	 * maximum and the speakerphone is turned off.
	 */
	public static void setSpeaker(boolean fromSpeaker)
	{
		int streamType = AudioManager.STREAM_VOICE_CALL;
		if (fromSpeaker)
			streamType = AudioManager.STREAM_RING;

		try
		{
			AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
			int volume;
			volume = audioManager.getStreamMaxVolume(streamType);
			audioManager.setStreamVolume(streamType, volume, 0);
			audioManager.setSpeakerphoneOn(fromSpeaker);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Start playing SFX sound in case an incoming message was received, but only if the device is in ring state.
	 */
	public static void startPlayingIncomingMessageSound()
	{
		AndroidAdapter.getContext();

		if (shouldPlay())
		{
			try
			{
				startRingingMP("toot_toot.wav", false);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Could not play incoming message sound file", e);
			}
		}
	}


	/**
	 * True only for RINGER_MODE_NORMAL; silent and vibrate modes suppress the message sound.
	 */
	private static boolean shouldPlay()
	{

		AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();

		Log.d(TAG, "Audio manager ringer mode is " + ringerMode);

		if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
			return true;
		else
			return false;
	}


	/**
	 * Check if device allowd ringing (in sailent it won't)
	 */
	public static DeviceRingState getDeviceRingState(Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Only normal mode enables ringing; vibrate, silent and any other value disable it.
		switch (audioManager.getRingerMode())
		{
		case AudioManager.RINGER_MODE_VIBRATE:
		case AudioManager.RINGER_MODE_SILENT:
			return DeviceRingState.RING_DISABLED;
		case AudioManager.RINGER_MODE_NORMAL:
			return DeviceRingState.RING_ENABLED;
		default:
			return DeviceRingState.RING_DISABLED;
		}
	}


	/**
	 * Check if device allowed. We ignore the global vibrate allowance, and focus on ring vibrate allowance. this is used
	 * to differentiate beteewn the incoming call ringing and other ring related things.
	 */
	public static DeviceVibrateState getDeviceVibrateState(Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch (audioManager.getRingerMode())
		{
		case AudioManager.RINGER_MODE_SILENT:
			return DeviceVibrateState.VIBRATE_DISABLED;
		case AudioManager.RINGER_MODE_VIBRATE:
			return DeviceVibrateState.VIBRATE_ENABLED;
		case AudioManager.RINGER_MODE_NORMAL:
			// -1 means unknown and maps to disabled unless a lookup below sets it to 1.
			int result = -1;
			try
			{
				// Vibration is enabled only when the system setting reads exactly 1; a value of 0
				// gives VIBRATE_DISABLED.
				result = Settings.System.getInt(context.getContentResolver(), //
						"vibrate_when_ringing");
			}
			catch (Settings.SettingNotFoundException e)
			{
				Log.d("BBB", "oops: " + e.getMessage());

				// When the setting is missing, the AudioManager ringer vibrate check decides
				// instead.
				if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER))
					result = 1;
			}
			return result == 1 ? DeviceVibrateState.VIBRATE_ENABLED : DeviceVibrateState.VIBRATE_DISABLED;
		default:
			return DeviceVibrateState.VIBRATE_DISABLED;
		}
	}


	public enum DeviceRingState
	{
		RING_ENABLED, RING_DISABLED
	}

	public enum DeviceVibrateState
	{
		VIBRATE_ENABLED, VIBRATE_DISABLED
	}
	
	/**
	 * Replays the current ringtone each time the timer fires; errors are logged and the schedule
	 * continues.
	 */
	static class RepeatRingtoneTask extends TimerTask
	{
		public void run()
		{
			try
			{
				Log.d(TAG, "ringtone play (in timer task)");
				ringtone.play();
			}
			catch (Throwable t)
			{
				Log.e(TAG, "ringtone play error:", t);
			}
		}
	}


	/**
	 * Measures the ringtone length from the moment this task is created, just after play(), and
	 * turns it into a repeat schedule.
	 */
	static class RingtoneDurationTask extends TimerTask
	{
		final long startTime =  System.currentTimeMillis();
				
		public RingtoneDurationTask()
		{
			super();
		}
		
		public void run()
		{
			try
			{
				// Waits until the ringtone stops; a null ringtone just ends the task without
				// scheduling repeats.
				if ((ringtone == null) || !ringtone.isPlaying())
				{
					if (ringtone != null)
					{
					long ringDuration =  System.currentTimeMillis() - startTime;
					// Sounds of 1000 ms or less are not repeated, so a very short ringtone plays
					// once.
					if (ringDuration > MIN_POSSIBLE_RINGTONE_DURATION)
					{
						repeatRingtoneTask = new RepeatRingtoneTask();
						Log.d(TAG, "ringtone duration is " + ringDuration + " ms");
						// First replay comes one pause after the end, then once per ringtone
						// length plus pause.
						timer.scheduleAtFixedRate(repeatRingtoneTask, RINGTONE_PAUSE_MS, ringDuration + RINGTONE_PAUSE_MS);
					}
					else
					{
						Log.d(TAG, "ringtone duration is " + ringDuration + " ms - IS TOO SMALL");
					}
					}
					// Cancels itself after its first decision, so the duration is measured only
					// once per start.
					cancel();
				}
			}
			catch (Throwable t)
			{
				Log.e(TAG, "ringtone play error:", t);
			}
		}
	}

	/**
	 * Reports only the outgoing ringback state, not the incoming ringtone or beeping.
	 */
	public static boolean isRinging()
	{
		return isOutgoingCallBeeping;
	}
	
	public static boolean isPlayingAudioFile()
	{
		return isPlayingAudioFile;
	}
	/**
	 * Lets callers set the audio file flag directly, overriding what the playback methods
	 * recorded.
	 */
	public static void setPlayAoudioFileState(boolean isPlaying)
	{
		isPlayingAudioFile = isPlaying;
	}
}
