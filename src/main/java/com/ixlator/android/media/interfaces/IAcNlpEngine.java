package com.ixlator.android.media.interfaces;

import android.content.Context;

import com.ixlator.android.media.service.IAcNlpUICallback;

/**
 * The NLP engine as AcNlpService drives it; every call returns the engine's status code.
 */
public interface IAcNlpEngine {
	int init(String strParams, Context appContext);
	void setUICallback(IAcNlpUICallback callBack);
	int terminate(int lTimeOutToClose);
	int listSet(String strParams);
	int parameterSet(String strParams);
	int recognizePrepare(int lNLPType, String strParams);
	/**
	 * Unlike AcNlpApi, recognize and recognizeEnd take no NLP type; only recognizePrepare and play
	 * carry one.
	 */
	int recognize(String strParams);
	int recognizeEnd(String strParams);
	int play(int lType, String strParams);
	String getEngineState();
}
