package com.ixlator.android.media.auxiliary;

/**
 * Receives the engine's quality of experience reports.
 */
public interface QoEReportWrapperCallbackAC {
}
