package com.ixlator.android.media.acnlpauxiliary;

import android.content.Context;
import android.util.Log;

/**
 * JNI interface to the native NLP engine library "AcNlp". Every call returns the engine's status
 * code (0 on success); the engine reports its events to the callback given to ACNLPInit.
 */
public class AcNlpApi {
	private static final String TAG = "AcNlpApi";

	static {
		// The Error is caught so this class still loads. Calling a native method without the
		// library then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("AcNlp");
		} catch (Error e) {
			Log.e(TAG, "Cannot Load Native Library !!!", e);
		}
	}

	public native int ACNLPInit(String strParams, AcNlpCallbackEventReport callback, Context appContext);
	public native int ACNLPTerminate(int lTimeOutToClose);
	public native int ACNLPListSet(String strParams);
	public native int ACNLPParameterSet(String strParams);
	public native int ACNLPRecognizePrepare(int lNLPType, String strParams);
	public native int ACNLPRecognize(int lNLPType, String strParams);
	public native int ACNLPRecognizeEnd(int lNLPType, String strParams);
	public native int ACNLPPlay(int lType, String strParams);
}
