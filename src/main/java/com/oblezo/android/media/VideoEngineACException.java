package com.oblezo.android.media;

/**
 * Thrown by VideoEngineACAdapter; the error code says what went wrong. VideoEngine reports the
 * code's ordinal with 0 meaning success, so NO_ERROR stays first.
 */
public class VideoEngineACException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		/**
		 * Keep this first: its ordinal 0 means success.
		 */
		NO_ERROR("No error"),
		UNKNOWN_ERROR("The video engine returned an error"),
		NOT_INITIALIZED("The video engine is not initialized"),
		NO_CHANNELS_PROVIDED("No video channels were asked for"),
		NO_CHANNEL_AVAILABLE("No free video channel is available"),
		CHANNEL_NOT_FOUND("No such video channel"),
		/**
		 * Add new codes at the end; reordering changes the ordinals that get reported.
		 */
		NO_CAMERA_FOUND("No camera found");

		private final String description;

		ErrorCode(String description) {
			this.description = description;
		}
	}

	private final ErrorCode errorCode;

	public VideoEngineACException(ErrorCode errorCode) {
		// getMessage() and getErrorDescription() return the same text.
		super(errorCode.description);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorCode.description;
	}
}
