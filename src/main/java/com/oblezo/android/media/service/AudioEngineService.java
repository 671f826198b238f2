/*
 * Runs the audio engine as a bound Android service, and exposes a binder whose methods forward to
 * the static AudioEngineACAdapter. Most binder methods turn an AudioEngineACException into a log
 * line and a fallback value such as -1, false or null. onCreate sets up the engine in a fixed
 * order: init, log level, engine modes, one channel per allowed SIP session with VAD and codecs,
 * and then QoS reporting. Engine events (channel inactivity, available routes, route changes, QoS
 * scores) pass through local wrappers to client callbacks held in static fields. A watchdog thread
 * stops the service once the app's process is gone, and onDestroy tears down the watchdog, the
 * channels and then the engine.
 */
package com.oblezo.android.media.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.oblezo.android.media.AudioEngineACAdapter;
import com.oblezo.android.media.AudioEngineACException;
import com.oblezo.android.media.RTPChannelNotActive;
import com.oblezo.android.media.customsocket.CustomSocketManager;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioEngineService extends Service {
    private static final String TAG = "AudioEngineService";

    private static final int DEFAULT_VOLUME = 200;

    /**
     * Links one remote QoS listener to the channel index it registered for; the QoS wrapper
     * matches reports against the channel field.
     */
    private class QosCallback {
        int channel;
        IQosCallback callback;
    }

    /**
     * The watchdog keeps looping only while this field still points at itself, so setting it to
     * null tells the thread to stop; volatile makes that write visible to the running thread.
     */
    private volatile Thread checkAppRunningthread;
    /**
     * Static, so every service instance in the process shares it. Binder threads add and remove
     * entries while the engine callback reads the list.
     */
    private static List<QosCallback> qosCallbacks = new CopyOnWriteArrayList<QosCallback>();

    /**
     * Each of these holds one client at a time; a new registration overwrites the previous one.
     */
    private static IRemoteServiceCallback rtpChannelServiceCallback = null;
    private static IAudioRoutesCallback iAudioRoutesCallback = null;
    private static IAudioRouteChangedCallback iAudioRouteChangedCallback = null;

    /**
     * Handed to the adapter by setChannelNotActive, and forwards to whichever client callback was
     * stored last. A RemoteException from a dead client is dropped.
     */
    private RTPChannelNotActive rtpChannelJniCallback = new RTPChannelNotActive() {

        @Override
        public void channelNotActive(int channel, boolean active) {
            Log.d(TAG, "Broken Channel not active callback: channel - " + channel + " active - " + active);

            if (rtpChannelServiceCallback != null) {
                try {
                    rtpChannelServiceCallback.channelNotActive(channel, active);
                } catch (RemoteException e) {
                    /* The client is dead, no need to do anything */
                }
            }
        }
    };

    /**
     * Registered with the adapter by registerAudioRoutesCallback, and passes headset, speaker and
     * Bluetooth route values plus the Bluetooth name on to the stored client.
     */
    private AudioRoutesWrapperCallbackAC audioRoutesWrapperCallbackAC = new AudioRoutesWrapperCallbackAC() {

        @Override
        public void AudioRoutesWrapperCallback(short headsetAudioRoute, short speakerAudioRoute,
                short bluetoothAudioRoute, String bluetoothName) {
            Log.d(TAG, "AudioRoutesWrapperCallback: " + headsetAudioRoute + ", " + speakerAudioRoute + ", "
                    + bluetoothAudioRoute + ":" + bluetoothName);

            if (iAudioRoutesCallback != null) {
                try {
                    iAudioRoutesCallback.AudioRoutesWrapperCallback(headsetAudioRoute, speakerAudioRoute,
                            bluetoothAudioRoute, bluetoothName);
                } catch (RemoteException e) {
                    /* The client is dead, no need to do anything */
                }
            }
        }
    };

    /**
     * Registered by registerAudioRouteChangeWrapperCallback, and passes the current route on to
     * the stored client.
     */
    private AudioRouteChangeWrapperCallbackAC audioRouteChangeWrapperCallbackAC = new AudioRouteChangeWrapperCallbackAC() {

        @Override
        public void AudioRouteChangeWrapperCallback(short currentAudioRoute) {
            Log.d(TAG, "AudioRouteChangeWrapperCallback");

            if (iAudioRouteChangedCallback != null) {
                try {
                    iAudioRouteChangedCallback.AudioRouteChangeWrapperCallback(currentAudioRoute);
                } catch (RemoteException e) {
                    /* The client is dead, no need to do anything */
                }
            }
        }
    };

    /**
     * The int results use 0 for success and -1 when the adapter throws. The methods that return
     * the adapter's value directly pass on its own codes.
     */
    private final IBinder mBinder = new IAudioEngineService.Stub() {
        @Override
        public void setTOS(boolean enable, int dscp) {
            Log.d(TAG, "Setting TOS: Enable = " + enable + ", DSCP = " + dscp);
            AudioEngineACAdapter.setTOS(enable, dscp);
        }

        @Override
        public int setMute(int channel, boolean mute) {
            try {
                AudioEngineACAdapter.muteAudioChannel(channel, mute);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
                return -1;
            }
            return 0;
        }

        // This calls setAnalogGain with gain, the same call the one-argument setVolume makes.
        public int setVolume(int channel, int gain) {
            try {
                AudioEngineACAdapter.setAnalogGain(gain);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
                return -1;
            }
            return 0;
        }

        @Override
        public int getMaxVolume() {
            // The -1 default is returned when the adapter throws, so callers cannot tell it apart
            // from a real value only by its range.
            int maxVolume = -1;
            try {
                maxVolume = AudioEngineACAdapter.getMaxVolume();
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
            }
            return maxVolume;
        }

        @Override
        public int getMinVolume() {
            int minVolume = -1;
            try {
                minVolume = AudioEngineACAdapter.getMinVolume();
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
            }
            return minVolume;
        }

        @Override
        public boolean isLoudspeaker() {
            // A failure returns false, the same value as "not on loudspeaker".
            boolean loudSpeaker = false;
            try {
                loudSpeaker = AudioEngineACAdapter.isLoudspeaker();
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
            }
            return loudSpeaker;
        }

        @Override
        public int setLoudspeaker(boolean loudSpeaker) {
            try {
                AudioEngineACAdapter.setLoudspeaker(loudSpeaker);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
                return -1;
            }
            return 0;
        }

        @Override
        public int playDtmf(int dtmfIndex, int duration) {
            try {
                AudioEngineACAdapter.playTone(dtmfIndex, duration);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
                return -1;
            }
            return 0;
        }

        @Override
        public int sendDtmf(int channelIndex, int dtmfIndex, int duration) {
            // Any exception, including an interrupted sleep, replaces the adapter's result with
            // -1. The engine receives duration plus 10, so a request of 100 is sent as 110.
            int result = -1;
            try {
                Log.d(TAG, "send dtmfindex: " + dtmfIndex + " with duration of: " + duration);
                result = AudioEngineACAdapter.sendTone(channelIndex, dtmfIndex, duration + 10);
                // This blocks the calling binder thread for 20 ms after every tone.
                Thread.sleep(20);
            } catch (Exception e) {
                Log.d(TAG, "oops:" + e.getMessage());
                result = -1;
            }
            return result;
        }

        @Override
        public int setHold(int channel, boolean hold) {
            // This catches every Exception, not only AudioEngineACException, so any failure comes
            // back as -1.
            try {
                AudioEngineACAdapter.setHold(channel, hold);
            } catch (Exception e) {
                Log.d(TAG, "oops:" + e.getMessage());
                return -1;
            }
            return 0;
        }

        @Override
        public int startChannel(ChannelConfiguration channelConfiguration) {
            try {
                return AudioEngineACAdapter.startChannel(channelConfiguration);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
                return -1;
            }
        }

        @Override
        public void stopChannel(int channel, boolean sipHold) {
            try {
                AudioEngineACAdapter.stopChannel(channel, sipHold);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
            }
        }

        @Override
        public void startPlayFile(String fileURL, String fileType, String mixOption, int repeatNumber) {
            try {
                // Both strings must exactly match constant names in EnumsAC. An unknown name
                // throws IllegalArgumentException, which the AudioEngineACException catch does not
                // cover.
                AudioEngineACAdapter.playFile(fileURL, EnumsAC.FileType.valueOf(fileType),
                EnumsAC.MixOption.valueOf(mixOption), repeatNumber);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
            }
        }

        @Override
        public void stopPlayFile() {
            try {
                AudioEngineACAdapter.stopPlayFile();
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
            }
        }

        @Override
        public void setChannelNotActive(int timeout, IRemoteServiceCallback callback) throws RemoteException {
            // The client callback is stored before the wrapper goes to the adapter, so an event
            // that fires right away already finds a target. This replaces any earlier client.
            rtpChannelServiceCallback = callback;
            AudioEngineACAdapter.setChannelNotActive(timeout, rtpChannelJniCallback);
        }

        @Override
        public void addToConference(int channel) throws RemoteException {
            AudioEngineACAdapter.addToConference(channel);
        }

        @Override
        public void removeFromConference(int channel) throws RemoteException {
            AudioEngineACAdapter.removeFromConference(channel);
        }

        @Override
        public int setVolume(int gainRecording) throws RemoteException {
            try {
                AudioEngineACAdapter.setAnalogGain(gainRecording);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
                return -1;
            }
            return 0;
        }

        @Override
        public int changeVolume(int changeBy) throws RemoteException {
            try {
                AudioEngineACAdapter.changeVolume(changeBy);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
                return -1;
            }
            return 0;
        }

        @Override
        public void setSilkNBPayloadType(int payloadType) throws RemoteException {
            AudioEngineACAdapter.setSilkNBPayloadType(payloadType);
        }

        @Override
        public void setLogLevel(int logLevel) throws RemoteException {
            AudioEngineACAdapter.setLogLevel(logLevel);
        }

        @Override
        public int registerQoSReportCallback(IQosCallback callback, int channelIndex) throws RemoteException {
            // Removing the old entry first means that a second registration for the same channel
            // replaces the first listener instead of adding to it.
            removeCallback(channelIndex);
            QosCallback qosCallback = new QosCallback();
            qosCallback.channel = channelIndex;
            qosCallback.callback = callback;

            qosCallbacks.add(qosCallback);
            return 0;
        }

        @Override
        public int removeQoSReportCallback(int channelIndex) throws RemoteException {
            removeCallback(channelIndex);
            return 0;
        }

        @Override
        public int setUseIncomingRTP(int channel, boolean useIncomingRTP) throws RemoteException {
            return CustomSocketManager.setUseIncomingRTP(channel, useIncomingRTP);
        }

        @Override
        public int registerAudioRoutesCallback(IAudioRoutesCallback callback) throws RemoteException {
            // The previous routes client is overwritten before the wrapper is registered with the
            // engine.
            iAudioRoutesCallback = callback;
            return AudioEngineACAdapter.registerAudioRoutesCallback(audioRoutesWrapperCallbackAC);
        }

        @Override
        public int unregisterAudioRoutesCallback() throws RemoteException {
            // Only the adapter registration is dropped; the stored client reference is kept.
            return AudioEngineACAdapter.unregisterAudioRoutesCallback();
        }

        @Override
        public int registerAudioRouteChangeWrapperCallback(IAudioRouteChangedCallback callback) throws RemoteException {
            iAudioRouteChangedCallback = callback;
            return AudioEngineACAdapter.registerAudioRouteChangeWrapperCallback(audioRouteChangeWrapperCallbackAC);
        }

        @Override
        public int unregisterAudioRouteChangeWrapperCallback() throws RemoteException {
            return AudioEngineACAdapter.unregisterAudioRouteChangeWrapperCallback();
        }

        @Override
        public int getCurrentAudioRoute() throws RemoteException {
            return AudioEngineACAdapter.getCurrentAudioRoute();
        }

        @Override
        public int setAudioRoute(int route) throws RemoteException {
            return AudioEngineACAdapter.setAudioRoute(route);
        }

        @Override
        public OpusCodecConfiguration getOpusCodecConfiguration(int channel) throws RemoteException {
            OPUSParamsAC opusParams;
            try {
                // A failure returns null to the client instead of a configuration.
                opusParams = AudioEngineACAdapter.getOpusParams(channel);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
                return null;
            }
            return new OpusCodecConfiguration(opusParams);
        }

        @Override
        public void setCodecControl(int channel, boolean enableOpusControl) throws RemoteException {
            AudioEngineACAdapter.setCodecControl(channel, enableOpusControl);
        }

        @Override
        public int setDigitalGain(boolean micro, int digitalGain) {
            int result = -1;
            try {
                // Returns the adapter's own result, or -1 if it throws.
                result = AudioEngineACAdapter.setDigitalGain(micro, digitalGain);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
            }
            return result;
        }

        @Override
        public int getDigitalGain(boolean micro) {
            int result = -1;
            try {
                result = AudioEngineACAdapter.getDigitalGain(micro);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
            }
            return result;
        }

        @Override
        public void initCodec(int channel, String mime, int payloadType) {
            AudioEngineACAdapter.initCodec(channel, mime, payloadType);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder instance.
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "AudioEngineService created");
        Log.d(TAG, "Calling AudioEngineACAdapter.init()...");
        // The flag is read before the engine starts. When it is set, onCreate also waits in
        // VocanomManager.waitInit after initAudioEngine and before the watchdog starts.
        boolean vocanom = CmsAttributeWrapper.getInstance().isVocanomEnabled();
        Log.d(TAG, "Vocanom enabled" + vocanom);
        initAudioEngine();
        if (vocanom) {
            VocanomManager.waitInit();
        }
        // Start a thread that checks that the associated app is still running
        startCheckAppRunningThread();
        super.onCreate();
    }

    /**
     * Each flag is on only when its string resource is exactly "1". The mode values go through
     * Integer.parseInt, and a NumberFormatException is not caught here, so it reaches
     * initAudioEngine's catch and skips channel creation and QoS setup.
     */
    private void setEngineModes() {
        try {
            AudioEngineACAdapter.setTOS(getString(R.string.setTos_enable).equals("1"), Integer
            .parseInt(getString(R.string.setTos_dscp)));

            AudioEngineACAdapter.setNSStatus(getString(R.string.setNSStatus_enable).equals("1"), Integer
            .parseInt(getString(R.string.setNSStatus_nsmode)));
            AudioEngineACAdapter.setAGCStatus(getString(R.string.setAGCStatus_enable).equals("1"), Integer
            .parseInt(getString(R.string.setAGCStatus_agcmode)), AudioEngineACAdapter.Scope.MIC);

            AudioEngineACAdapter.setECStatus(getString(R.string.setECStatus_enable).equals("1"));
        } catch (AudioEngineACException e) {
            Log.d(TAG, "oops:" + e.getMessage());
        }
    }

    /**
     * Same convention for the flags: "1" enables VAD, and a separate "1" flag disables DTX. The
     * mode string is parsed as an integer.
     */
    private void setVadStatus(int channel) {
        try {
            AudioEngineACAdapter.setVADStatus(channel, getString(R.string.setVADStatus_enable).equals("1"), Integer
            .parseInt(getString(R.string.setVADStatus_vadmode)), getString(R.string.setVADStatus_disableDTX).equals(
            "1"));
        } catch (AudioEngineACException e) {
            Log.d(TAG, "oops:" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "AudioEngineService destroyed");

        // The watchdog is stopped first, so it cannot call stopSelf while teardown is running.
        stopCheckAppRunningThread();

        // This terminates channel indices 0 to n-1, the same count initAudioEngine created. Each
        // failure is logged and the loop goes on, so one failing channel does not leave the rest
        // open. The engine itself is terminated last.
        int nrOfChannels = PicoUtils.getMaxNrOfSipSessions();
        // Only the engine-side QoS hook is removed; the static qosCallbacks list keeps its
        // entries.
        AudioEngineACAdapter.removeQoSReportCallback();
        for (int c = 0; c < nrOfChannels; ++c) {
            try {
                AudioEngineACAdapter.terminateChannel(c);
            } catch (AudioEngineACException e) {
                Log.d(TAG, "oops:" + e.getMessage());
            }
        }
        try {
            AudioEngineACAdapter.terminateEngine();
        } catch (AudioEngineACException e) {
            Log.d(TAG, "oops:" + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Removes only the last matching entry for the channel; it is protected and reachable from
     * binder threads while the engine callback iterates the same static list, which is a
     * copy-on-write list so that iteration sees a snapshot.
     */
    protected void removeCallback(int channelIndex) {
        // The loop runs over the whole list and keeps the last match, so at most one entry is
        // removed per call.
        QosCallback removeCb = null;
        for (QosCallback cb : qosCallbacks) {
            if (cb.channel == channelIndex) {
                removeCb = cb;
            }
        }

        if (removeCb != null) {
            qosCallbacks.remove(removeCb);
        }
    }

    private QoSReportWrapperCallbackAC qosReportCallback = new QoSReportWrapperCallbackAC() {

        @Override
        public void QoSReportWrapperCallback(int channel, int qosScore) {
            Log.d(TAG, "QoSReportWrapperCallback: channel " + channel + ", score: " + qosScore);

            // Map the score (0-100) to a status level from 0 to 3
            int qosStatus = 0;
            // The thresholds are strict: 76 gives 3, 75 and 51 give 2, 50 and 26 give 1, and 25 or
            // lower gives 0. Scores above 100 still map to 3, and negative scores map to 0.
            if (qosScore > 75) {
                qosStatus = 3;
            } else if (qosScore > 50) {
                qosStatus = 2;
            } else if (qosScore > 25) {
                qosStatus = 1;
            }

            // Only listeners registered for this channel are notified. A RemoteException from one
            // listener is logged and does not stop the others.
            for (QosCallback cb : qosCallbacks) {
                if (cb.channel == channel) {
                    try {
                        cb.callback.QoSReportWrapperCallback(channel, qosStatus, qosScore);
                    } catch (RemoteException e) {
                        Log.d(TAG, "oops: " + e.getMessage());
                    }
                }
            }
        }
    };

    private void startCheckAppRunningThread() {
        // Only a process whose name equals the package name counts, which is the app's default
        // process name.
        final String packageName = getPackageName();
        checkAppRunningthread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread thisThread = Thread.currentThread();
                // The loop repeats about every 5 seconds until the field is cleared or the process
                // is found missing.
                while (checkAppRunningthread == thisThread) {
                    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
                    boolean foundProcess = false;

                    // getRunningAppProcesses can return null, and that case counts as "not found".
                    if (pids != null) {
                        // Look for the app's process among the running ones
                        for (ActivityManager.RunningAppProcessInfo proc : pids) {
                            if (packageName.equals(proc.processName)) {
                                foundProcess = true;
                            }
                        }
                    }

                    // A process that has crashed or stopped responding still shows up in the
                    // error-state list, and counts as present so that the service is not stopped
                    // for it.
                    if (!foundProcess) {
                        // Check if there is a process in a broken state
                        List<ActivityManager.ProcessErrorStateInfo> errorProcesses = activityManager.getProcessesInErrorState();
                        if (errorProcesses != null) {
                            for (ActivityManager.ProcessErrorStateInfo proc : errorProcesses) {
                                if (packageName.equals(proc.processName)) {
                                    foundProcess = true;
                                }
                            }
                        }

                        if (!foundProcess) {
                            Log.i(TAG, "Did not find process: " + packageName + " !!! Stopping AudioEngineService");
                            // stopSelf leads to onDestroy. break ends this thread without waiting
                            // for the field to be cleared.
                            stopOpenChannels();
                            break;
                        }
                    }

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) {
                        Log.i(TAG, "startCheckAppRunningThread was interrupted");
                    }
                }
            }
        });
        checkAppRunningthread.start();
    }

    private void stopOpenChannels() {
        stopSelf();
    }

    private void stopCheckAppRunningThread() {
        // The field is cleared before the interrupt, so the woken thread fails its loop check
        // instead of running one more pass.
        Thread threadToStop = checkAppRunningthread;
        checkAppRunningthread = null;
        if (threadToStop != null) {
            threadToStop.interrupt();
        }
    }

    /**
     * An exception at any step is only logged, and every step after it is skipped, QoS
     * registration included. The service keeps running with a partly set up engine.
     */
    private void initAudioEngine() {
        try {
            AudioEngineACAdapter.init(this, Log.getLogLevel(), CodecUtils.getEnableAudioRecord(),
            CodecUtils.getRecordLocations());
            AudioEngineACAdapter.setLogLevel(Log.getLogLevel());
            int nrOfChannels = PicoUtils.getMaxNrOfSipSessions();
            setEngineModes();

            for (int c = 0; c < nrOfChannels; ++c) {
                int channel = AudioEngineACAdapter.createChannel();
                setVadStatus(channel);

                // The supported codec list is parsed again for each channel.
                final List<SupportedCodec> supportedCodecs = CodecUtils.parseSupportedCodecList(R.array.supported_codec_list);
                for (SupportedCodec supportedCodec : supportedCodecs) {
                    // SILK entries also set an engine-wide payload type. A clock rate equal to the
                    // narrowband rate sets the NB type, one equal to the wideband rate sets the WB
                    // type, and any other rate sets neither. Every codec, SILK included, is then
                    // initialized on the channel with its preferred payload type.
                    if (supportedCodec.getMime().equals("SILK")) {
                        if (supportedCodec.getClockRate() == PicoUtils.getStringInteger(R.string.codec_silk_nb_sampling_rate)) {
                            AudioEngineACAdapter.setSilkNBPayloadType(supportedCodec.getPreferredPt());
                        } else if (supportedCodec.getClockRate() == PicoUtils
                        .getStringInteger(R.string.codec_silk_wb_sampling_rate)) {
                            AudioEngineACAdapter.setSilkWBPayloadType(supportedCodec.getPreferredPt());
                        }
                    }

                    AudioEngineACAdapter.initCodec(channel, supportedCodec.getMime(), supportedCodec.getPreferredPt());
                }
            }
            Log.d(TAG, "Setting up Qos for AC engine ");
            AudioEngineACAdapter.registerQoSReportCallback(qosReportCallback);

        } catch (Exception e) {
            Log.i(TAG, "ERROR in Audio Engine initialization !!!", e);
        }
    }
}
