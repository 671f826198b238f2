/*
 * Stand-in for org.ffmpeg.android.Clip of the ffmpeg-android library, which is not served by
 * any registry: a media file and the output settings the app asks for.
 */
package org.ffmpeg.android;

public class Clip {
	public String path;
	public String videoFps;
	public int width;
	public int height;
	public String videoCodec;
	public String format;
	public String audioCodec;

	public Clip(String path) {
		this.path = path;
	}
}
