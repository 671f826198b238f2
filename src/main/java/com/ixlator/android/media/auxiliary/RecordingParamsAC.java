package com.ixlator.android.media.auxiliary;

/**
 * Parameters of a call recording started by startRecordingCall.
 */
public class RecordingParamsAC {
}
