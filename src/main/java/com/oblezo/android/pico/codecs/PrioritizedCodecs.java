package com.oblezo.android.pico.codecs;

/**
 * A codec entry with its priority, as read by gson from the codecs attribute or Codecs.json.
 */
public class PrioritizedCodecs {

	/**
	 * Integer rather than int, so it stays null when the JSON has no priority.
	 */
	Integer priority;
	CodecEntry codecEntry;

	public Integer getPriority() {
		return priority;
	}

	public CodecEntry getCodecEntry() {
		return codecEntry;
	}
}
