/*
 * Stand-in for org.ffmpeg.android.ShellUtils of the ffmpeg-android library: the callback a
 * running ffmpeg process reports to.
 */
package org.ffmpeg.android;

public class ShellUtils {

	public interface ShellCallback {
		public void shellOut(String msg);

		public void processComplete(int exitValue);
	}
}
