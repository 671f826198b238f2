/*
 * Wraps the AcmveApi audio engine in static methods that start and stop the engine, create, start,
 * pause, stop and destroy RTP audio channels, and set volume, routing, hold, tones, conference and
 * SRTP. Every engine status passed to checkIxlaTorReturnCode becomes an AudioEngineACException
 * when nonzero, while some helpers return the raw status instead. Many calls are serialized on one
 * static lock. Channel state is shared with AudioChannelManager and CustomSocketManager, so
 * play-and-record starts when a fresh start finds all channels stopped and stops when a full stop
 * leaves all channels stopped. startChannel configures sockets, SRTP redundancy, codecs,
 * addresses, tones, VAD, recording and SRTP in a fixed order before send-and-receive.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.os.Environment;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ConferenceParamsAC;
import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.VADParamsAC;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionParamsAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.DebugRecordingParamsAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.LogLevelParamsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.ixlator.android.media.auxiliary.NSParamsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SILKParamsAC;
import com.ixlator.android.media.auxiliary.SRTPParamsAC;
import com.ixlator.android.media.auxiliary.VoiceEnhancementParamsAC;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.media.customsocket.CustomSocketInfo;
import com.oblezo.android.media.customsocket.CustomSocketManager;
import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

public class AudioEngineACAdapter {

    /**
     * Direction codes for changeVolume; the same number is also passed unchanged to
     * SetRelativeVolumeRX.
     */
    public static final int DECREASE_VOLUME = 0;
    public static final int INCREASE_VOLUME = 1;
    /**
     * Comma-separated integer record locations stored by init; setAudioRecording and stopChannel
     * parse each entry with Integer.parseInt, so "1,2" starts and later stops two debug recordings
     * per channel.
     */
    public static String recordLocations;
    private static final String TAG = "MV2AC";
    /**
     * Payload types that select the SILK_NB and SILK_WB variants; both are -1 until set, and any
     * other SILK payload type is mapped to SILK_SWB.
     */
    private static int silkNBPayloadType = -1;
    private static int silkWBPayloadType = -1;

    /**
     * Set by init; when true the engine logs to a file as well as the console, and each channel
     * started gets debug recordings for the entries in recordLocations.
     */
    public static boolean recordEnable = false;
    /**
     * Shared monitor that serializes engine calls and channel bookkeeping; methods that don't
     * synchronize on it reach the engine without it.
     */
    private static Object lock = new Object();

    /**
     * Type-of-service value written, cast to a byte, into both local and remote addresses of
     * channels configured afterwards; 0 until setTOS enables it.
     */
    private static int tos;
    /**
     * Listener stored by setChannelNotActive and called from the engine's broken-connection
     * callback; while null, events are only logged.
     */
    private static RTPChannelNotActive callback;

    /* When Audio Engine (AC) indicates that a connection is broken, notify the registered callback */
    private static BrokenConnectionWrapperCallbackAC brokenConnectionWrapperCallbackAC = new BrokenConnectionWrapperCallbackAC() {
        @Override
        public void BrokenConnectionWrapperCallback(int chId, int eventType, int timeFromLastRTPMsec) {
            Log.d(TAG, "Broken connection on channel: " + chId + " , type: " + eventType);
            // Event type 0 reaches the listener as silence, every other type as not silence.
            boolean isSilence = eventType == 0 ? true : false;
            if (callback != null) {
                callback.channelNotActive(chId, isSilence);
            }
        }
    };

    /**
     * Selects the side a setting applies to; setAGCStatus only calls the engine for MIC.
     */
    public enum Scope {MIC ((short)0), SPKR ((short)1);

        private final short shortValue;
        Scope(int s) {
            this.shortValue = (short) s;
        }

        public short getShortValue() {
            return shortValue;
        }
    }

    /**
     * Turns an engine status into control flow: 0 returns normally, any other value is logged and
     * thrown carrying that code, so callers continue only after success.
     */
    private static void checkIxlaTorReturnCode(int result) throws AudioEngineACException {
        if (result != 0) {
            Log.e(TAG, "Got error code " + result + " from call to AC Audio Engine");
            throw new AudioEngineACException(result);
        }
    }

    /**
     * Resets channel bookkeeping, then initializes the engine and applies global settings in this
     * order; the first checked nonzero status throws and leaves the remaining settings unapplied.
     */
    public static void init(Context androidCtx, int logLevel, boolean enableSIPRecording, String recordLocationsStr) throws AudioEngineACException {
        synchronized (lock) {

            // Cleared first so channels from an earlier engine session don't count as active or
            // block getFreeChannel.
            AudioChannelManager.reset();
            // initialize AC MVE engine
            EngineConfigurationParamsAC init = new EngineConfigurationParamsAC();
            // The Android context reaches the engine as opaque auxiliary data.
            init.auxData = androidCtx;
            init.date = null;
            init.license = null;
            init.logLevel = logLevel;
            recordEnable = enableSIPRecording;
            recordLocations = recordLocationsStr;
            // With recording on, the engine log also goes to aclog.txt at the external storage
            // root.
            if (recordEnable) {
                init.logFilePath = Environment.getExternalStorageDirectory().getPath() + "/aclog.txt";
                init.logMethod = EnumsAC.LogMethod.AC_LOG_METHOD_CONSOLE_AND_FILE.getValue();
            } else {
                init.logFilePath = null;
                init.logMethod = EnumsAC.LogMethod.AC_LOG_METHOD_CONSOLE.getValue();
            }
            // External storage directory, with trailing slash, handed to the engine as its
            // audiocal path.
            init.audiocalFilePath = Environment.getExternalStorageDirectory().getPath() + "/ac_qa/";

            int result = AcmveApi.initExtended(init);
            AudioEngineACAdapter.checkIxlaTorReturnCode(result);

             // set audio master
            result = AcmveApi.setAudioManagementMode(EnumsAC.audioManagementMode.VE_AUDIO_MASTER);
            AudioEngineACAdapter.checkIxlaTorReturnCode(result);

            // set audio gain control mode
            AudioEngineAC.setGainControl(0);
            AudioEngineACAdapter.checkIxlaTorReturnCode(result);


            // always show the analog volume dialog when setting the volume
            result = AcmveApi.setAnalogVolumeUIFlag(true);
            AudioEngineACAdapter.checkIxlaTorReturnCode(result);

            // Transmit noise suppression is switched on at level 2 for the whole engine.
            NSParamsAC nsParams = new  NSParamsAC();
            nsParams.NsLevel = 2;
            result = AcmveApi.SetTxNS(true, nsParams);
            AudioEngineACAdapter.checkIxlaTorReturnCode(result);

            // connect the callback to engine
            result = AcmveApi.registerEndOfFileWrapperCallback(AcNlpServiceConnection.getInstance().endOfFileWrapperCallbackAC);
            AudioEngineACAdapter.checkIxlaTorReturnCode(result);
        }
    }

    /**
     * Maps android.util.Log priorities to engine levels by the engine enum's ordinal position; an
     * unrecognized priority such as 0 falls back to the debug level.
     */
    public static void setLogLevel(int logLevel) {
        LogLevelParamsAC logLevelStruct = new LogLevelParamsAC();
        switch (logLevel) {
            case android.util.Log.VERBOSE:
                logLevelStruct.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_VERBOSE.ordinal();
                break;
            case android.util.Log.DEBUG:
                logLevelStruct.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_DEBUG.ordinal();
                break;
            case android.util.Log.INFO:
                logLevelStruct.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_INFO.ordinal();
                break;
            case android.util.Log.WARN:
                logLevelStruct.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_WARN.ordinal();
                break;
            case android.util.Log.ERROR:
                logLevelStruct.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_ERROR.ordinal();
                break;
            case android.util.Log.ASSERT:
                logLevelStruct.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_ASSERT.ordinal();
                break;
            default:
                // Set default log level to debug
                logLevelStruct.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_DEBUG.ordinal();
                break;
        }
        AcmveApi.setLogLevel(logLevelStruct);
    }
    /**
     * Read whenever a SILK codec is configured, so these are set before starting a channel that
     * uses SILK.
     */
    public static void setSilkNBPayloadType (int nbPayloadType) {
        silkNBPayloadType = nbPayloadType;
    }
    public static void setSilkWBPayloadType (int wbPayloadType) {
        silkWBPayloadType = wbPayloadType;
    }

    /**
     * Gets a channel number from the engine, registers it with AudioChannelManager and turns off
     * tone feedback on it; a nonzero create status throws before anything is registered.
     */
    public static int createChannel() throws AudioEngineACException {
        // The new id is read back from this Integer after the engine call, so the engine fills it
        // in place; -1 is only the starting value.
        Integer result = new Integer(-1);
        int res = AcmveApi.createAudioChannel(result);
        AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        int channel = result;

        AudioChannelManager.addAudioChannel(channel);
        AcmveApi.setToneFeedback(channel, false);
        return channel;
    }

    /**
     * Registers one receive codec on a channel, translating generic names to engine variants:
     * "SILK" with payload type equal to silkWBPayloadType becomes SILK_WB, with an unmatched type
     * SILK_SWB, and "OPUS" becomes OPUS_SWB. Other names, and null, pass through unchanged.
     */
    public static void initCodec(final int channel, final String mime, final int payloadType) {
        Log.d(TAG, "Adding codec to AC: " + mime + " , " + payloadType);
        CodecAC recCodec = new CodecAC();
        String newMime = null;
        if (mime != null && mime.equals("SILK")) {
            if (payloadType == silkNBPayloadType)
                newMime = "SILK_NB";
            else if (payloadType == silkWBPayloadType) {
                newMime = "SILK_WB";
            } else {
                newMime = "SILK_SWB";
            }
        } else
            newMime = mime;
        // Only the exact name OPUS is rewritten; a name already given as OPUS_SWB passes as is.
        newMime = (newMime != null && newMime.equals("OPUS")) ? "OPUS_SWB" : newMime;
        recCodec.setCodecMIME(newMime);

        recCodec.setCodecPt(payloadType);

        AcmveApi.setRecvAudioCodecList(channel, recCodec);
    }

    /**
     * The engine channel is destroyed before the manager forgets it; when the engine reports an
     * error the exception skips removal, so the channel stays registered.
     */
    public static void terminateChannel(int channel) throws AudioEngineACException {
        synchronized (lock) {
            int res = AcmveApi.destroyAudioChannel(channel);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            AudioChannelManager.removeChannel(channel);
        }
    }

    /**
     * Removes the broken-connection callback registered by setChannelNotActive, then terminates
     * the engine; channel bookkeeping is reset at the next init, not here.
     */
    public static void terminateEngine() throws AudioEngineACException {
        synchronized (lock) {
            AcmveApi.removeBrokenConnectionWrapperCallback();
            int res = AcmveApi.terminate();
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    /**
     * Derives both flags from one string resource: when the secure-client flag is set, custom
     * sockets are required and incoming RTP is not used; otherwise sockets are optional and
     * incoming RTP is used.
     */
    public static int startChannel(final ChannelConfiguration channelConfiguration) throws AudioEngineACException {
        boolean secureClient;
        boolean useIncomingRTP;
        secureClient = PicoUtils.getStringBoolean(R.string.use_secure_poc_client);
        // in secure client mode use custom sockets and don't use incoming RTP
        if (secureClient) {
            secureClient = true;
            useIncomingRTP = false;
        }
        else  {
            secureClient = false;
            useIncomingRTP = true;
        }
        return startChannel(channelConfiguration, secureClient, useIncomingRTP);
    }

    /**
     * Starts a channel under the lock and returns its number. Sockets are set up first because
     * setCustomSockets may rewrite the ports and host that setAddresses later hands to the engine.
     * Any checked failure throws and leaves later steps undone, including the manager update.
     */
    public static int startChannel(final ChannelConfiguration channelConfiguration, final boolean hasCustomSockets, boolean useIncomingRTP) throws AudioEngineACException {
        synchronized (lock) {
            Log.d(TAG, "Starting channel " + channelConfiguration.toString());
            // A channel of -1 means the caller lets the manager pick a free one, which is stored
            // back into the configuration.
            if (channelConfiguration.channel == -1) {
                channelConfiguration.channel = AudioChannelManager.getFreeChannel();
            }

            // Still -1 means no free channel was available; -1 is thrown as the error code.
            if (channelConfiguration.channel == -1) {
                Log.e(TAG, "There are no free audiochannels available");
                throw new AudioEngineACException(-1);
            }

            setCustomSockets(channelConfiguration, hasCustomSockets, useIncomingRTP);

            setRedundancyAndVoiceEnhancement(channelConfiguration);

            setSendCodecConfiguration(channelConfiguration);

            // local and remote ports
            setAddresses(channelConfiguration);

            // DTMF send mode and payload type come from the configuration's dtmfCodec.
            int res = AcmveApi.setToneSendMode(channelConfiguration.channel, channelConfiguration.dtmfCodec.dtmfMode, channelConfiguration.dtmfCodec.codecPt);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);

            // VAD uses default VADParamsAC; only the vadcng flag comes from the configuration.
            res = AcmveApi.setVad(channelConfiguration.channel, channelConfiguration.vadcng, new VADParamsAC());
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);

            setAudioRecording(channelConfiguration);

            setSRTP(channelConfiguration);

            // if we are in resume channel (not first) action - no need to start play & record of audio.
            // otherwise we start play & record
            if (!channelConfiguration.resume && AudioChannelManager.allChannelsStopped()) {
                // Play-and-record is shared by all channels, so it starts only on a fresh start
                // while no channel is active.
                res = AcmveApi.startPlayAndRecord();
                AudioEngineACAdapter.checkIxlaTorReturnCode(res);
                // Route 1 is AUDIO_ROUTE_SPEAKER in setAudioRoute's mapping, so a speaker route
                // found at start is switched to 0, AUDIO_ROUTE_RECEIVER.
                if (getCurrentAudioRoute() == 1) {
                    int route = 0;
                    setAudioRoute(route);
                }
            }

            res = AcmveApi.startSendAndReceive(channelConfiguration.channel);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            // The manager records the channel as resumed or newly started, matching the resume
            // flag tested above.
            if (channelConfiguration.resume) {
                AudioChannelManager.resumeChannel(channelConfiguration);
            } else {
                AudioChannelManager.startChannel(channelConfiguration);
            }

            // QoS reporting is switched on only after send-and-receive has started.
            AcmveApi.setQoSStatus(channelConfiguration.channel, true);
            return channelConfiguration.channel;

        }
    }

    /**
     * SRTP is configured only when inMVSRTPParams is present: those params go to the transmit side
     * and outMVSRTPParams to the receive side; stopChannel tests the same field before stopping
     * both.
     */
    private static void setSRTP (final ChannelConfiguration channelConfiguration) {
        if(channelConfiguration.inMVSRTPParams != null){
            setTransportSRTP(channelConfiguration.channel, channelConfiguration.inMVSRTPParams);
            setReceiveSRTP(channelConfiguration.channel, channelConfiguration.outMVSRTPParams);
        }

    }
    /**
     * Linear search for the RecordLocation whose getValue equals i; a number no constant carries
     * falls back to RECORD_CALL.
     */
    public static EnumsAC.RecordLocation valueOf(int i) {
        EnumsAC.RecordLocation[] values = EnumsAC.RecordLocation.values();
        for (EnumsAC.RecordLocation value : values) {
            if(value.getValue() == i) {
                return value;
            }
        }
        return EnumsAC.RecordLocation.RECORD_CALL;
    }

    /**
     * When recording is on, starts one debug recording per recordLocations entry, each overwriting
     * /sdcard/<location name>_<callId>.wav with maxFileSize -1; for example the RECORD_CALL
     * location and callId 42 give /sdcard/RECORD_CALL_42.wav.
     */
    private static void setAudioRecording(ChannelConfiguration channelConfiguration) {
        if(recordEnable){
            Log.d(TAG,"Setting debug recording for callID: "+ channelConfiguration.callId);
            DebugRecordingParamsAC recordingParams = new DebugRecordingParamsAC();
            recordingParams.appendToFile = 0;
            recordingParams.channel = channelConfiguration.channel;
            recordingParams.maxFileSize = -1;
            String[] recLocation = null;
            // A null recordLocations makes split throw, which is caught here so no recording
            // starts; a non-numeric entry instead throws NumberFormatException from the loop below
            // and out of startChannel.
            try {
               recLocation = recordLocations.split(",");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            for (String aRecLocation :
                    recLocation) {
                EnumsAC.RecordLocation location = valueOf(Integer.parseInt(aRecLocation));
                recordingParams.path = "/sdcard/" + location.name() + "_" + channelConfiguration.callId + ".wav";
                // The raw number is sent rather than the matched constant's value, so an unknown
                // number reaches the engine as given while the file name says RECORD_CALL.
                recordingParams.recordLocation = Integer.parseInt(aRecLocation);
                AcmveApi.startDebugRecording(recordingParams);
            }
        }
    }

    /**
     * Sends local ports and the remote host and ports to the engine; RTCP always uses the RTP port
     * plus one, e.g. local port 5000 gives RTCP 5001, and both sides carry the current tos byte.
     */
    private static void setAddresses(ChannelConfiguration channelConfiguration) throws AudioEngineACException {
        AddressAC address = new AddressAC();
        // fill in the local address info
        address.setRTPPort(channelConfiguration.audioCodec.localPort);
        address.setRTCPPort(channelConfiguration.audioCodec.localPort + 1);
        address.setTos((byte) tos);
        int res = AcmveApi.setLocalAddress(channelConfiguration.channel, address);
        AudioEngineACAdapter.checkIxlaTorReturnCode(res);

        // fill in the remote address info
        AddressAC remoteAddress = new AddressAC();
        remoteAddress.setIPHost(channelConfiguration.audioCodec.remoteHost);
        remoteAddress.setRTPPort(channelConfiguration.audioCodec.remotePort);
        remoteAddress.setRTCPPort(channelConfiguration.audioCodec.remotePort + 1);
        remoteAddress.setTos((byte) tos);
        res = AcmveApi.setRemoteAddress(channelConfiguration.channel, remoteAddress);
        AudioEngineACAdapter.checkIxlaTorReturnCode(res);
    }

    private static void setCustomSockets(ChannelConfiguration channelConfiguration, final boolean hasCustomSockets, boolean useIncomingRTP) throws AudioEngineACException {
        CustomSocketInfo csi = null;
        try {
            csi = CustomSocketManager.startChannel(channelConfiguration.channel, channelConfiguration.audioCodec.remoteHost, channelConfiguration.audioCodec.remotePort, channelConfiguration.audioCodec.localPort, hasCustomSockets, useIncomingRTP);
        } catch (AudioEngineACException e) {
            Log.d(TAG,"oops: "+e.getMessage());
        }
        if (hasCustomSockets && csi == null) {
            throw new AudioEngineACException(-1);
        }
        if (csi != null) {
            channelConfiguration.audioCodec.localPort = csi.engineReceivePort;
            channelConfiguration.audioCodec.remotePort = csi.engineSendPort;
            channelConfiguration.audioCodec.remoteHost = "127.0.0.1";
        }
    }

    /**
     * Each setting is sent only when its configuration object is non-null.
     */
    private static void setRedundancyAndVoiceEnhancement(ChannelConfiguration channelConfiguration) {
        // Redundancy and voice enhancement
        if (channelConfiguration.redundancyConfiguration != null) {
            AcmveApi.SetMLRedundancy(channelConfiguration.channel, channelConfiguration.redundancyConfiguration);
        }
        if (channelConfiguration.voiceEnhancementConfiguration != null) {
            AcmveApi.setVoiceEnhancement(channelConfiguration.channel, channelConfiguration.voiceEnhancementConfiguration);
        }
    }

    /**
     * Builds the send codec, renaming the MIME and adjusting ptime per codec before
     * setSendAudioCodec. SILK picks a variant by payload type and applies SILK params when
     * present; ILBC picks iLBC20 or iLBC30; names starting with OPUS get a checked ptime, a
     * receive codec and Opus params. A null codecMIME throws NullPointerException at the first
     * equals.
     */
    private static void setSendCodecConfiguration(ChannelConfiguration channelConfiguration) throws AudioEngineACException {
        String mime = channelConfiguration.audioCodec.codecMIME;
        Log.d(TAG, "Mime to be used: " + mime);
        int sendPt = channelConfiguration.audioCodec.codecPt;
        Log.d(TAG, "sendPt to be used: " + sendPt);
        int pTime = channelConfiguration.audioCodec.ptime;
        Log.d(TAG, "pTime to be used: " + pTime);

        CodecAC codec = new CodecAC();
        if (mime.equals("SILK")) {
            if (sendPt == silkNBPayloadType) {
                mime = "SILK_NB";
            } else if (sendPt == silkWBPayloadType) {
                mime = "SILK_WB";
            } else {
                mime = "SILK_SWB";
            }
            SILKParamsAC silkCodecConfiguration = channelConfiguration.silkCodecConfiguration;
            if (silkCodecConfiguration != null) {
                int res = AcmveApi.SetSILKConfig(channelConfiguration.channel, silkCodecConfiguration);
                AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            }

        } else if (mime.equals("ILBC")) {
            // Exactly 20 gives iLBC20; any other ptime, such as 30 or 0, gives iLBC30, and that
            // ptime is still sent unchanged.
            if (pTime == 20) {
                mime = "iLBC20";
            } else {
                mime = "iLBC30";
            }
        } else if (mime.startsWith("OPUS")) {

            OPUSParamsAC opusCodecConfiguration = channelConfiguration.opusCodecConfiguration;

            // Only 10, 20, 40 and 60 ms are kept; for example 30 becomes 20.
            if (!(pTime == 10 || pTime == 20 || pTime == 40 || pTime == 60)) { // default is 20
                pTime = 20;
            }

            // A ptime outside the configured min and max also falls back to 20, e.g. min 20, max
            // 40 and ptime 60 give 20; the fallback 20 is not checked against that range.
            if (opusCodecConfiguration != null && (pTime < opusCodecConfiguration.minPtime || pTime > opusCodecConfiguration.maxPtime)) {
                pTime = 20;
            }

            // Opus is also registered as a receive codec with the same payload type; initCodec
            // maps the exact name OPUS to OPUS_SWB there, while the send codec below keeps the
            // configured name.
            initCodec(channelConfiguration.channel, mime, sendPt);

            if (opusCodecConfiguration != null) {
                int res = AcmveApi.SetOPUSConfig(channelConfiguration.channel, opusCodecConfiguration);
                AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            }
        }

        codec.setCodecMIME(mime);
        codec.setCodecPt(sendPt);
        codec.setPtime(pTime);

        int result = AcmveApi.setSendAudioCodec(channelConfiguration.channel, codec);
        AudioEngineACAdapter.checkIxlaTorReturnCode(result);
    }

    /**
     * Changes only CustomSocketManager state for the channel; the engine is not called.
     */
    public static void setUseIncomingRTP (int channel, boolean useIt){
        CustomSocketManager.setUseIncomingRTP(channel, useIt);
    }

    /**
     * Stops a channel under the lock: SRTP first, then send-and-receive, bookkeeping, debug
     * recordings and custom sockets. With pause the channel is only marked paused and
     * play-and-record keeps running; otherwise it is marked stopped and play-and-record stops once
     * every channel is stopped. Engine results here are logged, not thrown.
     */
    public static void stopChannel(int channel, boolean pause) throws AudioEngineACException {
        synchronized (lock) {

            AudioChannel audioChannel = AudioChannelManager.getAudioChannel(channel);

            // Mirrors setSRTP's test on inMVSRTPParams; the receive side is stopped before the
            // transmit side.
            if (audioChannel.channelConfiguration != null && audioChannel.channelConfiguration.inMVSRTPParams != null) {
                stopReceiveSRTP(channel);
                stopTransportSRTP(channel);
            }

            int retCode = AcmveApi.stopSendAndReceive(channel);
            Log.d(TAG, "stopSendAndReceive returned: " + retCode);

            if(!pause) {
                AudioChannelManager.stopChannel(channel);
                if (AudioChannelManager.allChannelsStopped()) {
                    retCode = AcmveApi.stopPlayAndRecord();
                    Log.d(TAG, "stopPlayAndRecord returned: " + retCode);
                }
            } else {
                AudioChannelManager.pauseChannel(channel);
            }

            // Each location from init is stopped for this channel; a non-numeric entry throws
            // NumberFormatException before the custom sockets are released.
            if(recordEnable) {
                String recLocation[] = recordLocations.split(",");
                for (String aRecLocation : recLocation) {
                    AcmveApi.stopDebugRecording(Integer.parseInt(aRecLocation), channel);
                }
            }
            CustomSocketManager.stopChannel(channel);
        }
    }

    /**
     * Sends a tone on a channel; because any nonzero status throws, a normal return is always 0.
     */
    public static int sendTone(int channel, int toneId, int timeMs) throws AudioEngineACException {
        synchronized (lock) {
            int res = AcmveApi.sendTone(channel, toneId, timeMs);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            return res;
        }
    }

    /**
     * Takes no channel, unlike sendTone; the tone id and duration pass straight to the engine.
     */
    public static void playTone(final int toneId, final int timeMs) throws AudioEngineACException {

        synchronized (lock) {
            int result = AcmveApi.playTone(toneId, timeMs);
            AudioEngineACAdapter.checkIxlaTorReturnCode(result);
        }
    }

    public static void playFile(String filePath, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, final int playOption) throws AudioEngineACException {
        synchronized (lock) {

            int res = AcmveApi.playFile(filePath, fileType, mixOption, playOption);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    public static void stopPlayFile() throws AudioEngineACException {
        synchronized (lock) {

            int res = AcmveApi.stopPlayFile();
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    public static void muteAudioChannel(final int channel, boolean mute) throws AudioEngineACException {
        synchronized (lock) {

            int res = AcmveApi.muteAudio(channel, mute);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    /**
     * Sets digital transmit gain when isTx is true and receive gain otherwise; a normal return is
     * always 0, as with sendTone.
     */
    public static int setDigitalGain(final boolean isTx, int gain) throws AudioEngineACException {
        synchronized (lock) {
            int res;
            if (isTx) {
                res = AcmveApi.setVolumeTX(gain);
            } else {
                res = AcmveApi.setVolumeRX(gain);
            }

            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            return res;
        }
    }

    /**
     * Sets the receive analog volume, the same value getAnalogGain reads and changeVolume steps.
     */
    public static void setAnalogGain(int gain) throws AudioEngineACException {
        synchronized (lock) {

            int res = AcmveApi.SetAnalogVolumeRX(gain);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    /**
     * Steps the receive analog volume one relative step, skipping the engine at the bounds: at
     * volume 0 DECREASE_VOLUME returns without a call, and at getMaxVolume INCREASE_VOLUME does
     * likewise. Any other direction skips both checks and reaches the engine as given.
     * getAnalogGain locks again, which works because Java monitors are reentrant.
     */
    public static void changeVolume(int currentDirection)throws AudioEngineACException{
        synchronized (lock) {
            int currentVolume = getAnalogGain();
            if (currentDirection == DECREASE_VOLUME) {
                int minVolume = getMinVolume();
                if (currentVolume <= minVolume)
                    return;
            } else
            if (currentDirection == INCREASE_VOLUME) {
                int maxVolume = getMaxVolume();
                if (currentVolume >= maxVolume)
                    return;
            }
            int res = AcmveApi.SetRelativeVolumeRX(currentDirection);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    /**
     * The engine fills the Integer out-parameter; 0 is only its starting value, and the result is
     * read after the lock is released.
     */
    public static int getAnalogGain() throws AudioEngineACException {
        Integer gain = new Integer(0);
        synchronized (lock) {
            int res = AcmveApi.GetAnalogVolumeRX(gain);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
        return gain.intValue();

    }

    public static void setVADStatus(int channelNum, boolean vadcng, int mode, boolean disableDTX) throws AudioEngineACException {
        synchronized (lock) {
            VADParamsAC params = new VADParamsAC();
            int res = AcmveApi.setVad(channelNum, vadcng, params);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    /**
     * Stores the value setAddresses applies to channels configured later; disabling stores 0, and
     * channels already configured are not touched by this call.
     */
    public static void setTOS(boolean enable, int mode) {
        if (enable) {
            tos = mode;
        }
        else {
            tos = 0;
        }
    }

    public static void setNSStatus(boolean enable, int mode) throws AudioEngineACException {

            // NS status is not supported
    }

    /**
     * Only MIC reaches the engine, with null parameters; for SPKR res stays 0, so the call returns
     * without doing anything.
     */
    public static void setAGCStatus(boolean enable, int mode, Scope scope) throws AudioEngineACException {
        synchronized (lock) {
            int res = 0;
            if (scope == Scope.MIC) {
                res = AcmveApi.setTxAGC (enable, null);
            }
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    /**
     * Echo cancellation is switched with default ECParamsAC for the whole engine.
     */
    public static void setECStatus(boolean enable) {
        synchronized (lock) {
            ECParamsAC params = new ECParamsAC();
            AcmveApi.setEC(enable, params);

        }
    }

    /**
     * Hold uses HOLD_INACTIVE; releasing restores HOLD_SND_AND_RCV, the mode isHold treats as not
     * held.
     */
    public static void setHold(int channel, boolean hold) throws AudioEngineACException {
        synchronized (lock) {
            int res;
            if (hold) {
                res = AcmveApi.holdAudioChannel(channel, EnumsAC.HoldMode.HOLD_INACTIVE);
            } else {
                res = AcmveApi.holdAudioChannel(channel, EnumsAC.HoldMode.HOLD_SND_AND_RCV);
            }
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    /**
     * Any mode other than send-and-receive, HOLD_INACTIVE included, reports true.
     */
    public static boolean isHold(int channel) throws AudioEngineACException {
        synchronized (lock) {
            Integer mode = new Integer(0);
            int res = AcmveApi.getHoldAudioChannelMode(channel, mode);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            // HOLD_SND_AND_RCV is the mode of a channel that is not on hold
            return mode.intValue() != EnumsAC.HoldMode.HOLD_SND_AND_RCV.getValue();
        }
    }

    public static void setLoudspeaker(boolean enable) throws AudioEngineACException {
        synchronized (lock) {
            int res = AcmveApi.setLoudspeaker(enable);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
    }

    /**
     * Doesn't take the lock, unlike the other volume getters; -1 is only the starting value before
     * the engine fills it.
     */
    public static int getMaxVolume() throws AudioEngineACException {

        Integer level = new Integer(-1);
        int res = AcmveApi.GetMaxAnalogVolumeRX(level);
        AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        return level.intValue();

    }

    /**
     * Fixed lower bound that changeVolume tests before decreasing.
     */
    public static int getMinVolume() throws AudioEngineACException {
        return 0;
    }

    /**
     * The mode comes back through a Boolean out-parameter filled by the engine.
     */
    public static boolean isLoudspeaker() throws AudioEngineACException {
        synchronized (lock) {
            Boolean enabled = new Boolean(false);
            int res = AcmveApi.getLoudspeakerMode(enabled);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            return enabled.booleanValue();
        }
    }

    /**
     * Both address getters read the engine's local address for the channel; the port returned is
     * the RTP one, whose RTCP pair is port plus one as set in setAddresses.
     */
    public static String getLocalHost(int channel) throws AudioEngineACException {

        synchronized (lock) {
            AddressAC address = new AddressAC();
            int res = AcmveApi.getLocalAddress(channel, address);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            return address.getIPHost();
        }
    }

    public static int getLocalPort(int channel) throws AudioEngineACException {

        synchronized (lock) {
            AddressAC address = new AddressAC();
            int res = AcmveApi.getLocalAddress(channel, address);
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
            return address.getRTPPort();
        }
    }

    public static int getDigitalGain(final boolean isTx) throws AudioEngineACException {
        Integer level = new Integer(0);
        synchronized (lock) {
            int res;
            if (isTx) {
                res = AcmveApi.getVolumeTX(level);
            } else {
                res = AcmveApi.getVolumeRX(level);
            }
            AudioEngineACAdapter.checkIxlaTorReturnCode(res);
        }
        return level.intValue();
    }

    /**
     * Returns the raw engine status without throwing; stats is filled in place.
     */
    public static int getNetworkStatistics(final int channel, NetworkStatisticsAC stats) {

        synchronized (lock) {
            return AcmveApi.getNetworkStatistics(channel, stats);
        }
    }
    /**
     * The QoS, RTCP and network helpers in this group pass the engine status straight back under
     * the lock instead of throwing.
     */
    public static int registerQoSReportCallback(QoSReportWrapperCallbackAC callback) {
        synchronized (lock) {
            return AcmveApi.RegisterQoSReportWrapperCallback(callback);
        }
    }

    public static int removeQoSReportCallback() {
        synchronized (lock) {
            return AcmveApi.RemoveQoSReportWrapperCrallback();
        }
    }

    public static int getQosStatus(int channel, java.lang.Integer retVal) {
        synchronized (lock) {
            return AcmveApi.getQoSStatus(channel, retVal);
        }
    }

    public static int enableRTCP(final int channel, int rtcpInterval) {

        synchronized (lock) {
            return AcmveApi.enableRTCP(channel, rtcpInterval);
        }
    }

    /**
     * Add and remove differ only in the flag; both use default ConferenceParamsAC.
     */
    public static void addToConference(final int channel) {
        ConferenceParamsAC cp = new ConferenceParamsAC();
        AcmveApi.setConference(channel, true, cp);
    }

    public static void removeFromConference(final int channel) {
        ConferenceParamsAC cp = new ConferenceParamsAC();
        AcmveApi.setConference(channel, false, cp);
    }

    /**
     * The SRTP helpers log and return the engine status without throwing, so setSRTP and
     * stopChannel carry on whatever it is.
     */
    public static int setReceiveSRTP(int channel, SRTPParamsAC sRTPParams){
        int ret = AcmveApi.SetRxSRTP(channel,sRTPParams);
        Log.d("BBB","SetRxSRTP result = " + ret);
        return ret;
    }

    public static int setTransportSRTP(int channel, SRTPParamsAC sRTPParams){
        int ret = AcmveApi.SetTxSRTP(channel,sRTPParams);
        Log.d("BBB","SetTxSRTP result = " + ret);
        return ret;
    }

    public static int stopTransportSRTP(int channel) {
        int ret = AcmveApi.StopTxSRTP(channel);
        Log.d("BBB","StopTxSRTP result = " + ret);
        return ret;
    }

    public static int stopReceiveSRTP(int channel) {
        int ret = AcmveApi.StopRxSRTP(channel);
        Log.d("BBB","StopRxSRTP result = " + ret);
        return ret;
    }

    /**
     * The route callback helpers return the engine status rather than throwing and take no lock.
     */
    public static int registerAudioRoutesCallback(AudioRoutesWrapperCallbackAC callback) {
        int ret = AcmveApi.registerAudioRoutesWrapperCallback(callback);
        Log.d("BBB","registerAudioRoutesCallback result = " + ret);
        return ret;
    }

    public static int unregisterAudioRoutesCallback() {
        int ret = AcmveApi.removeAudioRoutesWrapperCallback();
        Log.d("BBB","unregisterAudioRoutesCallback result = " + ret);
        return ret;
    }

    public static int registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC callback) {
        int ret = AcmveApi.registerAudioRouteChangeWrapperCallback(callback);
        Log.d("BBB","registerAudioRouteChangeWrapperCallback result = " + ret);
        return ret;
    }

    public static int unregisterAudioRouteChangeWrapperCallback() {
        int ret = AcmveApi.removeAudioRouteChangeWrapperCallback();
        Log.d("BBB", "unregisterAudioRouteChangeWrapperCallback result = " + ret);
        return ret;
    }

    /**
     * Returns the route number the engine wrote, not the engine status, which is only logged.
     */
    public static int getCurrentAudioRoute() {
        Integer route = new Integer(-1);
        int ret = AcmveApi.getAudioRoute(route);
        Log.d("BBB", "getCurrentAudioRoute result = " + ret + " , route = " + route);
        return route;
    }

    /**
     * Maps 0 to AUDIO_ROUTE_RECEIVER, 1 to AUDIO_ROUTE_SPEAKER and 2 to AUDIO_ROUTE_BT; any other
     * number keeps the receiver default, e.g. 5 sets AUDIO_ROUTE_RECEIVER.
     */
    public static int setAudioRoute(int newRoute) {
        EnumsAC.audioRouteState state = EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER;
        switch (newRoute) {
            case 0:
                state = EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER;
                break;
            case 1:
                state = EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER;
                break;
            case 2:
                state = EnumsAC.audioRouteState.AUDIO_ROUTE_BT;
                break;
        }
        int ret = AcmveApi.setAudioRoute(state);
        Log.d("BBB","setAudioRoute result = " + ret + " , route = " + newRoute);
        return ret;
    }

    /**
     * Each of these getters fills a fresh params object from the engine's settings for the channel
     * and throws on a nonzero status.
     */
    public static OPUSParamsAC getOpusParams(int channel) throws AudioEngineACException {
        OPUSParamsAC retVal = new OPUSParamsAC();
        int ret = AcmveApi.GetOPUSConfig(channel, retVal);
        AudioEngineACAdapter.checkIxlaTorReturnCode(ret);
        return retVal;
    }

    public static VoiceEnhancementParamsAC getVoiceEnhancementParamsAC(int channel) throws AudioEngineACException {
        VoiceEnhancementParamsAC retVal = new VoiceEnhancementParamsAC();
        int ret = AcmveApi.getVoiceEnhancement(channel, retVal);
        AudioEngineACAdapter.checkIxlaTorReturnCode(ret);
        return retVal;
    }

    public static MLRParamsAC getRedundancyConfiguration(int channel) throws AudioEngineACException {
        MLRParamsAC retVal = new MLRParamsAC();
        int ret = AcmveApi.GetMLRedundancy(channel, retVal);
        AudioEngineACAdapter.checkIxlaTorReturnCode(ret);
        return retVal;
    }

    /**
     * Enable/Disable SDK Adaptive codec
     * @param channel represents the channel number
     * @param enable represents "true" to enable or "false" to disable
     * @return the result code of the engine call
     */
    public static int setCodecControl(int channel, boolean enable)
    {
        // Manual control is the starting choice; enable switches to automatic.
        EnumsAC.CodecControl codecControl = EnumsAC.CodecControl.CODEC_CONTROL_MANUAL;
        if (enable)
        {
            codecControl = EnumsAC.CodecControl.CODEC_CONTROL_AUTO;
        }
        return AcmveApi.setCodecControl(channel,codecControl);
    }

    /**
     * sets the callback for broken connection notifications and enables broken connection detection
     * @param timeout timeout in seconds to receiving RTP packets
     * @param callback notified when a channel is not active
     */
    public static void setChannelNotActive(int timeout, RTPChannelNotActive callback) {
        Log.d(TAG, "setting channel not active to:" + timeout);
        // The listener is stored before the engine callback is registered, so events arriving
        // right after registration can find it.
        AudioEngineACAdapter.callback = callback;
        BrokenConnectionParamsAC brokenConnParams = new BrokenConnectionParamsAC();
        brokenConnParams.BrokenConnectionTimeoutSec = timeout;
        // Detection is enabled with channel -1 and the given timeout in seconds.
        AcmveApi.setBrokenConnection(-1, true, brokenConnParams);
        AcmveApi.registerBrokenConnectionWrapperCallback (brokenConnectionWrapperCallbackAC);
    }
}
