/*
 * Stand-in for org.webrtc.videoengine.VideoCaptureAndroid of the WebRTC video engine for Android,
 * which no package registry serves: written from the calls of VideoEngineACAdapter, with only the
 * members those calls use. It keeps the surface the camera preview goes to; no camera is opened.
 */
package org.webrtc.videoengine;

import android.view.SurfaceHolder;

public class VideoCaptureAndroid {

    private static SurfaceHolder localPreview = null;

    /**
     * The surface of the local preview; the capture shows the camera picture there.
     */
    public static void setLocalPreview(SurfaceHolder holder) {
        localPreview = holder;
    }
}
