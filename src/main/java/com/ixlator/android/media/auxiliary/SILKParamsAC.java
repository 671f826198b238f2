package com.ixlator.android.media.auxiliary;

/**
 * SILK codec parameters of a channel.
 */
public class SILKParamsAC {
}
