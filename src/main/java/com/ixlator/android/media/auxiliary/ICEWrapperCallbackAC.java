package com.ixlator.android.media.auxiliary;

/**
 * Receives the engine's ICE transaction events.
 */
public interface ICEWrapperCallbackAC {
}
