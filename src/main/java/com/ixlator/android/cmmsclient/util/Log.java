/*
 * Provides a static logging facade shared by the whole process. Each level method checks logLevel,
 * prefixes the tag, and optionally encrypts the message through AESUtil behind a delimiter. It
 * then sends the result to android.util.Log, to a java.util.logging Logger that writes a file, or
 * to both, as logOutput selects. Custom output only takes effect once initCustomLog has set
 * customLogger. copyLogFileToSD copies that file to the Downloads directory and decrypts the
 * delimited parts on the way.
 */
package com.ixlator.android.cmmsclient.util;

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

public class Log
{
	/**
	 * This is below Android's VERBOSE, so only the HIDDEN setting lets h() write.
	 */
	public static final int HIDDEN = 1;
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	/**
	 * This is above every Android priority, so setting it as logLevel silences every level method.
	 */
	public static final int NONE = 100;
	/**
	 * With the DEBUG default, h() and v() calls are dropped until the level is lowered.
	 */
	private static int logLevel = DEBUG;
	private static boolean encrypt = false;
	private static LogOutput logOutput = LogOutput.ONLY_NATIVE;
	private static Logger customLogger;
	private static FileHandler handler;
	private static String logfile = null;
	/**
	 * This is passed to FileHandler as the byte limit, so it is only read when initCustomLog runs.
	 */
	private static int maxLogFileSize = 100000;
	private static final String TAG_PREFIX = "MV";
	/**
	 * Separates the plain part of a line from its encrypted payload, both when encrypting and when
	 * copying.
	 */
	private static final String ENCRYPTION_DELIMITER = "##MV##";

	/**
	 * Only the first three values match a case in the level methods. With NONE those methods write
	 * nothing and return 0.
	 */
	public enum LogOutput {
		ONLY_NATIVE,
		ONLY_CUSTOM,
		NATIVE_AND_CUSTOM,
		NONE
	}

