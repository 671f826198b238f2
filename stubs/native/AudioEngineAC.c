/*
 * STAND-IN, not the media engine: libAudioEngineAC, the JNI side of
 * com.ixlator.android.media.AudioEngineAC and AudioIF. The device's native audio engine cannot be
 * had here. Every native method of the Java classes is implemented and returns success (0); what a
 * Set call is given, its Get call reports back (standin_store.h). Audio channels get the lowest
 * free ID (0, 1, ...) and are freed by nDestroyAudioChannel; init and terminate start
 * afresh. No audio is captured, played or sent.
 *
 * Build (x86 and Arm alike):
 *   JH=$(dirname $(dirname $(readlink -f $(which javac))))
 *   gcc -shared -fPIC -O2 -I$JH/include -I$JH/include/linux -o libAudioEngineAC.so AudioEngineAC.c -lpthread
 */
#include "standin_store.h"

#define STANDIN_MAX_CHANNELS 32
static int standin_channels[STANDIN_MAX_CHANNELS];

static void standin_print(JNIEnv *env, jstring msg)
{
	const char *s;
	if (msg == NULL)
		return;
	s = (*env)->GetStringUTFChars(env, msg, NULL);
	fprintf(stderr, "AudioEngineAC stand-in: %s\n", s);
	(*env)->ReleaseStringUTFChars(env, msg, s);
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioEngineAC_nVoiceEngineCall(JNIEnv *env, jclass cls, jshortArray inAudioBuffer, jshortArray outBuffer)
{
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioEngineAC_nDebugPrint(JNIEnv *env, jclass cls, jstring msg)
{
	standin_print(env, msg);
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioEngineAC_nInfoPrint(JNIEnv *env, jclass cls, jstring msg)
{
	standin_print(env, msg);
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGeneralPrint(JNIEnv *env, jclass cls, jstring msg, jint logLevel)
{
	standin_print(env, msg);
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRead(JNIEnv *env, jclass cls, jint channel, jshortArray data)
{
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioEngineAC_nWrite(JNIEnv *env, jclass cls, jint channel, jint numOfSamples, jshortArray data)
{
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nInit(JNIEnv *env, jclass cls, jobject auxData)
{
	standin_forget_all(env);
	pthread_mutex_lock(&standin_lock);
	memset(standin_channels, 0, sizeof(standin_channels));
	pthread_mutex_unlock(&standin_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nInitExtended(JNIEnv *env, jclass cls, jobject EngineConfigurationParams, jobject auxData)
{
	standin_forget_all(env);
	pthread_mutex_lock(&standin_lock);
	memset(standin_channels, 0, sizeof(standin_channels));
	pthread_mutex_unlock(&standin_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nCreateAudioChannel(JNIEnv *env, jclass cls, jobject channel)
{
	int i;
	pthread_mutex_lock(&standin_lock);
	for (i = 0; i < STANDIN_MAX_CHANNELS && standin_channels[i]; i++)
		;
	if (i < STANDIN_MAX_CHANNELS)
		standin_channels[i] = 1;
	pthread_mutex_unlock(&standin_lock);
	if (i == STANDIN_MAX_CHANNELS)
		return 6; /* No Channel Available */
	standin_set_boxed(env, channel, i);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nDestroyAudioChannel(JNIEnv *env, jclass cls, jint channel)
{
	int ret = 5; /* Destroy Channel Error */
	pthread_mutex_lock(&standin_lock);
	if (channel >= 0 && channel < STANDIN_MAX_CHANNELS && standin_channels[channel]) {
		standin_channels[channel] = 0;
		ret = 0;
	}
	pthread_mutex_unlock(&standin_lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nTerminate(JNIEnv *env, jclass cls)
{
	standin_forget_all(env);
	pthread_mutex_lock(&standin_lock);
	memset(standin_channels, 0, sizeof(standin_channels));
	pthread_mutex_unlock(&standin_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetLocalAddress(JNIEnv *env, jclass cls, jint channel, jobject localAddress)
{
	standin_keep_obj(env, "SetLocalAddress", channel, 0, localAddress, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRemoteAddress(JNIEnv *env, jclass cls, jint channel, jobject remoteAddress)
{
	standin_keep_obj(env, "SetRemoteAddress", channel, 0, remoteAddress, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nEnableRTCP(JNIEnv *env, jclass cls, jint channel, jint RTCPMeanInterval)
{
	standin_keep_int("EnableRTCP", channel, 0, (jint) RTCPMeanInterval);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetRTCPMode(JNIEnv *env, jclass cls, jint channel, jobject RTCPMeanInterval)
{
	standin_give_int(env, "EnableRTCP", channel, 0, RTCPMeanInterval);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetLocalAddress(JNIEnv *env, jclass cls, jint channel, jobject localAddress)
{
	standin_give_obj(env, "SetLocalAddress", channel, 0, localAddress);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetRemoteAddress(JNIEnv *env, jclass cls, jint channel, jobject remoteAddress)
{
	standin_give_obj(env, "SetRemoteAddress", channel, 0, remoteAddress);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetNetworkStatistics(JNIEnv *env, jclass cls, jint channel, jobject NetParams)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartAudioChannel(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopAudioChannel(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartSendAndReceive(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopSendAndReceive(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartPlayAndRecord(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopPlayAndRecord(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartAudioRecording(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopAudioRecording(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nAudioInterruptionNotifier(JNIEnv *env, jclass cls, jint state)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetLogLevel(JNIEnv *env, jclass cls, jobject logLevelParams)
{
	standin_keep_obj(env, "SetLogLevel", -1, 0, logLevelParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetLogLevel(JNIEnv *env, jclass cls, jobject logLevelParams)
{
	standin_give_obj(env, "SetLogLevel", -1, 0, logLevelParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nHoldAudioChannel(JNIEnv *env, jclass cls, jint channel, jint holdMode)
{
	standin_keep_int("HoldAudioChannel", channel, 0, (jint) holdMode);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetHoldAudioChannelMode(JNIEnv *env, jclass cls, jint channel, jobject holdMode)
{
	standin_give_int(env, "HoldAudioChannel", channel, 0, holdMode);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRecvAudioCodecList(JNIEnv *env, jclass cls, jint channel, jobject codecData)
{
	standin_keep_obj(env, "SetRecvAudioCodecList", channel, 0, codecData, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetRecvAudioCodec(JNIEnv *env, jclass cls, jint channel, jobject codecData)
{
	standin_give_obj(env, "SetRecvAudioCodecList", channel, 0, codecData);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetSendAudioCodec(JNIEnv *env, jclass cls, jint channel, jobject sndData)
{
	standin_keep_obj(env, "SetSendAudioCodec", channel, 0, sndData, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetSendAudioCodec(JNIEnv *env, jclass cls, jint channel, jobject sndData)
{
	standin_give_obj(env, "SetSendAudioCodec", channel, 0, sndData);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetCodecControl(JNIEnv *env, jclass cls, jint channel, jint codecControl)
{
	standin_keep_int("SetCodecControl", channel, 0, (jint) codecControl);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetCodecControl(JNIEnv *env, jclass cls, jint channel, jobject codecControl)
{
	standin_give_int(env, "SetCodecControl", channel, 0, codecControl);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetVoiceEnhancement(JNIEnv *env, jclass cls, jint channel, jobject VoiceEnhancementParams)
{
	standin_keep_obj(env, "SetVoiceEnhancement", channel, 0, VoiceEnhancementParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetVoiceEnhancement(JNIEnv *env, jclass cls, jint channel, jobject VoiceEnhancementParams)
{
	standin_give_obj(env, "SetVoiceEnhancement", channel, 0, VoiceEnhancementParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetConference(JNIEnv *env, jclass cls, jint channel, jboolean enable, jobject ConferenceParams)
{
	standin_keep_int("SetConference", channel, 0, (jint) enable);
	standin_keep_obj(env, "SetConference", channel, 1, ConferenceParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetConference(JNIEnv *env, jclass cls, jint channel, jobject enable, jobject ConferenceParams)
{
	standin_give_int(env, "SetConference", channel, 0, enable);
	standin_give_obj(env, "SetConference", channel, 1, ConferenceParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetBrokenConnection(JNIEnv *env, jclass cls, jint channel, jboolean enable, jobject BrokenConnectionParams)
{
	standin_keep_int("SetBrokenConnection", channel, 0, (jint) enable);
	standin_keep_obj(env, "SetBrokenConnection", channel, 1, BrokenConnectionParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetBrokenConnection(JNIEnv *env, jclass cls, jint channel, jobject enable, jobject BrokenConnection_Params)
{
	standin_give_int(env, "SetBrokenConnection", channel, 0, enable);
	standin_give_obj(env, "SetBrokenConnection", channel, 1, BrokenConnection_Params);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterBrokenConnectionWrapperCallback(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterBrokenConnectionWrapperCallback", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveBrokenConnectionWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nReceivedRTPPacket(JNIEnv *env, jclass cls, jint channel, jbyteArray data, jint length)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nReceivedRTCPPacket(JNIEnv *env, jclass cls, jint channel, jbyteArray data, jint length)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterExternalTransportWrapperCallback(JNIEnv *env, jclass cls, jint channel, jobject callback)
{
	standin_keep_obj(env, "RegisterExternalTransportWrapperCallback", channel, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nDeRegisterExternalTransportWrapperCallback(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetICETransaction(JNIEnv *env, jclass cls, jint channel, jobject transactionIndex, jobject transportAddress, jobject socketParams, jboolean externalSocket)
{
	standin_keep_obj(env, "SetICETransaction", channel, 0, transactionIndex, 1);
	standin_keep_obj(env, "SetICETransaction", channel, 1, transportAddress, 1);
	standin_keep_obj(env, "SetICETransaction", channel, 2, socketParams, 1);
	standin_keep_int("SetICETransaction", channel, 3, (jint) externalSocket);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSendICEMessage(JNIEnv *env, jclass cls, jint channel, jint transactionIndex, jshortArray message, jint messageSizeBytes)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetICECandidate(JNIEnv *env, jclass cls, jint channel, jint transactionIndex, jint useAsRTP)
{
	standin_keep_int("SetICECandidate", channel, 0, (jint) transactionIndex);
	standin_keep_int("SetICECandidate", channel, 1, (jint) useAsRTP);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nCloseICETransaction(JNIEnv *env, jclass cls, jint channel, jint transactionIndex, jboolean enableCloseSocket)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterICEWrapperCallback(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterICEWrapperCallback", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveICEWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetAudioManagementMode(JNIEnv *env, jclass cls, jint mode)
{
	standin_keep_int("SetAudioManagementMode", -1, 0, (jint) mode);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterAudioInterruptionWrapperCallback(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterAudioInterruptionWrapperCallback", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveAudioInterruptionWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterAudioRoutesWrapperCallback(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterAudioRoutesWrapperCallback", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveAudioRoutesWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterAudioStateChangeWrapperCallback(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterAudioStateChangeWrapperCallback", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveAudioStateChangeWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetAudioRoute(JNIEnv *env, jclass cls, jint route)
{
	standin_entry *e;
	jobject cb = NULL;
	standin_keep_int("SetAudioRoute", -1, 0, (jint) route);
	/* as an engine does, the new route is reported to the route-change callback the app registered */
	pthread_mutex_lock(&standin_lock);
	e = standin_find("RegisterAudioRouteChangeWrapperCallback", -1, 0);
	if (e != NULL && e->objs[0] != NULL)
		cb = (*env)->NewLocalRef(env, e->objs[0]);
	pthread_mutex_unlock(&standin_lock);
	if (cb != NULL) {
		(*env)->CallVoidMethod(env, cb, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb),
				"AudioRouteChangeWrapperCallback", "(S)V"), (jshort) route);
		(*env)->DeleteLocalRef(env, cb);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetAudioRoute(JNIEnv *env, jclass cls, jobject route)
{
	standin_give_int(env, "SetAudioRoute", -1, 0, route);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterAudioRouteChangeWrapperCallback(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterAudioRouteChangeWrapperCallback", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveAudioRouteChangeWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nMuteAudio(JNIEnv *env, jclass cls, jint channel, jboolean muteState)
{
	standin_keep_int("MuteAudio", channel, 0, (jint) muteState);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetMuteAudioState(JNIEnv *env, jclass cls, jint channel, jobject muteState)
{
	standin_give_int(env, "MuteAudio", channel, 0, muteState);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetDigitalVolumeTX(JNIEnv *env, jclass cls, jint gain)
{
	standin_keep_int("SetDigitalVolumeTX", -1, 0, (jint) gain);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetDigitalVolumeTX(JNIEnv *env, jclass cls, jobject gain)
{
	standin_give_int(env, "SetDigitalVolumeTX", -1, 0, gain);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetDigitalVolumeRX(JNIEnv *env, jclass cls, jint gain)
{
	standin_keep_int("SetDigitalVolumeRX", -1, 0, (jint) gain);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetDigitalVolumeRX(JNIEnv *env, jclass cls, jobject gain)
{
	standin_give_int(env, "SetDigitalVolumeRX", -1, 0, gain);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetAnalogVolumeRX(JNIEnv *env, jclass cls, jint gain)
{
	standin_keep_int("SetAnalogVolumeRX", -1, 0, (jint) gain);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetAnalogVolumeRX(JNIEnv *env, jclass cls, jobject gain)
{
	standin_give_int(env, "SetAnalogVolumeRX", -1, 0, gain);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetMaxAnalogVolumeRX(JNIEnv *env, jclass cls, jobject gain)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRelativeVolumeRX(JNIEnv *env, jclass cls, jint volumeStepDirection)
{
	standin_keep_int("SetRelativeVolumeRX", -1, 0, (jint) volumeStepDirection);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetBluetooth(JNIEnv *env, jclass cls, jboolean enable)
{
	standin_keep_int("SetBluetooth", -1, 0, (jint) enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetBluetooth(JNIEnv *env, jclass cls, jobject enable)
{
	standin_give_int(env, "SetBluetooth", -1, 0, enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetLoudspeaker(JNIEnv *env, jclass cls, jboolean enable)
{
	standin_keep_int("SetLoudspeaker", -1, 0, (jint) enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetLoudspeaker(JNIEnv *env, jclass cls, jobject enable)
{
	standin_give_int(env, "SetLoudspeaker", -1, 0, enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetToneFeedback(JNIEnv *env, jclass cls, jint channel, jboolean feedbackStatus)
{
	standin_keep_int("SetToneFeedback", channel, 0, (jint) feedbackStatus);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetToneSendMode(JNIEnv *env, jclass cls, jint channel, jint mode, jint DTMFPt)
{
	standin_keep_int("SetToneSendMode", channel, 0, (jint) mode);
	standin_keep_int("SetToneSendMode", channel, 1, (jint) DTMFPt);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSendTone(JNIEnv *env, jclass cls, jint channel, jint toneId, jint timeMs)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopSendTone(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nPlayTone(JNIEnv *env, jclass cls, jint toneId, jint timeMs)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopPlayTone(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nPlayFile(JNIEnv *env, jclass cls, jstring path, jshort fileType, jshort mixOption, jint playOption)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nPausePlayFile(JNIEnv *env, jclass cls, jboolean state)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopPlayFile(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nIsPlayFileActive(JNIEnv *env, jclass cls, jobject active)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSendFile(JNIEnv *env, jclass cls, jint channel, jstring path, jshort fileType, jshort mixOption, jint playOption)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nPauseSendFile(JNIEnv *env, jclass cls, jint channel, jboolean state)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopSendFile(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nIsSendFileActive(JNIEnv *env, jclass cls, jint channel, jobject active)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterEndOfFileWrapperCallback(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterEndOfFileWrapperCallback", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveEndOfFileWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartDebugRecording(JNIEnv *env, jclass cls, jobject Recording_Params)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopDebugRecording(JNIEnv *env, jclass cls, jint location, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartRecordingCall(JNIEnv *env, jclass cls, jobject Recording_Params)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopRecordingCall(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartRecordingPlayout(JNIEnv *env, jclass cls, jstring path, jshort fileType, jint fileSr, jint maxFileSize)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopRecordingPlayout(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartRecordingMicrophone(JNIEnv *env, jclass cls, jstring path, jshort fileType, jint fileSr, jint maxFileSize)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopRecordingMicrophone(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartRecordingRxRTP(JNIEnv *env, jclass cls, jint channel, jstring path, jint maxFileSize)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopRecordingRxRTP(JNIEnv *env, jclass cls, jint cannel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopRecordingCallData(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartRecordingTxRTP(JNIEnv *env, jclass cls, jint channel, jstring path, jint maxFileSize)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartRecordingCallData(JNIEnv *env, jclass cls, jstring path, jobjectArray probesArray)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopRecordingTxRTP(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetEC(JNIEnv *env, jclass cls, jboolean enable, jobject ECParams)
{
	standin_keep_int("SetEC", -1, 0, (jint) enable);
	standin_keep_obj(env, "SetEC", -1, 1, ECParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetEC(JNIEnv *env, jclass cls, jobject enable, jobject ECParams)
{
	standin_give_int(env, "SetEC", -1, 0, enable);
	standin_give_obj(env, "SetEC", -1, 1, ECParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetANC(JNIEnv *env, jclass cls, jboolean enable, jobject ANCParams)
{
	standin_keep_int("SetANC", -1, 0, (jint) enable);
	standin_keep_obj(env, "SetANC", -1, 1, ANCParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetANC(JNIEnv *env, jclass cls, jobject enable, jobject ANCParams)
{
	standin_give_int(env, "SetANC", -1, 0, enable);
	standin_give_obj(env, "SetANC", -1, 1, ANCParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetTxNS(JNIEnv *env, jclass cls, jboolean enable, jobject NSParams)
{
	standin_keep_int("SetTxNS", -1, 0, (jint) enable);
	standin_keep_obj(env, "SetTxNS", -1, 1, NSParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetTxNS(JNIEnv *env, jclass cls, jobject enable, jobject NSParams)
{
	standin_give_int(env, "SetTxNS", -1, 0, enable);
	standin_give_obj(env, "SetTxNS", -1, 1, NSParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRxNS(JNIEnv *env, jclass cls, jboolean enable, jobject NSParams, jint channel)
{
	standin_keep_int("SetRxNS", -1, 0, (jint) enable);
	standin_keep_obj(env, "SetRxNS", -1, 1, NSParams, 1);
	standin_keep_int("SetRxNS", -1, 2, (jint) channel);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetRxNS(JNIEnv *env, jclass cls, jobject enable, jobject NSParams, jint channel)
{
	standin_give_int(env, "SetRxNS", -1, 0, enable);
	standin_give_obj(env, "SetRxNS", -1, 1, NSParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetTxJB(JNIEnv *env, jclass cls, jint channel, jboolean enable)
{
	standin_keep_int("SetTxJB", channel, 0, (jint) enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetTxJB(JNIEnv *env, jclass cls, jint channel, jobject enable)
{
	standin_give_int(env, "SetTxJB", channel, 0, enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetVad(JNIEnv *env, jclass cls, jint channel, jboolean enable, jobject VADParams)
{
	standin_keep_int("SetVad", channel, 0, (jint) enable);
	standin_keep_obj(env, "SetVad", channel, 1, VADParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetVad(JNIEnv *env, jclass cls, jint channel, jobject enable, jobject VADParams)
{
	standin_give_int(env, "SetVad", channel, 0, enable);
	standin_give_obj(env, "SetVad", channel, 1, VADParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRTCPXR(JNIEnv *env, jclass cls, jint channel, jboolean enableReports, jboolean enablePackets)
{
	standin_keep_int("SetRTCPXR", channel, 0, (jint) enableReports);
	standin_keep_int("SetRTCPXR", channel, 1, (jint) enablePackets);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRTCPXRAlerts(JNIEnv *env, jclass cls, jint channel, jboolean enable, jobject RTCPXRAlertsParams)
{
	standin_keep_int("SetRTCPXRAlerts", channel, 0, (jint) enable);
	standin_keep_obj(env, "SetRTCPXRAlerts", channel, 1, RTCPXRAlertsParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterRtcpXrAlertWrapperCallback(JNIEnv *env, jclass cls, jobject callbacks)
{
	standin_keep_obj(env, "RegisterRtcpXrAlertWrapperCallback", -1, 0, callbacks, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterRtcpXrReportWrapperCallback(JNIEnv *env, jclass cls, jobject callbacks)
{
	standin_keep_obj(env, "RegisterRtcpXrReportWrapperCallback", -1, 0, callbacks, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveRtcpXrAlertWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveRtcpXrReportWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetQoSStatus(JNIEnv *env, jclass cls, jint channel, jboolean enable)
{
	standin_keep_int("SetQoSStatus", channel, 0, (jint) enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetQoSStatus(JNIEnv *env, jclass cls, jint channel, jobject QoSScore)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterQoSReportWrapperCallback(JNIEnv *env, jclass cls, jobject callbacks)
{
	standin_keep_obj(env, "RegisterQoSReportWrapperCallback", -1, 0, callbacks, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveQoSReportWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetQoEStatus(JNIEnv *env, jclass cls, jint channel, jboolean enable)
{
	standin_keep_int("SetQoEStatus", channel, 0, (jint) enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetQoEStatus(JNIEnv *env, jclass cls, jint channel, jobject QoEScore)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterQoEReportWrapperCallback(JNIEnv *env, jclass cls, jobject callbacks)
{
	standin_keep_obj(env, "RegisterQoEReportWrapperCallback", -1, 0, callbacks, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveQoEReportWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nTestRtpPacketLoss(JNIEnv *env, jclass cls, jint channel, jboolean enable, jint packetLossRate, jint packetLossBurstSize)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetTxSRTP(JNIEnv *env, jclass cls, jint channel, jobject SRTPParams, jcharArray MasterKey)
{
	standin_keep_obj(env, "SetTxSRTP", channel, 0, SRTPParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRxSRTP(JNIEnv *env, jclass cls, jint channel, jobject SRTPParams, jcharArray MasterKey)
{
	standin_keep_obj(env, "SetRxSRTP", channel, 0, SRTPParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopTxSRTP(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopRxSRTP(JNIEnv *env, jclass cls, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetMLRedundancy(JNIEnv *env, jclass cls, jint channel, jobject MLRParams)
{
	standin_keep_obj(env, "SetMLRedundancy", channel, 0, MLRParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetMLRedundancy(JNIEnv *env, jclass cls, jint channel, jobject MLRParams)
{
	standin_give_obj(env, "SetMLRedundancy", channel, 0, MLRParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetVeStatistics(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRTAConfig(JNIEnv *env, jclass cls, jint channel, jobject RTAParams)
{
	standin_keep_obj(env, "SetRTAConfig", channel, 0, RTAParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetRTAConfig(JNIEnv *env, jclass cls, jint channel, jobject RTAParams)
{
	standin_give_obj(env, "SetRTAConfig", channel, 0, RTAParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetSILKConfig(JNIEnv *env, jclass cls, jint channel, jobject SILKParams)
{
	standin_keep_obj(env, "SetSILKConfig", channel, 0, SILKParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetSILKConfig(JNIEnv *env, jclass cls, jint channel, jobject SILKParams)
{
	standin_give_obj(env, "SetSILKConfig", channel, 0, SILKParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetSILKRedundancyLevel(JNIEnv *env, jclass cls, jint channel, jint level)
{
	standin_keep_int("SetSILKRedundancyLevel", channel, 0, (jint) level);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetSILKRedundancyLevel(JNIEnv *env, jclass cls, jint channel, jobject level)
{
	standin_give_int(env, "SetSILKRedundancyLevel", channel, 0, level);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetOPUSConfig(JNIEnv *env, jclass cls, jint channel, jobject OPUSParams)
{
	standin_keep_obj(env, "SetOPUSConfig", channel, 0, OPUSParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetOPUSConfig(JNIEnv *env, jclass cls, jint channel, jobject OPUSParams)
{
	standin_give_obj(env, "SetOPUSConfig", channel, 0, OPUSParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetAJB(JNIEnv *env, jclass cls, jint channel, jobject AJBParams)
{
	standin_keep_obj(env, "SetAJB", channel, 0, AJBParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetAJB(JNIEnv *env, jclass cls, jint channel, jobject AJBParams)
{
	standin_give_obj(env, "SetAJB", channel, 0, AJBParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopQaSession(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartQaSession(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nPrepareQaRecording(JNIEnv *env, jclass cls, jint channel, jint recDirection, jstring path)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStartQaRecording(JNIEnv *env, jclass cls, jint channel, jint recDirection)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nStopQaRecording(JNIEnv *env, jclass cls, jint channel, jint recDirection)
{
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_ixlator_android_media_AudioEngineAC_nIsQaRecordingInitialized(JNIEnv *env, jclass cls, jint channel, jint recDirection)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetBooleanValue(JNIEnv *env, jclass cls, jobject valueRef, jboolean value)
{
	standin_set_boxed(env, valueRef, value);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetIntegerValue(JNIEnv *env, jclass cls, jobject valueRef, jint value)
{
	standin_set_boxed(env, valueRef, value);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetShortValue(JNIEnv *env, jclass cls, jobject valueRef, jshort value)
{
	standin_set_boxed(env, valueRef, value);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetTxAGC(JNIEnv *env, jclass cls, jboolean enable, jobject AGCMode)
{
	standin_keep_int("SetTxAGC", -1, 0, (jint) enable);
	standin_keep_obj(env, "SetTxAGC", -1, 1, AGCMode, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetTxAGC(JNIEnv *env, jclass cls, jobject enable, jobject AGCMode)
{
	standin_give_int(env, "SetTxAGC", -1, 0, enable);
	standin_give_obj(env, "SetTxAGC", -1, 1, AGCMode);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRxAGC(JNIEnv *env, jclass cls, jint channel, jboolean enable, jobject AGCMode)
{
	standin_keep_int("SetRxAGC", channel, 0, (jint) enable);
	standin_keep_obj(env, "SetRxAGC", channel, 1, AGCMode, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetRxAGC(JNIEnv *env, jclass cls, jint channel, jobject enable, jobject AGCMode)
{
	standin_give_int(env, "SetRxAGC", channel, 0, enable);
	standin_give_obj(env, "SetRxAGC", channel, 1, AGCMode);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetTxAGCConfig(JNIEnv *env, jclass cls, jobject AGCParams)
{
	standin_keep_obj(env, "SetTxAGCConfig", -1, 0, AGCParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetTxAGCConfig(JNIEnv *env, jclass cls, jobject AGCParams)
{
	standin_give_obj(env, "SetTxAGCConfig", -1, 0, AGCParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetRxAGCConfig(JNIEnv *env, jclass cls, jint channel, jobject AGCParams)
{
	standin_keep_obj(env, "SetRxAGCConfig", channel, 0, AGCParams, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nGetRxAGCConfig(JNIEnv *env, jclass cls, jint channel, jobject AGCParams)
{
	standin_give_obj(env, "SetRxAGCConfig", channel, 0, AGCParams);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterAudioCallback(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterAudioCallback", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveAudioCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetAudioCallbackStatus(JNIEnv *env, jclass cls, jint type, jboolean enable)
{
	standin_keep_int("SetAudioCallbackStatus", -1, 0, (jint) type);
	standin_keep_int("SetAudioCallbackStatus", -1, 1, (jint) enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nUnitTest(JNIEnv *env, jclass cls, jobject auxData)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterEncryptionCallbacks(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterEncryptionCallbacks", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveEncryptionCallbacks(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetEncryptionCallbacksStatus(JNIEnv *env, jclass cls, jint channel, jboolean enable)
{
	standin_keep_int("SetEncryptionCallbacksStatus", channel, 0, (jint) enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetGainControl(JNIEnv *env, jclass cls, jint enable)
{
	standin_keep_int("SetGainControl", -1, 0, (jint) enable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetPredefinedGain(JNIEnv *env, jclass cls, jint enable)
{
	standin_keep_int("SetPredefinedGain", -1, 0, (jint) enable);
	return 0;
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioEngineAC_setDeviceFavoritesParams(JNIEnv *env, jclass cls, jint outputSampleRate, jint inputSampleRate, jint outputBufferSize, jint inputBufferSize)
{
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nSetAdvancedJBEnable(JNIEnv *env, jclass cls, jint channel, jboolean AdvJBEnable)
{
	standin_keep_int("SetAdvancedJBEnable", channel, 0, (jint) AdvJBEnable);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nWriteGainCtrlData(JNIEnv *env, jclass cls, jbyteArray data)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRegisterUIModeWrapperCallback(JNIEnv *env, jclass cls, jobject callback)
{
	standin_keep_obj(env, "RegisterUIModeWrapperCallback", -1, 0, callback, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nRemoveUIModeWrapperCallback(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioEngineAC_nParseDataRecordBinFile(JNIEnv *env, jclass cls, jstring Path_bin, jstring path_txt)
{
	return 0;
}

/* AudioIF: the Android audio layer reports its events here. */

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioIF_InterruptionListenerOS(JNIEnv *env, jclass cls, jint nEvent)
{
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioIF_BluetoothListenerOS(JNIEnv *env, jclass cls, jint nEvent)
{
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioIF_AudioRouteChangeOS(JNIEnv *env, jclass cls, jint route)
{
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AudioIF_SetFakeMicMode(JNIEnv *env, jclass cls, jint swMode)
{
	standin_keep_int("SetFakeMicMode", -1, 0, (jint) swMode);
	return 0;
}

JNIEXPORT void JNICALL Java_com_ixlator_android_media_AudioIF_uiModeDetectOS(JNIEnv *env, jclass cls, jint uiMode)
{
}
