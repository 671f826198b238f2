package com.ixlator.android.downloadutilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * Engine resource files are downloaded with Basic authentication from an HTTP server on
 * 127.0.0.1, unpacked from tar.gz and moved into the engine's folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadUtilsTest {

	/**
	 * Known bytes, compared byte for byte after extraction.
	 */
	private static final byte[] PACK = "language pack data".getBytes(StandardCharsets.US_ASCII);

	private HttpServer server;
	private String baseUrl;
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The archives are built per test. The entry "../escaped.bin" tries to leave the
		// extraction folder.
		final byte[] good = tarGz("lp_en-US_1.bin");
		final byte[] escaping = tarGz("../escaped.bin");
		// The only accepted header: "Basic " plus the Base64 of "user:secret".
		final String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.US_ASCII));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only a path ending in /bad.tar.gz gets the escaping archive. Every other path gets
			// the good one.
			byte[] body = exchange.getRequestURI().getPath().endsWith("/bad.tar.gz") ? escaping : good;
			if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				// -1 sends the 401 with no body.
				exchange.sendResponseHeaders(401, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/voca/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * TarEntry takes the entry's size from the temp file. The file holds PACK, so the header
	 * matches the bytes written after it.
	 */
	private byte[] tarGz(String entryName) throws Exception {
		File content = File.createTempFile("pack", ".bin");
		Files.write(content.toPath(), PACK);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the tar closes the gzip stream, which writes the gzip trailer before toByteArray
		// reads the bytes.
		try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes))) {
			tar.putNextEntry(new TarEntry(content, entryName));
			tar.write(PACK);
		}
		content.delete();
		return bytes.toByteArray();
	}

	@Test
	public void languagePackIsDownloadedUnpackedAndMovedToEngineFolder() throws Exception {
		final int[] lastProgress = {-1};
		IDownloadProgressListener listener = new IDownloadProgressListener() {
			public void updateDownloadProgressTitle(String title) {
			}

			public void updateDownloadProgressMessage(String message) {
			}

			public void updateDownloadProgress(int progress) {
				lastProgress[0] = progress;
			}
		};
		// Progress must end at 100.
		assertTrue(DownloadUtils.downloadAndExtractTarFile(context, baseUrl + "lp_en-US_1.tar.gz", "user", "secret", listener));
		assertEquals(100, lastProgress[0]);
		// The downloaded archive is named after the URL's file name and must be gone once it is
		// unpacked.
		assertFalse(context.getDatabasePath("lp_en-US_1.tar.gz").exists());

		File engineFolder = context.getFilesDir();
		// Moves the unpacked file into the engine folder under its entry name.
		assertTrue(DownloadUtils.copyExtractedFileToFolder(context, engineFolder.getPath()));
		assertArrayEquals(PACK, Files.readAllBytes(new File(engineFolder, "lp_en-US_1.bin").toPath()));
	}

	@Test
	public void wrongPasswordAndEntriesOutsideTheFolderAreRefused() {
		// A 401 makes the download return false. A null listener must be accepted.
		assertFalse(DownloadUtils.downloadAndExtractTarFile(context, baseUrl + "lp_en-US_1.tar.gz", "user", "wrong", null));
		assertFalse(DownloadUtils.downloadAndExtractTarFile(context, baseUrl + "bad.tar.gz", "user", "secret", null));
		// The escaping entry would land in the parent of temp_tar's folder, and it must not be
		// written there.
		assertFalse(new File(context.getDatabasePath("temp_tar").getParentFile(), "escaped.bin").exists());
	}
}
