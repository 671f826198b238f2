package com.ixlator.android.media;

/**
 * Voice activity detection parameters handed to the engine by setVad and filled by getVad.
 */
public class VADParamsAC {
}
