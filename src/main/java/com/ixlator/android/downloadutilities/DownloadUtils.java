/*
 * Downloads a file over HTTP with Basic authentication and unpacks tar archives into a temporary
 * folder under the app's database directory. downloadAndExtractTarFile calls
 * downloadFileUrlConnection to save the archive under the database directory. It then has
 * GzipUtils.untarFile extract it into the temp_download folder and deletes the saved archive in
 * every case. copyExtractedFileToFolder reads that same folder, so it is meant to run after a
 * successful extraction; it moves the tree with copyDirectory, which deletes each source after
 * copying it. Progress goes to an optional listener as whole percentages.
 */
package com.ixlator.android.downloadutilities;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.ixlator.android.downloadutilities.zipUtils.GzipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadUtils {

	/**
	 * Shared folder name: downloadAndExtractTarFile extracts into it and copyExtractedFileToFolder
	 * moves its contents out of it.
	 */
	private static final String TEMPORARY_DOWNLOAD_FOLDER_NAME = "temp_download";
	private static final String TAG = DownloadUtils.class.getSimpleName();

	public final static String TOTAL_TOKEN = "totalToken";
	public final static String INDEX_TOKEN = "indexToken";

	/**
	 * Download content from URL using HttpUrlConnection and write it to
	 * destFilePath.
	 * 
	 * @param downloadUrl
	 * @param destFilePath
	 * @param user
	 * @param pass
	 * @param listener
	 *            - optional download progress listener. Default is null.
	 * @return
	 */
	public static boolean downloadFileUrlConnection(String downloadUrl, String destFilePath,
			String user, String pass, IDownloadProgressListener listener) {
		// All four inputs are required; an empty user or password returns false before any
		// connection is opened.
		if (downloadUrl == null || downloadUrl.isEmpty()) {
			return false;
		}
		if (destFilePath == null || destFilePath.isEmpty()) {
			return false;
		}
		if (user == null || user.isEmpty()) {
			return false;
		}
		if (pass == null || pass.isEmpty()) {
			return false;
		}

		String[] pathSplitted = downloadUrl.split("/");
		String fileName = pathSplitted[pathSplitted.length - 1];
		long time = System.currentTimeMillis();
		Log.i(TAG, "Starting download file from " + downloadUrl);
		URL url;

		try {
			url = new URL(downloadUrl);
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException :" + downloadUrl, e);
			return false;
		}
		String userpassword = user + ":" + pass;
		// The header value is base64 of "user:pass"; NO_WRAP keeps it on one line with no trailing
		// newline.
		String encodedAuthorization = Base64.encodeToString(userpassword.getBytes(), Base64.NO_WRAP);
		try {

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.addRequestProperty("Authorization", "Basic " + encodedAuthorization);
			// Waits 15 seconds to connect and 30 seconds for each read; either timeout ends up as
			// a SocketTimeoutException and is logged separately below.
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(30000);
			urlConnection.connect();

			File file = new File(destFilePath);
			// The result of mkdirs is not checked, so a folder that cannot be created surfaces as
			// an IOException from the FileOutputStream.
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			int contentSize = urlConnection.getContentLength();
			int downloadedSize = 0;
			InputStream in = urlConnection.getInputStream();
			byte[] buffer = new byte[256000];

			int len = 0;
			int progress = 0;
			int lastPregressInLog = -1;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = in.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
				downloadedSize += len;
				progress = calculateProgressPercentege(downloadedSize, contentSize);
				// Logs only multiples of 10, and each one once; if two chunks both land on 20%,
				// only the first is logged.
				if (progress % 10 == 0 && progress > lastPregressInLog) {
					lastPregressInLog = progress;
					Log.i(TAG, "Downloading " + fileName + " ; Progress - " + downloadedSize + "/"
							+ contentSize + " ; " + progress + "%");
				}
				// The listener is called for every chunk, so it can receive the same percentage
				// repeatedly.
				if (listener != null) {
					listener.updateDownloadProgress(progress);
				}
			}
			fos.flush();
			fos.close();
			in.close();

			time = System.currentTimeMillis() - time;
			Log.d(TAG, "End file download: " + url + "; <Time : " + (time / 1000) + " seconds>");

			Log.d(TAG, "file downloaded successfully");
			Log.d(TAG, "new file path: " + destFilePath);

		} catch (IOException e) {
			if (e instanceof SocketTimeoutException) {
				Log.e(TAG, "TimeOut connection to : " + downloadUrl, e);
			} else {
				Log.e(TAG, "Error in url connection", e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Get progress percentege.
	 * 
	 * @param downloadedSize
	 * @param totalSizeToDownload
	 * @return
	 */
	private static int calculateProgressPercentege(long downloadedSize, long totalSizeToDownload) {
		// For example, 64,000 of 256,000 bytes gives 0.25, then 25.0, then 25. The cast truncates,
		// so 99.9% reports 99.
		double progress = downloadedSize / (double) totalSizeToDownload;
		progress *= 100;
		return (int) progress;
	}

	/**
	 * Download content from url using HttpURLConnection and extract it using
	 * GzipUtils.untarFile().
	 * 
	 * @param ctx
	 * @param url
	 * @param user
	 * @param pass
	 * @param listener
	 *            - optional download progress listener. Default is null.
	 * @return
	 */
	public static boolean downloadAndExtractTarFile(Context ctx, String url, String user,
			String pass, IDownloadProgressListener listener) {

		if (url == null || url.isEmpty()) {
			return false;
		}
		// Returns null for a URL that URLUtil rejects, which makes this method return false.
		String targetFileName = getFileNameFromURL(url, true);
		if (targetFileName == null || targetFileName.isEmpty()) {
			return false;
		}
		// The archive is saved under the database directory with the URL's file name.
		String destFilePath = ctx.getDatabasePath(targetFileName).getPath();
		if (destFilePath == null || destFilePath.isEmpty()) {
			return false;
		}
		boolean res = false;
		boolean fileDownloadedSuccessfully = DownloadUtils.downloadFileUrlConnection(url, destFilePath, user,
				pass, listener);
		if (fileDownloadedSuccessfully) {
			Log.d(TAG, "downloadAndExtractTarFile: Context - " + ctx);
			String outputPath = ctx.getDatabasePath(TEMPORARY_DOWNLOAD_FOLDER_NAME).getPath();
			if (outputPath == null) {
				return false;
			}
			// true makes GzipUtils gunzip the stream before reading tar entries.
			res = GzipUtils.untarFile(ctx, destFilePath, outputPath, true);
			if (!res) {
				Log.e(TAG, "Error in GzipUtils.untarFile for : " + targetFileName + " from "
						+ destFilePath + " to " + outputPath);
			}
		}

		// Runs whether the download or extraction succeeded or not, so a partially written file is
		// removed too.
		File delFile = new File(destFilePath);
		if (delFile.exists()) {
			delFile.delete();
		}
		return res;
	}

	/**
	 * Get only the fileName of given URL.
	 * 
	 * @param url
	 * @param withExt
	 *            - if true will return name with extension. Otherwise return
	 *            name without extension.
	 * @return name without/with extension, or null if it cannot be
	 *         determined.
	 */
	public static String getFileNameFromURL(String url, boolean withExt) {

		String fileName = null;
		String nameWithoutExt = null;
		if (URLUtil.isValidUrl(url)) {
			// With no content disposition or MIME type given, the name is guessed from the URL
			// path.
			fileName = URLUtil.guessFileName(url, null, null);
			if (fileName != null && !fileName.isEmpty()) {
				String[] f = fileName.split("\\.");
				if ((f != null) & (f.length > 1)) {
					// Everything before the first dot, so "data.tar.gz" gives "data"; a name
					// without a dot leaves this null.
					nameWithoutExt = f[0];
				}
			}

		}

		if (withExt) {
			return fileName;
		} else {
			return nameWithoutExt;
		}
	}

	/**
	 * Moves rather than copies, because copyDirectory deletes each source it has copied. Only an
	 * IOException makes this return false.
	 */
	public static boolean copyExtractedFileToFolder(Context ctx, String newFolder) {
		String outputPath;
		outputPath = ctx.getDatabasePath(TEMPORARY_DOWNLOAD_FOLDER_NAME).getPath();
		File sourceLocation = new File(outputPath);
		File targetLocation = new File(newFolder);
		boolean isSuccess;
		try {
			copyDirectory(sourceLocation, targetLocation);
			isSuccess = true;
		} catch (IOException e) {
			Log.e(TAG, "error in copyDirectory() : " + e);
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Overwrites dest, creates missing parent folders, and closes the caller's input stream when
	 * done.
	 */
	public static void copyFile(InputStream in, File dest) throws IOException {
		File parentDir = dest.getParentFile();
		if (parentDir != null) {
			if (!parentDir.exists()) {
				if (!parentDir.mkdirs()) {
					throw new IOException("Cannot create dir " + parentDir.getAbsolutePath());
				}
			}
		}
		OutputStream out = new FileOutputStream(dest);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;

		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		out.flush();
		out.close();
	}

	/**
	 * Moves the tree depth first: each child is copied and deleted before its parent folder is
	 * deleted.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

		if (sourceLocation.isDirectory()) {

			if (!targetLocation.exists()) {
				if (!targetLocation.mkdirs()) {
					throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
				}
			}
			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation,
						children[i]));
			}
			// Deleting a directory works only once it is empty, which is why this comes after the
			// children loop. The result is not checked.
			sourceLocation.delete();
		} else {
			File parentDir = targetLocation.getParentFile();
			if (parentDir != null) {
				if (!parentDir.exists()) {
					if (!parentDir.mkdirs()) {
						throw new IOException("Cannot create dir " + parentDir.getAbsolutePath());
					}
				}
			}
			Log.d(TAG, "Copy file from: " + sourceLocation + " to: " + targetLocation);
			InputStream in = new FileInputStream(sourceLocation);

			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
			int len;

			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			// Deleting the source file after the copy is what turns this copy into a move.
			sourceLocation.delete();
			Log.d(TAG, "*** DONE *** Copy file from: " + sourceLocation + " to: " + targetLocation);
		}

	}

}
