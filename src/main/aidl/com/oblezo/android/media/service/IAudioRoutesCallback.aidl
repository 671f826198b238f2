package com.oblezo.android.media.service;

/**
 * Told by AudioEngineService which audio routes (headset, speaker, Bluetooth) the engine reports.
 */
interface IAudioRoutesCallback {
    void AudioRoutesWrapperCallback(int headsetAudioRoute, int speakerAudioRoute, int bluetoothAudioRoute, String bluetoothName);
}
