package com.oblezo.android.pico.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens when the user turns video on or off.
 */
public class VideoCallbacks {

	public interface VideoStateListener {
		void onChange(boolean videoEnabled);
	}

	private static final List<VideoStateListener> listeners = new ArrayList<VideoStateListener>();

	public static synchronized void registerVideoChangedListener(VideoStateListener listener) {
		// A listener registered twice is still called once per change.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static synchronized void unregisterVideoChangedListener(VideoStateListener listener) {
		listeners.remove(listener);
	}

	public static synchronized void videoStateChanged(boolean enabled) {
		// Iterating a copy lets a listener unregister itself inside onChange; listeners run while
		// the class lock is held.
		for (VideoStateListener listener : new ArrayList<VideoStateListener>(listeners)) {
			listener.onChange(enabled);
		}
	}
}
