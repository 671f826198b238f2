/*
 * Mirrors the static android.util.Log calls, but first filters each message by a shared level, can
 * encrypt it through AESUtil, and then sends it to the native log, a java.util.logging file, both
 * or neither. All state is static and shared by every caller: the level, the output target, the
 * encryption flag, the file path and the file logger. initCustomLog must run before file output
 * writes anything, because every write skips a null customLogger. setMaxLogFileSize only affects
 * handlers created after it is called. Encrypted messages carry a delimiter prefix, so
 * copyLogFileToSD can decrypt them line by line while copying the file to the public Downloads
 * directory.
 */
package com.oblezo.mvutil;

import android.os.Environment;

import com.oblezo.mvutil.base64.AESUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This class provides the same interface as the Android native
 * {@link android.util.Log} and writes logging messages to
 * {@link android.util.Log} and/or a custom log file. So the behavior of the
 * class {@link Log} is dependent on two values: the log level (set with
 * {@link #setLogLevel}) and the log output where the messages are redirected
 * (set with {@link #setLogOutput}).<br>
 * <br>
 * Logging can be completely disabled by setting the log level to
 * {@link #NONE}.<br>
 * <br>
 * If native log (see {@link android.util.Log}) and custom log are both active
 * (NATIVE_AND_CUSTOM) the messages go to both places but are of different
 * format, because native and custom log are different underlying classes.<br>
 * To create a custom log file, initialize the log with {@link #initCustomLog}.
 * <br>
 * All tags are prefixed with the string "MV".
 */
public class Log {

	/**
	 * Where a message goes once it passes the level check; NONE, like any unmatched case, writes
	 * nowhere and makes the log methods return 0.
	 */
	public enum LogOutput {
		ONLY_NATIVE,
		ONLY_CUSTOM,
		NATIVE_AND_CUSTOM,
		NONE
	}

	/**
	 * Priorities rise from HIDDEN to ERROR, and a message is written when the current level is at
	 * or below its priority. HIDDEN as the level lets everything through, and NONE, above all of
	 * them, blocks every method.
	 */
	public static final int HIDDEN = 1;
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int NONE = 100;

	/* the log prefix that is added to all tags */
	private final static String TAG_PREFIX = "MV";

	/* CUSTOM LOG */
	private static Logger customLogger;
	/**
	 * Holds the handler made by the last successful initCustomLog; customLogger stays null until
	 * then, and every write checks it.
	 */
	private static FileHandler handler;
	/**
	 * With the default of DEBUG, h and v calls are dropped until the level is lowered.
	 */
	private static int logLevel = Log.DEBUG;
	/**
	 * Checked on every call before routing, so when it is set the native log receives the
	 * ciphertext too, not only the file.
	 */
	private static boolean encrypt = false;
	/**
	 * Marks where ciphertext starts inside a line, both when writing and when copyEncryptedFile
	 * splits the line again.
	 */
	private static final String ENCRYPTION_DELIMITER = "##MV##";
	private static LogOutput logOutput = LogOutput.ONLY_NATIVE;
	/**
	 * Set by initCustomLog even if opening the handler then fails; before that it is null, which
	 * makes copyLogFile return false.
	 */
	private static String logfile = null;
	/**
	 * Read only when initCustomLog builds the FileHandler, which treats 0 as no limit.
	 */
	private static int maxLogFileSize = 100000;
	
	/*
	 * Returns the limit of the log file size.
	 */
	public static int getMaxLogFileSize() {
		return maxLogFileSize;
	}

	/**
	 * Sets the limit (in bytes) of the log file size.
	 * 0 means no limit.
	 * @param maxLogFileSize  the new file size in bytes
	 */
	public static void setMaxLogFileSize(int maxLogFileSize) {
		// Takes effect on the next initCustomLog; the handler already open keeps its old limit.
		Log.maxLogFileSize = maxLogFileSize;
	}

	/**
	 * Sets the log level of {@link Log}. All logging messages with a priority
	 * level below this don't appear.
	 * 
	 * @param logLevel
	 *            An integer value from those allowed:
	 *            <ul>
	 *            <li>{@link #HIDDEN}</li>
	 *            <li>{@link #VERBOSE}</li>
	 *            <li>{@link #DEBUG}</li>
	 *            <li>{@link #INFO}</li>
	 *            <li>{@link #WARN}</li>
	 *            <li>{@link #ERROR}</li>
	 *            <li>{@link #NONE}</li>
	 *            </ul>
	 */
	public static void setLogLevel(int logLevel) {
		// Only the seven named constants are accepted; 0 or 7, for example, throws and leaves the
		// old level in place.
		switch (logLevel) {
		case HIDDEN:
		case VERBOSE:
		case DEBUG:
		case INFO:
		case WARN:
		case ERROR:
		case NONE:
			Log.logLevel = logLevel;
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid log level passed to setLogLevel: " + logLevel);
		}

	}

	/**
	 * Returns the log level of {@link Log}.
	 * 
	 * @return An integer from those valid. @see #setLogLevel
	 */
	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * Activates encryption of the logged messages and sets the AES key.
	 * 
	 * @param setEncrypt
	 * @param key
	 * @param algorithm
	 */
	public static void setEncrypt(boolean setEncrypt, byte[] key, String algorithm) {
		Log.encrypt = setEncrypt;
		// Passes the key on to AESUtil, whose static encrypt and decrypt calls serve both writing
		// and copying.
		AESUtil.setKey(key, algorithm);
	}

	/**
	 * Copies the custom log file to the external storage in the folder
	 * "Download".
	 * 
	 * @return true if the copy operation was successful
	 */
	public static boolean copyLogFileToSD() {
		return copyLogFile();
	}

	/**
	 * Performs the custom log file copy operation.
	 * 
	 * @return true if the copy operation was successful
	 */
	private static boolean copyLogFile() {
		boolean res;
		try {
			// FileReader throws when logfile is still null or the file is gone; the catch below
			// turns that, and any later failure, into false.
			FileReader in = new FileReader(logfile);

			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// The copy always goes to log.txt in Downloads and replaces an earlier copy.
			String newFile = path + "/log.txt";

			File f = new File(newFile);

			try {
				f.delete();
			} catch (Exception de) {
			}

			FileWriter out = new FileWriter(f);
			// Encrypted parts are decrypted on the way, so the copy can be read without the key.
			copyEncryptedFile(in, out);

			in.close();
			out.flush();
			out.close();
			res = true;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

	/**
	 * Since the custom log file may contain both encrypted and not encrypted
	 * lines, this method is called during the file copying to decrypt the
	 * encrypted lines and to not touch the non encrypted ones. The method reads
	 * the file line by line and looks for the string
	 * {@value #ENCRYPTION_DELIMITER}
	 * (which is the mark placed in the file in front of an encrypted part).
	 * 
	 * @param in
	 *            the FileReader of the custom log file (source of the copying)
	 * @param out
	 *            the FileWriter of the created file (target of the copying)
	 * @throws IOException
	 */
	private static void copyEncryptedFile(FileReader in, FileWriter out)
			throws IOException {
		BufferedReader reader = new BufferedReader(in);
		BufferedWriter writer = new BufferedWriter(out);

		String line = reader.readLine();
		String outputLine;
		while (line != null) {
			int index = line.indexOf(ENCRYPTION_DELIMITER);
			// index > 0 requires text before the delimiter, and in the file the formatter's date,
			// level and tag always come first. For example, in "Mon ... INFO MVNet\t##MV##Q1x" the
			// part before the delimiter is kept and the decryption of "Q1x" is appended to it.
			if (index > 0) {
				String stringToBeDecrypted = line.substring(index
						+ ENCRYPTION_DELIMITER.length(), line.length());

				try {
					String newStr = AESUtil.decrypt(stringToBeDecrypted);
					String preText = line.substring(0, index);
					outputLine = preText + newStr + "\r\n";
				} catch (Exception e) {
					// A part that won't decrypt is copied as it stands, so one bad line does not
					// stop the copy.
					outputLine = line + "\r\n";
				}
			} else {
				// Lines end in \r\n, matching the custom formatter.
				outputLine = line + "\r\n";
			}
			writer.write(outputLine);

			line = reader.readLine();
		}
		writer.flush();
	}

	/**
	 * Activates encryption of the logged messages.
	 * 
	 * @param setEncrypt
	 */
	public static void setEncrypt(boolean setEncrypt) {
		// Changes only the flag and leaves the AESUtil key as the other overload set it.
		Log.encrypt = setEncrypt;
	}

	/**
	 * Returns the encryption flag value.
	 * 
	 * @return a boolean value
	 */
	public static boolean isEncrypt() {
		return encrypt;
	}

	/**
	 * A null output makes the switch in every log method throw NullPointerException.
	 */
	public static void setLogOutput(LogOutput output) {
		logOutput = output;
	}

	public static boolean isLoggable(String tag, int level) {
		// The tag is ignored, and the answer matches the gate of the level methods. With level
		// DEBUG, INFO (4) is loggable and VERBOSE (2) is not; NONE never is.
		return (level != NONE && level >= logLevel);
	}

	public static String getStackTraceString(Throwable tr) {
		// Delegates unchanged, with no prefix and no encryption.
		return android.util.Log.getStackTraceString(tr);
	}

	/**
	 * @see android.util.Log#v(String, String)
	 */
	public static int h(String tag, String msg) {
		int result = 0;

		// Passes only when the level is exactly HIDDEN. The message goes out at verbose priority
		// in the native log and as INFO in the file.
		if (logLevel <= HIDDEN) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				// While customLogger is null, before a successful initCustomLog, file output is
				// skipped without notice. The file line is tag, tab and message, and the formatter
				// adds the date and level.
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				result = android.util.Log.v(tagStr, msg);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.v(tagStr, msg);
				break;
			case NONE:
			default:
				break;
			}
		}
		// Returns 0 when the message was filtered or went only to the file or nowhere; otherwise
		// it returns the value from android.util.Log.
		return result;
	}

	/**
	 * @see android.util.Log#v(String, String)
	 */
	public static int v(String tag, String msg) {
		int result = 0;

		// VERBOSE passes when the level is HIDDEN or VERBOSE.
		if (logLevel <= VERBOSE) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				result = android.util.Log.v(tagStr, msg);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.v(tagStr, msg);
				break;
			case NONE:
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * @see android.util.Log#v(String, String, Throwable)
	 */
	public static int v(String tag, String msg, Throwable tr) {
		int result = 0;

		if (logLevel <= VERBOSE) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				// The throwable reaches only the native log; the file line holds just the tag and
				// the message.
				result = android.util.Log.v(tagStr, msg, tr);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.v(tagStr, msg, tr);
				break;
			case NONE:
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * @see android.util.Log#d(String, String)
	 */
	public static int d(String tag, String msg) {
		int result = 0;
		// d, v and h all go to the file logger as info, so the custom file shows INFO for all
		// three.
		if (logLevel <= DEBUG) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				result = android.util.Log.d(tagStr, msg);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.d(tagStr, msg);
				break;
			case NONE:
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * @see android.util.Log#d(String, String, Throwable)
	 */
	public static int d(String tag, String msg, Throwable tr) {
		int result = 0;
		if (logLevel <= DEBUG) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				// As in the other throwable overloads, tr is not written to the custom file.
				result = android.util.Log.d(tagStr, msg, tr);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.d(tagStr, msg, tr);
				break;
			case NONE:
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * @see android.util.Log#i(String, String)
	 */
	public static int i(String tag, String msg) {
		int result = 0;
		// INFO passes for every level from HIDDEN up to INFO.
		if (logLevel <= INFO) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				result = android.util.Log.i(tagStr, msg);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.i(tagStr, msg);
				break;
			case NONE:
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * @see android.util.Log#i(String, String, Throwable)
	 */
	public static int i(String tag, String msg, Throwable tr) {
		int result = 0;
		if (logLevel <= INFO) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				result = android.util.Log.i(tagStr, msg, tr);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.info(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.i(tagStr, msg, tr);
				break;
			case NONE:
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * @see android.util.Log#w(String, String)
	 */
	public static int w(String tag, String msg) {
		int result = 0;
		if (logLevel <= WARN) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				// Warnings map to the java.util.logging WARNING level, which the formatter prints.
				if (customLogger != null)
					customLogger.warning(tagStr + "\t" + msg);
				result = android.util.Log.w(tagStr, msg);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.warning(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.w(tagStr, msg);
				break;
			case NONE:
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * @see android.util.Log#w(String, String, Throwable)
	 */
	public static int w(String tag, String msg, Throwable tr) {
		int result = 0;
		if (logLevel <= WARN) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				if (customLogger != null)
					customLogger.warning(tagStr + "\t" + msg);
				result = android.util.Log.w(tagStr, msg, tr);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.warning(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.w(tagStr, msg, tr);
				break;
			case NONE:
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * @see android.util.Log#e(String, String)
	 */
	public static int e(String tag, String msg) {
		int result = 0;
		if (logLevel <= ERROR) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				// Errors map to SEVERE in the file.
				if (customLogger != null)
					customLogger.severe(tagStr + "\t" + msg);
				result = android.util.Log.e(tagStr, msg);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.severe(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.e(tagStr, msg);
				break;
			case NONE:
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * @see android.util.Log#e(String, String, Throwable)
	 */
	public static int e(String tag, String msg, Throwable tr) {
		int result = 0;
		if (logLevel <= ERROR) {
			String tagStr = TAG_PREFIX + tag;
			if (encrypt) {
				msg = encryptMessage(msg);
			}
			switch (logOutput) {
			case NATIVE_AND_CUSTOM:
				if (customLogger != null)
					customLogger.severe(tagStr + "\t" + msg);
				result = android.util.Log.e(tagStr, msg, tr);
				break;
			case ONLY_CUSTOM:
				if (customLogger != null)
					customLogger.severe(tagStr + "\t" + msg);
				break;
			case ONLY_NATIVE:
				result = android.util.Log.e(tagStr, msg, tr);
				break;
			case NONE:
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Initializes the custom log. The log is identified by the logger name and
	 * by the log path/name. Existing file handlers of the logger and the first
	 * handler of the root logger are removed.
	 * 
	 * @param logFilePath
	 *            the path of the custom log file
	 * @param logName
	 *            the name of the custom log file
	 * @param loggerName
	 *            the name of the logger.
	 */
	public static void initCustomLog(String logFilePath, String logName,
			String loggerName) {
		// Only IOException is caught. On failure customLogger keeps its earlier value, so file
		// output stays off or keeps going to the old logger.
		try {
			File dir = new File(logFilePath);
			// The result of mkdirs is not checked; a directory that can't be made shows up as an
			// IOException from FileHandler, which is swallowed below.
			if (!dir.exists()) {
				dir.mkdirs();
			}

			Logger logger = Logger.getLogger(loggerName);

			Handler[] handlers = logger.getHandlers();
			for (int i = 0; i < handlers.length; i++) {
				// Removing earlier FileHandlers makes a repeated call replace the file instead of
				// writing to several. Each one is flushed and closed after removal so no buffered
				// record is lost.
				if (handlers[i].getClass().getName().equals(
						"java.util.logging.FileHandler")) {
					logger.removeHandler(handlers[i]);
					handlers[i].flush();
					handlers[i].close();
				}
			}

			Logger rootLogger = Logger.getLogger("");

			handlers = rootLogger.getHandlers();
			if (handlers.length > 0) {
				// Records of the named logger also pass to the root logger's handlers. Removing
				// the root's first handler keeps custom records from reaching it, and each call
				// removes one more handler if any are left.
				rootLogger.removeHandler(handlers[0]);
			}

			// logfile is set before the handler is opened, so it names the new path even if
			// opening fails.
			logfile = logFilePath + "/" + logName;
			// The arguments are the limit, one file, and append. With a count of one, FileHandler
			// starts the same file over once the limit is reached, so the file holds at most about
			// maxLogFileSize bytes.
			handler = new FileHandler(logfile, maxLogFileSize, 1, true);
			handler.setFormatter(new Formatter() {

				@Override
				public String format(LogRecord rec) {
					// Each record becomes the date, the level name, the formatted message and
					// \r\n; copyEncryptedFile relies on this prefix standing before any delimiter.
					StringBuffer buf = new StringBuffer(1000);

					// Date and time.
					buf.append(new Date());
					buf.append(' ');

					// Log level.
					buf.append(rec.getLevel());
					buf.append(' ');

					// Message.
					buf.append(formatMessage(rec));
					buf.append("\r\n");

					return buf.toString();
				}
			});

			// Logger.getLogger returns the logger already registered under this name, so the new
			// handler joins the logger whose old file handlers were just removed.
			customLogger = Logger.getLogger(loggerName);
			customLogger.addHandler(handler);
		} catch (IOException ioe) {
		}
	}

	/**
	 * Stops the custom log by flushing and closing its handler.
	 */
	public static void stopCustomLog() {
		try {
			if (handler != null) {
				// The handler stays attached to customLogger; the next initCustomLog removes it,
				// since it is a FileHandler.
				handler.flush();
				handler.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encrypts the given text 'message' by calling
	 * {@link AESUtil#encrypt(String)}.
	 * 
	 * @param message
	 */
	private static String encryptMessage(String message) {
		// A null message passes through unencrypted.
		if (message != null) {
			try {
				message = AESUtil.encrypt(message);
				// The delimiter goes in front of the ciphertext so that copyEncryptedFile can find
				// it.
				message = ENCRYPTION_DELIMITER + message;
			} catch (GeneralSecurityException e) {
				// On a crypto or I/O failure the message becomes empty, so the line carries only
				// the tag; other exceptions reach the caller.
				message = "";
				e.printStackTrace();
			} catch (IOException e) {
				message = "";
				e.printStackTrace();
			}
		}
		return message;
	}
}
