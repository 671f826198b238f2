package com.ixlator.android.media;

/**
 * Receives the engine's encryption hooks once registered through RegisterEncryptionCallbacks.
 */
public interface EncryptionCallbacksAC {
}
