package com.ixlator.android.media.auxiliary;

/**
 * RTA codec parameters of a channel.
 */
public class RTAParamsAC {
}
