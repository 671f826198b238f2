/*
 * Static front for the video engine: every call switches on the shared VeType and, for AC, its
 * only value, forwards to VideoEngineACAdapter. Failures are reported differently per call. init,
 * deinit and stopChannel return the ordinal of the exception's error code, or 0 when nothing was
 * thrown. startChannel and the camera view connect and disconnect calls return -1, and
 * getRtpSendState returns ERROR. setCamera and setNACKStatus only log, and calls without a try
 * block pass the adapter's result straight back. The default branches throw IllegalStateException
 * for any other type.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.widget.LinearLayout;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.mvutil.Log;

import java.util.List;

public class VideoEngine {
    private static final String TAG = "VideoEngine";
    /**
     * Channel direction flags; SENDRECV equals SEND | RECEIVE, since 1 | 2 = 3.
     */
    public static final int CHANNEL_SEND = 1;
    public static final int CHANNEL_RECEIVE = 2;
    public static final int CHANNEL_SENDRECV = 3;

    /**
     * Shared by all callers, so setVeType changes the dispatch of every later call. A null type
     * makes each switch below throw NullPointerException.
     */
    private static VeType type = VeType.AC;

    public enum VideoStateByUser {
        OPTION_ENABLED_USER_ENABLED,
        OPTION_ENABLED_USER_DISABLED,
        OPTION_DISABLED,
        VideoStateByUser
    }


    public static void setVeType(VeType type) {
        VideoEngine.type = type;
        Log.i(TAG, "Video Engine type set to " + type);
    }

    public static VeType getVeType() {
        return VideoEngine.type;
    }

    public enum VeType {
        AC
    }

    /**
     * Matches case-insensitively, so h264 and H264 both give H264. Any other name throws
     * IllegalArgumentException, and a null name throws NullPointerException. getMime maps back to
     * the upper-case names.
     */
    public static VideoCodec.CODEC_MIME getCodecIndex(String mime) {
        VideoCodec.CODEC_MIME codecIndex;
        if (mime.equalsIgnoreCase("H264")) {
            codecIndex = VideoCodec.CODEC_MIME.H264;
        } else if (mime.equalsIgnoreCase("VP8")) {
            codecIndex = VideoCodec.CODEC_MIME.VP8;
        } else {
            throw new IllegalArgumentException("Unknown codec for mime name: " + mime);
        }
        return codecIndex;
    }

    /**
     * A null argument makes the switch throw NullPointerException. The default branch is reached
     * only by a CODEC_MIME constant other than H264 and VP8.
     */
    public static String getMime(VideoCodec.CODEC_MIME codecIndex) {
        String mime;
        switch (codecIndex) {
            case H264:
                mime = "H264";
                break;
            case VP8:
                mime = "VP8";
                break;
            default:
                throw new IllegalArgumentException("Unknown mime for codec index: " + codecIndex);
        }
        return mime;

    }


    /**
     * Returns 0 when the adapter call completes normally; otherwise it returns the ordinal of the
     * caught exception's error code, so the value depends on the order of that enum.
     */
    public static int init(Context context, int maxStreams) {
        Log.d(TAG, "--->>> VideoEngine.init");
        int returnValue = 0;
        switch (type) {
            case AC:
                try {
                    VideoEngineACAdapter.init(context, maxStreams);
                } catch (VideoEngineACException e) {

                    returnValue = e.getErrorCode().ordinal();
                }
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }

        return returnValue;
    }


    /**
     * Releases the engine through the adapter's terminate, with the same result rule as init: 0 or
     * the error code's ordinal.
     */
    public static int deinit() {
        Log.d(TAG, "--->>> VideoEngine.deinit");
        int returnValue = 0;
        switch (type) {
            case AC:
                try {
                    VideoEngineACAdapter.terminate();
                } catch (VideoEngineACException e) {
                    returnValue = e.getErrorCode().ordinal();
                }
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }

        return returnValue;
    }

    /**
     * Forwards to a separately named adapter method with no catch. By contrast, setNACKStatus
     * below catches VideoEngineACException and logs it.
     */
    public static void SetNACKStatus(int channelId, boolean enable) {
        Log.d(TAG, "--->>> VideoEngine.deinit");
        switch (type) {
            case AC:
                VideoEngineACAdapter.SetNACKStatus(channelId, enable);
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }

    }

    /**
     * sendCodec is read for the log line before dispatch, so it must not be null; receiveCodec is
     * only passed through. The result is the adapter's channel id, or -1 when the adapter throws.
     */
    public static int startChannel(String remoteHost, int remotePort, int localPort, VideoCodec receiveCodec, VideoCodec sendCodec) {
        Log.d(TAG, "--->>> VideoEngine.startChannel: " +
                " remoteHost=" + remoteHost +
                " remotePort=" + remotePort +
                " localPort=" + localPort +
                " sendCodec=" + sendCodec.getCodecMime() + " sendPt=" + sendCodec.getVideoPt());

        int channel = -1;
        switch (type) {
            case AC:
                try {
                    channel = VideoEngineACAdapter.startChannel(remoteHost, remotePort, localPort, receiveCodec, sendCodec);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Can't start the channel: " + e.getErrorDescription());
                }
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }

        return channel;
    }

    /**
     * Adapter failures are logged and dropped, so the caller cannot tell whether the camera
     * changed.
     */
    public static void setCamera(int channel, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) {

        switch (type) {
            case AC:
                try {
                    VideoEngineACAdapter.setCamera(channel, facing);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Oops: setCamera: ", e);
                }
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }

    }

    /**
     * Failures are logged and swallowed, and the caller gets no result either way.
     */
    public static void setNACKStatus(int channel, boolean NACKStatusEnabled) {
        switch (type) {
            case AC:
                try {
                    VideoEngineACAdapter.setNACKStatus(channel, NACKStatusEnabled);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Oops: setCamera: ", e);
                }
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }

    }


    /**
     * Returns the adapter's list as is; this method makes no copy.
     */
    public static List<VideoCodec> getSupportedCodecList() {
        switch (type) {
            case AC:
                return VideoEngineACAdapter.getSupportedCodecList();
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * Returns the adapter's result, or -1 when the adapter throws VideoEngineACException.
     */
    public static int connectCameraToView(Context context, int channel, LinearLayout videoViewLayout, boolean isLocal, VideoStateByUser videoStateByUser) {

        int success = 0;
        switch (type) {
            case AC:
                try {
                    success = VideoEngineACAdapter.connectCameraToView(context, channel, videoViewLayout, isLocal, videoStateByUser);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Can't connectCameraToView: " + e.getErrorDescription());
                    success = -1;
                }
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }

        return success;
    }

    public static boolean isVideoStarted() {
        switch (type) {
            case AC:
                return VideoEngineACAdapter.isVideoStarted();
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * The catch returns ERROR instead of rethrowing, so callers see a send state rather than an
     * exception. No break is needed because every path returns or throws.
     */
    public static VideoChannel.RtpSendState getRtpSendState(int channel) {
        switch (type) {
            case AC:
                try {
                    return VideoEngineACAdapter.getRtpSendState(channel);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Can't getRtpSendState: " + e.getErrorDescription());
                    return VideoChannel.RtpSendState.ERROR;
                }

            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * Mirrors connectCameraToView: returns the adapter's result, or -1 on VideoEngineACException.
     */
    public static int disconnectCameraFromView(int channel, LinearLayout videoViewLayout) {
        int success = 0;
        switch (type) {
            case AC:
                try {
                    success = VideoEngineACAdapter.disconnectCameraFromView(channel, videoViewLayout);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Can't disconnectCameraFromView: " + e.getErrorDescription());
                    success = -1;
                }
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }

        return success;
    }

    /**
     * Forwards with no catch, so failures can reach the caller only as unchecked exceptions.
     */
    public static void connectRemoteStreamToView(Context context, int channel, LinearLayout remoteVideoLayout) {
        switch (type) {
            case AC:
                VideoEngineACAdapter.connectRemoteStreamToView(context, channel, remoteVideoLayout);
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    public static void disconnectRemoteStreamFromView(int channel, LinearLayout remoteVideoLayout) {
        switch (type) {
            case AC:
                VideoEngineACAdapter.disconnectRemoteStreamFromView(channel, remoteVideoLayout);
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }


    /**
     * Same result rule as init: 0 if the adapter returns normally, otherwise the error code's
     * ordinal.
     */
    public static int stopChannel(int channel) {
        Log.d(TAG, "--->>> VideoEngine.stopChannel " + channel);
        int returnValue = 0;
        switch (type) {
            case AC:
                try {
                    VideoEngineACAdapter.stopChannel(channel);
                } catch (VideoEngineACException e) {
                    returnValue = e.getErrorCode().ordinal();
                }
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }

        return returnValue;
    }


}
