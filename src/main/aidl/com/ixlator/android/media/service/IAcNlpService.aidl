package com.ixlator.android.media.service;

import com.ixlator.android.media.service.IAcNlpUICallback;

/**
 * Binder interface of AcNlpService: every call is forwarded to the shared AcNlpEngine.
 * IAcNlpUICallback is the hand-written binder interface in src/main/java.
 */
interface IAcNlpService {
    int init(String initParams, IAcNlpUICallback callBack);
    int terminate(int signal);
    int listSet(String grammarList);
    int parameterSet(String paramList);
    int recognizePrepare(int lNLPType, String paramList);
    int recognize(String paramList);
    int recognizeEnd(String paramList);
    int play(int lType, String strParams);
    String getEngineState();
}
