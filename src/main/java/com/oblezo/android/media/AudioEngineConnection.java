/*
 * Holds the bound audio engine service in static state and passes its binder callbacks on to
 * listeners in this process. Three stub objects are handed to the service when it connects; each,
 * when called, loops over its local list, so listeners can register before or after binding.
 * startAudioService starts and binds the service and then lets AcAudioManager register its route
 * callbacks. getService() returns null until onServiceConnected runs and again after a disconnect
 * or unbind, so callers must check it.
 */
package com.oblezo.android.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.service.AudioEngineListener;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IAudioRouteChangedCallback;
import com.oblezo.android.media.service.IAudioRoutesCallback;
import com.oblezo.android.media.service.IRemoteServiceCallback;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;

public class AudioEngineConnection {

  private static final String TAG = "AudioEngineConnection";
  /**
   * Set in onServiceConnected and cleared on disconnect or unbind; startAudioService uses null to
   * decide whether to start the service again.
   */
  private static IAudioEngineService service = null;

  private static AudioEngineListener listener = null;

  public static interface ChannelNotActiveCallback {
    public void channelNotActive(int id);
  }

  private static ArrayList<ChannelNotActiveCallback> channelNotActiveCallbackList = new ArrayList<ChannelNotActiveCallback>();

  private static ArrayList<IAudioRoutesCallback> iAudioRoutesCallbacks = new ArrayList<IAudioRoutesCallback>();

  private static ArrayList<IAudioRouteChangedCallback> iAudioRouteChangedCallbacks = new ArrayList<IAudioRouteChangedCallback>();

  /**
   * Single binder object given to the service; it passes each routes report to every callback in
   * iAudioRoutesCallbacks, in order.
   */
  public static IAudioRoutesCallback iAudioRoutesCallback = new IAudioRoutesCallback.Stub() {
    @Override
    public void AudioRoutesWrapperCallback(int headsetAudioRoute,
        int speakerAudioRoute, int bluetoothAudioRoute, String bluetoothName)
        throws RemoteException {
      for (IAudioRoutesCallback currCallback : iAudioRoutesCallbacks) {
        currCallback.AudioRoutesWrapperCallback(headsetAudioRoute,
            speakerAudioRoute, bluetoothAudioRoute, bluetoothName);
      }
    }
  };

  public static IAudioRouteChangedCallback iAudioRouteChangedCallback = new IAudioRouteChangedCallback.Stub() {
    @Override
    public void AudioRouteChangeWrapperCallback(int currentAURoute)
        throws RemoteException {
      for (IAudioRouteChangedCallback currCallback : iAudioRouteChangedCallbacks) {
        currCallback.AudioRouteChangeWrapperCallback(currentAURoute);
      }
    }
  };

  /**
   * Passes a report on only when isAlive is false; reports of a live channel are just logged.
   */
  public static IRemoteServiceCallback channelNotActiveCallback = new IRemoteServiceCallback.Stub() {
    @Override
    public void channelNotActive(int id, boolean isAlive) throws RemoteException {
      Log.d(TAG, "Broken Channel not active callback: channel - "
          + id + " alive - " + isAlive);
      if (!isAlive) {
        Log.d(TAG, "IRemoteServiceCallback channelNotActive");
        for (ChannelNotActiveCallback currCallback : channelNotActiveCallbackList) {
          currCallback.channelNotActive(id);
        }
      }
    }
  };

  public static void registerChannelNotActiveCallback(ChannelNotActiveCallback callBack) {
    channelNotActiveCallbackList.add(callBack);
  }

  public static void unregisterChannelNotActiveCallback(ChannelNotActiveCallback callBack) {
    channelNotActiveCallbackList.remove(callBack);
  }

  public static void registerIAudioRoutesCallback(IAudioRoutesCallback callBack) {
    iAudioRoutesCallbacks.add(callBack);
  }

  public static void unregisterIAudioRoutesCallback(IAudioRoutesCallback callBack) {
    iAudioRoutesCallbacks.remove(callBack);
  }

  public static void registerIAudioRouteChangedCallback(IAudioRouteChangedCallback callBack) {
    iAudioRouteChangedCallbacks.add(callBack);
  }

  public static void unregisterIAudioRouteChangedCallback(IAudioRouteChangedCallback callBack) {
    iAudioRouteChangedCallbacks.remove(callBack);
  }

  public static void setListener(AudioEngineListener audioListener) {
    listener = audioListener;
  }

  public static void removeListeners() {
    listener = null;
  }

  private static final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder ibinder) {
      // Listeners are told the service started before the callbacks below are registered with it.
      service = IAudioEngineService.Stub.asInterface(ibinder);
      if (listener != null) {
        listener.onServiceStart();
      }
      
      try {
        // Each registration has its own try, so a RemoteException in one does not skip the others.
        // The timeout given to the service comes from the CMS_SIP_ALG_RTP_TIMEOUT attribute.
        service.setChannelNotActive(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_ALG_RTP_TIMEOUT),
            channelNotActiveCallback);
      } catch (RemoteException e) {
        // not an issue
      }

      try {
        service
            .registerAudioRouteChangeWrapperCallback(iAudioRouteChangedCallback);
      } catch (RemoteException e) {
        // not an issue
      }

      try {
        service.registerAudioRoutesCallback(iAudioRoutesCallback);
      } catch (RemoteException e) {
        // not an issue
      }

      Log.i(TAG, "AudioEngineConnection service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.i(TAG, "AudioEngineConnection service disconnected");
      service = null;
    }
  };

  public static IAudioEngineService getService() {
    return service;
  }

  public static ServiceConnection getConnection() {
    return connection;
  }

  /**
   * The check uses service, which is set only when onServiceConnected runs, so it stays null until
   * then. create() is called straight after binding, without waiting for the connection.
   */
  public static void startAudioService() {
    if (service == null) {
      Context context = AndroidAdapter.getContext();
      Intent serviceIntent = new Intent(context, AudioEngineService.class);
      context.startService(serviceIntent);
      context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

      AcAudioManager.getInstance().create();
    }
  }

  /**
   * Binds only, without starting the service or calling AcAudioManager.create().
   */
  public static void bindAudioService() {
    Context context = AndroidAdapter.getContext();
    Intent serviceIntent = new Intent(context, AudioEngineService.class);
    context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
  }

  public static void unbindAudioService() {
    // AcAudioManager.destroy() has an empty body, so nothing is released here.
    AcAudioManager.getInstance().destroy();
    
    Context context = AndroidAdapter.getContext();
    // Unbinding may throw if the service was never bound; log and continue
    if (connection != null && service != null) {
      try {
        context.unbindService(connection);
      } catch (Exception e) {
        Log.e(TAG,"Unbind service exception", e);
      }
      service = null;
    }
  }

  public static void stopService() {
    Log.i(TAG,"stopService()");
    Context context = AndroidAdapter.getContext();

    // With no context it only logs, and the service is not stopped.
    if (context != null) {
      Log.i(TAG,"context.stopService()");
      Intent serviceIntent = new Intent(context, AudioEngineService.class);
      context.stopService(serviceIntent);
    }
  }
  
}
