package com.ixlator.android.media;

/**
 * Echo canceller parameters handed to the engine by setEC and filled by getEC.
 */
public class ECParamsAC {
}
