package com.ixlator.android.media.auxiliary;

/**
 * Parameters of a debug recording started by startDebugRecording.
 */
public class DebugRecordingParamsAC {
	public int channel;
	/**
	 * recordLocation takes a RecordLocation value; appendToFile is an int flag.
	 */
	public int recordLocation;
	public String path;
	public int maxFileSize;
	public int appendToFile;
}
