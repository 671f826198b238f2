package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.LinearLayout;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.sdp.util.UsingCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A video call over the native video engine stand-in (libVideoEngineAC, loaded through
 * java.library.path) and the stand-ins of webrtc's capture and renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoEngineTest {

	@Test
	public void videoCallSetsUpAChannelAndSendsTheCamera() {
		// The adapter and the preferences are initialized before VideoEngine.init, and the test
		// requires init to return 0.
		Application app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, false);
		BasePrefs.init();
		assertEquals(0, VideoEngine.init(app, 1));

		UsingCodec h264 = new UsingCodec("H264", 90000, 1, 96, 96, "127.0.0.1", 47600, "127.0.0.1", 47700, 0, 0,
				true, true, "profile-level-id=42e01f", "profile-level-id=42e01f");
		VideoRTPSession session = new VideoRTPSession();
		assertEquals(RTPSession.RTPSessionType.VIDEO, session.rtpSessionType);
		session.start(h264, null, null, false, "call-1");
		int channel = session.getChannel();
		// The first session after init is expected on channel 0, and every later engine call
		// addresses that channel.
		assertEquals(0, channel);
		assertTrue(VideoEngine.isVideoStarted());

		// the front camera goes to the local view and its frames are sent
		VideoEngine.setCamera(channel, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT);
		LinearLayout localLayout = new LinearLayout(app);
		VideoEngine.connectCameraToView(app, channel, localLayout, false,
				VideoEngine.VideoStateByUser.OPTION_ENABLED_USER_ENABLED);
		assertEquals(1, localLayout.getChildCount());
		// Connecting the camera to a view adds exactly one child to the layout and switches the
		// channel to sending camera frames.
		assertEquals(VideoChannel.RtpSendState.CAMERA, VideoEngine.getRtpSendState(channel));
		// without the camera a still frame is sent
		VideoEngine.disconnectCameraFromView(channel, localLayout);
		assertEquals(0, localLayout.getChildCount());
		assertEquals(VideoChannel.RtpSendState.STATIC, VideoEngine.getRtpSendState(channel));

		session.close(false);
		assertFalse(VideoEngine.isVideoStarted());
		// The channel number is still queried after close, and the engine must answer NOT_STARTED
		// for it instead of keeping the last state.
		assertEquals(VideoChannel.RtpSendState.NOT_STARTED, VideoEngine.getRtpSendState(channel));
	}
}
