/*
 * Runs CSManager against an HTTP server embedded in the test on a free loopback port. setUp
 * registers the upload and status handlers, starts the server and points CSManager at it with a
 * user name and password; a test may add a handler or change uploadStatus before calling in. The
 * upload handler keeps the user header and the raw body so the multipart form can be checked
 * afterwards, and it answers with a token only on 200. tearDown stops the server at once.
 */
package com.oblezo.android.pico.contentsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oblezo.android.engine.xmpp.ContentSharingMessage.ContentSharingMessageDetails;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.IPHolder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The upload of a chat attachment: CSManager posts the file as multipart to the content-sharing
 * endpoint with the account headers, reports the progress, and keeps the access token the server
 * answers with; a server error answers 0 and leaves the details empty. A download cut short
 * answers 0 and leaves no file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CSUploadTest {
	private HttpServer server;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String receivedBody;
	private volatile String receivedUser;
	/**
	 * A test sets this before uploading to make the server fail; the token header is sent only
	 * with 200.
	 */
	private volatile int uploadStatus = 200;

	@Before
	public void setUp() throws Exception {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		// Port 0 lets the system pick a free port, which is read back below for CSManager's
		// address list.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v1.0/cs/uploadContent", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				receivedUser = ex.getRequestHeaders().getFirst("userName");
				// ISO-8859-1 maps every byte to one char, so the raw multipart body can be
				// searched as text.
				receivedBody = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
				if (uploadStatus == 200) {
					ex.getResponseHeaders().add("accessToken", "token-1");
				}
				// -1 sends headers only, with no body.
				ex.sendResponseHeaders(uploadStatus, -1);
				ex.close();
			}
		});
		server.createContext("/v1.0/cs/getStatus", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Answers 200 only for the token the upload hands out, and 404 for any other.
				ex.sendResponseHeaders("token-1".equals(ex.getRequestHeaders().getFirst("accessToken")) ? 200 : 404, -1);
				ex.close();
			}
		});
		server.start();
		List<IPHolder> addresses = new ArrayList<IPHolder>();
		addresses.add(new IPHolder("127.0.0.1", server.getAddress().getPort()));
		CSManager.getInstanec().init("cs", addresses, "alice", "secret");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private File makeFile() throws Exception {
		File file = File.createTempFile("upload", ".jpg");
		file.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] data = new byte[10000];
		// Byte i is 'a' + i mod 26, so byte 26 is 'a' again and the 10000 bytes repeat the
		// alphabet.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ('a' + i % 26);
		}
		fos.write(data);
		fos.close();
		return file;
	}

	@Test
	public void uploadKeepsAccessToken() throws Exception {
		File file = makeFile();
		// An array so the anonymous listener can write to it: [0] holds bytes sent and [1] the
		// total, from the last callback.
		final long[] last = new long[2];
		ContentSharingMessageDetails details = new ContentSharingMessageDetails();

		int status = CSManager.getInstanec().uploadContent(file.getPath(), null, "image", null, details,
				new MultipartUtility.ProgressListener() {
					@Override
					public void transferred(long uploadedBytes, long totalSize) {
						last[0] = uploadedBytes;
						last[1] = totalSize;
					}
				});

		assertEquals(200, status);
		assertEquals("token-1", details.getAccessToken());
		assertEquals(file.getName(), details.getContentId());
		assertEquals("alice", receivedUser);
		assertTrue(receivedBody.contains("name=\"fileUpload\"; filename=\"" + file.getName() + "\""));
		// The file's first 29 bytes, the alphabet then abc, show the content itself was sent.
		assertTrue(receivedBody.contains("abcdefghijklmnopqrstuvwxyzabc"));
		// The last progress report covers the whole file, 10000 of 10000 bytes.
		assertEquals(10000, last[0]);
		assertEquals(10000, last[1]);
	}

	@Test
	public void brokenDownloadLeavesNoFile() throws Exception {
		server.createContext("/v1.0/cs/getContent", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				// the connection drops after the first part of the content
				ex.sendResponseHeaders(200, 0);
				// With length 0 the response is chunked, so no declared length marks the 5000
				// bytes as short; only the exception that ends the handler does.
				ex.getResponseBody().write(new byte[5000]);
				ex.getResponseBody().flush();
				throw new java.io.IOException("connection dropped");
			}
		});
		// Created beforehand, so its absence afterwards shows that getContent removed the partial
		// file.
		File des = File.createTempFile("download", ".jpg");
		des.deleteOnExit();

		int status = CSManager.getInstanec().getContent("token-1", "content-1", des.getPath(), null, null);

		assertEquals(0, status);
		assertFalse(des.exists());
	}

	@Test
	public void serverErrorGivesNoToken() throws Exception {
		uploadStatus = 500;
		ContentSharingMessageDetails details = new ContentSharingMessageDetails();

		int status = CSManager.getInstanec().uploadContent(makeFile().getPath(), null, "image", null, details, null);

		assertEquals(0, status);
		assertEquals(null, details.getAccessToken());
	}
}
