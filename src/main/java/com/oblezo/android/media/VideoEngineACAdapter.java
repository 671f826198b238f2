/*
 * Runs one process-wide AcmveVideoApi engine through static state. init creates the engine and a
 * pool of engine channels, each tracked as a VideoChannel record. startChannel claims the first
 * CREATED record, configures codecs, ports and destination, and marks it STARTED; stopChannel puts
 * it back to CREATED. The camera methods pick a capture device by name, attach it to a channel and
 * to the shared localSurfaceView, and switch the channel's RTP send between camera and static
 * frames under VideoChannel.syncRtpSendObject. init must run before the other calls; several
 * public methods throw NOT_INITIALIZED if it has not.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.ixlator.android.media.AcmveVideoApi;
import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.videoengine.ViERenderer;
import org.webrtc.videoengine.VideoCaptureAndroid;

/**
 * Adapter for AC media video library.
 *
 */
public class VideoEngineACAdapter {

	private final static String TAG = "MV2ACVideo";

	/**
	 * Created lazily by init and never set back to null, so null here means init has not run yet.
	 */
	private static AcmveVideoApi acmveVideoApi = null;
	/**
	 * Only setNACKStatus, terminate and stopChannel take this lock; startChannel and the camera
	 * and renderer methods run without it.
	 */
	private static Object lock = new Object();

	/**
	 * One record per engine channel made by init. CREATED means free for startChannel and STARTED
	 * means in use. Lookups walk the list in creation order.
	 */
	private static ArrayList<VideoChannel> channels = 
			new ArrayList<VideoChannel>();
	
	/**
	 * A single reference shared by all channels: connectCameraToView replaces it, and
	 * disconnectCameraFromView removes it from the layout and nulls it.
	 */
	public static SurfaceView localSurfaceView = null;
	public static SurfaceView remoteSurfaceView = null;
		
	/**
	 * Nothing here fills this list; getSupportedCodecList hands out copies of it.
	 */
	public static ArrayList<VideoCodec> receiveCodecList = new ArrayList<VideoCodec>();
	 
