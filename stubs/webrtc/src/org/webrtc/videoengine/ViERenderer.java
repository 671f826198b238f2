/*
 * Stand-in for org.webrtc.videoengine.ViERenderer of the WebRTC video engine for Android, which
 * no package registry serves: written from the calls of VideoEngineACAdapter, with only the
 * members those calls use. It hands out the views the engine draws into; nothing is drawn here.
 */
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {

    /**
     * A view for a remote stream. useOpenGLES2 is not used by this stand-in.
     */
    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        // Always a plain SurfaceView, unlike WebRTC, which may return an OpenGL ES 2 view.
        return new SurfaceView(context);
    }

    /**
     * A view for the local camera preview, handed to VideoCaptureAndroid.setLocalPreview.
     */
    public static SurfaceView CreateLocalRenderer(Context context) {
        return new SurfaceView(context);
    }
}
