package com.oblezo.android.pico.codecs;

/**
 * One fmtp parameter of a codec entry; an empty key holds a parameter with no "=".
 */
public class Fmtp {

	/**
	 * gson and the codecs package can set these fields directly.
	 */
	String key;
	String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
