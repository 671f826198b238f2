package com.ixlator.android.media.auxiliary;

/**
 * Video capture device parameters.
 */
public class CaptureDeviceParamsAC {

	/**
	 * Which way a camera faces.
	 */
	public enum ACMVE_VIDEO_CAPTURE_FACING {
		/**
		 * The ordinals follow the declaration order: 0 front, 1 back.
		 */
		ACMVE_CAMERA_FACING_FRONT, ACMVE_CAMERA_FACING_BACK
	}
}
