package com.oblezo.mvutil.ui;

/**
 * Helpers for text shown in the user interface.
 */
public class GUIUtils {

	/**
	 * Shortens a text to at most maxLength characters followed by "..." when it is
	 * longer; shorter text and null are returned as they are.
	 */
	public static String fixStringFormat(String text, int maxLength) {
		if (text == null || text.length() <= maxLength)
			return text;
		return text.substring(0, maxLength) + "...";
	}
}
