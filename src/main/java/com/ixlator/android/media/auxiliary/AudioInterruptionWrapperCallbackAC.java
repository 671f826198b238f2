package com.ixlator.android.media.auxiliary;

/**
 * Receives the audio interruption events of the engine.
 */
public interface AudioInterruptionWrapperCallbackAC {
}
