package com.oblezo.android.pico.codecs;

/**
 * A custom key/value property of a codec entry.
 */
public class CustomProperties {

	String key;
	String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * A null key equals nothing, not even another CustomProperties with a null key.
	 */
	@Override
	public boolean equals(Object o) {
		// Equality depends on the key alone, so indexOf in CodecEntry.setFromLocal matches entries
		// by key.
		return o instanceof CustomProperties ? key != null && key.equals(((CustomProperties) o).key) : super.equals(o);
	}
}
