package com.oblezo.android.pico.contentsharing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Sends a multipart/form-data POST over a given connection: header fields first, then connect,
 * then file parts, then finish for the response status.
 */
public class MultipartUtility {
	private static final String LINE_FEED = "\r\n";
	private final String boundary;
	private HttpURLConnection httpConn;
	private String charset;
	private OutputStream outputStream;
	private PrintWriter writer;

	public interface ProgressListener {
		/**
		 * Called after each block of up to 4096 bytes, on the thread doing the upload.
		 */
		public void transferred(long uploadedBytes, long totalSize);
	}

	public MultipartUtility(HttpURLConnection httpConn, String charset) {
		this.httpConn = httpConn;
		this.charset = charset;
		boundary = "===" + System.currentTimeMillis() + "===";
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		// Set in the constructor because request properties must be in place before the connection
		// opens.
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/**
	 * Sets a request header; must come before connect.
	 */
	public void addHeaderField(String name, String value) {
		httpConn.setRequestProperty(name, value);
	}

	public void connect() throws IOException {
		// The method and chunked mode must be set before getOutputStream, which opens the
		// connection.
		httpConn.setRequestMethod("POST");
		// Streams the body instead of buffering it all, so progress follows the upload.
		httpConn.setChunkedStreamingMode(4096);
		outputStream = httpConn.getOutputStream();
		// Autoflush applies only to println and format, not to append, so every part below flushes
		// by hand.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFilePart(String fieldName, File uploadFile, ProgressListener progressListener) throws IOException {
		String fileName = uploadFile.getName();
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
		writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		// The part headers must reach outputStream before the raw file bytes are written to it
		// directly.
		writer.flush();

		// Taken before reading. A 10000-byte file reports (4096, 10000), (8192, 10000), (10000,
		// 10000).
		long totalSize = uploadFile.length();
		long uploaded = 0;
		InputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
				uploaded += bytesRead;
				if (progressListener != null) {
					progressListener.transferred(uploaded, totalSize);
				}
			}
			// The raw bytes are flushed before the writer adds the CRLF that ends the part.
			outputStream.flush();
		} finally {
			inputStream.close();
		}
		writer.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Ends the body and returns the HTTP status of the response.
	 */
	public int finish() throws IOException {
		writer.append("--" + boundary + "--").append(LINE_FEED);
		// Closing the writer also closes outputStream, which ends the chunked body before
		// getResponseCode reads the answer.
		writer.close();
		return httpConn.getResponseCode();
	}

	public String getHeaderResponse(String name) {
		return httpConn.getHeaderField(name);
	}
}
