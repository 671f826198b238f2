package com.ixlator.android.media;

/**
 * Acoustic noise cancellation parameters handed to the engine by setANC and filled by getANC.
 */
public class ANCParamsAC {
}
