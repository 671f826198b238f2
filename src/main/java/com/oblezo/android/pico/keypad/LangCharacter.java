package com.oblezo.android.pico.keypad;

import java.util.HashMap;
import java.util.Map;

/**
 * The keypad letters of one language: which digit each letter is on, and the letters of each
 * digit.
 */
public class LangCharacter {
	private final String lang;
	/**
	 * Keys are one-character strings; a letter listed under two digits maps to the digit recorded
	 * last.
	 */
	private final Map<String, String> letterToNumber = new HashMap<String, String>();
	private final Map<String, String> numberToLetters = new HashMap<String, String>();

	public LangCharacter(String lang) {
		this.lang = lang;
	}

	public String getLang() {
		return lang;
	}

	/**
	 * Records that the given letters are on the key "number", e.g. ("2", "abc").
	 */
	public void setLettersAndNumbers(String number, String letters) {
		numberToLetters.put(number, letters);
		for (int i = 0; i < letters.length(); i++) {
			letterToNumber.put(String.valueOf(letters.charAt(i)), number);
		}
	}

	/**
	 * The digit of a letter, or null when this language has no such letter.
	 */
	public String getNumber(String letter) {
		return letterToNumber.get(letter);
	}

	/**
	 * The letters of a digit, or null when none.
	 */
	public String getABC(String number) {
		return numberToLetters.get(number);
	}
}
