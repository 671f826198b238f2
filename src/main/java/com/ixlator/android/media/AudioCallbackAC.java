package com.ixlator.android.media;

/**
 * Receives the audio buffers the engine reports once registered through RegisterAudioCallback.
 */
public interface AudioCallbackAC {
}
