package com.ixlator.android.media.auxiliary;

/**
 * Receives the engine's audio state changes.
 */
public interface AudioStateChangeWrapperCallbackAC {
}
