/*
 * Declares the Java side of a native video engine. Constructing an instance loads the
 * VideoEngineAC shared library and stores the given context in a static field. Every method
 * besides the constructor is native and is implemented in that library. Channels and capture
 * devices are named by int handles, such as a channel number passed to the per-channel calls and a
 * captureId passed to the capture calls. Most methods return an int status.
 */
package com.ixlator.android.media;

import android.content.Context;
import android.util.Log;

/**
 * JNI interface to the native video engine library.
 *
 */
public class AcmveVideoApi {
	
	public AcmveVideoApi(Context context) {
		Log.d("*ACVIDEO*", "Loading VideoEngineAC...");
		// The library must be loaded before any native method below is called, or the call fails
		// with UnsatisfiedLinkError. Loading it again on a later construction does nothing more
		// for the same class loader.
		System.loadLibrary("VideoEngineAC");
		// context_ is static, so each new instance replaces the context seen through every
		// instance.
		context_ = context;
	}
	
	public native String GetVersion();
	public native int Init();
	public native int Terminate();
	public native int NumberOfCodecs();
	public native String GetCodec(int codecNum);
	public native int SetSendCodec(int channel, int profile, int level, int width, int height, int bitrate, int minBitrate, int frameRate);
	public native int SetSendCodecVP8(int channel, boolean DenoisingON, boolean ErrorConcealmentOn, int vp8SendBufferSize, int vp8bufferBitRetentionRate);
	public native int SetSendCodecH264(int channel, int H264PacketizationMode, int H264MaxSliceSize);
	/**
	 * The Get* methods take boxed Integer and Boolean objects where the matching Set* methods take
	 * primitives, and they still return an int.
	 */
	public native int GetSendCodec(int channel, Integer profile, Integer level, Integer width, Integer height, Integer bitrate, Integer minBitrate, Integer frameRate);
	public native int GetSendCodecVP8(int channel, Boolean DenoisingON, Boolean ErrorConcealmentOn, Integer vp8SendBufferSize, Integer vp8bufferBitRetentionRate);
	public native int GetSendCodecH264(int channel, Integer H264PacketizationMode, Integer H264MaxSliceSize);
	public native int SetReceiveCodec(int channel, int profile, int level, int width, int height, int bitrate, int minBitrate, int frameRate);
	public native int SetReceiveCodecVP8(int channel, boolean vp8requestKeyFrames, boolean vp8temporalScalability, int vp8jitterTimeMs, int vp8UseHighQualityFallbackStream);
	public native int SetReceiveCodecH264(int channel, int H264SpsPpsInterval, int H264MaxSliceSize);
	public native int GetReceiveCodec(int channel, Integer profile, Integer level, Integer width, Integer height, Integer bitrate, Integer minBitrate, Integer frameRate);
	public native int GetReceiveCodecVP8( int channel, Boolean vp8requestKeyFrames, Boolean vp8temporalScalability, Integer vp8jitterTimeMs, Integer vp8UseHighQualityFallbackStream);
	public native int GetReceiveCodecH264(int channel, Integer H264SpsPpsInterval, Integer H264MaxSliceSize);
	/**
	 * The array and a separate length are passed, so length gives how many bytes of the array form
	 * the received packet.
	 */
	public native int ReceivedRTPPacket(int channel, byte[] bytes, int length);
	public native int ReceivedRTCPPacket(int channel, byte[] bytes, int length);
	/**
	 * A SendTransport object is handed to native code per channel; DeregisterSendTransport takes
	 * only the channel.
	 */
	public native int RegisterSendTransport( int channel, SendTransport transport);
	public native int DeregisterSendTransport( int channel );
	public native int sdkSendRtpPacketCallback(int channel, byte[] bytes, int length);
	public native int sdkSendRtcpPacketCallback(int channel, byte[] bytes, int length);
	public native int SetLocalReceiver(int channel, int RTPrPort);
	public native int SetSendDestination(int channel, String address, int port);
	public native int NumberOfCaptureDevices();
	public native int GetCameraOrientation(int deviceIndex);
	public native String GetCaptureDevice(int deviceIndex);
	public native int AllocateCaptureDevice(int deviceIndex);
	/**
	 * Links a channel number with a captureId, the value taken by the capture start, stop,
	 * rotation and release calls.
	 */
	public native int ConnectCaptureDevice(int channel, int captureId);
	public native int DisconnectCaptureDevice(int channel);
	public native int ReleaseCaptureDevice(int captureId);
	public native int StartCapture(int captureId);
	public native int StopCapture(int captureId);
	/**
	 * window is typed only as Object, so the Java compiler does not check what kind of surface is
	 * passed.
	 */
	public native int AddRenderer(int channel, Object window);
	public native int RemoveRenderer(int channel);
	public native int StartRender(int channel);
	public native int StopRender(int channel);
	public native int CreateChannel();
	public native int ConnectAudioChannel(int channel, int AudioChannelNum);
	public native int DisconnectAudioChannel(int channel);
	public native int DeleteChannel(int channel);
	public native int StartSend(int channel);
	public native int StopSend(int channel);
	public native int SetRotation(int captureId, int degrees);
	public native int StartReceive(int channel);
	public native int StopReceive(int channel);
	/**
	 * The key is passed as a char array, together with the cipher, auth and length settings.
	 * forceNoEncrypt is a flag handed to native code.
	 */
	public native int EnableSRTPSend(int channel, int cipherType, int authType, int cipherKeyLength, int authKeyLength, int authTagLength, int kdrRate, char[] key, boolean forceNoEncrypt );
	public native int EnableSRTPReceive(int channel, int cipherType, int authType, int cipherKeyLength, int authKeyLength, int authTagLength, int kdrRate, char[] key, boolean forceNoDecrypt );
	public native int DisableSRTPSend(int channel);
	public native int DisableSRTPReceive(int channel);
	public native int useExternalTransport();
	public native int stopETThread();

	/**
	 * isLocal is passed through with the channel; the stop call takes only the channel.
	 */
	public native int StartSendStaticFrameOnChannel(int channelNum, boolean isLocal);
	public native int StopSendStaticFrameOnChannel(int channelNum);

	public native int SetNACKStatus(int channel, boolean enable);

	// used to keep the registered application context
	public static Context context_ = null;
}
