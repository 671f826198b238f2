package com.oblezo.mvutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.oblezo.mvutil.base64.AESUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An encrypted line of the custom log is unreadable in the log file and comes back
 * in plain text when the log is copied to the Download folder with the same key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogEncryptionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Log keeps its settings in static state; reset them so later tests log in plain text to the
	 * native log only.
	 */
	@After
	public void tearDown() {
		Log.setEncrypt(false);
		Log.stopCustomLog();
		Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);
	}

	/**
	 * Logs one line encrypted with writeKey and checks that the file shows only the encrypted
	 * form. Then it copies the log with readKey set and returns the copy's text.
	 */
	private String logAndCopy(byte[] writeKey, byte[] readKey) throws Exception {
		Log.initCustomLog(folder.getRoot().getPath(), "log.txt", "LogEncryptionTest" + System.nanoTime());
		Log.setLogOutput(Log.LogOutput.ONLY_CUSTOM);
		Log.setEncrypt(true, writeKey, "AES");
		Log.i("Call", "secret number 0521234567");

		String logged = new String(Files.readAllBytes(new File(folder.getRoot(), "log.txt").toPath()), StandardCharsets.UTF_8);
		// Encrypted lines carry the ##MV## marker and never the plain text.
		assertTrue(logged, logged.contains("##MV##"));
		assertFalse(logged, logged.contains("0521234567"));

		// The key is set again just before the copy, so the copy is decrypted with readKey, not
		// writeKey.
		Log.setEncrypt(true, readKey, "AES");
		assertTrue(Log.copyLogFileToSD());
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "log.txt");
		return new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void encryptedLineDecryptsBackInCopy() throws Exception {
		byte[] key = AESUtil.generateKey().getEncoded();
		String copied = logAndCopy(key, key);
		// A decrypted line reads as MV plus the tag, a tab, then the message.
		assertTrue(copied, copied.contains("MVCall\tsecret number 0521234567"));
		assertFalse(copied, copied.contains("##MV##"));
	}
}
