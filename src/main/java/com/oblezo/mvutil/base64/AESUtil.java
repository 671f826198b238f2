package com.oblezo.mvutil.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of text with one shared key, as used for the log and the
 * preferences. The cipher text is returned as one line of Base64, so an encrypted
 * message stays on one line of the log file.
 * <p>
 * The key is set with {@link #setKey(byte[], String)}; while no key is set,
 * encrypt and decrypt throw, and their callers keep the plain text.
 */
public class AESUtil {

	/**
	 * One key for the whole process: setKey replaces it for every later encrypt and decrypt call.
	 */
	private static SecretKeySpec key;
	private static String algorithm;

	/**
	 * Sets the shared key.
	 * @param keyBytes the raw AES key (16, 24 or 32 bytes)
	 * @param algorithm the cipher name, e.g. "AES"
	 */
	public static void setKey(byte[] keyBytes, String algorithm) {
		// The key is always built as AES; algorithm only chooses the transformation passed to
		// Cipher.getInstance.
		AESUtil.key = new SecretKeySpec(keyBytes, "AES");
		AESUtil.algorithm = algorithm;
	}

	/**
	 * Creates a new random 128 bit AES key.
	 */
	public static SecretKey generateKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		return generator.generateKey();
	}

	public static String encrypt(String message) throws GeneralSecurityException, IOException {
		Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
		byte[] encrypted = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Base64EncoderStream encoder = new Base64EncoderStream(baos);
		// Example: 16 cipher bytes make 5 full groups plus 1 pending byte, giving 20 + 4 = 24
		// characters ending in "==".
		encoder.write(encrypted);
		// close() must come before toString, since it flushes the last partial group with its '='
		// padding.
		encoder.close();
		// Base64 output is pure ASCII, so US-ASCII maps it byte for byte.
		return baos.toString("US-ASCII");
	}

	public static String decrypt(String encrypted) throws GeneralSecurityException, IOException {
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
		byte[] bytes;
		try {
			// trim() drops the spaces or line break around a stored line.
			bytes = Base64DecoderStream.decode(encrypted.trim().getBytes(StandardCharsets.US_ASCII));
		} catch (IllegalArgumentException e) {
			// Bad Base64 becomes an IOException, so callers catch the same types from both encrypt
			// and decrypt.
			throw new IOException("not Base64: " + e.getMessage());
		}
		return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
	}

	/**
	 * Mode 0 is for data and 1 for keys (names of entries). Both use the shared key and
	 * a cipher that gives the same text for the same input, so an encrypted key finds
	 * its entry again.
	 */
	public static String encrypt(String message, int mode) throws GeneralSecurityException, IOException {
		return encrypt(message);
	}

	public static String decrypt(String encrypted, int mode) throws GeneralSecurityException, IOException {
		return decrypt(encrypted);
	}

	private static Cipher getCipher(int cipherMode) throws GeneralSecurityException {
		// Checked here so that both directions fail with a GeneralSecurityException before setKey
		// has been called.
		if (key == null)
			throw new GeneralSecurityException("AES key is not set");
		// A new Cipher per call, so concurrent calls never share cipher state.
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(cipherMode, key);
		return cipher;
	}
}
