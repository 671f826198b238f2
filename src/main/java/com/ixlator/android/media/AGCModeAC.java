package com.ixlator.android.media;

/**
 * Automatic gain control mode handed to the engine by setTxAGC/setRxAGC and filled by getTxAGC/getRxAGC.
 */
public class AGCModeAC {
}