	/**
	 * Zero is success. Any other value is logged raw and collapsed into UNKNOWN_ERROR, so the
	 * engine's specific code is lost to callers.
	 */
	private static void checkIxlaTorReturnCode(int ret) throws VideoEngineACException {
		if (ret != 0) {
			Log.e(TAG, "Got error code " + ret + " from call to AC Video Engine");
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.UNKNOWN_ERROR);
		}
	}

	/**
	 * Goes straight to the engine with no init check, no lock and no return-code check. Before
	 * init the null engine field makes this throw NullPointerException.
	 */
	public static void SetNACKStatus(int videoChannel, boolean enable) {
		acmveVideoApi.SetNACKStatus(videoChannel, enable);
	}

	/**
	 * Only values below 1 are rejected; each call creates nrOfChannels engine channels and
	 * appends them to the list.
	 */
	public static void init(Context context, int nrOfChannels) throws VideoEngineACException {
		
		// Zero or negative counts are rejected before the engine is created or touched.
		if (nrOfChannels < 1) {
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NO_CHANNELS_PROVIDED);
		}

		// Repeated calls reuse the same engine, but Init, codec listing and CreateChannel run
		// again and add nrOfChannels more channels each time.
		if (acmveVideoApi == null) {
			// The engine is created once, bound to the application context.
			acmveVideoApi = new AcmveVideoApi(context.getApplicationContext());
		}
		
		//it need to be call before any other calls to the video engine
		int ret = acmveVideoApi.Init();
		// The Init result is only logged; the method goes on even if it failed.
		Log.d("BBB", "Init = " + ret);
		
		// Codec names are fetched for logging only; the array is not kept.
		int num = acmveVideoApi.NumberOfCodecs();
		String[] mVideoCodecsStrings = new String[num];
		for (int i = 0; i < num; i++) {
			mVideoCodecsStrings[i] = acmveVideoApi.GetCodec(i);
			Log.d("BBB", "mVideoCodecsStrings = " + mVideoCodecsStrings[i] + "\r\n");
		}

		// --- The following lines configure the IxlaTor video engine.---//
		for (int c = 0; c < nrOfChannels; c++) {
			// The number returned by the engine, not the loop index, identifies the channel in
			// every later call and in getChannel lookups.
			int channelInt = acmveVideoApi.CreateChannel(); // allocate recv+send channel pair.
			Log.d("BBB", "channelInt = " + channelInt);

			//register the created channel
			VideoChannel videoChannel = new VideoChannel();
			videoChannel.channel = channelInt;
			videoChannel.channelState = VideoChannel.ChannelState.CREATED;
			channels.add(videoChannel);
		}
	}
	
	/**
	 * Unlike SetNACKStatus, this variant checks for init, holds the lock, and turns a nonzero
	 * engine result into an exception.
	 */
	public static void setNACKStatus(int videoChannel, boolean useNACKStatus) throws VideoEngineACException {

		if (acmveVideoApi == null) {
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
		}
		
		synchronized (lock) {
		
			int ret = acmveVideoApi.SetNACKStatus(videoChannel, useNACKStatus);//You must provide the actual channel#
			checkIxlaTorReturnCode(ret);
		}		}
	
	/**
	 * Every registered channel is deleted and the list emptied before Terminate; the engine
	 * reference is kept, so a later init reuses it.
	 */
	public static void terminate() throws VideoEngineACException {
		
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
		}
		
		synchronized (lock) {
		
			// Channels are deleted before Terminate and the DeleteChannel results are ignored;
			// only the Terminate result can raise an error.
			for (VideoChannel videoChannel : channels) {
				acmveVideoApi.DeleteChannel(videoChannel.channel);
			}
			channels.clear();

			int ret = acmveVideoApi.Terminate();
			checkIxlaTorReturnCode(ret);
		}
		
	}

	public static int getCameraOrientation(int channel, int cameraNum) throws VideoEngineACException {

		if (acmveVideoApi == null) {
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
		}
		
		// The lookup only enforces that the channel exists, throwing CHANNEL_NOT_FOUND otherwise;
		// the orientation depends on cameraNum alone.
		VideoChannel videoChannel = getChannel(channel);
		return acmveVideoApi.GetCameraOrientation(cameraNum);
	}
	
	public static List<VideoCodec> getSupportedCodecList() {
		// ArrayList.clone is shallow, so callers get a new list holding the same VideoCodec
		// objects.
		return (List<VideoCodec>) receiveCodecList.clone();
	}

	/**
	 * Steps run in this order: receive codec, send codec, local port, start receive, send
	 * destination, start send, NACK off. Engine results are only logged, so a failing step does
	 * not stop the sequence. The channel is marked STARTED and its engine number returned either
	 * way.
	 */
	public static int startChannel(String destinationHost, int destinationPort,
			int localReceiverPort, VideoCodec receiverCodec, VideoCodec sendCodec)
			throws VideoEngineACException {

		if (acmveVideoApi == null) {
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
		}
		
		// Throws NO_CHANNEL_AVAILABLE when every channel is already STARTED.
		VideoChannel videoChannel = getFreeChannel();
		
		Log.d("BBB", "--------------------------------------");
		Log.d("BBB", "Remote Port = " + destinationPort);
		Log.d("BBB", "Local Port = " + localReceiverPort);
		Log.d("BBB", "videoChannel.channel = " + videoChannel.channel);
		Log.d("BBB", "--------------------------------------");
		
		Log.d("BBB", "Calling set receive codec: pt = " + receiverCodec.getVideoPt());
				
		// Both codec arguments are dereferenced directly, so neither may be null.
		int ret = acmveVideoApi.SetReceiveCodec(
				videoChannel.channel,
				receiverCodec.getVideoPt(),
				receiverCodec.getCodecNumber(),
				receiverCodec.targetBitrate,
				receiverCodec.maxBitrate,
				receiverCodec.width,
				receiverCodec.height,
				receiverCodec.maxFramerate);
		Log.d("BBB", "SetReceiveCodec =  " + ret);

		Log.d("BBB", "Calling set sendCodec codec: pt = " + sendCodec.getVideoPt());
		
		ret = acmveVideoApi.SetSendCodec(
				videoChannel.channel,
				sendCodec.getVideoPt(), 
				
				sendCodec.getCodecNumber(),
				sendCodec.targetBitrate, 
				sendCodec.maxBitrate,
				sendCodec.width, 
				sendCodec.height, 
				sendCodec.maxFramerate);
		
		Log.d("BBB", "SetSendCodec = " + ret);
		
		if (sendCodec.getCodecNumber() == VideoCodec.VP8_CODEC_NUMBER || sendCodec.getCodecNumber() != VideoCodec.H264_CODEC_NUMBER) {
		}

		ret = acmveVideoApi.SetLocalReceiver(videoChannel.channel, localReceiverPort);

		Log.d("BBB", "SetLocalReceiver ret =  " + ret);

		ret = acmveVideoApi.StartReceive(videoChannel.channel);

		Log.d("BBB", "StartReceive ret =  " + ret);

		ret = acmveVideoApi.SetSendDestination(videoChannel.channel, destinationHost, destinationPort);

		Log.d("BBB", "SetSendDestination ret =  " + ret);

		ret = acmveVideoApi.StartSend(videoChannel.channel);

		Log.d("BBB", "StartSend ret =  " + ret);
		
	    // NACK always starts off; setNACKStatus can enable it afterwards for this channel number.
	    ret = acmveVideoApi.SetNACKStatus(videoChannel.channel, false);

	    Log.d("BBB", "SetNACKStatus ret =  " + ret);
		
		videoChannel.channelState = VideoChannel.ChannelState.STARTED;
		return videoChannel.channel;
	}
	
	/**
	 * Resolves the facing to a device-list index, allocates that device, and stores the id on the
	 * channel. Because getCaptureDeviceId falls back to index 0, a missing match still allocates
	 * the first device.
	 */
	public static void setCamera(int channel, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) throws VideoEngineACException {
		
		int listNumber = getCaptureDeviceId(facing);
		
		VideoChannel videoChannel = getChannel(channel);
		
		Log.d("BBB", "listNumber = " + listNumber);

		videoChannel.captureDeviceId = acmveVideoApi.AllocateCaptureDevice(listNumber);
		
		Log.d("BBB", "captureDeviceId = " + videoChannel.captureDeviceId);

		// A zero id counts as failure too. In that case the rejected id stays stored on the
		// channel and facing is not updated.
		if (videoChannel.captureDeviceId <= 0) {
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NO_CAMERA_FOUND);
		}
		
		videoChannel.facing = facing;

	}

	public static int connectCameraToView(Context context, int channel, LinearLayout localLayout, boolean isLandscape, VideoEngine.VideoStateByUser videoStateByUser) throws VideoEngineACException {
		int ret;
		
		VideoChannel videoChannel = getChannel(channel);
		
		// An id of -1 is what disconnectCameraFromView leaves behind, so setCamera must run again
		// before reconnecting.
		if(videoChannel.captureDeviceId == -1) {		
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NO_CAMERA_FOUND);
		}
		
		// The channel argument goes straight to the engine; only the capture device id comes from
		// the record.
		ret = acmveVideoApi.ConnectCaptureDevice(videoChannel.captureDeviceId, channel);
		
		Log.d("BBB", "ConnectCaptureDevice local ret =  " + ret);

		// The new local renderer's holder becomes the capture preview before capture starts.
		localSurfaceView = ViERenderer.CreateLocalRenderer(context);
		
		VideoCaptureAndroid.setLocalPreview(localSurfaceView.getHolder());
		
		Log.d("BBB", "AddRenderer local ret =  " + ret);
			
		ret = acmveVideoApi.StartCapture(videoChannel.captureDeviceId);
		Log.d("BBB", "StartCapture local ret =  " + ret);

		// Orientation is queried with 1 for a front-facing record and 0 otherwise, then applied as
		// the capture rotation.
		int currentCameraOrientation = acmveVideoApi.GetCameraOrientation(videoChannel.facing == CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT ? 1 : 0);
		
		acmveVideoApi.SetRotation(videoChannel.captureDeviceId, currentCameraOrientation);
		
		Log.d("BBB", "SetRotation ret =  " + ret + " rotation= " + currentCameraOrientation);	

		localLayout.addView(localSurfaceView);

		
		// With state STATIC or NOT_STARTED and the user enabled, static frames stop and the state
		// becomes CAMERA. With a state other than STATIC and the user not enabled, static frames
		// start and the state becomes STATIC. For example, NOT_STARTED with the user disabled
		// skips the first block and ends STATIC, while CAMERA with the user enabled changes
		// nothing.
		synchronized (VideoChannel.syncRtpSendObject) {
			
			if(videoChannel.rtpSendState == VideoChannel.RtpSendState.STATIC || videoChannel.rtpSendState == VideoChannel.RtpSendState.NOT_STARTED) {

				if (videoStateByUser == VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {

					ret = acmveVideoApi.StopSendStaticFrameOnChannel(videoChannel.channel);
					Log.d("BBB", "StopSendStaticFrameOnChannel ret =  " + ret);
					
					videoChannel.rtpSendState = VideoChannel.RtpSendState.CAMERA;

					return -1;
				}				
			}

			if(videoChannel.rtpSendState != VideoChannel.RtpSendState.STATIC) {
				
				if (videoStateByUser != VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED) {

					ret = acmveVideoApi.StartSendStaticFrameOnChannel(videoChannel.channel, false);
					Log.d("BBB", "StartSendStaticFrameOnChannel ret =  " + ret);
					
					videoChannel.rtpSendState = VideoChannel.RtpSendState.STATIC;
				}
			}
			
		}
		
		// Every path, including the early one, returns -1 rather than an engine result.
		return -1;
	}

	/**
	 * Switches a camera-sending channel to static frames first, then stops, removes, disconnects
	 * and releases the capture device, and returns the ReleaseCaptureDevice result.
	 */
	public static int disconnectCameraFromView(int channel, LinearLayout localLayout) throws VideoEngineACException {

		VideoChannel videoChannel = getChannel(channel);
		
		synchronized (VideoChannel.syncRtpSendObject) {

			if(videoChannel.rtpSendState == VideoChannel.RtpSendState.CAMERA) {

				// The CMS attribute decides whether the static frame is the last picture; its
				// value is read on each disconnect.
				int ret = acmveVideoApi.StartSendStaticFrameOnChannel(videoChannel.channel, 
						CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VIDEO_STATIC_FRAME_LAST_PICTURE));
				Log.d("BBB", "StartSendStaticFrameOnChannel ret =  " + ret);
								
				videoChannel.rtpSendState = VideoChannel.RtpSendState.STATIC;
				try {
					// The 200 ms pause runs while syncRtpSendObject is held, blocking other state
					// switches for that time. An interrupt ends it early and is only printed.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		int ret = acmveVideoApi.StopCapture(videoChannel.captureDeviceId);
		Log.d("BBB", "StopCapture local = " + ret);

		// The renderer is removed by capture device id, not by channel number.
		ret = acmveVideoApi.RemoveRenderer(videoChannel.captureDeviceId);
		Log.d("BBB", "RemoveRenderer local = " + ret);

		ret = acmveVideoApi.DisconnectCaptureDevice(channel);
		Log.d("BBB", "DisconnectCaptureDevice local = " + ret);

		ret = acmveVideoApi.ReleaseCaptureDevice(videoChannel.captureDeviceId);
		Log.d("BBB", "ReleaseCaptureDevice local = " + ret);
		
		// Marks the record as having no camera, which connectCameraToView rejects.
		videoChannel.captureDeviceId = -1;
		
        localLayout.removeView(localSurfaceView);
        
		localSurfaceView=null;

		return ret;
	}
	
	/**
	 * No init check runs here. The renderer is keyed by channel number and stored in the single
	 * shared remoteSurfaceView, so a second call replaces the reference.
	 */
	public static void connectRemoteStreamToView(Context context, int channel, LinearLayout remoteLayout) {
			
		remoteSurfaceView = ViERenderer.CreateRenderer(context,false);
			
		int ret = acmveVideoApi.AddRenderer(channel, remoteSurfaceView);
		Log.d("BBB", "AddRenderer remote ret =  " + ret);

		remoteLayout.addView(remoteSurfaceView);

		ret = acmveVideoApi.StartRender(channel);
		Log.d("BBB", "StartRender remote ret =  " + ret);
	}
	
	public static void disconnectRemoteStreamFromView(int channel, LinearLayout remoteLayout) {

		// Teardown mirrors connectRemoteStreamToView in reverse: stop render, remove renderer,
		// then drop the view.
		int ret = acmveVideoApi.StopRender(channel);				
		Log.d("BBB", "StopRender remote = " + ret);

		ret = acmveVideoApi.RemoveRenderer(channel);
		Log.d("BBB", "RemoveRenderer remote= " + ret);
		
        remoteLayout.removeView(remoteSurfaceView);
		
        remoteSurfaceView = null;
	}
	
	/**
	 * Builds one line per device, formatted as "Camera i:name" plus CRLF; with zero devices it
	 * returns an empty string.
	 */
	public static String getCameraInfo() throws VideoEngineACException {
		
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
		}
		
		int captureDeviceNum = acmveVideoApi.NumberOfCaptureDevices();
		StringBuilder cameraInfo = new StringBuilder();
		for (int i = 0; i < captureDeviceNum; i++) {

			String videoCaptureDevice = acmveVideoApi.GetCaptureDevice(i);
			
			cameraInfo.append("Camera " + i + ":" + videoCaptureDevice + "\r\n");
		}
		return cameraInfo.toString();
	}
	
	public static void setLandscape(int channel) throws VideoEngineACException {
		
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
		}
		
		VideoChannel videoChannel = getChannel(channel);
		// Applies a fixed 180-degree rotation to the channel's capture device, whatever its
		// facing.
		acmveVideoApi.SetRotation(videoChannel.captureDeviceId, 180);
	}
	
	/**
	 * A device counts as front-facing when its name is non-null and does not contain "back" in any
	 * case; a null name counts as back. With names "cam back" and "cam 1" and FRONT requested,
	 * index 0 fails, index 1 matches, and 1 is returned.
	 */
	private static int getCaptureDeviceId (CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) throws VideoEngineACException {
		
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
		}
		
		Log.d(TAG, "NumberOfCaptureDevices ");
		int captureDeviceNum = acmveVideoApi.NumberOfCaptureDevices();		
		Log.d(TAG, "NumberOfCaptureDevices: "
				+ " " + captureDeviceNum);
		
		for (int i = 0; i < captureDeviceNum; i++) {

			Log.d(TAG, "GetCaptureDevice ");

			String captureDeviceName = acmveVideoApi.GetCaptureDevice(i);
			
			Log.d(TAG, "captureDeviceName "	+ captureDeviceName);

			boolean isFacingFront = captureDeviceName != null
					&& !captureDeviceName.toLowerCase().contains("back");
			
			if ((facing == CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK && !isFacingFront)
					|| (facing == CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT && isFacingFront)) {
				
				return i;
			}
		}
		
		Log.d(TAG, "Did not find camera for : " + facing.toString());
		// No match returns 0, which is also the first device's index.
		return 0;
	}
	
	/**
	 * Picks the first CREATED record in init's creation order.
	 */
	private static VideoChannel getFreeChannel() throws VideoEngineACException {
		
		for (VideoChannel videoChannel : channels) {
			if (videoChannel.channelState == VideoChannel.ChannelState.CREATED) {
				return videoChannel;
			}
		}
		
		throw new VideoEngineACException(VideoEngineACException.ErrorCode.NO_CHANNEL_AVAILABLE);
	}

	/**
	 * Matches the engine channel number stored in the record, not the list position.
	 */
	private static VideoChannel getChannel(int channel) throws VideoEngineACException {
		
		for (VideoChannel videoChannel : channels) {
			if (videoChannel.channel == channel) {
				return videoChannel;
			}
		}
		
		throw new VideoEngineACException(VideoEngineACException.ErrorCode.CHANNEL_NOT_FOUND);
	}
	
	/**
	 * True as soon as any record is STARTED.
	 */
	public static boolean isVideoStarted() {
		
		for (VideoChannel videoChannel : channels) {
			if (videoChannel.channelState == VideoChannel.ChannelState.STARTED) {
				return true;
			}
		}
		
		return false;
	}
	
	public static VideoChannel.RtpSendState getRtpSendState(int channel) throws VideoEngineACException {
		
		VideoChannel videoChannel = getChannel(channel);
		return videoChannel.rtpSendState;
	}

	/**
	 * Runs under the lock. It stops static frames if they are running, resets the RTP state to
	 * NOT_STARTED, stops receive and send, and returns the record to CREATED for reuse. The
	 * capture device and renderers are left as they are.
	 */
	public static void stopChannel(int channel) throws VideoEngineACException {
		
		synchronized (lock) {
			if (acmveVideoApi == null) {
				throw new VideoEngineACException(VideoEngineACException.ErrorCode.NOT_INITIALIZED);
			}
						
			VideoChannel videoChannel = getChannel(channel);
			
			synchronized (VideoChannel.syncRtpSendObject) {

				if(videoChannel.rtpSendState == VideoChannel.RtpSendState.STATIC) {

					int ret = acmveVideoApi.StopSendStaticFrameOnChannel(videoChannel.channel);
					Log.d("BBB", "StopSendStaticFrameOnChannel ret =  " + ret);
				}					
				videoChannel.rtpSendState = VideoChannel.RtpSendState.NOT_STARTED;
			}

			int ret = acmveVideoApi.StopReceive(channel);				
			Log.d("BBB", "StopReceive = " + ret);

			ret = acmveVideoApi.StopSend(channel);				
			Log.d("BBB", "StopSend = " + ret);

			videoChannel.channelState = VideoChannel.ChannelState.CREATED;
		}
	}	
}
