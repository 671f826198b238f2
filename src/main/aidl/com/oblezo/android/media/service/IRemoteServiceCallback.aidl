package com.oblezo.android.media.service;

/**
 * Told by AudioEngineService when the engine reports a channel whose RTP stopped (isAlive false)
 * or came back.
 */
interface IRemoteServiceCallback {
    void channelNotActive(int channel, boolean isAlive);
}
