/*
 * Turns text into keypad digit strings using letter tables read from the charecters string-array
 * resource, one table per language. The tables are built once, when the singleton is first
 * requested. getNumberFromString maps each character through the tables in resource order, and
 * getAbcByLangAndNumber gives the letters for one digit in a chosen language.
 */
package com.oblezo.android.pico.keypad;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class CharacterConvertor {

	private static CharacterConvertor instance;
	private List<LangCharacter> langs = new ArrayList<LangCharacter>();

	private CharacterConvertor() {
		makeLangs();
	}

	public static CharacterConvertor getInstance() {
		if (instance == null)
			instance = new CharacterConvertor();
		return instance;
	}

	private void makeLangs() {
		// An entry starting with ^ opens a new language named by the rest. Each other entry is
		// split on a comma and its two parts go to the current language, so the array must begin
		// with a ^ entry.
		String[] charactAll = AndroidAdapter.getContext().getResources().getStringArray(R.array.charecters);

		LangCharacter currentLangChar = null;

		for (String characters : charactAll) {
			if (characters.startsWith("^")) {
				String lang = characters.substring(1);

				currentLangChar = new LangCharacter(lang);
				langs.add(currentLangChar);

			} else {
				String[] numAbcVal = characters.split(",");
				currentLangChar.setLettersAndNumbers(numAbcVal[0], numAbcVal[1]);

			}
		}

	}

	public String getNumberFromString(String fromString) {
		if (fromString == null)
			return "";

		String result = "";
		int len = fromString.length();
		fromString = fromString.toLowerCase();
		// Each lowercased character takes the digit from the first language that knows it. An
		// unmatched character adds ^, except a space, which is dropped. With no languages loaded,
		// ch stays empty and every character, spaces too, becomes ^.
		for (int i = 0; i < len; i++) {
			boolean isFound = false;
			String ch = "";
			for (LangCharacter langCharacter : langs) {
				ch = String.valueOf(fromString.charAt(i));
				String tmpNumbre = langCharacter.getNumber(ch);
				if (tmpNumbre != null) {
					result += (tmpNumbre);
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				if (!ch.equals(" "))
					result += "^";
			}

		}

		return result;
	}

	/**
	 * Falls back to the first language when none matches lang, and returns null only when no
	 * language was loaded.
	 */
	public String getAbcByLangAndNumber(String lang, int numInt) {
		String num = String.valueOf(numInt);
		for (LangCharacter langCharacter : langs) {

			if (langCharacter.getLang().equals(lang)) {
				return langCharacter.getABC(num);
			}
		}
		
		return (langs.size() > 0 ? langs.get(0).getABC(num) : null);

	}

}
