package com.ixlator.android.media.auxiliary;

/**
 * Receives the engine's RTCP-XR reports.
 */
public interface RtcpXrReportWrapperCallbackAC {
}
