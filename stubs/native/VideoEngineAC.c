/*
 * STAND-IN, not the media engine: libVideoEngineAC, the JNI side of
 * com.ixlator.android.media.AcmveVideoApi. The device's native video engine cannot be had here.
 * Every native method is implemented and returns success (0); what a Set call is given, its Get
 * call reports back (standin_store.h). It offers the codecs VP8 and H264 and two cameras (0 back,
 * 1 front); channels are numbered from 0 and capture devices from 1. No video is captured,
 * rendered or sent.
 *
 * Build (x86 and Arm alike):
 *   JH=$(dirname $(dirname $(readlink -f $(which javac))))
 *   gcc -shared -fPIC -O2 -I$JH/include -I$JH/include/linux -o libVideoEngineAC.so VideoEngineAC.c -lpthread
 */
#include "standin_store.h"

static const char *standin_codecs[] = { "VP8", "H264" };
static const char *standin_cameras[] = { "Camera 0, Facing back, Orientation 90",
		"Camera 1, Facing front, Orientation 270" };
static int standin_next_channel = 0;

JNIEXPORT jstring JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetVersion(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, "VideoEngineAC stand-in");
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_Init(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_Terminate(JNIEnv *env, jobject thiz)
{
	standin_forget_all(env);
	standin_next_channel = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_NumberOfCodecs(JNIEnv *env, jobject thiz)
{
	return 2;
}

JNIEXPORT jstring JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetCodec(JNIEnv *env, jobject thiz, jint codecNum)
{
	if (codecNum < 0 || codecNum > 1)
		return NULL;
	return (*env)->NewStringUTF(env, standin_codecs[codecNum]);
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetSendCodec(JNIEnv *env, jobject thiz, jint channel, jint profile, jint level, jint width, jint height, jint bitrate, jint minBitrate, jint frameRate)
{
	standin_keep_int("SetSendCodec", channel, 0, (jint) profile);
	standin_keep_int("SetSendCodec", channel, 1, (jint) level);
	standin_keep_int("SetSendCodec", channel, 2, (jint) width);
	standin_keep_int("SetSendCodec", channel, 3, (jint) height);
	standin_keep_int("SetSendCodec", channel, 4, (jint) bitrate);
	standin_keep_int("SetSendCodec", channel, 5, (jint) minBitrate);
	standin_keep_int("SetSendCodec", channel, 6, (jint) frameRate);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetSendCodecVP8(JNIEnv *env, jobject thiz, jint channel, jboolean DenoisingON, jboolean ErrorConcealmentOn, jint vp8SendBufferSize, jint vp8bufferBitRetentionRate)
{
	standin_keep_int("SetSendCodecVP8", channel, 0, (jint) DenoisingON);
	standin_keep_int("SetSendCodecVP8", channel, 1, (jint) ErrorConcealmentOn);
	standin_keep_int("SetSendCodecVP8", channel, 2, (jint) vp8SendBufferSize);
	standin_keep_int("SetSendCodecVP8", channel, 3, (jint) vp8bufferBitRetentionRate);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetSendCodecH264(JNIEnv *env, jobject thiz, jint channel, jint H264PacketizationMode, jint H264MaxSliceSize)
{
	standin_keep_int("SetSendCodecH264", channel, 0, (jint) H264PacketizationMode);
	standin_keep_int("SetSendCodecH264", channel, 1, (jint) H264MaxSliceSize);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetSendCodec(JNIEnv *env, jobject thiz, jint channel, jobject profile, jobject level, jobject width, jobject height, jobject bitrate, jobject minBitrate, jobject frameRate)
{
	standin_give_int(env, "SetSendCodec", channel, 0, profile);
	standin_give_int(env, "SetSendCodec", channel, 1, level);
	standin_give_int(env, "SetSendCodec", channel, 2, width);
	standin_give_int(env, "SetSendCodec", channel, 3, height);
	standin_give_int(env, "SetSendCodec", channel, 4, bitrate);
	standin_give_int(env, "SetSendCodec", channel, 5, minBitrate);
	standin_give_int(env, "SetSendCodec", channel, 6, frameRate);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetSendCodecVP8(JNIEnv *env, jobject thiz, jint channel, jobject DenoisingON, jobject ErrorConcealmentOn, jobject vp8SendBufferSize, jobject vp8bufferBitRetentionRate)
{
	standin_give_int(env, "SetSendCodecVP8", channel, 0, DenoisingON);
	standin_give_int(env, "SetSendCodecVP8", channel, 1, ErrorConcealmentOn);
	standin_give_int(env, "SetSendCodecVP8", channel, 2, vp8SendBufferSize);
	standin_give_int(env, "SetSendCodecVP8", channel, 3, vp8bufferBitRetentionRate);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetSendCodecH264(JNIEnv *env, jobject thiz, jint channel, jobject H264PacketizationMode, jobject H264MaxSliceSize)
{
	standin_give_int(env, "SetSendCodecH264", channel, 0, H264PacketizationMode);
	standin_give_int(env, "SetSendCodecH264", channel, 1, H264MaxSliceSize);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetReceiveCodec(JNIEnv *env, jobject thiz, jint channel, jint profile, jint level, jint width, jint height, jint bitrate, jint minBitrate, jint frameRate)
{
	standin_keep_int("SetReceiveCodec", channel, 0, (jint) profile);
	standin_keep_int("SetReceiveCodec", channel, 1, (jint) level);
	standin_keep_int("SetReceiveCodec", channel, 2, (jint) width);
	standin_keep_int("SetReceiveCodec", channel, 3, (jint) height);
	standin_keep_int("SetReceiveCodec", channel, 4, (jint) bitrate);
	standin_keep_int("SetReceiveCodec", channel, 5, (jint) minBitrate);
	standin_keep_int("SetReceiveCodec", channel, 6, (jint) frameRate);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetReceiveCodecVP8(JNIEnv *env, jobject thiz, jint channel, jboolean vp8requestKeyFrames, jboolean vp8temporalScalability, jint vp8jitterTimeMs, jint vp8UseHighQualityFallbackStream)
{
	standin_keep_int("SetReceiveCodecVP8", channel, 0, (jint) vp8requestKeyFrames);
	standin_keep_int("SetReceiveCodecVP8", channel, 1, (jint) vp8temporalScalability);
	standin_keep_int("SetReceiveCodecVP8", channel, 2, (jint) vp8jitterTimeMs);
	standin_keep_int("SetReceiveCodecVP8", channel, 3, (jint) vp8UseHighQualityFallbackStream);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetReceiveCodecH264(JNIEnv *env, jobject thiz, jint channel, jint H264SpsPpsInterval, jint H264MaxSliceSize)
{
	standin_keep_int("SetReceiveCodecH264", channel, 0, (jint) H264SpsPpsInterval);
	standin_keep_int("SetReceiveCodecH264", channel, 1, (jint) H264MaxSliceSize);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetReceiveCodec(JNIEnv *env, jobject thiz, jint channel, jobject profile, jobject level, jobject width, jobject height, jobject bitrate, jobject minBitrate, jobject frameRate)
{
	standin_give_int(env, "SetReceiveCodec", channel, 0, profile);
	standin_give_int(env, "SetReceiveCodec", channel, 1, level);
	standin_give_int(env, "SetReceiveCodec", channel, 2, width);
	standin_give_int(env, "SetReceiveCodec", channel, 3, height);
	standin_give_int(env, "SetReceiveCodec", channel, 4, bitrate);
	standin_give_int(env, "SetReceiveCodec", channel, 5, minBitrate);
	standin_give_int(env, "SetReceiveCodec", channel, 6, frameRate);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetReceiveCodecVP8(JNIEnv *env, jobject thiz, jint channel, jobject vp8requestKeyFrames, jobject vp8temporalScalability, jobject vp8jitterTimeMs, jobject vp8UseHighQualityFallbackStream)
{
	standin_give_int(env, "SetReceiveCodecVP8", channel, 0, vp8requestKeyFrames);
	standin_give_int(env, "SetReceiveCodecVP8", channel, 1, vp8temporalScalability);
	standin_give_int(env, "SetReceiveCodecVP8", channel, 2, vp8jitterTimeMs);
	standin_give_int(env, "SetReceiveCodecVP8", channel, 3, vp8UseHighQualityFallbackStream);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetReceiveCodecH264(JNIEnv *env, jobject thiz, jint channel, jobject H264SpsPpsInterval, jobject H264MaxSliceSize)
{
	standin_give_int(env, "SetReceiveCodecH264", channel, 0, H264SpsPpsInterval);
	standin_give_int(env, "SetReceiveCodecH264", channel, 1, H264MaxSliceSize);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_ReceivedRTPPacket(JNIEnv *env, jobject thiz, jint channel, jbyteArray bytes, jint length)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_ReceivedRTCPPacket(JNIEnv *env, jobject thiz, jint channel, jbyteArray bytes, jint length)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_RegisterSendTransport(JNIEnv *env, jobject thiz, jint channel, jobject transport)
{
	standin_keep_obj(env, "RegisterSendTransport", channel, 0, transport, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_DeregisterSendTransport(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_sdkSendRtpPacketCallback(JNIEnv *env, jobject thiz, jint channel, jbyteArray bytes, jint length)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_sdkSendRtcpPacketCallback(JNIEnv *env, jobject thiz, jint channel, jbyteArray bytes, jint length)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetLocalReceiver(JNIEnv *env, jobject thiz, jint channel, jint RTPrPort)
{
	standin_keep_int("SetLocalReceiver", channel, 0, (jint) RTPrPort);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetSendDestination(JNIEnv *env, jobject thiz, jint channel, jstring address, jint port)
{
	standin_keep_int("SetSendDestination", channel, 1, (jint) port);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_NumberOfCaptureDevices(JNIEnv *env, jobject thiz)
{
	return 2;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetCameraOrientation(JNIEnv *env, jobject thiz, jint deviceIndex)
{
	return deviceIndex == 1 ? 270 : 90;
}

JNIEXPORT jstring JNICALL Java_com_ixlator_android_media_AcmveVideoApi_GetCaptureDevice(JNIEnv *env, jobject thiz, jint deviceIndex)
{
	if (deviceIndex < 0 || deviceIndex > 1)
		return NULL;
	return (*env)->NewStringUTF(env, standin_cameras[deviceIndex]);
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_AllocateCaptureDevice(JNIEnv *env, jobject thiz, jint deviceIndex)
{
	if (deviceIndex < 0 || deviceIndex > 1)
		return -1;
	return deviceIndex + 1;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_ConnectCaptureDevice(JNIEnv *env, jobject thiz, jint channel, jint captureId)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_DisconnectCaptureDevice(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_ReleaseCaptureDevice(JNIEnv *env, jobject thiz, jint captureId)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StartCapture(JNIEnv *env, jobject thiz, jint captureId)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StopCapture(JNIEnv *env, jobject thiz, jint captureId)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_AddRenderer(JNIEnv *env, jobject thiz, jint channel, jobject window)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_RemoveRenderer(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StartRender(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StopRender(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_CreateChannel(JNIEnv *env, jobject thiz)
{
	int ch;
	pthread_mutex_lock(&standin_lock);
	ch = standin_next_channel++;
	pthread_mutex_unlock(&standin_lock);
	return ch;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_ConnectAudioChannel(JNIEnv *env, jobject thiz, jint channel, jint AudioChannelNum)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_DisconnectAudioChannel(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_DeleteChannel(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StartSend(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StopSend(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetRotation(JNIEnv *env, jobject thiz, jint captureId, jint degrees)
{
	standin_keep_int("SetRotation", -1, 0, (jint) captureId);
	standin_keep_int("SetRotation", -1, 1, (jint) degrees);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StartReceive(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StopReceive(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_EnableSRTPSend(JNIEnv *env, jobject thiz, jint channel, jint cipherType, jint authType, jint cipherKeyLength, jint authKeyLength, jint authTagLength, jint kdrRate, jcharArray key, jboolean forceNoEncrypt)
{
	standin_keep_int("EnableSRTPSend", channel, 0, (jint) cipherType);
	standin_keep_int("EnableSRTPSend", channel, 1, (jint) authType);
	standin_keep_int("EnableSRTPSend", channel, 2, (jint) cipherKeyLength);
	standin_keep_int("EnableSRTPSend", channel, 3, (jint) authKeyLength);
	standin_keep_int("EnableSRTPSend", channel, 4, (jint) authTagLength);
	standin_keep_int("EnableSRTPSend", channel, 5, (jint) kdrRate);
	standin_keep_int("EnableSRTPSend", channel, 7, (jint) forceNoEncrypt);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_EnableSRTPReceive(JNIEnv *env, jobject thiz, jint channel, jint cipherType, jint authType, jint cipherKeyLength, jint authKeyLength, jint authTagLength, jint kdrRate, jcharArray key, jboolean forceNoDecrypt)
{
	standin_keep_int("EnableSRTPReceive", channel, 0, (jint) cipherType);
	standin_keep_int("EnableSRTPReceive", channel, 1, (jint) authType);
	standin_keep_int("EnableSRTPReceive", channel, 2, (jint) cipherKeyLength);
	standin_keep_int("EnableSRTPReceive", channel, 3, (jint) authKeyLength);
	standin_keep_int("EnableSRTPReceive", channel, 4, (jint) authTagLength);
	standin_keep_int("EnableSRTPReceive", channel, 5, (jint) kdrRate);
	standin_keep_int("EnableSRTPReceive", channel, 7, (jint) forceNoDecrypt);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_DisableSRTPSend(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_DisableSRTPReceive(JNIEnv *env, jobject thiz, jint channel)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_useExternalTransport(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_stopETThread(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StartSendStaticFrameOnChannel(JNIEnv *env, jobject thiz, jint channelNum, jboolean isLocal)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_StopSendStaticFrameOnChannel(JNIEnv *env, jobject thiz, jint channelNum)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_AcmveVideoApi_SetNACKStatus(JNIEnv *env, jobject thiz, jint channel, jboolean enable)
{
	standin_keep_int("SetNACKStatus", channel, 0, (jint) enable);
	return 0;
}
