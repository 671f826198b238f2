package com.ixlator.android.media.auxiliary;

import android.content.Context;

/**
 * Engine configuration handed to initExtended.
 */
public class EngineConfigurationParamsAC {
	public Context auxData;
	public String date;
	public String license;
	/**
	 * logLevel and logMethod take the getValue() numbers of LogLevel and LogMethod.
	 */
	public int logLevel;
	public int logMethod;
	public String logFilePath;
	public String audiocalFilePath;
}
