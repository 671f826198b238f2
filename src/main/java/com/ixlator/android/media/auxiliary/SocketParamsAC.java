package com.ixlator.android.media.auxiliary;

/**
 * Parameters used when the engine allocates a socket for an ICE transaction.
 */
public class SocketParamsAC {
}
