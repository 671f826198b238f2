package com.ixlator.android.downloadutilities.zipUtils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public class GzipUtils {
	private static final String TEMPORARY_EXTRACTION_FOLDER_NAME = "temp_tar";
	private static final String TAG = "GzipUtils";
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Untar a tar file. if boolean param doGzipExtraction is true will extract
	 * tar.gz files.
	 * 
	 * @param context
	 *            - this context.
	 * @param sourcePath
	 *            - tar file path.
	 * @param destinationPath
	 *            - extracted files will be written to this directory.
	 * @param doGzipExtraction
	 *            - if true will extract tar.gz files.
	 * @return true if the operator was successful otherwise false.
	 */
	public static boolean untarFile(Context context, String sourcePath, String destinationPath,
			boolean doGzipExtraction) {
		File sourceFile = new File(sourcePath);
		File destDir = new File(destinationPath);

		return untarFile(context, sourceFile, destDir, doGzipExtraction);
	}

	/**
	 * Untar a tar file. if boolean param doGzipExtraction is true will extract
	 * tar.gz files.
	 * 
	 * @param context
	 *            - this context.
	 * @param source
	 *            - tar file.
	 * @param dest
	 *            - extracted files will be written to this directory.
	 * @param doGzipExtraction
	 *            - if true will extract tar.gz files.
	 * @return true if the operator was successful otherwise false.
	 */
	public static boolean untarFile(Context context, File source, File dest, boolean doGzipExtraction) {
		boolean success = false;
		Log.d(TAG, "Unpacking " + source.getAbsolutePath() + " to " + dest.getAbsoluteFile());

		FileInputStream fin = null;
		TarInputStream inputStream = null;

		try {
			fin = new FileInputStream(source);

			if (doGzipExtraction) {
				inputStream = new TarInputStream(new GZIPInputStream(fin, BUFFER_SIZE));
			} else {
				inputStream = new TarInputStream(new BufferedInputStream(fin, BUFFER_SIZE));
			}

			// Entries are unpacked into temp_tar first and only moved to dest after the whole
			// archive unpacked without error.
			String tmpDestinationPath = context.getDatabasePath(TEMPORARY_EXTRACTION_FOLDER_NAME)
					.getPath();
			File tmpDestDir = new File(tmpDestinationPath);
			if (tmpDestDir.exists()) {
				// Leftover files from an earlier run are removed together with the folder, so
				// mkdirs starts from an empty one.
				deleteRecursive(tmpDestDir);
			}
			tmpDestDir.mkdirs();

			success = untar(inputStream, tmpDestDir);

			if (success) {
				success = copyDirectory(tmpDestDir, dest);
			}
		} catch (IOException e) {
			Log.e(TAG, "" + e);
		} finally {
			// Closing the tar stream also closes the wrapped file stream, so fin is closed
			// directly only when the wrapper was never built.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "" + e);
				}
			} else if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					Log.e(TAG, "" + e);
				}
			}
		}

		return success;
	}

	/**
	 * Untar a tar file.
	 * 
	 * @param inputStream
	 *            - tar file input stream.
	 * @param outputDir
	 *            - extracted files will be written to this directory.
	 * 
	 * @return the result of the last file copy, or false on failure.
	 */
	public static boolean untar(TarInputStream inputStream, File outputDir) {
		boolean success = false;
		TarEntry entry;
		String filename;
		try {
			while ((entry = inputStream.getNextEntry()) != null) {
				filename = entry.getName();
				File currOutFile = new File(outputDir, filename);
				// Rejects names that resolve outside outputDir, such as "../x", so an archive
				// cannot write elsewhere; the whole extraction stops at the first one.
				if (!isInsideDirectory(outputDir, currOutFile)) {
					Log.w(TAG, " entry outside of output directory - " + filename);
					return false;
				}

				if (entry.isDirectory()) {
					if (!currOutFile.exists()) {
						if (currOutFile.mkdirs()) {
							Log.d(TAG, " directory created - " + currOutFile);
						} else {
							Log.w(TAG, " failure to create directory - " + currOutFile);
							return false;
						}
					} else {
						Log.w(TAG, " directory is already created - " + currOutFile);
					}
				} else {
					try {
						// TarInputStream returns end of stream at the end of the current entry, so
						// this copies just this entry's bytes.
						success = copyFile(inputStream, currOutFile);
					} catch (Exception e) {
						Log.w(TAG, "error coping file - " + currOutFile, e);
						return false;
					}
					Log.d(TAG, " file created : " + currOutFile);
				}
			}
			// An archive holding only directories, or no entries, returns false.
			return success;
		} catch (IOException e) {
			Log.e(TAG, "Error untaring", e);
		}
		return false;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Adding the separator keeps "/data/out2" from passing as inside "/data/out".
		return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
	}

	private static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	/**
	 * Copy a tar entry data to outFile.
	 * 
	 * @param is
	 *            - source stream to copy from.
	 * @param outFile
	 *            - destination file to copy to.
	 * 
	 * @return true if the operator was successful otherwise false.
	 */
	public static boolean copyFile(InputStream is, File outFile) throws Exception {
		String source = "";
		String destination = "";
		BufferedOutputStream bos = null;

		try {
			bos = new BufferedOutputStream(new FileOutputStream(outFile));

			byte[] buf = new byte[4096];
			int bytesRead;

			// Read and write bytes from the input stream to the output file
			while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
				// The output file is opened before copying, so a failed copy leaves a partial file
				// behind.
				bos.write(buf, 0, bytesRead);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "FileUtils.copyFile(): Error occurred while copying file: " + source + " to: "
					+ destination, e);
			throw e;
		} finally {
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					Log.e(TAG, "FileUtils.copyFile(): Error occurred while closing output stream for: "
							+ destination);
				}
			}
		}
	}

	/**
	 * Copy a directory to a new directory.
	 * 
	 * @param srcPath
	 *            - file path to copy from.
	 * @param destPath
	 *            - file path to copy to.
	 * 
	 * @return true if the operator was successful otherwise false.
	 */
	public static boolean copyDirectory(String srcPath, String destPath) {
		boolean isDirectoryCopied = false;
		File sourceLocation = new File(srcPath);
		File targetLocation = new File(destPath);

		isDirectoryCopied = copyDirectory(sourceLocation, targetLocation);

		return isDirectoryCopied;
	}

	/**
	 * Copy a directory to a new directory.
	 * 
	 * @param sourceLocation
	 *            - file to copy from.
	 * @param targetLocation
	 *            - file to copy to.
	 * 
	 * @return true if the operator was successful otherwise false.
	 */
	public static boolean copyDirectory(File sourceLocation, File targetLocation) {
		boolean success = true;
		Log.d(TAG, "copy from:  " + sourceLocation.getAbsolutePath());
		Log.d(TAG, "copy to:  " + targetLocation.getAbsolutePath());

		if (sourceLocation.isDirectory()) {

			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}
			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				// A failure inside a subfolder makes this return false; remaining children are
				// still copied.
				success &= copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation,
						children[i]));
			}
			// Deleting the source makes this a move; the folder is removed only if every child was
			// deleted.
			sourceLocation.delete();
		} else {
			try {
				InputStream in = new FileInputStream(sourceLocation);

				OutputStream out = new FileOutputStream(targetLocation);

				// Copy the bits from input stream to output stream
				byte[] buf = new byte[1024];
				int len;

				// Stops on a read of 0 as well as on end of stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();

				Log.d(TAG, "file copied to: " + targetLocation.getAbsolutePath());
				sourceLocation.delete();
			} catch (Exception e) {
				// The streams are not closed on this path, and the source file is kept.
				Log.e(TAG, "error: " + e);
				success = false;
			}

		}
		return success;
	}

}
