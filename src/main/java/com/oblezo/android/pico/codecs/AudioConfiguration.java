package com.oblezo.android.pico.codecs;

/**
 * One key/value pair of the audio configuration, read from the CMS/CMMS attribute by gson.
 */
public class AudioConfiguration {

	/**
	 * Package-private fields, so gson fills them by field name.
	 */
	String key;
	String value;

	public AudioConfiguration(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
