package com.oblezo.android.pico.c2dm;

/**
 * A name and value pair of a push message.
 */
public class Attribute {
	private String name;
	private String value;

	/**
	 * Both fields are set only here, since the class has no setters.
	 */
	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
