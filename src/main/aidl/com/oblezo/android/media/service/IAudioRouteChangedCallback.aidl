package com.oblezo.android.media.service;

/**
 * Told by AudioEngineService when the engine's current audio route changes.
 */
interface IAudioRouteChangedCallback {
    void AudioRouteChangeWrapperCallback(int currentAudioRoute);
}
