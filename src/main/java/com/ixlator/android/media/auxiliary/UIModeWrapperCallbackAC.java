package com.ixlator.android.media.auxiliary;

/**
 * Receives the engine's UI mode (foreground/background) changes.
 */
public interface UIModeWrapperCallbackAC {
}
