package com.ixlator.android.media.auxiliary;

/**
 * Receives the engine's RTCP-XR alerts.
 */
public interface RtcpXrAlertWrapperCallbackAC {
}
