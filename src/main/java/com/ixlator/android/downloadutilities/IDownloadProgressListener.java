package com.ixlator.android.downloadutilities;

/**
 * Told of the progress of a download.
 */
public interface IDownloadProgressListener {
	/**
	 * Title and message are updated separately from the percentage.
	 */
	void updateDownloadProgressTitle(String title);

	void updateDownloadProgressMessage(String message);

	/**
	 * @param progress percentage downloaded, 0 to 100
	 */
	void updateDownloadProgress(int progress);
}
