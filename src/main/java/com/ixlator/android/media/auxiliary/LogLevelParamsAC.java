package com.ixlator.android.media.auxiliary;

/**
 * Engine log level, handed to the engine by setLogLevel and filled by getLogLevel.
 */
public class LogLevelParamsAC {
	/**
	 * Takes a LogLevel getValue(), from 0 verbose to 5 assert.
	 */
	public int logLevel;
}
