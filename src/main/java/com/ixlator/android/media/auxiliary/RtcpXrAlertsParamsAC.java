package com.ixlator.android.media.auxiliary;

/**
 * RTCP-XR alert thresholds of a channel.
 */
public class RtcpXrAlertsParamsAC {
}
