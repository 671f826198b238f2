package com.ixlator.android.media.auxiliary;

/**
 * Automatic gain control configuration handed to the engine by the set*AGCConfig calls and filled by the get*AGCConfig calls.
 */
public class AGCParamsAC {
}
