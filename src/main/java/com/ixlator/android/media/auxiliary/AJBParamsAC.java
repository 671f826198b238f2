package com.ixlator.android.media.auxiliary;

/**
 * Adaptive jitter buffer parameters of a channel, handed to the engine by setAJB and filled by getAJB.
 */
public class AJBParamsAC {
}
