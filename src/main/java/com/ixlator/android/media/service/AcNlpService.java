/*
 * Exposes a recognition engine to other processes as a bound service. Each binder method except
 * play forwards its arguments to the shared AcNlpEngine singleton and returns the engine's result
 * unchanged. All state lives in that singleton, so every bound client drives the same engine
 * instance. When the service is destroyed, it ends its whole process.
 */
package com.ixlator.android.media.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.ixlator.android.media.acnlp.AcNlpEngine;

public class AcNlpService extends Service {
    private static final String TAG = "AcNlpService";

    /**
     * One binder instance serves every bind and keeps no state of its own.
     */
    private final IBinder mBinder = new IAcNlpService.Stub() {

        @Override
        public int init(String initParams, IAcNlpUICallback callBack) throws RemoteException {
            // The client callback is stored before init, so the engine already holds it while init
            // runs; the service itself is passed to init.
            AcNlpEngine.getInstance().setUICallback(callBack);
            return AcNlpEngine.getInstance().init(initParams, AcNlpService.this);
        }

        @Override
        public int terminate(int signal) throws RemoteException {
            return AcNlpEngine.getInstance().terminate(signal);
        }

        @Override
        public int listSet(String grammarList) throws RemoteException {
            return AcNlpEngine.getInstance().listSet(grammarList);
        }

        @Override
        public int parameterSet(String paramList) throws RemoteException {
            return AcNlpEngine.getInstance().parameterSet(paramList);
        }

        @Override
        public int recognizePrepare(int lNLPType, String paramList) throws RemoteException {
            return AcNlpEngine.getInstance().recognizePrepare(lNLPType, paramList);
        }

        @Override
        public int recognize(String paramList) throws RemoteException {
            return AcNlpEngine.getInstance().recognize(paramList);
        }

        @Override
        public int recognizeEnd(String paramList) throws RemoteException {
            return AcNlpEngine.getInstance().recognizeEnd(paramList);
        }

        @Override
        public int play(int lType, String strParams) throws RemoteException {
            // Playback is not supported by this service
            return -1;
        }

        @Override
        public String getEngineState() throws RemoteException {
            return AcNlpEngine.getInstance().getEngineState();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder whatever the intent.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "AcNlpService - onTaskRemoved ( " + rootIntent.getAction() + " )");
        // Requests a stop when the app's task is removed.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AcNlpService - onDestroy");
        // Killing the process discards the engine singleton and all in-memory engine state along
        // with it.
        Process.killProcess(Process.myPid());
    }
}
