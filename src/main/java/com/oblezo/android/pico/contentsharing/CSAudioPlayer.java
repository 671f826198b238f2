/*
 * Plays one message's audio file through a MediaPlayer while keeping a SeekBar and an
 * AudioPlayerCallBack in step with playback. The constructor prepares the player synchronously,
 * and setSeekBar sizes the bar to the duration in milliseconds. startPlaying switches between play
 * and pause and then starts a fresh MediaObserver thread that reports the player to the callback
 * every 100 ms. On completion the observer is stopped. With the constructor's listener the
 * callback is also told.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class CSAudioPlayer {
	private final static String TAG = "CSAudioPlayer";
	/**
	 * Stays null after the no-argument constructor until setPlayer runs, which is what isReady
	 * reports.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Reset to -1 by stopPlaying so the player no longer matches any message.
	 */
	private long messageId;

	/**
	 * Milliseconds between onUpdate calls from the observer thread.
	 */
	private static final int UPDATE_SEEKBAR_INTERVAL = 100;
	/**
	 * At most one observer is referenced; each startPlaying stops the previous one before
	 * replacing it.
	 */
	private MediaObserver observer;

	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {

		// Holds the last reported position so the seek happens only once, when the finger lifts,
		// rather than on every drag step.
		int progress;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				mediaPlayer.seekTo(progress);
			} catch (Throwable e) {

			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			this.progress = progress;
			// Needs callBack set, or this throws.
			callBack.onSeekUpdate(progress);
		}
	};

	public void setPlayer(MediaPlayer p) {
		mediaPlayer = p;
		// Unlike the constructor's listener, this one only stops the observer and does not call
		// onCompletion.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (observer != null)
					observer.stop();
			}
		});
	}

	public interface AudioPlayerCallBack {
		public void onSeekUpdate(int currPosition);

		public void onUpdate(MediaPlayer mp);

		public void onCompletion();
	}

	private AudioPlayerCallBack callBack;

	public void setCallBack(AudioPlayerCallBack callBack) {
		this.callBack = callBack;
	}

	public long getMessageId() {
		return messageId;
	}

	public CSAudioPlayer() {
	}

	public CSAudioPlayer(Context c, Uri audioFile, long messageId,
			final AudioPlayerCallBack callBack) {

		this.callBack = callBack;
		this.messageId = messageId;
		mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setDataSource(c, audioFile);
			// Prepares synchronously; on IOException the player is left unprepared but non-null,
			// so isReady still returns true.
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					if (observer != null)
						observer.stop();

					if (callBack != null)
						callBack.onCompletion();
				}
			});
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
		}
	}

	public void setSeekBar(SeekBar seekbar) {
		try {
			// The bar's range is in milliseconds, so its progress can be passed straight to
			// seekTo.
			seekbar.setMax(mediaPlayer.getDuration());
			seekbar.setProgress(0);
			seekbar.setOnSeekBarChangeListener(seekBarChangeListener);

		} catch (Throwable e) {
		}
	}

	public void startPlaying() {
		try {
			// Acts as a toggle. Either branch restarts the observer, so updates keep flowing while
			// paused.
			if (isPlaying()) {
				mediaPlayer.pause();
			} else {
				mediaPlayer.start();
			}

			if (observer != null)
				observer.stop();
			observer = new MediaObserver();
			new Thread(observer).start();

		} catch (Throwable e) {
			return;
		}
	}

	public void stopPlaying() {
		try {
			if (observer != null)
				observer.stop();
			messageId = -1;
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer.setOnCompletionListener(null);

		} catch (Throwable e) {
		}
	}

	public boolean isPlaying() {
		try {
			return mediaPlayer.isPlaying();
		} catch (Throwable e) {

		}
		return false;
	}

	public boolean isReady() {
		return mediaPlayer != null;
	}

	private class MediaObserver implements Runnable {
		private AtomicBoolean stop = new AtomicBoolean(false);

		public void stop() {
			stop.set(true);
		}

		@Override
		public void run() {
			while (!stop.get()) {
				// Runs on the background thread, so the callback must not touch views directly.
				callBack.onUpdate(mediaPlayer);
				try {
					Thread.sleep(UPDATE_SEEKBAR_INTERVAL);
				} catch (InterruptedException e) {

				}
			}
		}
	}

	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	public void goToStart() {
		// Pausing before rewinding leaves the player at position 0, ready for the next start.
		mediaPlayer.pause();
		mediaPlayer.seekTo(0);
	}
}