	/**
	 * Control whether a log call will write to log
	 * @param logLevel - see constants: HIDDEN, VERBOSE, DEBUG, INFO, WARN, ERROR, NONE
	 */
	public static void setLogLevel(int logLevel)
	{
		// Any value other than the listed constants, for example 0 or 7, throws instead of
		// changing the level.
		switch (logLevel)
		{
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
				throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + logLevel);
		}
	}

	/**
	 * @return the logLevel
	 * @see #setLogLevel(int)
	 */
	public static int getLogLevel()
	{
		return logLevel;
	}

	/**
	 * Installs the key in AESUtil, which is also used to decrypt during the copy. The one-argument
	 * overload keeps whatever key was set before.
	 */
	public static void setEncrypt(boolean setEncrypt, byte[] key, String algorithm)
	{
		encrypt = setEncrypt;
		AESUtil.setKey(key, algorithm);
	}

	public static boolean copyLogFileToSD()
	{
		return copyLogFile();
	}

	/**
	 * Returns false on any exception. This includes the case where initCustomLog never set logfile
	 * and the reader cannot be opened.
	 */
	private static boolean copyLogFile()
	{
		FileReader in;
		FileWriter out;
		boolean res = true;

		try
		{
			in = new FileReader(logfile);
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// Always writes to Downloads/log.txt and deletes the previous copy first.
			String sPath = path + "/log.txt";
			File outFile = new File(sPath);
			try
			{
				outFile.delete();
			}
			catch (Exception e)
			{

			}
			out = new FileWriter(outFile);

			copyEncryptedFile(in, out);
			in.close();
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			res = false;
		}
		return res;
	}

	/**
	 * copy the log, decrypting each line that carries an encrypted part
	 */
	private static void copyEncryptedFile(FileReader in, FileWriter out) throws IOException
	{
		// Reads line by line and re-ends each line with CRLF. The writer is flushed but not
		// closed, because the caller closes the underlying stream.
		BufferedReader reader = new BufferedReader(in);
		BufferedWriter writer = new BufferedWriter(out);

		String line = reader.readLine();
		while (line != null)
		{
			String outputLine = line + "\r\n";
			int index = line.indexOf(ENCRYPTION_DELIMITER);
			// A delimiter at index 0 is not treated as encrypted. Only delimiters that follow the
			// formatter's date, level and tag text are decrypted.
			if (index > 0)
			{
				// The delimiter itself is dropped. For example, "date INFO MVTag\t##MV##abc"
				// becomes "date INFO MVTag\t" followed by the decrypted text of "abc".
				String stringToBeDecrypted = line.substring(index + ENCRYPTION_DELIMITER.length(), line.length());
				try
				{
					String newStr = AESUtil.decrypt(stringToBeDecrypted);
					String preText = line.substring(0, index);
					outputLine = preText + newStr + "\r\n";
				}
				catch (Exception e)
				{
					// If decryption fails, the line is kept exactly as read.
					outputLine = line + "\r\n";
				}
			}
			// Lines with no delimiter are written as-is with the formatter's line end.
			writer.write(outputLine);
			line = reader.readLine();
		}
		writer.flush();
	}

	public static void setEncrypt(boolean setEncrypt)
	{
		encrypt = setEncrypt;
	}

	public static boolean isEncrypt()
	{
		return encrypt;
	}

	public static void setLogOutput(LogOutput logOutput)
	{
		Log.logOutput = logOutput;
	}

	/**
	 * Indicates whether a log type is enabled in the log level configuration
	 * @return true if this log type will write to the log
	 */
	public static boolean isLoggable(String tag, int level)
	{
		// The tag is ignored. With logLevel at DEBUG (3), level INFO (4) is loggable and VERBOSE
		// (2) is not. A level of NONE is never loggable.
		boolean isLoggable = (level == Log.NONE) ? false : ((level >= logLevel));
		return isLoggable;
	}

	/**
	 * Return a string representing the given throwable, suitable for
	 * sending to the log.
	 */
	public static String getStackTraceString(Throwable tr)
	{
		return android.util.Log.getStackTraceString(tr);
	}

	/**
	 * log a hidden message
	 * @param tag: tag of the message, usually the class name
	 */
	public static int h(String tag, String msg)
	{
		// Returns android.util.Log's result, or 0 when the call is filtered out or the output is
		// custom only.
		int result = 0;
		if (logLevel <= HIDDEN)
		{
			tag = TAG_PREFIX + tag;
			// Encryption happens before routing, so logcat receives the same ciphertext as the
			// file.
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			// The custom logger writes at INFO, while the native log uses verbose priority.
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					// Until initCustomLog succeeds, customLogger is null and the custom part is
					// skipped silently.
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					result = android.util.Log.v(tag, msg);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.v(tag, msg);
					break;
			}
		}

		return result;
	}

	/**
	 * log a verbose message
	 * @param tag: tag of the message, usually the class name
	 */
	public static int v(String tag, String msg)
	{
		// Same flow as h(), gated at VERBOSE.
		int result = 0;
		if (logLevel <= VERBOSE)
		{
			tag = TAG_PREFIX + tag;
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					result = android.util.Log.v(tag, msg);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.v(tag, msg);
					break;
			}
		}

		return result;
	}

	/**
	 * log a verbose message
	 * @param tr: throwable
	 */
	public static int v(String tag, String msg, Throwable tr)
	{
		// The throwable goes only to android.util.Log; the custom file receives just the tag and
		// message.
		int result = 0;
		if (logLevel <= VERBOSE)
		{
			tag = TAG_PREFIX + tag;
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					result = android.util.Log.v(tag, msg, tr);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.v(tag, msg, tr);
					break;
			}
		}

		return result;
	}

	/**
	 * log a debug message
	 * @param tag: tag of the message, usually the class name
	 */
	public static int d(String tag, String msg)
	{
		// Same flow, gated at DEBUG, with the custom logger at INFO.
		int result = 0;
		if (logLevel <= DEBUG)
		{
			tag = TAG_PREFIX + tag;
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					result = android.util.Log.d(tag, msg);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.d(tag, msg);
					break;
			}
		}

		return result;
	}

	/**
	 * log a debug message
	 * @param tr: throwable
	 */
	public static int d(String tag, String msg, Throwable tr)
	{
		int result = 0;
		if (logLevel <= DEBUG)
		{
			tag = TAG_PREFIX + tag;
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					result = android.util.Log.d(tag, msg, tr);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.d(tag, msg, tr);
					break;
			}
		}

		return result;
	}

	/**
	 * log an information message
	 * @param tag: tag of the message, usually the class name
	 */
	public static int i(String tag, String msg)
	{
		// Same flow, gated at INFO.
		int result = 0;
		if (logLevel <= INFO)
		{
			tag = TAG_PREFIX + tag;

			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					result = android.util.Log.i(tag, msg);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.i(tag, msg);
					break;
			}
		}

		return result;
	}

	/**
	 * log an information message
	 * @param tr: throwable
	 */
	public static int i(String tag, String msg, Throwable tr)
	{
		int result = 0;
		if (logLevel <= INFO)
		{
			tag = TAG_PREFIX + tag;
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					result = android.util.Log.i(tag, msg, tr);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.info(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.i(tag, msg, tr);
					break;
			}
		}

		return result;
	}

	/**
	 * log a warning message
	 * @param tag: tag of the message, usually the class name
	 */
	public static int w(String tag, String msg)
	{
		// Same flow, gated at WARN, with custom output at the WARNING level.
		int result = 0;
		if (logLevel <= WARN)
		{
			tag = TAG_PREFIX + tag;
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.warning(tag + "\t" + msg);
					}
					result = android.util.Log.w(tag, msg);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.warning(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.w(tag, msg);
					break;
			}
		}

		return result;
	}

	/**
	 * log a warning message
	 * @param tr: throwable
	 */
	public static int w(String tag, String msg, Throwable tr)
	{
		int result = 0;
		if (logLevel <= WARN)
		{
			tag = TAG_PREFIX + tag;
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.warning(tag + "\t" + msg);
					}
					result = android.util.Log.w(tag, msg, tr);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.warning(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.w(tag, msg, tr);
					break;
			}
		}

		return result;
	}

	/**
	 * log an error message
	 * @param tag: tag of the message, usually the class name
	 */
	public static int e(String tag, String msg)
	{
		// Same flow, gated at ERROR, with custom output at SEVERE.
		int result = 0;
		if (logLevel <= ERROR)
		{
			tag = TAG_PREFIX + tag;
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.severe(tag + "\t" + msg);
					}
					result = android.util.Log.e(tag, msg);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.severe(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.e(tag, msg);
					break;
			}
		}

		return result;
	}

	/**
	 * log an error message
	 * @param tr: throwable
	 */
	public static int e(String tag, String msg, Throwable tr)
	{
		int result = 0;
		if (logLevel <= ERROR)
		{
			tag = TAG_PREFIX + tag;
			if (encrypt)
			{
				msg = encryptMessage(msg);
			}
			switch (logOutput)
			{
				case NATIVE_AND_CUSTOM:
					if (customLogger != null)
					{
						customLogger.severe(tag + "\t" + msg);
					}
					result = android.util.Log.e(tag, msg, tr);
					break;
				case ONLY_CUSTOM:
					if (customLogger != null)
					{
						customLogger.severe(tag + "\t" + msg);
					}
					break;
				case ONLY_NATIVE:
					result = android.util.Log.e(tag, msg, tr);
					break;
			}
		}

		return result;
	}

	/**
	 * An IOException is swallowed. When that happens, customLogger and handler keep their earlier
	 * values, though logfile may already point to the new path.
	 */
	public static void initCustomLog(String logFilePath, String logFileName, String customLoggerName)
	{
		try
		{
			File file = new File(logFilePath);
			if (!file.exists())
			{
				file.mkdirs();
			}

			// Any existing FileHandler is removed from the named logger and closed, so a repeated
			// call does not stack handlers on the same file.
			Logger oldLog = Logger.getLogger(customLoggerName);
			Handler[] handlers = oldLog.getHandlers();
			for (int index = 0; index < handlers.length; index++)
			{
				// remove existing file handlers from this logger
				if (handlers[index].getClass().getName().equals("java.util.logging.FileHandler"))
				{
					oldLog.removeHandler(handlers[index]);
					handlers[index].flush();
					handlers[index].close();
				}
			}
			Logger rootLogger = Logger.getLogger("");
			handlers = rootLogger.getHandlers();

			// Only the first root handler is removed; any other root handlers stay attached.
			if (handlers.length > 0)
			{
				rootLogger.removeHandler(handlers[0]);
			}

			logfile = logFilePath + "/" + logFileName;

			// Uses a single file in the rotation, capped at maxLogFileSize bytes and appended to
			// across runs. The path serves as a FileHandler pattern.
			handler = new FileHandler(logfile, maxLogFileSize, 1, true);
			handler.setFormatter(new Formatter()
			{
				@Override
				public String format(LogRecord rec)
				{
					// Produces one line per record: date, level and message, ending in CRLF. The
					// copy step relies on this text coming before any delimiter.
					StringBuffer buf = new StringBuffer(1000);
					buf.append(new Date());
					buf.append(' ');
					buf.append(rec.getLevel());
					buf.append(' ');
					buf.append(formatMessage(rec));
					buf.append("\r\n");

					return buf.toString();
				}
			});

			// Assigned only after the handler is built, so a failed setup leaves the earlier
			// logger in place.
			customLogger = Logger.getLogger(customLoggerName);
			customLogger.addHandler(handler);
		}
		catch (IOException ex)
		{
		}

	}

	/**
	 * Flushes and closes the file but leaves handler and customLogger attached. Run initCustomLog
	 * again to resume file output.
	 */
	public static void stopCustomLog()
	{
		try
		{
			if (handler != null)
			{
				handler.flush();
				handler.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * encrypt a message and prefix it with the encryption delimiter
	 * @param msg the message to encrypt
	 * @return the encrypted message, or the original one if encryption failed
	 */
	private static String encryptMessage(String msg)
	{
		// A null message is returned unchanged. If encryption fails, the plain message comes back
		// without the delimiter, so the copy step leaves it as is.
		if (msg != null)
		{
			try
			{
				msg = AESUtil.encrypt(msg);
				msg = ENCRYPTION_DELIMITER + msg;
			}
			catch (GeneralSecurityException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return msg;
	}

	/**
	 * @return the maxLogFileSize
	 * @see #setMaxLogFileSize(int)
	 */
	public static int getMaxLogFileSize()
	{
		// Returns the limit that the next initCustomLog call will use.
		return maxLogFileSize;
	}

	/**
	 * set the maximum allowable size (in bytes) for
	 * the custom log file
	 * 
	 * @param maxLogFileSize the maxLogFileSize to set
	 */
	public static void setMaxLogFileSize(int maxLogFileSize)
	{
		// Does not change an already open FileHandler; the new size applies from the next
		// initCustomLog call.
		Log.maxLogFileSize = maxLogFileSize;
	}
}
