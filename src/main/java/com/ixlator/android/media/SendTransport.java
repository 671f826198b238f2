package com.ixlator.android.media;

/**
 * Sends the video engine's outgoing RTP/RTCP packets for a channel registered through AcmveVideoApi.RegisterSendTransport.
 */
public interface SendTransport {
}
